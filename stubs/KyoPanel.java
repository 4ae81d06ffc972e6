/*
 * Stand-in for a Bentel Kyo320 alarm panel (bentel.ini), over TCP: its serial line for a comm port of
 * Type server (<id>.comm) and its network interface (<id>.address + <id>.port).
 *
 *   java stubs/KyoPanel.java <port> <network port> [pin]
 *       serial line on 127.0.0.1:<port>, network interface on 127.0.0.1:<network port>; pin = the user
 *       PIN (default 123456)
 *
 * 344 zones, 32 partitions, 118 outputs; zone z belongs to partition (z-1)%32+1. Every frame it
 * accepts is echoed whole, then a read is answered with its data and their sum mod 256:
 *   42 00 00 00 00 42  warnings, 8 bytes (byte 0: 04 no AC power)
 *   3D 00 00 00 00 3D and 40 00 00 00 00 40  zones, 129 bytes: open bits 0-42, tamper 43-85, bypass 86-128
 *   F5 13 E1 00 32 1B  partitions, 20 bytes: armed, disarmed, stay, away, stay-no-delay (4 bytes each)
 *   F5 03 E1 00 1E F7  partition alarm memory, 4 bytes
 * Writes: A8 <n-1> <3 address bytes> <sum> <n data bytes> <CRC-16 0x8005, low byte first>:
 *   FF 9B 85 the PIN (6 digits, FF fill), needed before each command below;
 *   E1 00 6E alarm memory reset (partition bit mask); E4 E3 AB partition modes (32 bytes, 0 disarm,
 *   1 keep, 2 away, 3 stay, 4 stay no delay). 41 zLo zHi mode 00 sum bypasses (1) or includes (0)
 *   zone z+1; 43 out 00 mode 00 sum sets output out+1. A refused frame is not echoed.
 * On the network interface a frame comes wrapped: 7E <length> 00 07 <frame> <16-bit sum> 7F.
 * An open zone of an armed partition, not bypassed, sets the partition's alarm memory.
 * Standard input: "zone <z> open|close", "tamper <z> on|off", "warning <hex byte>".
 * It prints what it receives.
 */

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

public class KyoPanel {
	static String pin = "123456";
	static boolean[] open = new boolean[345], tamper = new boolean[345], bypass = new boolean[345], outputs = new boolean[119];
	static int[] mode = new int[33]; // 0 disarmed, 2 away, 3 stay, 4 stay no delay
	static boolean[] memory = new boolean[33];
	static int warning;

