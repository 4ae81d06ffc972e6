package com.raldabex;

import java.net.DatagramSocket;

/**
 * IR box UDP server. Not joined yet.
 */
class IRTransUDPServer extends Thread {
	DatagramSocket socket;

	IRTransUDPServer(int port) {
		throw new UnsupportedOperationException("not joined yet");
	}
}
