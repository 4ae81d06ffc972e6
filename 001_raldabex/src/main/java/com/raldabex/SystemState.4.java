package com.raldabex;
import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Shared static state for DMX channels, IO devices and camera storage. DMX and IO writes are
 * serialized on timeStampMonitor, which is also notified after DMX changes so dispatch threads can
 * wait on it.
 */
class SystemState {

    private static final Executor exec = Executors.newCachedThreadPool(); // up to 60 sec to remove inactive threads

    private static Object timeStampMonitor = new Object();

    // States and IO timers and synchronization
    public static long timeStamp = 0;
    /**
     * Time of the latest DMX change; dmxDispatchWait compares against it.
     */
    private static long dmxStamp = 0;
    private static int dmxDevice[]; // 0 = off, >=1 = on (or intensity)
    private static int dmxDeviceMem[]; // 0 = off, >=1 = on (or intensity)
    private static long dmxDeviceTime[];
    private static int dmxDeviceMode[]; // 0 = normal, >0 = filter, <0 = merge
    private static long dmxDeviceOffTimer[]; // 0 = not active, >0 = expiry time, <0 = preset seconds
    private static List<Integer> timerDmxList = new LinkedList<>(); // channels with an active off timer

    /**
     * One monitor per IO server index. It guards that server's refresh and initialized flags and
     * its internal dispatch.
     */
    public static Object[] ioServersMonitor;
    private static boolean[] ioServersRefresh;
    private static boolean[] ioServersInitialized;

    private static Hashtable<String, String> ioDevice = new Hashtable<>(); // IO alias
    private static Hashtable<String, String> ioDeviceDispatch = new Hashtable<>(); // IO server dispatch
    private static Hashtable<String, Long> ioDeviceTime = new Hashtable<>();

    // Camera free space
    private static long camerasMinFreeSpaceL1 = -1;
    private static long camerasMinFreeSpaceL2 = -1;
    private static long camerasFreeSpace = -1;

    private static int[] camerasDataWidth;
    private static int[] camerasDataHeight;
    private static int[] thumbsDataWidth;
    private static int[] thumbsDataHeight;

    // BEGIN DMX OUTPUT FUNCTIONS

