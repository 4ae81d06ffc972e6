package com.raldabex;

/**
 * Not joined yet.
 */
class UserTimeCallServer extends Thread {
	public long heartbeat;
	public boolean quit;

	UserTimeCallServer() {
		throw new UnsupportedOperationException("not joined yet");
	}
}
