/*
 * Stand-in for a Paradox EVO panel with its serial ASCII interface (paradox.ini), over TCP for a comm
 * port of Type server (<id>.comm).
 *
 *   java stubs/ParadoxPanel.java <port> [user code]    listens on 127.0.0.1:<port>; code default 1234
 *
 * Lines end in CR. 8 areas, 192 zones; zone z belongs to area (z-1)%8+1.
 *   RAnnn             -> RAnnn + 7 letters: D disarmed|A armed|F force|S stay|I instant, M memory|O,
 *                        T trouble|O, N not ready|O, P programming|O, A alarm|O, S strobe|O
 *   AAnnn<A|F|S|I><code> -> AAnnn&ok | AAnnn&fail      ADnnn<code> -> ADnnn&ok | ADnnn&fail
 * Anything else is answered with its first five characters and &fail. System events are sent on their
 * own: G001Nzzz open zone, G000Nzzz closed zone, G024Nzzz zone in alarm, each followed by Aaaa (area).
 * An open zone of an armed area sets the area in alarm (and memory); disarming ends the alarm.
 * Standard input: "zone <z> open|close". It prints what it receives.
 */

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ParadoxPanel {
	static String code = "1234";
	static char[] mode = "DDDDDDDDD".toCharArray();
	static boolean[] alarm = new boolean[9], memory = new boolean[9], open = new boolean[193];
	static final List<OutputStream> clients = new CopyOnWriteArrayList<>();

	public static void main(String[] args) throws Exception {
		ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getByName("127.0.0.1"));
		if (args.length > 1) code = args[1];
		Thread console = new Thread(ParadoxPanel::console);
		console.setDaemon(true);
		console.start();
		System.out.println("ParadoxPanel on " + server.getLocalPort());
		while (true) {
			Socket s = server.accept();
			new Thread(() -> session(s)).start();
		}
	}

	static void console() {
		try {
			BufferedReader r = new BufferedReader(new InputStreamReader(System.in));
			for (String l; (l = r.readLine()) != null;) {
				System.out.println("console: " + l);
				String[] w = l.trim().split("\\s+");
				if (!w[0].equals("zone")) continue;
				int z = Integer.parseInt(w[1]), a = (z - 1) % 8 + 1;
				synchronized (ParadoxPanel.class) {
					open[z] = w[2].equals("open");
					send(String.format("G%03dN%03dA%03d", open[z] ? 1 : 0, z, a));
					if (open[z] && mode[a] != 'D') {
						alarm[a] = memory[a] = true;
						send(String.format("G024N%03dA%03d", z, a));
					}
				}
			}
		} catch (Exception e) {
		}
	}

	static void send(String line) {
		for (OutputStream o : clients) {
			try {
				o.write((line + "\r").getBytes());
				o.flush();
			} catch (Exception e) {
				clients.remove(o);
			}
		}
	}

	static void session(Socket s) {
		OutputStream out = null;
		try (s) {
			InputStream in = s.getInputStream();
			clients.add(out = s.getOutputStream());
			StringBuilder sb = new StringBuilder();
			for (int c; (c = in.read()) != -1;) {
				if (c == '\n') continue;
				if (c != '\r') {
					sb.append((char) c);
					continue;
				}
				String line = sb.toString();
				sb.setLength(0);
				System.out.println("received " + line);
				synchronized (ParadoxPanel.class) {
					out.write((answer(line) + "\r").getBytes());
					out.flush();
				}
			}
		} catch (Exception e) {
		}
		clients.remove(out);
		System.out.println("connection closed");
	}

	static String answer(String l) {
		int a = -1;
		try {
			a = Integer.parseInt(l.substring(2, 5));
		} catch (Exception e) {
		}
		String head = l.length() < 5 ? l : l.substring(0, 5);
		if (a < 1 || a > 8) return head + "&fail";
		if (l.startsWith("RA") && l.length() == 5) {
			boolean notReady = false;
			for (int z = a; z <= 192; z += 8) notReady |= open[z];
			return head + mode[a] + (memory[a] ? 'M' : 'O') + 'O' + (notReady ? 'N' : 'O') + 'O' + (alarm[a] ? 'A' : 'O') + 'O';
		}
		if (l.startsWith("AA") && l.length() > 5 && "AFSI".indexOf(l.charAt(5)) >= 0 && l.substring(6).equals(code)) {
			mode[a] = l.charAt(5);
			memory[a] = false;
			System.out.println("area " + a + " armed " + mode[a]);
			return head + "&ok";
		}
		if (l.startsWith("AD") && l.substring(5).equals(code)) {
			mode[a] = 'D';
			alarm[a] = false;
			System.out.println("area " + a + " disarmed");
			return head + "&ok";
		}
		return head + "&fail";
	}
}
