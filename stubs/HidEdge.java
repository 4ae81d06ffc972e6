/*
 * Stand-in for an HID Edge door controller (io server type hidedgesolo): one door with its relay and alarm
 * states and an event log, over HTTP with Basic authentication, as ioMonitor and ioCommandDispatcher speak.
 *
 *   java stubs/HidEdge.java <port> <user> <password>    listens on 127.0.0.1:<port>
 *
 * GET /cgi-bin/vertx_xml.cgi?XML=<url-encoded VertXMessage>, answered text/xml on one line:
 *   hid:EventMessages action="LR": the newest 40 events, newest first (timestamp, eventType, rawCardNumber,
 *   surname, ioState, commandStatus); hid:Doors action="LR": the door status (doorName, alarm and relay states);
 *   hid:Doors action="CM" command="grantAccess|unlockDoor|lockDoor": event 12031/12032/12033, the latter two
 *   set the relay; hid:ControlVariables action="CM" index="101" value="false": clears the alarms (event 4034).
 * Standard input: "card <number> [surname]" presents a card (2020 granted with a surname, else 1022 not
 * found), "forced" raises the door-forced alarm (4041). It prints what it receives.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

public class HidEdge {
	static String credentials;
	static boolean relay, forced;
	static final List<String> events = new ArrayList<>(); // newest last

	public static void main(String[] args) throws Exception {
		credentials = args[1] + ":" + args[2];
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 50);
		server.createContext("/cgi-bin/vertx_xml.cgi", HidEdge::handle);
		server.start();
		System.out.println("HidEdge on " + server.getAddress().getPort());
		BufferedReader r = new BufferedReader(new InputStreamReader(System.in));
		for (String l; (l = r.readLine()) != null;) {
			String[] w = l.trim().split("\\s+");
			synchronized (events) {
				if (w.length == 2 && w[0].equals("card")) event(1022, w[1], "", "");
				if (w.length == 3 && w[0].equals("card")) event(2020, w[1], w[2], "");
				if (w[0].equals("forced")) {
					forced = true;
					event(4041, "", "", "");
				}
			}
		}
		Thread.sleep(Long.MAX_VALUE);
	}

	static void event(int type, String card, String surname, String status) {
		String ts = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss"));
		events.add("<hid:EventMessage timestamp=\"" + ts + "\" eventType=\"" + type + "\" rawCardNumber=\"" + card
				+ "\" surname=\"" + surname + "\" ioState=\"" + (relay ? "1" : "0") + "\" commandStatus=\"" + status + "\"/>");
	}

	static void handle(HttpExchange x) throws java.io.IOException {
		String auth = x.getRequestHeaders().getFirst("Authorization");
		boolean ok = auth != null && auth.startsWith("Basic ")
				&& credentials.equals(new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8));
		String q = x.getRequestURI().getRawQuery();
		String xml = q != null && q.startsWith("XML=") ? URLDecoder.decode(q.substring(4), StandardCharsets.UTF_8) : "";
		int code = 200;
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><VertXMessage>");
		synchronized (events) {
			if (!ok) {
				code = 401;
			} else if (xml.contains("<hid:EventMessages action=\"LR\"")) {
				sb.append("<hid:EventMessages action=\"RL\">");
				for (int i = events.size() - 1; i >= Math.max(0, events.size() - 40); i--) sb.append(events.get(i));
				sb.append("</hid:EventMessages>");
			} else if (xml.contains("<hid:Doors action=\"LR\"")) {
				sb.append("<hid:Doors action=\"RL\"><hid:Door doorName=\"Door 1\" tamperAlarmState=\"false\" acAlarmState=\"false\""
						+ " batteryAlarmState=\"false\" doorHeldAlarmState=\"false\" doorForcedAlarmState=\"" + forced
						+ "\" relayState=\"" + relay + "\" auxRelayState=\"false\" relayAlertState=\"false\"/></hid:Doors>");
			} else if (xml.contains("command=\"grantAccess\"")) {
				event(12031, "", "", "true");
			} else if (xml.contains("command=\"unlockDoor\"")) {
				relay = true;
				event(12032, "", "", "true");
			} else if (xml.contains("command=\"lockDoor\"")) {
				relay = false;
				event(12033, "", "", "true");
			} else if (xml.contains("<hid:ControlVariables action=\"CM\" index=\"101\" value=\"false\"")) {
				forced = false;
				event(4034, "", "", "");
			} else {
				code = 400;
			}
		}
		if (!xml.contains("action=\"LR\"")) System.out.println("GET " + xml.replace('\n', ' ') + " -> " + code);
		byte[] body = sb.append("</VertXMessage>\n").toString().getBytes(StandardCharsets.UTF_8);
		x.getResponseHeaders().set("Content-Type", "text/xml");
		if (code == 401) x.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"HID\"");
		x.sendResponseHeaders(code, body.length);
		try (OutputStream o = x.getResponseBody()) {
			o.write(body);
		}
	}
}
