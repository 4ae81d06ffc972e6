/*
 * Stand-in for a Netstreams multi-zone audio system: 6 zones, each with a source (off, tuner F, inputs 1-4,
 * external E), volume 0-35, mute and its own tuner, on the ASCII serial protocol that com.raldabex.Netstreams
 * speaks. Its serial port is offered on TCP, as a serial device server would: point a comm port of Type
 * server at it, or bridge a pseudo-terminal to it for a Type serial port:
 *   socat pty,raw,echo=0,link=/dev/ttyUSB90 tcp:127.0.0.1:<port>
 *
 *   java stubs/Netstreams.java <port>    listens on 127.0.0.1:<port>
 *
 * Commands, CR-terminated (zone 0 = all zones): ChangeSrc/z/0|1-4|F|E, ChangeFreq/z/f (1/100 MHz),
 * NudgeTune/z/0|1, Chang/44/z/m (tuner preset m), AllOn, ChangeVol/z/0-35, ChangeMute/z/0|1;
 * EventSrc/1, EventData/z/1, EventTuner/1, EventPress/1 subscribe the connection to events (0 unsubscribes).
 * Events, CR-terminated, on each change: EventSrc/s1/../s6, EventData/z/vol/0/0/0/0/mute (fields 3-6, tone
 * settings, are not modelled), EventTuner/z/freq/mode(1 stereo)/preset|X. It prints what it receives.
 */

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Netstreams {
	static final char[] source = "000000".toCharArray();
	static final char[] last = "111111".toCharArray(); // source AllOn restores
	static final int[] volume = { 10, 10, 10, 10, 10, 10 }, mute = new int[6], freq = new int[6], preset = new int[6];
	static final int[] presets = { 8750, 8850, 9210, 9805, 10150, 10470 };
	static final List<Client> clients = new CopyOnWriteArrayList<>();

	static class Client {
		OutputStream out;
		boolean src, tuner;
		boolean[] data = new boolean[7];

		void send(String event) {
			try {
				synchronized (this) {
					out.write((event + "\r").getBytes());
					out.flush();
				}
			} catch (Exception e) {
			}
		}
	}

	public static void main(String[] args) throws Exception {
		ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getByName("127.0.0.1"));
		java.util.Arrays.fill(freq, presets[0]);
		java.util.Arrays.fill(preset, 1);
		System.out.println("Netstreams on " + server.getLocalPort());
		while (true) {
			Socket s = server.accept();
			new Thread(() -> session(s)).start();
		}
	}

	static void session(Socket s) {
		Client c = new Client();
		try (s) {
			c.out = s.getOutputStream();
			clients.add(c);
			InputStream in = s.getInputStream();
			StringBuilder sb = new StringBuilder();
			for (int b; (b = in.read()) >= 0;) {
				if (b != 13) {
					if (b != 10) sb.append((char) b);
					continue;
				}
				System.out.println("received " + sb);
				synchronized (Netstreams.class) {
					command(c, sb.toString().split("/"));
				}
				sb.setLength(0);
			}
		} catch (Exception e) {
			System.out.println("error " + e);
		} finally {
			clients.remove(c);
		}
	}

	static void command(Client c, String[] w) {
		int z = w.length > 1 && w[1].matches("\\d+") ? Integer.parseInt(w[1]) : -1;
		int from = z == 0 ? 1 : z, to = z == 0 ? 6 : z;
		if (w[0].equals("EventSrc") && w.length == 2) c.src = w[1].equals("1");
		else if (w[0].equals("EventTuner") && w.length == 2) c.tuner = w[1].equals("1");
		else if (w[0].equals("EventPress") && w.length == 2) System.out.println("no keypads");
		else if (w[0].equals("EventData") && w.length == 3 && z >= 0 && z <= 6) {
			for (int i = from; i <= to; i++) c.data[i] = w[2].equals("1");
		} else if (w[0].equals("AllOn") && w.length == 1) {
			for (int i = 0; i < 6; i++) source[i] = last[i];
			sendSource();
		} else if (w[0].equals("Chang") && w.length == 4 && w[1].equals("44") && w[2].matches("[1-6]") && w[3].matches("[1-6]")) {
			int zone = Integer.parseInt(w[2]);
			preset[zone - 1] = Integer.parseInt(w[3]);
			freq[zone - 1] = presets[preset[zone - 1] - 1];
			sendTuner(zone);
		} else if (z < 0 || z > 6 || w.length < 3) {
			System.out.println("unknown command");
		} else if (w[0].equals("ChangeSrc") && w[2].matches("[0-4FE]")) {
			for (int i = from; i <= to; i++) {
				source[i - 1] = w[2].charAt(0);
				if (source[i - 1] != '0') last[i - 1] = source[i - 1];
			}
			sendSource();
		} else if (w[0].equals("ChangeVol") && w[2].matches("\\d+") && Integer.parseInt(w[2]) <= 35) {
			for (int i = from; i <= to; i++) volume[i - 1] = Integer.parseInt(w[2]);
			sendData(from, to);
		} else if (w[0].equals("ChangeMute") && w[2].matches("[01]")) {
			for (int i = from; i <= to; i++) mute[i - 1] = Integer.parseInt(w[2]);
			sendData(from, to);
		} else if (w[0].equals("ChangeFreq") && w[2].matches("\\d+") && z > 0) {
			freq[z - 1] = Integer.parseInt(w[2]);
			preset[z - 1] = 0;
			sendTuner(z);
		} else if (w[0].equals("NudgeTune") && w[2].matches("[01]") && z > 0) {
			freq[z - 1] = Math.max(8750, Math.min(10800, freq[z - 1] + (w[2].equals("1") ? 5 : -5)));
			preset[z - 1] = 0;
			sendTuner(z);
		} else {
			System.out.println("unknown command");
		}
	}

	static void sendSource() {
		for (Client c : clients) if (c.src) c.send("EventSrc/" + String.join("/", new String(source).split("")));
	}

	static void sendData(int from, int to) {
		for (int i = from; i <= to; i++)
			for (Client c : clients) if (c.data[i]) c.send("EventData/" + i + "/" + volume[i - 1] + "/0/0/0/0/" + mute[i - 1]);
	}

	static void sendTuner(int z) {
		for (Client c : clients)
			if (c.tuner) c.send("EventTuner/" + z + "/" + freq[z - 1] + "/1/" + (preset[z - 1] == 0 ? "X" : preset[z - 1]));
	}
}
