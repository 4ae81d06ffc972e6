package com.raldabex;

/**
 * Not joined yet.
 */
class RaldabexTimerServer extends Thread {
	public long heartbeat;
	public boolean quit;

	RaldabexTimerServer() {
		throw new UnsupportedOperationException("not joined yet");
	}
}
