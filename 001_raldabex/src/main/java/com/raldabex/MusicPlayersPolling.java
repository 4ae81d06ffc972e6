package com.raldabex;

/**
 * Not joined yet.
 */
class MusicPlayersPolling extends Thread {
	public long heartbeat;
	public boolean quit;

	MusicPlayersPolling() {
		throw new UnsupportedOperationException("not joined yet");
	}
}
