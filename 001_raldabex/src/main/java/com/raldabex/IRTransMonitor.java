package com.raldabex;

import java.net.Socket;

/**
 * IR receiver thread. Not joined yet.
 */
class IRTransMonitor extends Thread {
	public long heartbeat;
	public Socket irMonitorSocket;

	IRTransMonitor(int index) {
		throw new UnsupportedOperationException("not joined yet");
	}
}
