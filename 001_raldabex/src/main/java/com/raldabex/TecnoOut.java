package com.raldabex;

import java.net.InetSocketAddress;

/**
 * Alarm panel transport. Not joined yet.
 */
class TecnoOut {
	TecnoOut(String serverName, InetSocketAddress address, byte[] password, int userCode) {
		throw new UnsupportedOperationException("not joined yet");
	}

	TecnoOut(String serverName, String commPort, int userCode) {
		throw new UnsupportedOperationException("not joined yet");
	}

	void connect() {
		throw new UnsupportedOperationException("not joined yet");
	}

	void disconnect() {
		throw new UnsupportedOperationException("not joined yet");
	}

	byte[] requestSystemStatus() {
		throw new UnsupportedOperationException("not joined yet");
	}

	byte[] requestZoneStatus(int from, int to) {
		throw new UnsupportedOperationException("not joined yet");
	}

	byte[] requestProgramStatus(int n) {
		throw new UnsupportedOperationException("not joined yet");
	}

	byte[] requestOutputStatus(int n) {
		throw new UnsupportedOperationException("not joined yet");
	}

	int requestLogIndex() {
		throw new UnsupportedOperationException("not joined yet");
	}

	byte[] requestLog(int index) {
		throw new UnsupportedOperationException("not joined yet");
	}

	byte[] requestVirtualKeyboardStatus() {
		throw new UnsupportedOperationException("not joined yet");
	}

	byte[] commandVirtualKeyboardKey(int key) {
		throw new UnsupportedOperationException("not joined yet");
	}

	boolean commandProgram(int program, int mode) {
		throw new UnsupportedOperationException("not joined yet");
	}

	boolean commandZone(int zone, int mode) {
		throw new UnsupportedOperationException("not joined yet");
	}

	boolean commandOutput(int output, int mode) {
		throw new UnsupportedOperationException("not joined yet");
	}
}
