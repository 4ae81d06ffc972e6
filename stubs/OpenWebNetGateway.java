/*
 * Stand-in for an OpenWebNet bus gateway (the TCP gateway of a home automation bus), as OpenWebNetMonitor,
 * OpenWebNetPolling and raldabex.openCommand/openTempCommand/openFrameCommand/openDeviceStatus speak to it.
 *
 *   java stubs/OpenWebNetGateway.java <port>        listens on 127.0.0.1:<port>
 *
 * Frames end with "##". Every connection is greeted with the ACK *#*1##. The client then asks for
 * a command session (*99*0##: ACK, then each command or status request is answered with its reply frames and
 * ACK, or NACK *#*0## when not understood) or a monitor session (*99*1##: ACK, then every bus frame is pushed).
 * Bus state: lights and dimmers (*1*<0-10>*<where>##, where 0 = all), automations (*2*<0 stop|1 up|2 down>*..),
 * aux (*9*<0|1>*..), thermostat zones (*4*<mode>*#<zone>##, setpoint *#4*#<zone>*#14*<tttt>*<m>##, measured
 * temperature, 20.0 C until a probe reports), the central unit (*4*<mode>*#0##) and a power meter (230 V, 0 A
 * until it reports). Scenes (*0*..) and CEN (*15*..) are passed to the bus. Status requests: *#1|2|9*<where>##,
 * *#4*#0##, *#4*<zone>##, *#5## (no alarm unit: ACK only), *#3*10*1## (volt), *#3*10*2## (current).
 * Commands and light/automation/aux status replies are pushed to monitor sessions, as the bus shows them.
 * Standard input stands for the devices on the bus: each frame typed there (a wall switch *1*1*21##, a probe
 * *#4*1*0*0215##, the meter *#3*10*2*5## or *#3*10*1*230##) changes the state and is pushed to monitors.
 * It prints what it receives.
 */

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class OpenWebNetGateway {
	static final String ACK = "*#*1##", NACK = "*#*0##";
	static final Map<String, Map<String, Integer>> devices = new TreeMap<>(); // who (1, 2, 9) -> where -> state
	static final Map<String, int[]> zones = new TreeMap<>(); // zone -> temperature, setpoint, setpoint mode
	static final Map<String, String> zoneMode = new TreeMap<>();
	static String centralUnit = null;
	static int volt = 230, current = 0;
	static final List<OutputStream> monitors = new CopyOnWriteArrayList<>();
	static final ScheduledExecutorService later = Executors.newSingleThreadScheduledExecutor();

	public static void main(String[] args) throws Exception {
		ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getByName("127.0.0.1"));
		for (String who : new String[] { "1", "2", "9" }) devices.put(who, new TreeMap<>());
		Thread bus = new Thread(OpenWebNetGateway::bus);
		bus.setDaemon(true);
		bus.start();
		System.out.println("OpenWebNet gateway on 127.0.0.1:" + args[0]);
		while (true) {
			Socket s = server.accept();
			new Thread(() -> session(s)).start();
		}
	}

	// Frames typed on standard input come from the devices on the bus.
	static void bus() {
		try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
			String line;
			while ((line = in.readLine()) != null) {
				for (String f : line.trim().split("\\s+|(?<=##)")) {
					if (f.isEmpty()) continue;
					System.out.println("bus <- " + f);
					List<String> replies = new ArrayList<>(), pushes = new ArrayList<>();
					if (!report(f) && !handle(f, replies, pushes)) System.out.println("bus: passed on as is");
					push(pushes.isEmpty() ? List.of(f) : pushes);
				}
			}
		} catch (IOException e) {
		}
	}

	static void session(Socket s) {
		String name = "session " + s.getPort();
		try (s) {
			InputStream in = s.getInputStream();
			OutputStream out = s.getOutputStream();
			send(out, ACK);
			String f = read(in);
			System.out.println(name + " <- " + f);
			if ("*99*1##".equals(f)) {
				send(out, ACK);
				monitors.add(out);
				while (read(in) != null) {
				}
				monitors.remove(out);
			} else if ("*99*0##".equals(f)) {
				send(out, ACK);
				while ((f = read(in)) != null) {
					System.out.println(name + " <- " + f);
					List<String> replies = new ArrayList<>(), pushes = new ArrayList<>();
					boolean ok = handle(f, replies, pushes);
					replies.add(ok ? ACK : NACK);
					for (String r : replies) send(out, r);
					System.out.println(name + " -> " + String.join(" ", replies));
					push(pushes);
				}
			} else {
				send(out, NACK);
			}
		} catch (IOException e) {
		}
		System.out.println(name + " closed");
	}

	static String read(InputStream in) throws IOException {
		StringBuilder sb = new StringBuilder();
		int c;
		while ((c = in.read()) != -1) {
			if (c == '\r' || c == '\n') continue;
			sb.append((char) c);
			if (sb.length() > 2 && sb.charAt(sb.length() - 1) == '#' && sb.charAt(sb.length() - 2) == '#') return sb.toString();
		}
		return null;
	}

	static void send(OutputStream out, String frame) throws IOException {
		synchronized (out) {
			out.write(frame.getBytes(StandardCharsets.US_ASCII));
			out.flush();
		}
	}

	// Frames reach the monitor sessions 200 ms after the command session's reply, in order, as over the bus.
	static void push(List<String> frames) {
		if (!frames.isEmpty()) later.schedule(() -> deliver(frames), 200, TimeUnit.MILLISECONDS);
	}

	static void deliver(List<String> frames) {
		for (OutputStream m : monitors) {
			try {
				for (String f : frames) send(m, f);
			} catch (IOException e) {
				monitors.remove(m);
			}
		}
		if (!monitors.isEmpty()) System.out.println("monitors -> " + String.join(" ", frames));
	}

	// Reports of probes and of the power meter; true when the frame is one.
	static synchronized boolean report(String f) {
		String[] p = fields(f);
		if (p.length == 4 && p[0].equals("#4") && p[2].equals("0")) {
			zone(p[1])[0] = Integer.parseInt(p[3]);
		} else if (p.length == 4 && p[0].equals("#3") && p[1].equals("10") && p[2].equals("1")) {
			volt = Integer.parseInt(p[3]);
		} else if (p.length == 4 && p[0].equals("#3") && p[1].equals("10") && p[2].equals("2")) {
			current = Integer.parseInt(p[3]);
		} else {
			return false;
		}
		return true;
	}

	// Applies a command or answers a status request; false when the frame is not understood.
	static synchronized boolean handle(String f, List<String> replies, List<String> pushes) {
		String[] p = fields(f);
		try {
			if (p.length == 2 && (p[0].equals("#1") || p[0].equals("#2") || p[0].equals("#9"))) {
				String who = p[0].substring(1);
				for (Map.Entry<String, Integer> d : devices.get(who).entrySet()) {
					if (p[1].equals("0") || p[1].equals(d.getKey())) replies.add("*" + who + "*" + d.getValue() + "*" + d.getKey() + "##");
				}
				pushes.addAll(replies);
			} else if (p.length == 1 && p[0].equals("#5")) {
				// no alarm unit on this bus
			} else if (p.length == 2 && p[0].equals("#4") && p[1].equals("#0")) {
				if (centralUnit != null) replies.add("*4*" + centralUnit + "*#0##");
			} else if (p.length == 2 && p[0].equals("#4")) {
				int[] z = zone(p[1]);
				replies.add("*#4*" + p[1] + "*0*" + four(z[0]) + "##");
				replies.add("*#4*" + p[1] + "*14*" + four(z[1]) + "*" + z[2] + "##");
				if (zoneMode.containsKey(p[1])) replies.add("*4*" + zoneMode.get(p[1]) + "*#" + p[1] + "##");
			} else if (p.length == 3 && p[0].equals("#3") && p[1].equals("10") && (p[2].equals("1") || p[2].equals("2"))) {
				replies.add("*#3*10*" + p[2] + "*" + (p[2].equals("1") ? volt : current) + "##");
			} else if (p.length == 5 && p[0].equals("#4") && p[1].startsWith("#") && p[2].equals("#14")) {
				int[] z = zone(p[1].substring(1));
				z[1] = Integer.parseInt(p[3]);
				z[2] = Integer.parseInt(p[4]);
				pushes.add("*#4*" + p[1].substring(1) + "*14*" + p[3] + "*" + p[4] + "##");
			} else if (p.length == 3 && p[0].equals("4") && p[2].startsWith("#")) {
				if (p[2].equals("#0")) centralUnit = p[1];
				else zoneMode.put(p[2].substring(1), p[1]);
				pushes.add(f);
			} else if (p.length == 3 && (p[0].equals("1") || p[0].equals("2") || p[0].equals("9"))) {
				int a = Integer.parseInt(p[1].split("#")[0]);
				if (a < 0 || a > (p[0].equals("1") ? 10 : p[0].equals("2") ? 2 : 1)) return false;
				Map<String, Integer> m = devices.get(p[0]);
				if (p[2].equals("0")) m.replaceAll((k, v) -> a);
				else if (!p[2].startsWith("#")) m.put(p[2], a);
				pushes.add("*" + p[0] + "*" + a + "*" + p[2] + "##");
			} else if (p.length == 3 && (p[0].equals("0") || p[0].equals("15"))) {
				pushes.add(f);
			} else {
				return false;
			}
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	// "*#4*1*14*0215*3##" -> [#4, 1, 14, 0215, 3]
	static String[] fields(String f) {
		if (!f.startsWith("*") || !f.endsWith("##")) return new String[0];
		return f.substring(1, f.length() - 2).split("\\*", -1);
	}

	static int[] zone(String z) {
		return zones.computeIfAbsent(z, k -> new int[] { 200, 200, 3 });
	}

	static String four(int v) {
		return String.format("%04d", v);
	}
}
