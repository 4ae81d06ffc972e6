// Stand-in for a Modbus TCP device (here an Elsner P03 weather station behind a Modbus TCP gateway), for the
// program's Modbus client (Modbus.java: userBase.modbus* helpers, `modbustcp` io servers, the `elsnerp03m` driver).
// Run: java stubs/ModbusServer.java <port> [name=value ...]   (listens on 127.0.0.1 only)
// Keeps 1000 holding registers (read 0x03, written 0x10) and 1000 input registers (read 0x04); any unit id is
// served. The Elsner input register map is set from the arguments and from lines typed on stdin, in the station's
// units: temp=<degC> (register 0, tenths), south=|east=|west=<klux> (1-3), wind=<m/s> (5, tenths), rain=0|1 (6).
// Other function codes answer exception 1, addresses past the tables exception 2, bad quantities exception 3.

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class ModbusServer {
	static final int[] holding = new int[1000];
	static final int[] input = new int[1000];

	public static void main(String[] args) throws Exception {
		for (int i = 1; i < args.length; i++) set(args[i]);
		ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 5, InetAddress.getByName("127.0.0.1"));
		System.out.println("Modbus TCP stand-in on 127.0.0.1:" + args[0]);
		Thread console = new Thread(() -> {
			try {
				BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
				for (String line; (line = in.readLine()) != null;) set(line.trim());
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

	static void set(String arg) {
		String[] kv = arg.split("=");
		if (kv.length != 2) return;
		double v = Double.parseDouble(kv[1]);
		String[] names = {"temp", "south", "east", "west", "", "wind", "rain"};
		for (int r = 0; r < names.length; r++) {
			if (names[r].equals(kv[0])) {
				synchronized (input) {
					input[r] = (int) Math.round(r == 0 || r == 5 ? v * 10 : v) & 0xffff;
				}
				System.out.println("SET input register " + r + " = " + input[r]);
			}
		}
	}

	static void serve(Socket s) {
		try (s) {
			DataInputStream in = new DataInputStream(s.getInputStream());
			OutputStream out = s.getOutputStream();
			while (true) {
				byte[] mbap = new byte[7];
				in.readFully(mbap);
				byte[] pdu = new byte[((mbap[4] & 0xff) << 8 | (mbap[5] & 0xff)) - 1];
				in.readFully(pdu);
				System.out.println("RX unit " + (mbap[6] & 0xff) + ": " + hex(pdu));
				byte[] answer = answer(pdu);
				byte[] frame = new byte[7 + answer.length];
				System.arraycopy(mbap, 0, frame, 0, 4);
				frame[4] = (byte) ((answer.length + 1) >> 8);
				frame[5] = (byte) (answer.length + 1);
				frame[6] = mbap[6];
				System.arraycopy(answer, 0, frame, 7, answer.length);
				System.out.println("TX " + hex(answer));
				out.write(frame);
				out.flush();
			}
		} catch (Exception e) {
			System.out.println("connection closed");
		}
	}

	static byte[] answer(byte[] pdu) {
		int fc = pdu[0] & 0xff;
		if (fc != 3 && fc != 4 && fc != 0x10) return new byte[] {(byte) (fc | 0x80), 1};
		int address = (pdu[1] & 0xff) << 8 | (pdu[2] & 0xff);
		int quantity = (pdu[3] & 0xff) << 8 | (pdu[4] & 0xff);
		int[] regs = fc == 4 ? input : holding;
		if (quantity < 1 || quantity > 125 || (fc == 0x10 && (pdu[5] & 0xff) != quantity * 2)) return new byte[] {(byte) (fc | 0x80), 3};
		if (address + quantity > regs.length) return new byte[] {(byte) (fc | 0x80), 2};
		synchronized (regs) {
			if (fc == 0x10) {
				for (int i = 0; i < quantity; i++) regs[address + i] = (pdu[6 + 2 * i] & 0xff) << 8 | (pdu[7 + 2 * i] & 0xff);
				return new byte[] {0x10, pdu[1], pdu[2], pdu[3], pdu[4]};
			}
			byte[] a = new byte[2 + quantity * 2];
			a[0] = (byte) fc;
			a[1] = (byte) (quantity * 2);
			for (int i = 0; i < quantity; i++) {
				a[2 + 2 * i] = (byte) (regs[address + i] >> 8);
				a[3 + 2 * i] = (byte) regs[address + i];
			}
			return a;
		}
	}

	static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b) sb.append(String.format("%02X ", x));
		return sb.toString().trim();
	}
}
