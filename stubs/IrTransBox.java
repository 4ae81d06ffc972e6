/*
 * Stand-in for an IRTrans LAN box: an IR sender and receiver with a serial port, as raldabex.irtransCommand,
 * IRTransMonitor, IRTransUDPServer and util.writeComm (comm ports of Type irtrans) speak to it.
 *
 *   java stubs/IrTransBox.java <port> [serverPort]      listens on 127.0.0.1: UDP and TCP <port>
 *
 * UDP <port>: "snd <remote>,<command>" and "sndccf <hex>" send an IR code (printed, with a count of codes
 * sent); "serial <bytes>" writes the bytes to the serial port, which is looped back: what it writes comes
 * back as serial input. Serial input goes as a datagram of its bytes to 127.0.0.1:<serverPort> (the
 * server's IRTransPort; default <port>).
 * TCP <port>: a client sends "ASCI" and then gets a line "**<length> RCV_COM <remote>,<command>,0,0" for
 * each code the receiver reads.
 * Standard input: "rcv <remote>,<command>" is a code read by the receiver; "serial <hex>" is serial input.
 */

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class IrTransBox {
	static final List<OutputStream> clients = new CopyOnWriteArrayList<>();
	static DatagramSocket udp;
	static InetSocketAddress server;
	static int sent;

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]);
		InetAddress local = InetAddress.getByName("127.0.0.1");
		server = new InetSocketAddress(local, args.length > 1 ? Integer.parseInt(args[1]) : port);
		udp = new DatagramSocket(new InetSocketAddress(local, port));
		ServerSocket tcp = new ServerSocket(port, 50, local);
		daemon(IrTransBox::udp);
		daemon(IrTransBox::console);
		System.out.println("IrTransBox on UDP and TCP " + port + ", serial input to " + server.getPort());
		while (true) {
			Socket s = tcp.accept();
			daemon(() -> client(s));
		}
	}

	static void daemon(Runnable r) {
		Thread t = new Thread(r);
		t.setDaemon(true);
		t.start();
	}

	static void udp() {
		byte[] b = new byte[2048];
		while (true) {
			try {
				DatagramPacket p = new DatagramPacket(b, b.length);
				udp.receive(p);
				String text = new String(b, 0, p.getLength(), "ISO-8859-1");
				if (text.startsWith("snd ") || text.startsWith("sndccf ")) {
					System.out.println("IR " + text + " (" + ++sent + " sent)");
				} else if (text.startsWith("serial ")) {
					byte[] data = Arrays.copyOfRange(b, 7, p.getLength());
					System.out.println("serial out " + HexFormat.of().formatHex(data));
					serialIn(data);
				} else {
					System.out.println("unknown " + text);
				}
			} catch (Exception e) {
				System.out.println("UDP error " + e);
			}
		}
	}

	static void serialIn(byte[] data) throws Exception {
		System.out.println("serial in " + HexFormat.of().formatHex(data));
		udp.send(new DatagramPacket(data, data.length, server));
	}

	static void client(Socket s) {
		try {
			byte[] mode = s.getInputStream().readNBytes(4);
			System.out.println("client " + s.getPort() + ": " + new String(mode, "ISO-8859-1"));
			if (!new String(mode, "ISO-8859-1").equals("ASCI")) {
				s.close();
				return;
			}
			clients.add(s.getOutputStream());
			while (s.getInputStream().read() >= 0) {
			}
			clients.remove(s.getOutputStream());
			System.out.println("client " + s.getPort() + " closed");
		} catch (Exception e) {
			System.out.println("client error " + e);
		}
	}

	static void console() {
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
			String line;
			while ((line = in.readLine()) != null) {
				String[] w = line.trim().split(" +");
				if (w.length == 2 && w[0].equals("rcv")) {
					String msg = " RCV_COM " + w[1] + ",0,0\n";
					msg = String.format("**%05d", msg.length()) + msg;
					System.out.println("received " + w[1] + ", to " + clients.size() + " client(s)");
					for (OutputStream o : clients) {
						try {
							o.write(msg.getBytes("ISO-8859-1"));
							o.flush();
						} catch (Exception e) {
							clients.remove(o);
						}
					}
				} else if (w.length == 2 && w[0].equals("serial")) {
					serialIn(HexFormat.of().parseHex(w[1]));
				} else {
					System.out.println("? rcv <remote>,<command> | serial <hex>");
				}
			}
		} catch (Exception e) {
			System.out.println("console error " + e);
		}
	}
}
