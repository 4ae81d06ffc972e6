package com.raldabex;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;

/**
 * Link to a Tecnoalarm panel, on the network (the 16-byte password is sent once connected) or
 * through a comm port of raldabex.ini. Requests and answers share one frame: command, two 16-bit
 * parameters (high byte first), data length, data, and the CRC-16 of all bytes before it
 * (Tecnoalarm.crctable, start 0, low byte first). An answer repeats the first five bytes of its
 * request. Commands carry the user code as decimal digits and are answered 1 (done) or 0 (refused).
 */
class TecnoOut {
	private static final int LOGIN = 0x01, SYSTEM = 0x10, ZONES = 0x11, PROGRAMS = 0x12, OUTPUTS = 0x13,
			LOGINDEX = 0x14, LOG = 0x15, KEYBOARD = 0x16, KEY = 0x17, PROGRAM = 0x20, ZONE = 0x21, OUTPUT = 0x22;
	private String serverName;
	private InetSocketAddress address = null;
	private byte[] password = null;
	private String commPort = null;
	private byte[] code;
	private Socket sock = null;
	private BufferedInputStream bin = null;
	private BufferedOutputStream bout = null;
	private int logIndex = 0;

	TecnoOut(String serverName, InetSocketAddress address, byte[] password, int userCode) {
		this.serverName = serverName;
		this.address = address;
		this.password = password;
		code = Integer.toString(userCode).getBytes();
	}

	TecnoOut(String serverName, String commPort, int userCode) {
		this.serverName = serverName;
		this.commPort = commPort;
		code = Integer.toString(userCode).getBytes();
	}

	synchronized boolean connect() {
		if (address == null) {
			// drops what an earlier exchange left on the port
			util.readCommBytes(commPort, 0);
			return true;
		}
		try {
			sock = new Socket();
			sock.connect(address, 3000);
			sock.setSoTimeout(6000);
			bin = new BufferedInputStream(sock.getInputStream());
			bout = new BufferedOutputStream(sock.getOutputStream());
			if (password == null) return true;
			byte[] answer = request(LOGIN, 0, 0, password);
			if (answer != null && answer[5] == 1 && answer[6] == 1) return true;
			user.errorLog("TECNO OUT DRIVER - LOGIN REFUSED: " + serverName);
		} catch (Exception e) {
			user.errorLog("TECNO OUT DRIVER - CONNECTION ERROR: " + serverName + " - " + e.getLocalizedMessage());
		}
		disconnect();
		return false;
	}

	synchronized void disconnect() {
		try {sock.close();} catch (Exception e) {}
		sock = null;
		bout = null;
	}

	byte[] requestSystemStatus() {
		return request(SYSTEM, 0, 0, new byte[0]);
	}

	byte[] requestZoneStatus(int from, int to) {
		return request(ZONES, from, to, new byte[0]);
	}

	byte[] requestProgramStatus(int n) {
		return request(PROGRAMS, n, 0, new byte[0]);
	}

	byte[] requestOutputStatus(int n) {
		return request(OUTPUTS, n, 0, new byte[0]);
	}

	int requestLogIndex() throws IOException {
		byte[] answer = request(LOGINDEX, 0, 0, new byte[0]);
		if (answer == null || answer[5] != 2) throw new IOException("no log index");
		logIndex = ((answer[6] & 0xff) << 8) | (answer[7] & 0xff);
		return logIndex;
	}

	/**
	 * The entry index-1 places before the last log index read: 1 is the newest entry then, whatever
	 * the panel has logged since.
	 */
	byte[] requestLog(int index) {
		return request(LOG, index, logIndex, new byte[0]);
	}

	byte[] requestVirtualKeyboardStatus() {
		return request(KEYBOARD, 0, 0, new byte[0]);
	}

	byte[] commandVirtualKeyboardKey(int key) {
		return request(KEY, key, 0, new byte[0]);
	}

	boolean commandProgram(int program, int mode) {
		return done(request(PROGRAM, program, mode, code));
	}

	boolean commandZone(int zone, int mode) {
		return done(request(ZONE, zone, mode, code));
	}

	boolean commandOutput(int output, int mode) {
		return done(request(OUTPUT, output, mode, code));
	}

	private static boolean done(byte[] answer) {
		return answer != null && answer[5] == 1 && answer[6] == 1;
	}

	/**
	 * Sends one frame and returns the whole answer, or null on no answer, another header or a bad CRC.
	 */
	private synchronized byte[] request(int command, int p1, int p2, byte[] data) {
		byte[] frame = new byte[6 + data.length + 2];
		frame[0] = (byte) command;
		frame[1] = (byte) (p1 >>> 8);
		frame[2] = (byte) p1;
		frame[3] = (byte) (p2 >>> 8);
		frame[4] = (byte) p2;
		frame[5] = (byte) data.length;
		System.arraycopy(data, 0, frame, 6, data.length);
		int crc = crc(frame, frame.length - 2);
		frame[frame.length - 2] = (byte) crc;
		frame[frame.length - 1] = (byte) (crc >>> 8);
		try {
			if (address == null) {
				if (util.writeCommBytes(commPort, frame) != frame.length) return null;
			} else {
				bout.write(frame);
				bout.flush();
			}
			byte[] head = read(6);
			if (head == null || !Arrays.equals(head, 0, 5, frame, 0, 5)) return null;
			byte[] rest = read((head[5] & 0xff) + 2);
			if (rest == null) return null;
			byte[] answer = Arrays.copyOf(head, 6 + rest.length);
			System.arraycopy(rest, 0, answer, 6, rest.length);
			crc = crc(answer, answer.length - 2);
			if (answer[answer.length - 2] != (byte) crc || answer[answer.length - 1] != (byte) (crc >>> 8)) return null;
			return answer;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Exactly len bytes, or null.
	 */
	private byte[] read(int len) throws IOException {
		if (address == null) {
			byte[] b = util.readCommBytes(commPort, len);
			return (b == null || b.length != len) ? null : b;
		}
		byte[] b = new byte[len];
		int n = 0, r;
		while (n < len) {
			if ((r = bin.read(b, n, len - n)) < 0) return null;
			n += r;
		}
		return b;
	}

	private static int crc(byte[] b, int len) {
		int crc = 0;
		for (int i = 0; i < len; i++) crc = (crc >>> 8) ^ Tecnoalarm.crctable[(crc ^ b[i]) & 0xff];
		return crc;
	}
}
