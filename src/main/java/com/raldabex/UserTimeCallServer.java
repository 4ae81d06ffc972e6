package com.raldabex;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import net.e175.klaus.solarpositioning.DeltaT;
import net.e175.klaus.solarpositioning.Grena3;
import net.e175.klaus.solarpositioning.SolarPosition;

/**
 * User Time Callback Server: at every change of minute calls user.TimeEvent and raises the TIME
 * event. It also keeps the sun position for Configuration.Latitude/Longitude (raldabex.ini), in
 * whole degrees: azimuth clockwise from north, elevation above the horizon. The position is
 * stored with SystemState.sunPositionSet at start and every minute; when a value changes,
 * user.SunPositionEvent is called and SUNAZIMUTH / SUNELEVATION are raised with the new value.
 * The computation is the Grena algorithm of the solarpositioning package.
 */
class UserTimeCallServer extends Thread {

	/**
	 * Events run on this pool, so a WAIT in their actions does not hold up the clock.
	 */
	private static final Executor exec = Executors.newCachedThreadPool();

	public void run() {
		raldabex.messageLog("User Time Callback Server started");
		long minute = System.currentTimeMillis() / 60000;
		sun(System.currentTimeMillis());
		try {
			while (true) {
				Thread.sleep(60000 - System.currentTimeMillis() % 60000);
				long now = System.currentTimeMillis();
				if (now / 60000 != minute) {
					minute = now / 60000;
					minute(now);
				}
			}
		} catch (Exception e) {
			raldabex.errorLog("Exception in user time callback server main loop - " + e);
		}
	}

	/**
	 * The work of one minute change, for the given time.
	 */
	static void minute(final long time) {
		try {
			user.TimeEvent(time);
		} catch (Exception e) {
			raldabex.errorLog("Exception in user event call: TimeEvent(time) - " + e);
		}
		exec.execute(new Runnable() {
			public void run() {
				events.eventsExec("TIME", 0, 0, null);
			}
		});
		sun(time);
	}

	private static void sun(long time) {
		ZonedDateTime t = ZonedDateTime.ofInstant(Instant.ofEpochMilli(time), ZoneOffset.UTC);
		SolarPosition p = Grena3.calculateSolarPosition(t, Configuration.Latitude, Configuration.Longitude, DeltaT.estimate(t.toLocalDate()));
		final int azimuth = (int) Math.round(p.azimuth()) % 360;
		final int elevation = (int) Math.round(90.0 - p.zenithAngle());
		final int oldAzimuth = SystemState.sunAzimuthGet();
		final int oldElevation = SystemState.sunElevationGet();
		if (azimuth == oldAzimuth && elevation == oldElevation) { return; }
		SystemState.sunPositionSet(azimuth, elevation);
		try {
			user.SunPositionEvent(azimuth, elevation);
		} catch (Exception e) {
			raldabex.errorLog("Exception in user event call: SunPositionEvent(azimuth, elevation) - " + e);
		}
		exec.execute(new Runnable() {
			public void run() {
				if (azimuth != oldAzimuth) { events.eventsExec("SUNAZIMUTH", azimuth, 0, null); }
				if (elevation != oldElevation) { events.eventsExec("SUNELEVATION", elevation, 0, null); }
			}
		});
	}
}
