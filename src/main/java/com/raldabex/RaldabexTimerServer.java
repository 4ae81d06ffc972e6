package com.raldabex;

import java.util.Calendar;
import java.util.Vector;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Timer Server: every 10 seconds switches on the user timers whose time window has begun today
 * and switches off the active ones whose window has ended, through SystemState's userTimers calls
 * (which send the device commands). Each switch calls user.UserTimerEvent and raises TIMER<name>
 * with 1 (on) or 0 (off). A switch whose device commands fail leaves the timer as it was and is
 * tried again on the next pass.
 */
class RaldabexTimerServer extends Thread {

	/**
	 * TIMER events run on this pool, so a WAIT in their actions does not hold up the scan.
	 */
	private static final Executor exec = Executors.newCachedThreadPool();

	/**
	 * Read by the main loop, which starts a new server when it is older than 180 s.
	 */
	public long heartbeat = System.currentTimeMillis();

	public void run() {
		raldabex.messageLog("Timer Server started");
		try {
			while (true) {
				heartbeat = System.currentTimeMillis();
				Calendar c = Calendar.getInstance();
				scan(c.get(Calendar.DAY_OF_WEEK), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
				Thread.sleep(10000);
			}
		} catch (Exception e) {
			raldabex.errorLog("Exception in timer server main loop - " + e);
		}
	}

	/**
	 * One pass at the given local time (dow as Calendar.DAY_OF_WEEK).
	 */
	static void scan(int dow, int h, int m) {
		Vector<String> names = SystemState.userTimersPastDue(h, m);
		if (names != null) {
			for (String name : names) { switchTimer(name, false); }
		}
		names = SystemState.userTimersDue(dow, h, m);
		if (names != null) {
			for (String name : names) { switchTimer(name, true); }
		}
	}

	private static void switchTimer(final String name, final boolean on) {
		if (SystemState.userTimerSetState(name, on) == 0) { return; }
		raldabex.messageLog("TIMER [" + name + "]: " + (on ? "ON" : "OFF"));
		try {
			user.UserTimerEvent(name, !on);
		} catch (Exception e) {
			raldabex.errorLog("Exception in user event call: UserTimerEvent(name, expired) - " + e);
		}
		exec.execute(new Runnable() {
			public void run() {
				events.eventsExec("TIMER" + name, on ? 1 : 0, 0, null);
			}
		});
	}
}
