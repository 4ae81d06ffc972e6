package com.raldabex;

/**
 * Not joined yet.
 */
class HighAvailabilityMonitor extends Thread {
	public long heartbeat;
	public boolean quit;

	HighAvailabilityMonitor() {
		throw new UnsupportedOperationException("not joined yet");
	}
}
