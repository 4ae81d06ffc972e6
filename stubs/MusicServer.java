/*
 * Stand-in for a music server's command line interface (the TCP line protocol that raldabex.slimCommand,
 * slimSetStatus and SlimMonitor speak), with its network music players.
 *
 *   java stubs/MusicServer.java <port> <playerId> ...     listens on 127.0.0.1:<port>
 *
 * One command a line, "<playerId> <words>", words URL-encoded; the answer is the line again with a "?"
 * replaced by the value. Players keep power, mode (play/pause/stop), volume, album and title, sync group,
 * sleep, shuffle, repeat and screen saver time. Queries: power, mode, sync, remote, album, current_title,
 * playerpref screensavertimeout, sleep, playlist shuffle|repeat, mixer volume, display ? ?. Commands:
 * power 0|1, pause 0|1, play, stop, mixer volume N|+N|-N, sync <id>|-, playerpref screensavertimeout N,
 * sleep N, playlist shuffle|repeat N, button <name> (play pause stop power volup voldown fwd rew, others
 * only answered), ir <code> <time> (the play key starts playing). "listen 1" on a connection makes it
 * get "<playerId> <words>" for every change made by any connection. It prints what it receives.
 */

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class MusicServer {
	static final String PLAY_KEY = "768910ef";

	static class Player {
		int power, volume = 50, sleep, shuffle, repeat, screensaver = 30, track = 1;
		String mode = "stop", album;
		Player sync[] = { this };
	}

	static final Map<String, Player> players = new LinkedHashMap<>();
	static final List<PrintWriter> listeners = new CopyOnWriteArrayList<>();

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]);
		for (int i = 1; i < args.length; i++) {
			Player p = new Player();
			p.album = "Album " + i;
			players.put(args[i], p);
		}
		ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		System.out.println("MusicServer on " + port + ", players " + players.keySet());
		while (true) {
			Socket s = server.accept();
			Thread t = new Thread(() -> session(s));
			t.setDaemon(true);
			t.start();
		}
	}

	static String dec(String s) {
		return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
	}

	static String enc(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
	}

	static void session(Socket s) {
		PrintWriter out = null;
		try (s) {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
			out = new PrintWriter(s.getOutputStream(), true);
			String line;
			while ((line = in.readLine()) != null) {
				System.out.println("<- " + line);
				String[] w = line.trim().split(" +");
				for (int i = 0; i < w.length; i++) w[i] = dec(w[i]);
				String answer;
				synchronized (players) {
					answer = w[0].equals("listen") ? listen(w, out) : command(w);
				}
				out.println(answer == null ? line : answer);
			}
		} catch (Exception e) {
			System.out.println("connection: " + e);
		}
		listeners.remove(out);
	}

	static String listen(String[] w, PrintWriter out) {
		if (w.length > 1 && w[1].equals("1")) listeners.add(out);
		else listeners.remove(out);
		return null;
	}

	/** Runs one player line; returns the answer with the value for a query, null to echo the line. */
	static String command(String[] w) {
		Player p = players.get(w[0]);
		if (p == null || w.length < 2) return null;
		String c = w[1], a = w.length > 2 ? w[2] : "", b = w.length > 3 ? w[3] : "";
		if (a.equals("?") || b.equals("?")) return enc(w[0]) + " " + query(p, w);
		switch (c) {
		case "power": p.power = Integer.parseInt(a); if (p.power == 0) p.mode = "stop"; break;
		case "pause": if (!p.mode.equals("stop")) p.mode = a.equals("1") ? "pause" : "play"; break;
		case "play": p.power = 1; p.mode = "play"; break;
		case "stop": p.mode = "stop"; break;
		case "mixer": volume(p, b); break;
		case "sync": sync(p, a); break;
		case "playerpref": if (a.equals("screensavertimeout")) p.screensaver = Integer.parseInt(b); break;
		case "sleep": p.sleep = (int) Float.parseFloat(a); break;
		case "playlist": if (a.equals("shuffle")) p.shuffle = Integer.parseInt(b); else if (a.equals("repeat")) p.repeat = Integer.parseInt(b); break;
		case "button": button(p, a); break;
		case "ir": if (a.equals(PLAY_KEY)) { p.power = 1; p.mode = "play"; } break;
		default: return null;
		}
		StringBuilder n = new StringBuilder(enc(w[0]));
		for (int i = 1; i < w.length; i++) n.append(' ').append(enc(w[i]));
		for (PrintWriter l : listeners) l.println(n);
		return null;
	}

	static void volume(Player p, String v) {
		int n = (int) Float.parseFloat(v.startsWith("+") ? v.substring(1) : v);
		p.volume = Math.max(0, Math.min(100, v.startsWith("+") || v.startsWith("-") ? p.volume + n : n));
	}

	static void sync(Player p, String to) {
		for (Player o : p.sync) if (o != p) o.sync = without(o.sync, p);
		p.sync = new Player[] { p };
		Player t = players.get(to);
		if (t == null) return;
		Player[] g = java.util.Arrays.copyOf(t.sync, t.sync.length + 1);
		g[t.sync.length] = p;
		for (Player o : g) o.sync = g;
	}

	static Player[] without(Player[] g, Player p) {
		return java.util.Arrays.stream(g).filter(o -> o != p).toArray(Player[]::new);
	}

	static void button(Player p, String b) {
		switch (b) {
		case "play": p.power = 1; p.mode = "play"; break;
		case "pause": if (!p.mode.equals("stop")) p.mode = p.mode.equals("play") ? "pause" : "play"; break;
		case "stop": p.mode = "stop"; break;
		case "power": p.power = 1 - p.power; if (p.power == 0) p.mode = "stop"; break;
		case "volup": volume(p, "+5"); break;
		case "voldown": volume(p, "-5"); break;
		case "fwd": p.track++; break;
		case "rew": p.track = Math.max(1, p.track - 1); break;
		}
	}

	static String query(Player p, String[] w) {
		String title = "Track " + p.track;
		switch (w[1]) {
		case "power": return "power " + p.power;
		case "mode": return "mode " + p.mode;
		case "remote": return "remote 0";
		case "album": return "album " + enc(p.album);
		case "current_title": return "current_title " + enc(title);
		case "playerpref": return "playerpref " + w[2] + " " + (w[2].equals("screensavertimeout") ? p.screensaver : "");
		case "sleep": return "sleep " + p.sleep;
		case "playlist": return "playlist " + w[2] + " " + (w[2].equals("shuffle") ? p.shuffle : p.repeat);
		case "mixer": return "mixer volume " + p.volume;
		case "display":
			String top = p.mode.equals("play") ? "Now Playing" : p.mode.equals("pause") ? "Paused" : p.album;
			return "display " + enc(top) + " " + enc(title);
		case "sync":
			StringBuilder ids = new StringBuilder();
			for (Map.Entry<String, Player> e : players.entrySet()) {
				if (e.getValue() != p && java.util.Arrays.asList(p.sync).contains(e.getValue())) ids.append(ids.length() > 0 ? "," : "").append(e.getKey());
			}
			return "sync " + (ids.length() > 0 ? enc(ids.toString()) : "-");
		}
		return String.join(" ", java.util.Arrays.copyOfRange(w, 1, w.length));
	}
}