	public static void main(String[] args) throws Exception {
		ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getByName("127.0.0.1"));
		ServerSocket network = new ServerSocket(Integer.parseInt(args[1]), 50, InetAddress.getByName("127.0.0.1"));
		if (args.length > 2) pin = args[2];
		Thread console = new Thread(KyoPanel::console);
		console.setDaemon(true);
		console.start();
		System.out.println("KyoPanel on " + server.getLocalPort() + ", network on " + network.getLocalPort());
		new Thread(() -> listen(network, true)).start();
		listen(server, false);
	}

	static void listen(ServerSocket server, boolean wrapped) {
		try {
			while (true) {
				Socket s = server.accept();
				new Thread(() -> session(s, wrapped)).start();
			}
		} catch (Exception e) {
		}
	}

	static void console() {
		try {
			BufferedReader r = new BufferedReader(new InputStreamReader(System.in));
			for (String l; (l = r.readLine()) != null;) {
				String[] w = l.trim().split("\\s+");
				synchronized (KyoPanel.class) {
					if (w[0].equals("zone")) {
						int z = Integer.parseInt(w[1]);
						open[z] = w[2].equals("open");
						int p = (z - 1) % 32 + 1;
						if (open[z] && mode[p] != 0 && !bypass[z]) memory[p] = true;
					} else if (w[0].equals("tamper")) {
						tamper[Integer.parseInt(w[1])] = w[2].equals("on");
					} else if (w[0].equals("warning")) {
						warning = Integer.parseInt(w[1], 16);
					}
				}
				System.out.println("console: " + l);
			}
		} catch (Exception e) {
		}
	}

	static void session(Socket s, boolean wrapped) {
		boolean pinOk = false;
		try (s) {
			DataInputStream in = new DataInputStream(s.getInputStream());
			OutputStream out = s.getOutputStream();
			while (true) {
				int b = in.readUnsignedByte();
				byte[] f;
				if (wrapped) {
					if (b != 0x7E) {
						System.out.println("not wrapped: " + String.format("%02X", b));
						continue;
					}
					// 7E, length (frame + 4), 00 07, frame, sum of the bytes after 7E, 7F
					int hi = in.readUnsignedByte(), lo = in.readUnsignedByte();
					byte[] w = new byte[(hi << 8 | lo) + 4];
					w[0] = 0x7E;
					w[1] = (byte) hi;
					w[2] = (byte) lo;
					in.readFully(w, 3, w.length - 3);
					int sum = 0;
					for (int i = 1; i < w.length - 3; i++) sum = (sum + (w[i] & 0xff)) & 0xffff;
					if (w[w.length - 1] != 0x7F || sum != (((w[w.length - 3] & 0xff) << 8) | (w[w.length - 2] & 0xff))) {
						System.out.println("bad wrapped frame " + hex(w, w.length));
						continue;
					}
					f = Arrays.copyOfRange(w, 5, w.length - 3);
				} else {
					f = new byte[6];
					f[0] = (byte) b;
					in.readFully(f, 1, 5);
					if (b == 0xA8) {
						f = Arrays.copyOf(f, 6 + (f[1] & 0xff) + 1 + 2);
						in.readFully(f, 6, f.length - 6);
					}
				}
				System.out.println("received " + hex(f, f.length));
				synchronized (KyoPanel.class) {
					byte[] answer = handle(f, pinOk);
					if (answer == null) {
						System.out.println("refused");
						pinOk = false;
						continue;
					}
					pinOk = (f[0] & 0xff) == 0xA8 && f[2] == (byte) 0xFF;
					out.write(f);
					if (answer.length > 0) {
						int sum = 0;
						for (byte x : answer) sum += x & 0xff;
						out.write(answer);
						out.write(sum & 0xff);
					}
					out.flush();
				}
			}
		} catch (Exception e) {
			System.out.println("connection closed");
		}
	}

	/**
	 * The answer data of a valid frame (empty for writes), or null when refused.
	 */
	static byte[] handle(byte[] f, boolean pinOk) {
		int c = f[0] & 0xff, sum = 0;
		for (int i = 0; i < 5; i++) sum += f[i] & 0xff;
		if ((sum & 0xff) != (f[5] & 0xff)) return null;
		String address = hex(f, 5).substring(4);
		if (c == 0x42) {
			byte[] a = new byte[8];
			a[0] = (byte) warning;
			return a;
		}
		if (c == 0x3D || c == 0x40) {
			byte[] a = new byte[129];
			for (int z = 1; z <= 344; z++) {
				int i = (z - 1) / 8, bit = 1 << ((z - 1) % 8);
				if (open[z]) a[i] |= bit;
				if (tamper[z]) a[43 + i] |= bit;
				if (bypass[z]) a[86 + i] |= bit;
			}
			return a;
		}
		if (c == 0xF5 && address.equals("E10032")) {
			byte[] a = new byte[20];
			for (int p = 1; p <= 32; p++) {
				int i = (p - 1) / 8, bit = 1 << ((p - 1) % 8);
				if (mode[p] != 0) a[i] |= bit;
				else a[4 + i] |= bit;
				if (mode[p] == 3) a[8 + i] |= bit;
				if (mode[p] == 2) a[12 + i] |= bit;
				if (mode[p] == 4) a[16 + i] |= bit;
			}
			return a;
		}
		if (c == 0xF5 && address.equals("E1001E")) {
			byte[] a = new byte[4];
			for (int p = 1; p <= 32; p++) if (memory[p]) a[(p - 1) / 8] |= 1 << ((p - 1) % 8);
			return a;
		}
		if (c == 0xA8) {
			int crc = 0xffff;
			for (int i = 6; i < f.length - 2; i++) {
				crc ^= (f[i] & 0xff) << 8;
				for (int k = 0; k < 8; k++) crc = ((crc & 0x8000) != 0 ? (crc << 1) ^ 0x8005 : crc << 1) & 0xffff;
			}
			if ((f[f.length - 2] & 0xff) != (crc & 0xff) || (f[f.length - 1] & 0xff) != (crc >>> 8)) return null;
			if (address.equals("FF9B85")) {
				StringBuilder sb = new StringBuilder();
				for (int i = 6; i < 12 && f[i] != (byte) 0xFF; i++) sb.append((char) ('0' + f[i]));
				return sb.toString().equals(pin) ? new byte[0] : null;
			}
			if (!pinOk) return null;
			if (address.equals("E1006E")) {
				for (int p = 1; p <= 32; p++) if ((f[6 + (p - 1) / 8] & (1 << ((p - 1) % 8))) != 0) memory[p] = false;
				System.out.println("alarm memory reset");
				return new byte[0];
			}
			if (address.equals("E4E3AB")) {
				for (int p = 1; p <= 32; p++) {
					int m = f[5 + p];
					if (m == 1 || m < 0 || m > 4) continue;
					mode[p] = m;
					System.out.println("partition " + p + " " + new String[] {"disarmed", "", "away", "stay", "stay no delay"}[m]);
				}
				return new byte[0];
			}
			return null;
		}
		if (!pinOk || f[3] < 0 || f[3] > 1) return null;
		if (c == 0x41) {
			int z = (f[1] & 0xff) + ((f[2] & 0xff) << 8) + 1;
			if (z > 344) return null;
			bypass[z] = f[3] == 1;
			System.out.println("zone " + z + (bypass[z] ? " bypassed" : " included"));
			return new byte[0];
		}
		if (c == 0x43 && (f[1] & 0xff) < 118) {
			outputs[(f[1] & 0xff) + 1] = f[3] == 1;
			System.out.println("output " + ((f[1] & 0xff) + 1) + (f[3] == 1 ? " on" : " off"));
			return new byte[0];
		}
		return null;
	}

	static String hex(byte[] b, int n) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; i++) sb.append(String.format("%02X", b[i] & 0xff));
		return sb.toString();
	}
}
