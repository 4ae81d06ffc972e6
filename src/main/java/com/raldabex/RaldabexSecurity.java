package com.raldabex;

/**
 * State of the security system (burglar alarm central unit) of one OpenWebNet server: status, mode,
 * battery, power, the zones and the four kinds of alarm (0 master, 1 tamper, 2 panic, 3 aux) per zone.
 * Each setter returns true when the value changed. The server index only names the owner.
 */
class RaldabexSecurity {
	private static final int ZONES = 10;

	private int status = SystemState.UNKNOWN;
	private int mode = SystemState.UNKNOWN;
	private int battery = SystemState.UNKNOWN;
	private int power = SystemState.UNKNOWN;
	private int[] zones = new int[ZONES];
	private int[][] alarms = new int[4][ZONES];
	private long timestamp = 0;

	RaldabexSecurity(int serverIndex) {
		java.util.Arrays.fill(zones, SystemState.UNKNOWN);
	}

	private boolean changed(int oldValue, int newValue, long ts) {
		if (oldValue == newValue) return false;
		timestamp = ts;
		return true;
	}

	synchronized boolean setStatus(int value, long ts) {
		int old = status;
		status = value;
		return changed(old, value, ts);
	}

	synchronized boolean setMode(int value, long ts) {
		int old = mode;
		mode = value;
		return changed(old, value, ts);
	}

	synchronized boolean setBattery(int value, long ts) {
		int old = battery;
		battery = value;
		return changed(old, value, ts);
	}

	synchronized boolean setPower(int value, long ts) {
		int old = power;
		power = value;
		return changed(old, value, ts);
	}

	synchronized boolean setZones(int zone, int value, long ts) {
		int old = zones[zone];
		zones[zone] = value;
		return changed(old, value, ts);
	}

	synchronized boolean setAlarms(int type, int zone, int value, long ts) {
		int old = alarms[type][zone];
		alarms[type][zone] = value;
		return changed(old, value, ts);
	}

	int getStatus() {
		return status;
	}

	int getMode() {
		return mode;
	}

	int getBattery() {
		return battery;
	}

	int getPower() {
		return power;
	}

	int[] getZones() {
		return zones;
	}

	int[] getAlarms(int type) {
		return alarms[type];
	}

	long getTimestamp() {
		return timestamp;
	}

	/**
	 * The state as the body of a JSON array: status, mode, battery, power, then the zones and the
	 * master, tamper, panic and aux alarms as arrays indexed by zone.
	 */
	public synchronized String toString() {
		StringBuilder s = new StringBuilder();
		s.append(status).append(',').append(mode).append(',').append(battery).append(',').append(power);
		s.append(',').append(java.util.Arrays.toString(zones).replace(" ", ""));
		for (int[] a : alarms) {
			s.append(',').append(java.util.Arrays.toString(a).replace(" ", ""));
		}
		return s.toString();
	}
}
