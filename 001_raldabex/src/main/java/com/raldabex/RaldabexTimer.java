package com.raldabex;

/**
 * A user timer. Not joined yet.
 */
class RaldabexTimer {
	RaldabexTimer(String name, String[] devices) {
		throw new UnsupportedOperationException("not joined yet");
	}

	String getName() {
		throw new UnsupportedOperationException("not joined yet");
	}

	boolean RaldabexTimerSet(int hour, int min, int duration, boolean[] days, long ts) {
		throw new UnsupportedOperationException("not joined yet");
	}

	boolean RaldabexTimerSetMode(boolean mode, long ts) {
		throw new UnsupportedOperationException("not joined yet");
	}

	boolean RaldabexTimerSetState(boolean state, long ts) {
		throw new UnsupportedOperationException("not joined yet");
	}

	boolean getMode() {
		throw new UnsupportedOperationException("not joined yet");
	}

	boolean getState() {
		throw new UnsupportedOperationException("not joined yet");
	}

	boolean[] getDays() {
		throw new UnsupportedOperationException("not joined yet");
	}

	int getHour() {
		throw new UnsupportedOperationException("not joined yet");
	}

	int getMin() {
		throw new UnsupportedOperationException("not joined yet");
	}

	int getDuration() {
		throw new UnsupportedOperationException("not joined yet");
	}

	String[] getDevices() {
		throw new UnsupportedOperationException("not joined yet");
	}

	long getTimestamp() {
		throw new UnsupportedOperationException("not joined yet");
	}
}