    /**
     * Sets a direct dmx channel. <br><br>
     *
     * @param device - the channel to set (1..512 or serverId*1000 + 1..512 )
     * @param state  - the channel state: -1 = force off, 0 = off, >0 = on, -9999 = leave state unchanged
     */
    public static void dmxSet(int device, int state) {
        synchronized (timeStampMonitor) {
            if (dmxDeviceMode[device] == 0) { // normal
                // A normal set applies only while the stored state is 0 or more and the new state
                // is 0 or more.
                if ((dmxDevice[device] >= 0) && (state >= 0)) {
                    if (dmxDeviceMem[device] != state) {
                        dmxDeviceMem[device] = state;
                    }
                    if (dmxDevice[device] != state) {
                        final int oldstate = dmxDevice[device];
                        timeStamp = currentTimeUnique();
                        dmxDevice[device] = state;
                        dmxDeviceMode[device] = 0;
                        dmxStamp = timeStamp;
                        dmxDeviceTime[device] = timeStamp;
                        final int c = device;
                        final int s = state;
                        // Handlers run on the executor, not on the caller's thread, so a slow or
                        // failing handler cannot hold timeStampMonitor. The user call and the
                        // event call are separate tasks and may run in either order.
                        final Runnable tasku = new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    user.DmxEvent(c, s);
                                } catch (Exception e) {
                                    raldabex.errorLog("Exception in user event call: dmxSet(channel, state) - " + e);
                                }
                            }
                        };
                        exec.execute(tasku);
                        final Runnable taske = new Runnable() {
                            @Override
                            public void run() {
                                events.eventsExec("DMX" + c, s, oldstate, null);
                            }
                        };
                        exec.execute(taske);
                        // Any accepted change cancels a running off timer, so an explicit set wins
                        // over a pending timeout. A preset (negative) is kept instead and waits
                        // for a later turn-on to arm it.
                        if (dmxDeviceOffTimer[device] > 0) { // We have an active timer
                            // Locks nest as timeStampMonitor, then timerDmxList. The off timer
                            // methods take only timerDmxList, so new code that nests the two must
                            // keep this order or it can deadlock.
                            synchronized (timerDmxList) {
                                dmxDeviceOffTimer[device] = 0; // disable the currently active timer
                                for (int i = 0; i < timerDmxList.size(); i++) {
                                    // get(i) is an Integer and device is an int, so == unboxes and
                                    // compares values.
                                    if (timerDmxList.get(i) == device) {
                                        timerDmxList.remove(i);
                                    }
                                }
                            }
                        } else if (dmxDeviceOffTimer[device] < 0) { // We have a preset timer - hence, negative
                            // Setting the channel to 0 leaves a preset untouched, so the timer
                            // starts counting only when the channel actually goes on.
                            if (state > 0) { // activate it only if we turn the light on:
                                synchronized (timerDmxList) {
                                    timerDmxList.add(device);
                                    // The raw preset has been set (with a preset() or reset() call) - apply it
                                    // to curr. system time:
                                    dmxDeviceOffTimer[device] = System.currentTimeMillis() - (dmxDeviceOffTimer[device] * 1000);
                                }
                            } // else keep it preset.
                        }
                        timeStampMonitor.notifyAll();
                    }
                } else if (dmxDevice[device] > 0 && state == -1) { // ensure channel is on before turning off - a force off
                    final int currentstate = dmxDevice[device];
                    if (currentstate != 0) {
                        timeStamp = currentTimeUnique();
                        dmxDevice[device] = 0;
                        dmxDeviceMode[device] = 0;
                        dmxDeviceMem[device] = currentstate;
                        dmxStamp = timeStamp;
                        dmxDeviceTime[device] = timeStamp;
                        if (dmxDeviceOffTimer[device] > 0) { // We have an active timer
                            synchronized (timerDmxList) {
                                dmxDeviceOffTimer[device] = 0; // disable the currently active timer
                                for (int i = 0; i < timerDmxList.size(); i++) {
                                    if (timerDmxList.get(i) == device) {
                                        timerDmxList.remove(i);
                                    }
                                }
                            }
                        }
                        timeStampMonitor.notifyAll();
                        final int c = device;
                        final Runnable tasku = new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    user.DmxEvent(c, 0);
                                } catch (Exception e) {
                                    raldabex.errorLog("Exception in user event call: DmxEvent(channel, 0) - " + e);
                                }
                            }
                        };
                        exec.execute(tasku);
                        final Runnable taske = new Runnable() {
                            @Override
                            public void run() {
                                events.eventsExec("DMX" + c, 0, currentstate, null);
                            }
                        };
                        exec.execute(taske);
                    }
                }
            }
        }
    }

    /**
     * Sets a direct dmx channel, only if the channel is merged. <br><br>
     *
     * @param device - the channel to set (1..512 or serverId*1000 + 1..512 )
     * @param state  - the channel state: 0 = off, >0 = on
     */
    public static void dmxSetWhenMerged(int device, int state) {
        synchronized (timeStampMonitor) {
            // Acts only on mode -3 (merged) and leaves the mode as it is, whereas dmxSet writes 0.
            if ((dmxDeviceMode[device] == -3) && (dmxDevice[device] >= 0) && (state >= 0)) {
                if (dmxDeviceMem[device] != state) {
                    dmxDeviceMem[device] = state;
                }
                if (dmxDevice[device] != state) {
                    final int oldstate = dmxDevice[device];
                    timeStamp = currentTimeUnique();
                    dmxDevice[device] = state;
                    dmxStamp = timeStamp;
                    dmxDeviceTime[device] = timeStamp;
                    final int c = device;
                    final int s = state;
                    final Runnable tasku = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                user.DmxEvent(c, s);
                            } catch (Exception e) {
                                raldabex.errorLog("Exception in user event call: dmxSet(channel, state) - " + e);
                            }
                        }
                    };
                    exec.execute(tasku);
                    final Runnable taske = new Runnable() {
                        @Override
                        public void run() {
                            events.eventsExec("DMX" + c, s, oldstate, null);
                        }
                    };
                    exec.execute(taske);
                    if (dmxDeviceOffTimer[device] > 0) { // We have an active timer
                        synchronized (timerDmxList) {
                            dmxDeviceOffTimer[device] = 0; // disable the currently active timer
                            for (int i = 0; i < timerDmxList.size(); i++) {
                                if (timerDmxList.get(i) == device) {
                                    timerDmxList.remove(i);
                                }
                            }
                        }
                    } else if (dmxDeviceOffTimer[device] < 0) { // We have a preset timer - hence, negative
                        if (state > 0) { // activate it only if we turn the light on:
                            synchronized (timerDmxList) {
                                timerDmxList.add(device);
                                // The raw preset has been set (with a preset() or reset() call) - apply it
                                // to curr. system time:
                                dmxDeviceOffTimer[device] = System.currentTimeMillis() - (dmxDeviceOffTimer[device] * 1000);
                            }
                        } // else keep it preset.
                    }
                    timeStampMonitor.notifyAll();
                }
            }
        }
    }

    /**
     * Sets a direct dmx channel array. <br><br>
     *
     * @param device - the channel array to set (1..512 or serverId*1000 + 1..512 )
     * @param states - the channels' states: -1 = force off, 0 = off, >0 = on, -9999 = leave state unchanged
     */
    public static void dmxSet(int device[], int states[]) {
        // The whole batch shares one timeStamp, so dmxStamp moves once for all channels.
        boolean changed = false;
        int oldstate[] = new int[device.length];
        synchronized (timeStampMonitor) {
            timeStamp = currentTimeUnique();
            for (int i = 0; i < device.length; i++) {
                if (dmxDeviceMode[device[i]] == 0) { // normal
                    if ((dmxDevice[device[i]] >= 0) && (states[i] >= 0)) {
                        if (dmxDeviceMem[device[i]] != states[i]) {
                            dmxDeviceMem[device[i]] = states[i];
                        }
                        if (dmxDevice[device[i]] != states[i]) {
                            oldstate[i] = dmxDevice[device[i]];
                            changed = true;
                            dmxDevice[device[i]] = states[i];
                            dmxDeviceMode[device[i]] = 0;
                            dmxStamp = timeStamp;
                            dmxDeviceTime[device[i]] = timeStamp;
                            if (dmxDeviceOffTimer[device[i]] > 0) { // We have an active timer
                                synchronized (timerDmxList) {
                                    dmxDeviceOffTimer[device[i]] = 0; // disable the currently active timer
                                    for (int j = 0; j < timerDmxList.size(); j++) {
                                        if (timerDmxList.get(j) == device[i]) {
                                            timerDmxList.remove(j);
                                        }
                                    }
                                }
                            } else if (dmxDeviceOffTimer[device[i]] < 0) { // We have a preset timer - hence, negative
                                if (states[i] > 0) { // activate it only if we turn the light on:
                                    synchronized (timerDmxList) {
                                        timerDmxList.add(device[i]);
                                        // The raw preset has been set (with a preset() or reset() call) - apply it
                                        // to curr. system time:
                                        dmxDeviceOffTimer[device[i]] = System.currentTimeMillis() - (dmxDeviceOffTimer[device[i]] * 1000);
                                    }
                                } // else keep it preset.
                            }
                        }
                    } else if (dmxDevice[device[i]] > 0 && states[i] == -1) { // ensure channel is on before turning off - a force off
                        int currentstate = dmxDevice[device[i]];
                        if (currentstate != 0) {
                            changed = true;
                            dmxDevice[device[i]] = 0;
                            dmxDeviceMode[device[i]] = 0;
                            dmxDeviceMem[device[i]] = currentstate;
                            dmxStamp = timeStamp;
                            dmxDeviceTime[device[i]] = timeStamp;
                            if (dmxDeviceOffTimer[device[i]] > 0) { // We have an active timer
                                synchronized (timerDmxList) {
                                    dmxDeviceOffTimer[device[i]] = 0; // disable the currently active timer
                                    for (int j = 0; j < timerDmxList.size(); j++) {
                                        if (timerDmxList.get(j) == device[i]) {
                                            timerDmxList.remove(j);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Waiters are woken and events queued only after every channel is applied, and each
            // event reads the channel's final state.
            if (changed) {
                timeStampMonitor.notifyAll();
                for (int i = 0; i < device.length; i++) {
                    final int c = device[i];
                    final int s = dmxDevice[device[i]];
                    final int o = oldstate[i];
                    final Runnable tasku = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                user.DmxEvent(c, s);
                            } catch (Exception e) {
                                raldabex.errorLog("Exception in user event call: dmxSet(channel, state) - " + e);
                            }
                        }
                    };
                    exec.execute(tasku);
                    final Runnable taske = new Runnable() {
                        @Override
                        public void run() {
                            events.eventsExec("DMX" + c, s, o, null);
                        }
                    };
                    exec.execute(taske);
                }
            }
        }
    }

    /**
     * Merges a direct dmx channel. <br><br>
     *
     * @param device - the channel to merge (1..512, arr.ch.number, serverId*1000 + 1..512, or arr.ch.number + serverId*1000)
     * @param merge  - the channel state to merge to (true/false)
     */
    public static void dmxMerge(int device, boolean merge) {
        synchronized (timeStampMonitor) {
            timeStamp = currentTimeUnique();
            // merge true stores -2 and false stores -4. Both are non-zero, so dmxSet leaves the
            // channel alone until dmxClearMergeStatus or dmxSetMode restores 0.
            dmxDeviceMode[device] = (merge) ? -2 : -4;
            dmxStamp = timeStamp;
            dmxDeviceTime[device] = timeStamp;
            if (dmxDeviceOffTimer[device] > 0) { // We have an active timer
                synchronized (timerDmxList) {
                    dmxDeviceOffTimer[device] = 0; // disable the currently active timer
                    for (int j = 0; j < timerDmxList.size(); j++) {
                        if (timerDmxList.get(j) == device) {
                            timerDmxList.remove(j);
                        }
                    }
                }
            }
            timeStampMonitor.notifyAll();
        }
    }

    /**
     * Merges a range of direct dmx channels. Passes the parameters down the line. <br><br>
     *
     * @param dmxChanFrom - the first channel to merge (1..512, arr.ch.number, serverId*1000 + 1..512, or arr.ch.number + serverId*1000)
     * @param dmxChanTo   - the last channel to merge (1..512, arr.ch.number, serverId*1000 + 1..512, or arr.ch.number + serverId*1000)
     * @param merge       - the channel state to merge to (true/false)
     */
    public static void dmxMerge(int dmxChanFrom, int dmxChanTo, boolean merge) {
        // Exceptions, such as a channel past the array end, are swallowed. A reversed range does
        // nothing.
        try {
            if (dmxChanTo >= dmxChanFrom) {
                int[] device = new int[(dmxChanTo - dmxChanFrom) + 1];
                for (int i = dmxChanFrom; i <= dmxChanTo; i++) {
                    device[i - dmxChanFrom] = i;
                }
                dmxMerge(device, merge);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Merges a direct dmx channel array. <br><br>
     *
     * @param device - the channel array to merge (1..512, arr.ch.number, serverId*1000 + 1..512, or arr.ch.number + serverId*1000)
     * @param merge  - the channel state to merge to (true/false), applied uniformly to the entire channel array
     */
    public static void dmxMerge(int device[], boolean merge) {
        synchronized (timeStampMonitor) {
            timeStamp = currentTimeUnique();
            for (int i = 0; i < device.length; i++) {
                final int c = device[i];
                // Only channels whose number modulo 1000 is 1..512 are touched. For example, 2005
                // (channel 5 of server 2) passes, while 2000 or 1513 is skipped. The
                // single-channel dmxMerge applies no such check.
                final int cbus = c % 1000;
                if (cbus >= 1 && cbus <= 512) {
                    dmxDeviceMode[c] = (merge) ? -2 : -4;
                    dmxStamp = timeStamp;
                    dmxDeviceTime[c] = timeStamp;
                    if (dmxDeviceOffTimer[c] > 0) { // We have an active timer
                        synchronized (timerDmxList) {
                            dmxDeviceOffTimer[c] = 0; // disable the currently active timer
                            for (int j = 0; j < timerDmxList.size(); j++) {
                                if (timerDmxList.get(j) == device[i]) {
                                    timerDmxList.remove(j);
                                }
                            }
                        }
                    }
                }
            }
            timeStampMonitor.notifyAll();
        }
    }

    /**
     * Sets a direct dmx channel memory status. <br><br>
     *
     * @param device - the channel memory to set (1..512 or serverId*1000 + 1..512)
     * @param state  - the channel state 0 = off, >0 = on (or intensity)
     */
    public static void dmxMemSet(int device, int state) {
        // Only the memory changes. dmxStamp does not move, so dmxDispatchWait keeps waiting.
        synchronized (timeStampMonitor) {
            timeStamp = currentTimeUnique();
            if (dmxDeviceMem[device] != state) {
                dmxDeviceMem[device] = state;
            }
            timeStampMonitor.notifyAll();
        }
    }

    /**
     * Sets a direct dmx channel mode (merge status). <br><br>
     *
     * @param device - the channel to set the mode for (1..512)
     * @param mode   - the mode: 0 = normal, >0 = filter, -2 = may merge, -3 = is merged
     */
    public static void dmxSetMode(int device, int mode) {
        synchronized (timeStampMonitor) {
            timeStamp = currentTimeUnique();
            dmxDeviceMode[device] = mode;
            dmxStamp = timeStamp;
            timeStampMonitor.notifyAll();
        }
    }

    /**
     * Turns every merged channel (-3) back to may merge (-2) and leaves other modes alone.
     * dmxStamp moves once for the whole sweep.
     */
    public static void dmxResetMerge() {
        synchronized (timeStampMonitor) {
            for (int i = 0; i < dmxDeviceMode.length; i++) {
                if (dmxDeviceMode[i] == -3) {
                    dmxDeviceMode[i] = -2;
                }
            }
            timeStamp = currentTimeUnique();
            dmxStamp = timeStamp;
            timeStampMonitor.notifyAll();
        }
    }

    /**
     * Removes the merge status from direct dmx channel mode. <br><br>
     *
     * @param dmxChanFrom - the first channel to reset
     * @param dmxChanTo   - the last channel to reset
     */
    public static void dmxClearMergeStatus(int dmxChanFrom, int dmxChanTo) {
        // A channel past the array end throws inside the loop. By then the earlier channels are
        // already back to 0, but no timestamp is set and no waiter is woken.
        try {
            if (dmxChanTo >= dmxChanFrom) {
                synchronized (timeStampMonitor) {
                    for (int i = dmxChanFrom; i <= dmxChanTo; i++) {
                        dmxDeviceMode[i] = 0;
                    }
                    timeStamp = currentTimeUnique();
                    dmxStamp = timeStamp;
                    timeStampMonitor.notifyAll();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * get a direct dmx output channel status
     *
     * @param device - the channel to get the status for (1..512, arr.ch.number, serverId*1000 + 1..512, or arr.ch.number + serverId*1000)
     */
    public static int dmxGet(int device) {
        return dmxDevice[device];
    }

    /**
     * get a direct dmx channel mode
     *
     * @param device - the channel to get the mode for (1..512)
     */
    public static int dmxGetMode(int device) {
        return dmxDeviceMode[device];
    }

    /**
     * get a direct dmx channel memory status
     *
     * @param device - the channel to get the status for (1..512 or serverId*1000 + 1..512)
     */
    public static int dmxMemGet(int device) {
        return dmxDeviceMem[device];
    }

    /**
     * get a direct dmx channel last change time
     *
     * @param device - the channel to get the last change time for (1..512, arr.ch.number, serverId*1000 + 1..512, or arr.ch.number + serverId*1000)
     * @return long time
     */
    public static long dmxTimeGet(int device) {
        return dmxDeviceTime[device];
    }

    /**
     * Set an off timer for dmx channel
     *
     * @param device  - the dmx channel to set the off timer
     * @param seconds - off time in seconds
     */
    public static void dmxOffTimerSet(int device, int seconds) {
        synchronized (timerDmxList) { // there might be dmxSet() call that happens the same time
            // Arms only a channel in normal mode that has no timer and no preset. A call while one
            // is running or preset does nothing; dmxOffTimerReset replaces it.
            if ((device > 0) && (dmxDeviceMode[device] == 0) && (dmxDeviceOffTimer[device] == 0)) {
                // seconds * 1000 is int arithmetic, so the result is correct only up to 2147483
                // seconds. Beyond that it wraps before being widened to long.
                dmxDeviceOffTimer[device] = System.currentTimeMillis() + (seconds * 1000);
                timerDmxList.add(device);
            }
        }
    }

    /**
     * Preset an off timer for dmx channel without turning it on
     *
     * @param device  - the dmx channel to set the off timer
     * @param seconds - off time in seconds
     */
    public static void dmxOffTimerPreset(int device, int seconds) {
        synchronized (timerDmxList) { // there might be dmxSet() call that happens the same time
            if ((device > 0) && (dmxDeviceMode[device] == 0) && (dmxDeviceOffTimer[device] == 0)) {
                // A preset of 0 seconds stores 0, which reads as no timer at all.
                dmxDeviceOffTimer[device] = -seconds;
            }
        }
    }

    /**
     * Reset an off timer for dmx channel
     *
     * @param device  - the dmx channel to reset the off timer
     * @param seconds - the new off time in seconds
     */
    public static void dmxOffTimerReset(int device, int seconds) {
        synchronized (timerDmxList) { // there might be dmxSet() call that happens the same time
            if ((device > 0) && (dmxDeviceMode[device] == 0)) {
                // The old list entry is dropped before arming anew, so the reset does not add a
                // second one.
                if (dmxDeviceOffTimer[device] != 0) {
                    for (int i = 0; i < timerDmxList.size(); i++) {
                        if (timerDmxList.get(i) == device) {
                            timerDmxList.remove(i);
                        }
                    }
                }
                // A channel that is already on starts counting now. A channel that is off gets a
                // preset, which the next dmxSet that turns it on will arm.
                if (dmxDevice[device] > 0) {
                    dmxDeviceOffTimer[device] = System.currentTimeMillis() + (seconds * 1000);
                    timerDmxList.add(device);
                } else { // keep it preset until the channel is turned on
                    dmxDeviceOffTimer[device] = -seconds;
                }
            }
        }
    }

    /**
     * Disable an off timer for dmx channel
     *
     * @param device - the dmx channel to reset the off timer
     */
    public static void dmxOffTimerClear(int device) {
        synchronized (timerDmxList) { // there might be dmxSet() call that happens the same time
            dmxDeviceOffTimer[device] = 0;
            for (int i = 0; i < timerDmxList.size(); i++) {
                if (timerDmxList.get(i) == device) {
                    timerDmxList.remove(i);
                }
            }
        }
    }

    /**
     * Get active off timers over dmx channels. Used to apply a time-out to the channel state.
     *
     * @return an array of the dmx channels that have gotten their timer expired, or null if none
     */
    public static int[] dmxOffTimerDue() {
        // This only reports due channels. It leaves timerDmxList and the expiry times unchanged,
        // so a due channel is reported again on each call until its timer is cleared.
        synchronized (timerDmxList) {
            int size = timerDmxList.size();
            if (size > 0) {
                final long now = System.currentTimeMillis();
                ArrayList<Integer> al = new ArrayList<>();
                for (int i = 0; i < size; i++) {
                    final int device = timerDmxList.get(i);
                    // Only positive expiry times are compared. Presets (negative) and cleared
                    // timers (0) are never returned, even if still listed.
                    if (dmxDeviceOffTimer[device] > 0 && dmxDeviceOffTimer[device] <= now) {
                        al.add(device);
                    }
                }
                if (al.size() > 0) {
                    int[] ra = new int[al.size()];
                    for (int i = 0; i < ra.length; i++) {
                        ra[i] = al.get(i);
                    }
                    return ra;
                } else {
                    return null;
                }
            } else {
                return null;
            }
        }
    }

    /**
     * Waits while there have been no new changes to the dmx channels storage, up to millis milliseconds
     *
     * @param timestamp - the timestamp to compare dmxStamp with
     * @param millis    - maximum time to hold in milliseconds
     * @return the current dmxStamp
     */
    public static long dmxDispatchWait(long timestamp, int millis) {
        long start = System.currentTimeMillis();
        synchronized (timeStampMonitor) {
            // Each wakeup is rechecked, because timeStampMonitor is also notified for changes that
            // don't move dmxStamp, such as dmxMemSet. The loop ends once dmxStamp passes timestamp
            // or millis has elapsed. Passing the returned value back as timestamp waits for the
            // next change.
            while (dmxStamp <= timestamp && (start + millis) > System.currentTimeMillis()) {
                try {
                    // An interrupt is swallowed, and the loop goes on until the deadline.
                    timeStampMonitor.wait(millis);
                } catch (InterruptedException e) {
                }
            }
        }
        return dmxStamp;
    }

    // END DMX OUTPUT FUNCTIONS
    // -----------------------------------------------------------
    // BEGIN IO FUNCTIONS

    public static void ioWrite(String name, String value) {
        synchronized (timeStampMonitor) {
            if (value == null) {
                ioDevice.remove(name);
                ioDeviceTime.remove(name);
            } else {
                String current = ioDevice.get(name);
                // Events fire only when the value actually changes. A null value removes the entry
                // and fires none.
                if (current == null || !current.equals(value)) {
                    ioDevice.put(name, value);
                    // The stored time is the shared timeStamp as last set; no new stamp is taken
                    // here.
                    ioDeviceTime.put(name, timeStamp);
                    // Copies are captured for the tasks, which run after this method returns.
                    final String n = new String(name);
                    final String v = new String(value);
                    final Runnable tasku = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                user.IOEvent(n, v);
                            } catch (Exception e) {
                                raldabex.errorLog("Exception in user event call: IOEvent(name, value) - " + e);
                            }
                        }
                    };
                    exec.execute(tasku);
                    final Runnable taske = new Runnable() {
                        @Override
                        public void run() {
                            events.eventsExec("IO" + n, 0, 0, v);
                        }
                    };
                    exec.execute(taske);
                }
            }
        }
    }

    /**
     * Same store rules as ioWrite, but no handlers are ever queued.
     */
    public static void ioWriteNoEvents(String name, String value) {
        synchronized (timeStampMonitor) {
            if (value == null) {
                ioDevice.remove(name);
                ioDeviceTime.remove(name);
            } else {
                String current = ioDevice.get(name);
                if (current == null || !current.equals(value)) {
                    ioDevice.put(name, value);
                    ioDeviceTime.put(name, timeStamp);
                }
            }
        }
    }

    /**
     * Stores the value and fires events even when the value is unchanged.
     */
    public static void ioWriteForced(String name, String value) {
        synchronized (timeStampMonitor) {
            if (value == null) {
                ioDevice.remove(name);
                ioDeviceTime.remove(name);
            } else {
                ioDevice.put(name, value);
                ioDeviceTime.put(name, timeStamp);
                final String n = new String(name);
                final String v = new String(value);
                final Runnable tasku = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            user.IOEvent(n, v);
                        } catch (Exception e) {
                            raldabex.errorLog("Exception in user event call: IOEvent(name, value) - " + e);
                        }
                    }
                };
                exec.execute(tasku);
                final Runnable taske = new Runnable() {
                    @Override
                    public void run() {
                        events.eventsExec("IO" + n, 0, 0, v);
                    }
                };
                exec.execute(taske);
            }
        }
    }

    public static void ioSet(String name, String value) {
        try {
            // The name is "server.device", and the part before the first dot picks the server.
            // Example: "srv.lamp" with value "1" queues "lamp=1". A name without a dot, or an
            // unknown server, throws and is logged below.
            int namesep = name.indexOf('.');
            String servername = name.substring(0, namesep);
            int serverindex = Configuration.ioServersIndex.get(servername);
            ArrayBlockingQueue<String> ioqtx = Configuration.ioQueueTx.elementAt(serverindex);
            Object monitor = ioServersMonitor[serverindex];
            if (ioqtx != null) {
                synchronized (ioqtx) {
                    // A full queue drops the command rather than block the caller.
                    if (ioqtx.remainingCapacity() > 0) {
                        ioqtx.add(name.substring(namesep + 1) + "=" + value);
                    } // ignore the io command if the queue is full
                }
            } else { // is internal to raldabex
                synchronized (monitor) {
                    ioDeviceDispatch.put(name, value);
                    monitor.notifyAll();
                }
            }
        } catch (Exception e) {
            raldabex.errorLog("Exception: ioSet(" + name + ", " + value + ") - " + e);
        }
    }

    public static String ioGet(String name) {
        return ioDevice.get(name);
    }

    /**
     * An unknown name has no entry, and unboxing the null throws NullPointerException.
     */
    public static long ioTimeGet(String name) {
        return ioDeviceTime.get(name);
    }

    public static void ioServersInitializedSet(int index, boolean initialized) {
        synchronized (ioServersMonitor[index]) {
            ioServersInitialized[index] = initialized;
        }
    }

    public static boolean ioServersInitializedGet(int index) {
        synchronized (ioServersMonitor[index]) {
            return ioServersInitialized[index];
        }
    }

    /**
     * A pending dispatched value takes precedence over the last written one.
     */
    public static String ioDispatchGet(String name) {
        String v = ioDeviceDispatch.get(name);
        return (v != null) ? v : ioDevice.get(name);
    }

    public static void ioDispatchRefresh(int index) {
        Object monitor = ioServersMonitor[index];
        synchronized (monitor) {
            try {
                // The flag is set before notifying, so the waiter sees it even if it was not yet
                // waiting.
                ioServersRefresh[index] = true;
                monitor.notifyAll();
            } catch (Exception e) { // IllegalMonitorStateException - should not happen
            }
        }
    }

    public static boolean ioDispatchWait(int index, int millis) {
        Object monitor = ioServersMonitor[index];
        synchronized (monitor) { // we need some monitor for the wait() & notifyAll() calls
            try {
                monitor.wait(millis);
            } catch (Exception e) {
            }
            // The flag, not the wakeup, decides the result. A timeout or spurious wakeup returns
            // false, while a refresh made when no one was waiting is still seen here. Reading the
            // flag clears it, so each refresh is consumed once.
            if (ioServersRefresh[index]) {
                ioServersRefresh[index] = false;
            } else {
                return false;
            }
            return true; // return true if notified with ioDispatchRefresh()
        }
    }

    // END IO FUNCTIONS
    // -----------------------------------------------------------
    // BEGIN CAMERA CAPTURE AND RECORD FUNCTIONS

    /**
     * Configures the capture frame size for a camera; values not greater than 0 are ignored<br><br>
     *
     * @param camera       - number of the camera
     * @param cameraWidth  - capture frame width
     * @param cameraHeight - capture frame height
     * @param thumbWidth   - width of the generated thumbnail
     * @param thumbHeight  - height of the generated thumbnail
     */
    public static void cameraSetFramesSize(int camera, int cameraWidth, int cameraHeight, int thumbWidth, int thumbHeight) {
        // Values of 0 or less keep the previous size for that field.
        if (cameraWidth > 0) {
            camerasDataWidth[camera] = cameraWidth;
        }
        if (cameraHeight > 0) {
            camerasDataHeight[camera] = cameraHeight;
        }
        if (thumbWidth > 0) {
            thumbsDataWidth[camera] = thumbWidth;
        }
        if (thumbHeight > 0) {
            thumbsDataHeight[camera] = thumbHeight;
        }
    }

    /**
     * With check true, the space is measured now and compared against L1. With check false, the
     * last measurement is reused against L2. An unknown (-1) measurement always returns true.
     */
    public static boolean cameraAvailableSpace(boolean check) {
        if (check) { // measure the free space now
            try {
                File motionpath = new File("motion");
                // With no motion directory this returns true, and the cached value is left as it
                // was.
                if (!motionpath.exists()) {
                    return true;
                }
                camerasFreeSpace = motionpath.getUsableSpace();
                // While the threshold is still -1, any measured space of 0 or more passes.
                if (camerasFreeSpace <= camerasMinFreeSpaceL1) {
                    return false;
                }
                return true;
            } catch (Exception e) {
                // A failed measurement resets the cache to unknown and returns true.
                camerasFreeSpace = -1;
                raldabex.errorLog("cameraAvailableSpace - Generic exception - " + e.getLocalizedMessage());
                return true;
            }
        } // else use the last measured value
        if (camerasFreeSpace != -1 && camerasFreeSpace <= camerasMinFreeSpaceL2) { // -1 = unknown
            return false;
        }
        return true;
    }

}
