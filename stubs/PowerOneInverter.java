// Stand-in for a Power-One Aurora photovoltaic inverter on its RS-485 line, reached over TCP as a comm port of
// Type server, for the `powerone` driver (PowerOne.java).
// Run: java stubs/PowerOneInverter.java <port> [address=2] [watts=0]   (listens on 127.0.0.1 only)
// Speaks the inverter's serial protocol: 10-byte requests (address, command, 6 parameter bytes, CRC-16/X.25 low
// byte first), 8-byte answers (transmission state, global state, 4 data bytes, CRC). Frames with a bad CRC or
// another address get no answer. Answers 50 (state), 59 type 3 (grid power, float W) and 78 periods 0 and 5
// (daily and total energy, Wh). The grid power is set from the arguments and from numbers typed on stdin (watts);
// the energies count up from it over time, the daily one from local midnight. Other commands answer
// transmission state 51, other measures or periods 52.

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.time.LocalDate;

public class PowerOneInverter {
	static int address = 2;
	static double watts, dayWh, totalWh;
	static long updated = System.currentTimeMillis();
	static LocalDate day = LocalDate.now();

	public static void main(String[] args) throws Exception {
		if (args.length > 1) address = Integer.parseInt(args[1]);
		if (args.length > 2) watts = Double.parseDouble(args[2]);
		ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 5, InetAddress.getByName("127.0.0.1"));
		System.out.println("Power-One inverter stand-in, address " + address + ", on 127.0.0.1:" + args[0]);
		Thread console = new Thread(() -> {
			try {
				BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
				for (String line; (line = in.readLine()) != null;) {
					synchronized (PowerOneInverter.class) {
						count();
						watts = Double.parseDouble(line.trim());
					}
					System.out.println("SET grid power " + watts + " W");
				}
			} catch (Exception e) {
			}
		});
		console.setDaemon(true);
		console.start();
		while (true) {
			Socket s = server.accept();
			new Thread(() -> serve(s)).start();
		}
	}

	static void serve(Socket s) {
		try (s) {
			DataInputStream in = new DataInputStream(s.getInputStream());
			OutputStream out = s.getOutputStream();
			while (true) {
				byte[] rq = new byte[10];
				in.readFully(rq);
				System.out.println("RX " + hex(rq));
				if (crc(rq, 8) != ((rq[8] & 0xff) | (rq[9] & 0xff) << 8) || (rq[0] & 0xff) != address) continue;
				byte[] a = answer(rq[1] & 0xff, rq[2] & 0xff);
				int c = crc(a, 6);
				a[6] = (byte) c;
				a[7] = (byte) (c >> 8);
				System.out.println("TX " + hex(a));
				out.write(a);
				out.flush();
			}
		} catch (Exception e) {
			System.out.println("connection closed");
		}
	}

	static synchronized byte[] answer(int command, int parameter) {
		count();
		ByteBuffer a = ByteBuffer.allocate(8);
		boolean run = watts > 0;
		a.put((byte) 0).put((byte) (run ? 6 : 1)); // global state: 6 run, 1 waiting for sun
		if (command == 50) {
			a.put((byte) (run ? 2 : 0)).put((byte) (run ? 2 : 0)).put((byte) (run ? 2 : 0)).put((byte) 0);
		} else if (command == 59 && parameter == 3) {
			a.putFloat((float) watts);
		} else if (command == 78 && (parameter == 0 || parameter == 5)) {
			a.putInt((int) (parameter == 0 ? dayWh : totalWh));
		} else {
			a.put(0, (byte) (command == 59 || command == 78 ? 52 : 51));
		}
		return a.array();
	}

	static void count() {
		long now = System.currentTimeMillis();
		if (!LocalDate.now().equals(day)) {
			day = LocalDate.now();
			dayWh = 0;
		}
		dayWh += watts * (now - updated) / 3600000.0;
		totalWh += watts * (now - updated) / 3600000.0;
		updated = now;
	}

	static int crc(byte[] data, int length) {
		int crc = 0xffff;
		for (int i = 0; i < length; i++) {
			int b = data[i] & 0xff;
			for (int bit = 0; bit < 8; bit++, b >>= 1) crc = ((crc ^ b) & 1) != 0 ? (crc >>> 1) ^ 0x8408 : crc >>> 1;
		}
		return ~crc & 0xffff;
	}

	static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b) sb.append(String.format("%02X ", x));
		return sb.toString().trim();
	}
}
