/*
 * Stand-in for a Tecnoalarm panel (tecnoalarm.ini) and its link TecnoOut, over TCP: for the panel's
 * network address (<id>.address + <id>.port + <id>.pass) or a comm port of Type server (<id>.comm).
 *
 *   java stubs/TecnoalarmPanel.java <port> <model> <user code> [password]
 *       listens on 127.0.0.1:<port>; model tp8-64|tp8-96|tp16-256|tp16-512 (zones, programs, outputs,
 *       log size as in Tecnoalarm.java); with a password each connection must log in first.
 *
 * Frame, both ways: command, p1 (2 bytes), p2 (2 bytes), data length, data, CRC-16 (reflected 0xA001,
 * start 0, low byte first) of the bytes before it; an answer repeats the request's first five bytes.
 *   01 login (data = 16-byte password) -> 1|0     10 system status -> 16 bytes
 *   11 zones p1..p2 -> one byte each             12/13 programs/outputs 1..p1 -> one byte each
 *   14 log index -> 2 bytes (entries logged, mod log size)   15 log entry p1 (1 = newest) at log index p2 -> text
 *   16 keyboard display -> 32 characters         17 key p1 -> display after the key
 *   20 program p1 mode p2 (0 disarm, 2/4 arm, 5 partial), 21 zone p1 (0 enable, 1 disable),
 *   22 output p1 (1 on, 0 off): data = user code digits -> 1 done | 0 refused
 * Zone byte: 01 excluded, 02 alarm, 40 open. Program byte: low nibble 0 off, 3 armed, 5 partial;
 * 20 alarm, 40 alarm memory. Zone z belongs to program (z-1)%programs+1. Keyboard keys: 0-9 code
 * digits, 10 arms and 11 disarms every program with the code typed, 12 clears.
 * Standard input: "zone <z> open|close". It prints what it receives.
 */

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TecnoalarmPanel {
	static int zones, programs, outputs, logSize, logIndex;
	static String model, code, password;
	static int[] zone, program, output;
	static List<String> log = new ArrayList<>();
	static String typed = "", message = "";

	public static void main(String[] args) throws Exception {
		ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getByName("127.0.0.1"));
		model = args[1].toUpperCase();
		int[] size = model.startsWith("TP8-64") ? new int[] {64, 8, 8, 2000} : model.startsWith("TP8-96") ? new int[] {96, 8, 8, 2000}
				: model.startsWith("TP16-256") ? new int[] {256, 32, 16, 3000} : new int[] {512, 32, 32, 3000};
		zones = size[0];
		programs = size[1];
		outputs = size[2];
		logSize = size[3];
		zone = new int[zones + 1];
		program = new int[programs + 1];
		output = new int[outputs + 1];
		code = args[2];
		password = args.length > 3 ? args[3] : null;
		Thread console = new Thread(TecnoalarmPanel::console);
		console.setDaemon(true);
		console.start();
		System.out.println("TecnoalarmPanel " + model + " on " + server.getLocalPort());
		while (true) {
			Socket s = server.accept();
			new Thread(() -> session(s)).start();
		}
	}

	static void console() {
		try {
			BufferedReader r = new BufferedReader(new InputStreamReader(System.in));
			for (String l; (l = r.readLine()) != null;) {
				String[] w = l.trim().split("\\s+");
				if (w[0].equals("zone")) {
					int z = Integer.parseInt(w[1]), p = (z - 1) % programs + 1;
					synchronized (TecnoalarmPanel.class) {
						if (w[2].equals("open")) {
							zone[z] |= 0x40;
							if ((program[p] & 0x0F) != 0 && (zone[z] & 0x01) == 0) {
								zone[z] |= 0x02;
								program[p] |= 0x60;
								log("ALARM ZONE " + z + " PROGRAM " + p);
							}
						} else {
							zone[z] &= ~0x40;
						}
					}
				}
				System.out.println("console: " + l);
			}
		} catch (Exception e) {
		}
	}

	static void log(String text) {
		log.add(text);
		logIndex = (logIndex + 1) % logSize;
		System.out.println("log: " + text);
	}

	static void session(Socket s) {
		boolean in = password == null;
		try (s) {
			DataInputStream din = new DataInputStream(s.getInputStream());
			OutputStream out = s.getOutputStream();
			while (true) {
				byte[] f = new byte[6];
				din.readFully(f);
				f = Arrays.copyOf(f, 6 + (f[5] & 0xff) + 2);
				din.readFully(f, 6, f.length - 6);
				int crc = crc(f, f.length - 2);
				System.out.println("received " + hex(f));
				if (f[f.length - 2] != (byte) crc || f[f.length - 1] != (byte) (crc >>> 8)) {
					System.out.println("bad CRC");
					continue;
				}
				byte[] data;
				if (f[0] == 0x01) {
					byte[] p = Arrays.copyOf((password == null ? "" : password).getBytes(), 16);
					in = Arrays.equals(p, Arrays.copyOfRange(f, 6, 22));
					data = new byte[] {(byte) (in ? 1 : 0)};
				} else if (!in) {
					System.out.println("not logged in");
					return;
				} else {
					synchronized (TecnoalarmPanel.class) {
						data = handle(f[0], ((f[1] & 0xff) << 8) | (f[2] & 0xff), ((f[3] & 0xff) << 8) | (f[4] & 0xff),
								new String(f, 6, f[5] & 0xff));
					}
				}
				byte[] a = Arrays.copyOf(f, 6 + data.length + 2);
				a[5] = (byte) data.length;
				System.arraycopy(data, 0, a, 6, data.length);
				crc = crc(a, a.length - 2);
				a[a.length - 2] = (byte) crc;
				a[a.length - 1] = (byte) (crc >>> 8);
				out.write(a);
				out.flush();
			}
		} catch (Exception e) {
			System.out.println("connection closed");
		}
	}

	static byte[] handle(int c, int p1, int p2, String digits) {
		byte[] d;
		switch (c) {
			case 0x10:
				d = Arrays.copyOf(model.getBytes(), 16);
				boolean alarm = false;
				for (int p = 1; p <= programs; p++) alarm |= (program[p] & 0x20) != 0;
				d[9] = (byte) (alarm ? 0 : 0x40);
				d[14] = (byte) (alarm ? 0x06 : 0);
				return d;
			case 0x11:
			case 0x12:
			case 0x13:
				int[] state = c == 0x11 ? zone : c == 0x12 ? program : output;
				int from = c == 0x11 ? p1 : 1, to = c == 0x11 ? p2 : p1;
				d = new byte[Math.max(0, to - from + 1)];
				for (int i = from; i <= to && i < state.length; i++) d[i - from] = (byte) state[i];
				return d;
			case 0x14:
				return new byte[] {(byte) (logIndex >> 8), (byte) logIndex};
			case 0x15:
				// the newest entry when the log index was p2
				int newest = log.size() - Math.floorMod(log.size() - p2, logSize);
				return p1 >= 1 && p1 <= newest ? log.get(newest - p1).getBytes() : new byte[0];
			case 0x17:
				key(p1);
				// then answers the display, as 16 does
			case 0x16:
				String line1 = programs() + "                ", line2 = (typed.isEmpty() ? message : "CODE " + "*".repeat(typed.length())) + "                ";
				return (line1.substring(0, 16) + line2.substring(0, 16)).getBytes();
		}
		boolean ok = digits.equals(code);
		if (ok && c == 0x20 && p1 >= 1 && p1 <= programs && (p2 == 0 || p2 == 2 || p2 == 4 || p2 == 5)) {
			setProgram(p1, p2 == 5 ? 5 : p2 == 0 ? 0 : 3);
		} else if (ok && c == 0x21 && p1 >= 1 && p1 <= zones && p2 <= 1) {
			zone[p1] = p2 == 1 ? zone[p1] | 0x01 : zone[p1] & ~0x01;
			System.out.println("zone " + p1 + (p2 == 1 ? " disabled" : " enabled"));
		} else if (ok && c == 0x22 && p1 >= 1 && p1 <= outputs && p2 <= 1) {
			output[p1] = p2;
			System.out.println("output " + p1 + (p2 == 1 ? " on" : " off"));
		} else {
			System.out.println("refused");
			return new byte[] {0};
		}
		return new byte[] {1};
	}

	static void setProgram(int p, int mode) {
		if (mode == 0) {
			program[p] &= 0x40;
			for (int z = p; z <= zones; z += programs) zone[z] &= ~0x02;
		} else {
			program[p] = mode;
		}
		log("PROGRAM " + p + (mode == 0 ? " DISARMED" : mode == 3 ? " ARMED" : " PARTIAL"));
	}

	static void key(int key) {
		if (key >= 0 && key <= 9) {
			typed += key;
			return;
		}
		if (key == 10 || key == 11) {
			message = typed.equals(code) ? (key == 10 ? "ARMED" : "DISARMED") : "WRONG CODE";
			for (int p = 1; p <= programs && typed.equals(code); p++) setProgram(p, key == 10 ? 3 : 0);
		}
		typed = "";
	}

	static String programs() {
		StringBuilder sb = new StringBuilder("P ");
		for (int p = 1; p <= Math.min(programs, 14); p++) {
			sb.append((program[p] & 0x20) != 0 ? 'A' : (program[p] & 0x0F) == 0 ? '-' : 'I');
		}
		return sb.toString();
	}

	static int crc(byte[] b, int len) {
		int crc = 0;
		for (int i = 0; i < len; i++) {
			crc ^= b[i] & 0xff;
			for (int k = 0; k < 8; k++) crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
		}
		return crc;
	}

	static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b) sb.append(String.format("%02X", x & 0xff));
		return sb.toString();
	}
}
