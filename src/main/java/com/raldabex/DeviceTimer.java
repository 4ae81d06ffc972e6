/*
 * Runs a loop that wakes once a second and asks SystemState which device, DMX and program timers
 * are due. Due devices are switched off through raldabex.openCommand, and due DMX channels are set
 * to -1. Each due program timer goes to a shared thread pool, which calls the user handler and
 * then fires a PROGRAMTIMER event. SystemState holds all timer state; this class clears only the
 * entries it has dealt with or cannot act on.
 */
package com.raldabex;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

class DeviceTimer extends Thread {

    /**
     * Static, so all DeviceTimer instances share one cached pool. Program-timer handlers run
     * there, so a slow handler cannot hold up the one-second polling loop.
     */
    private static final Executor exec = Executors.newCachedThreadPool();

    public void run() {
        raldabex.messageLog("Device Timer started");
        try {
            while (true) {
                // The sleep sets the polling interval. An interrupt throws InterruptedException,
                // which the outer catch logs, and the thread then ends.
                Thread.sleep(1000);
                // Devices
                int devicestiming[] = SystemState.deviceOffTimerDue();
                if (devicestiming != null)
                    for (int device : devicestiming) {
                        int devicestate = SystemState.deviceGet(device);
                        // For device states 0, 4 and 3 no command is sent and only the timer entry
                        // is cleared.
                        if (devicestate == 0 || devicestate == 4 || devicestate == 3) {
                            SystemState.deviceOffTimerClear(device);
                        } else {
                            // turn off the timed device
                            int function = SystemState.deviceFunctionGet(device);
                            int commandResult;
                            // Functions 1 and 2 each pass their own number as the first
                            // openCommand argument. Any other function clears the timer and sets
                            // -1, which reaches the error log below.
                            if (function == 1) {
                                commandResult = raldabex.openCommand(1, 0, device, true);
                            } else if (function == 2) {
                                commandResult = raldabex.openCommand(2, 0, device, true);
                            } else {
                                // If we don't have a function then we can't send a command ...
                                SystemState.deviceOffTimerClear(device);
                                commandResult = -1;
                            }
                            // Result 1 only logs success and leaves the timer entry untouched
                            // here. Result 2 clears it. Every other result, including the -1
                            // above, logs an error and does not clear the entry.
                            switch (commandResult) {
                                case 1:
                                    // show a successful power off
                                    raldabex.messageLog("TIMER COMMAND: " + device + " POWER OFF [OK]");
                                    break;
                                case 2:
                                    SystemState.deviceOffTimerClear(device);
                                    break;
                                default:
                                    raldabex.messageLog("TIMER COMMAND: " + device + " POWER OFF [ERROR]");
                                    break;
                            }
                        }
                    }

                // DMX
                devicestiming = SystemState.dmxOffTimerDue();
                if (devicestiming != null)
                    for (int device : devicestiming) {
                        int devicestate = SystemState.dmxGet(device);
                        // A channel already at 0 only has its timer cleared. Any other value is
                        // set to -1 and logged, and the timer is not cleared here.
                        if (devicestate == 0) {
                            SystemState.dmxOffTimerClear(device);
                        } else {
                            SystemState.dmxSet(device, -1);
                            raldabex.messageLog("TIMER DMX COMMAND: " + device + " POWER OFF");
                        }
                    }

                // ProgramTimers
                String[] timers = SystemState.programTimerDue();
                if (timers != null)
                    for (final String timername : timers) {
                        // The name is upper-cased before dispatch, so timer "night" calls the
                        // handler with "NIGHT" and fires event "PROGRAMTIMERNIGHT".
                        final String upperName = timername.toUpperCase();
                        Runnable command =
                                new Runnable() {
                                    public void run() {
                                        String timername = new String(upperName);
                                        // Exceptions from the user handler are logged and the
                                        // PROGRAMTIMER event below still fires.
                                        try {
                                            user.programTimerEvent(timername);
                                        } catch (Exception e) {
                                            raldabex.errorLog("Exception in program timer handler " + timername + ": " + e);
                                        }
                                        events.eventsExec("PROGRAMTIMER" + timername, 0, 0, null);
                                    }
                                };
                        exec.execute(command);
                    }

            }
        } catch (Exception e) {
            // Only exceptions thrown in the loop itself reach this catch, not those from pooled
            // tasks. Logging here ends run and so stops the timer thread.
            raldabex.errorLog("Exception in timer main loop");
        }
    }
}
