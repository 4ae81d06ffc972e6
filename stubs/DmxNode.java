/*
 * Stand-in for a DMX node: a network to DMX-512 gateway with 512 output channels and a DMX input that
 * merged channels follow, as dmxCommandDispatcher, dmxMonitor and SystemState.dmxBusStatus speak to it.
 *
 *   java stubs/DmxNode.java <tcpPort>        listens on 127.0.0.1: TCP <tcpPort>, UDP <tcpPort>+1
 *
 * TCP, one-byte commands: 0xAC -> 513 bytes (0, then the output levels of channels 1..512);
 * 0xB3 -> 513 bytes (0, then 1 for a merged channel, else 0); 0xAE opens a merge session; 0xAF keep-alive;
 * 0xB1 starts sending the levels frame on each input change and every second, 0xB2 stops it.
 * UDP frames: 0xA8 hi lo merges a channel (its output follows the input), 0xA9 hi lo unmerges it,
 * 0xAB startHi startLo countHi countLo levels... writes output levels (merged channels keep the input).
 * Standard input stands for the DMX input: a line "<channel> <level>" sets an input level.
 * It prints what it receives.
 */

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicBoolean;

public class DmxNode {
	static final int[] level = new int[513];
	static final int[] input = new int[513];
	static final boolean[] merged = new boolean[513];
	static final Object lock = new Object();

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]);
		InetAddress local = InetAddress.getByName("127.0.0.1");
		ServerSocket server = new ServerSocket(port, 50, local);
		DatagramSocket udp = new DatagramSocket(new InetSocketAddress(local, port + 1));
		daemon(() -> udp(udp));
		daemon(DmxNode::console);
		System.out.println("DmxNode on TCP " + port + ", UDP " + (port + 1));
		while (true) {
			Socket s = server.accept();
			daemon(() -> session(s));
		}
	}

	static void daemon(Runnable r) {
		Thread t = new Thread(r);
		t.setDaemon(true);
		t.start();
	}

	static void udp(DatagramSocket udp) {
		byte[] b = new byte[1024];
		while (true) {
			try {
				DatagramPacket p = new DatagramPacket(b, b.length);
				udp.receive(p);
				int op = b[0] & 255, ch = (b[1] & 255) << 8 | (b[2] & 255);
				synchronized (lock) {
					if (op == 0xA8 || op == 0xA9) {
						System.out.println("UDP " + (op == 0xA8 ? "merge" : "unmerge") + " " + ch);
						merged[ch] = op == 0xA8;
						if (merged[ch]) level[ch] = input[ch];
					} else if (op == 0xAB) {
						int count = (b[3] & 255) << 8 | (b[4] & 255);
						StringBuilder sb = new StringBuilder("UDP write " + ch + "+" + count + ":");
						for (int i = 0; i < count && ch + i <= 512; i++) {
							int l = b[5 + i] & 255;
							if (!merged[ch + i]) level[ch + i] = l;
							if (l != 0) sb.append(" ").append(ch + i).append("=").append(l);
						}
						System.out.println(sb);
					} else {
						System.out.println("UDP unknown " + op);
					}
				}
			} catch (Exception e) {
				System.out.println("UDP error " + e);
			}
		}
	}

	static void console() {
		BufferedReader r = new BufferedReader(new InputStreamReader(System.in));
		try {
			for (String l; (l = r.readLine()) != null;) {
				try {
					String[] a = l.trim().split("\\s+");
					int ch = Integer.parseInt(a[0]), v = Integer.parseInt(a[1]);
					synchronized (lock) {
						input[ch] = v;
						if (merged[ch]) level[ch] = v;
						lock.notifyAll();
					}
					System.out.println("input " + ch + " = " + v);
				} catch (Exception e) {
					System.out.println("input error " + e);
				}
			}
		} catch (Exception e) {
		}
	}

	static void session(Socket s) {
		AtomicBoolean sending = new AtomicBoolean();
		try (s; InputStream in = s.getInputStream(); OutputStream out = s.getOutputStream()) {
			daemon(() -> {
				// While sending is on, a frame goes out on each input change and at least every second.
				try {
					while (!s.isClosed()) {
						synchronized (lock) {
							lock.wait(1000);
						}
						if (sending.get()) frame(out, level);
					}
				} catch (Exception e) {
				}
			});
			for (int c; (c = in.read()) != -1;) {
				System.out.println("TCP " + Integer.toHexString(c));
				if (c == 0xAC) frame(out, level);
				else if (c == 0xB3) {
					int[] m = new int[513];
					synchronized (lock) {
						for (int i = 1; i <= 512; i++) m[i] = merged[i] ? 1 : 0;
					}
					frame(out, m);
				} else if (c == 0xB1 || c == 0xB2) sending.set(c == 0xB1);
			}
		} catch (Exception e) {
			System.out.println("TCP session error " + e);
		}
		System.out.println("TCP session closed");
	}

	static void frame(OutputStream out, int[] values) throws Exception {
		byte[] b = new byte[513];
		synchronized (lock) {
			for (int i = 1; i <= 512; i++) b[i] = (byte) values[i];
		}
		synchronized (out) {
			out.write(b);
			out.flush();
		}
	}
}
