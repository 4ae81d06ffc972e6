package com.raldabex;

/**
 * A user timer, as raldabex.ini lists it (Timers, TimerDev.<name>) and the web page sets it
 * (/x/timers): enabled or not (mode), switched on now or not (state), a start time, a duration in
 * minutes and the days of the week it runs on, days[0] Monday to days[6] Sunday. The devices are
 * "d<n>" (light), "d<n>.<1|2>" (shutter up or down) and "mp<n>" (music player). timestamp is the
 * SystemState time stamp of the last change, which the JSON state compares with its client's.
 * SystemState holds the timers and RaldabexTimerServer switches them.
 */
class RaldabexTimer {
	private final String name;
	private final String[] devices;
	private boolean mode = false;
	private boolean state = false;
	private int hour = 0;
	private int min = 0;
	private int duration = 0;
	private boolean[] days = {true, true, true, true, true, true, true};
	private long timestamp = 0;

	RaldabexTimer(String name, String[] devices) {
		this.name = name;
		this.devices = devices;
	}

	void RaldabexTimerSet(int hour, int min, int duration, boolean[] days, long timestamp) {
		this.hour = hour;
		this.min = min;
		this.duration = duration;
		this.days = days.clone();
		this.timestamp = timestamp;
	}

	void RaldabexTimerSetMode(boolean mode, long timestamp) {
		this.mode = mode;
		this.timestamp = timestamp;
	}

	void RaldabexTimerSetState(boolean state, long timestamp) {
		this.state = state;
		this.timestamp = timestamp;
	}

	String getName() { return name; }
	String[] getDevices() { return devices; }
	boolean getMode() { return mode; }
	boolean getState() { return state; }
	int getHour() { return hour; }
	int getMin() { return min; }
	int getDuration() { return duration; }
	boolean[] getDays() { return days.clone(); }
	long getTimestamp() { return timestamp; }

	/**
	 * The timers.data value that Configuration reads back at start: mode (1 or 0), hour, minute,
	 * duration and the days as the digits of their numbers, 1 Monday to 7 Sunday ("135" is Monday,
	 * Wednesday and Friday), or "0" for no day.
	 */
	public String toString() {
		StringBuilder d = new StringBuilder();
		for (int i = 0; i < days.length; i++) {
			if (days[i]) { d.append(i + 1); }
		}
		return (mode ? "1 " : "0 ") + hour + " " + min + " " + duration + " " + ((d.length() > 0) ? d : "0");
	}
}
