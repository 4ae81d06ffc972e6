package com.raldabex;

/**
 * Camera command thread. Not joined yet.
 */
class CamerasCommandDispatcher extends Thread {
	public long heartbeat;
	public boolean quit;

	CamerasCommandDispatcher(int cam) {
		throw new UnsupportedOperationException("not joined yet");
	}
}
