/*
 * Stand-in for an HWg I/O board (io server type hwgio): 8 digital inputs, 8 relay outputs and a serial
 * port, over TCP with the binary frames ioMonitor, ioCommandDispatcher and ioCommWriter speak.
 *
 *   java stubs/HwgIo.java <port> [inputs]    listens on 127.0.0.1:<port>; inputs = input byte in hex (default 00)
 *
 * Host -> board: FF FA 2C 32 00 FF F0 reads the inputs, FF FA 2C 32 30 FF F0 reads the outputs,
 * FF FA 2C 33 <d> FF F0 sets the outputs (bit 0 = output 1); FF FA 2C 01..05 <value> FF F0 set the serial
 * port (01 baud in 4 bytes, 02 data bits, 03 parity+1, 04 stop bits, 05 flow control+1), the baud rate is
 * confirmed with FF FA 2C 65 <baud> FF F0. Any other byte is serial data (FF FF stands for one FF).
 * Board -> host: FF FA 2C 96 <inputs> FF F0 and FF FA 2C 97 <outputs> FF F0, as answers, on connect (inputs)
 * and on a change.
 * The serial port is looped back: its data comes back to the host as received serial data.
 * Standard input: "in <hex>" sets the input byte. It prints what it receives.
 */

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class HwgIo {
	static int inputs, outputs;
	static final List<OutputStream> clients = new CopyOnWriteArrayList<>();

	public static void main(String[] args) throws Exception {
		ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getByName("127.0.0.1"));
		inputs = args.length > 1 ? Integer.parseInt(args[1], 16) : 0;
		Thread console = new Thread(HwgIo::console);
		console.setDaemon(true);
		console.start();
		System.out.println("HwgIo on " + server.getLocalPort());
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
				if (w.length == 2 && w[0].equals("in")) {
					inputs = Integer.parseInt(w[1], 16);
					for (OutputStream o : clients) send(o, 0x96, inputs);
				}
			}
		} catch (Exception e) {
		}
	}

	static void send(OutputStream out, int... b) {
		byte[] f = new byte[b.length + 5];
		f[0] = (byte) 0xFF;
		f[1] = (byte) 0xFA;
		f[2] = 0x2C;
		for (int i = 0; i < b.length; i++) f[3 + i] = (byte) b[i];
		f[f.length - 2] = (byte) 0xFF;
		f[f.length - 1] = (byte) 0xF0;
		try {
			synchronized (out) {
				out.write(f);
				out.flush();
			}
		} catch (Exception e) {
		}
	}

	static void session(Socket s) {
		System.out.println("connected " + s.getRemoteSocketAddress());
		OutputStream out = null;
		try (s) {
			DataInputStream in = new DataInputStream(s.getInputStream());
			out = s.getOutputStream();
			clients.add(out);
			send(out, 0x96, inputs);
			while (true) {
				int b = in.readUnsignedByte();
				if (b == 0xFF) {
					b = in.readUnsignedByte();
					if (b == 0xFA) {
						frame(in, out);
						continue;
					}
					if (b != 0xFF) continue;
				}
				System.out.printf("serial data %02X%n", b);
				synchronized (out) {
					if (b == 0xFF) out.write(b);
					out.write(b);
					out.flush();
				}
			}
		} catch (Exception e) {
			System.out.println("closed " + s.getRemoteSocketAddress());
		} finally {
			clients.remove(out);
		}
	}

	/** Reads a settings frame after FF FA: option 2C, command, its value bytes, FF F0. */
	static void frame(DataInputStream in, OutputStream out) throws Exception {
		int option = in.readUnsignedByte(), cmd = in.readUnsignedByte();
		int value = cmd == 0x01 ? in.readInt() : in.readUnsignedByte();
		if (in.readUnsignedByte() != 0xFF || in.readUnsignedByte() != 0xF0 || option != 0x2C) {
			System.out.println("bad frame");
			return;
		}
		switch (cmd) {
			case 0x32:
				System.out.println(value == 0 ? "read inputs" : "read outputs");
				if (value == 0) send(out, 0x96, inputs);
				else send(out, 0x97, outputs);
				break;
			case 0x33:
				outputs = value;
				System.out.printf("set outputs %02X%n", outputs);
				send(out, 0x97, outputs);
				break;
			case 0x01:
				System.out.println("serial baud " + value);
				send(out, 0x65, value >>> 24, value >>> 16 & 255, value >>> 8 & 255, value & 255);
				break;
			default:
				System.out.printf("serial setting %02X = %d%n", cmd, value);
		}
	}
}
