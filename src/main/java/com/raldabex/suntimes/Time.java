package com.raldabex.suntimes;

/**
 * A time of day in UTC, 00:00:00 to 23:59:59.
 */
public class Time {
	private final int hour;
	private final int minute;
	private final int second;

	/**
	 * @param hours time of day in decimal hours; any value is brought into 0..24 first, and
	 * fractions of a second are dropped.
	 */
	Time(double hours) {
		double h = hours % 24.0;
		if (h < 0) { h += 24.0; }
		int s = (int) Math.floor(h * 3600.0);
		if (s > 86399) { s = 86399; }
		hour = s / 3600;
		minute = (s / 60) % 60;
		second = s % 60;
	}

	public int getHour() {
		return hour;
	}

	public int getMinute() {
		return minute;
	}

	public int getSecond() {
		return second;
	}
}
