/*
 * Stand-in for an Ekahau positioning engine (io server type ekahau): tracked tags with a position, over
 * HTTP with Digest authentication (qop auth), as ioMonitor and ioCommandDispatcher speak to it.
 *
 *   java stubs/Ekahau.java <port> <user> <password> <tagid>:<x>:<y> ...    listens on 127.0.0.1:<port>
 *
 * Every request without a valid Digest Authorization gets 401 and a challenge.
 * GET /epe/pos/tagstream: a stream that every 2 s sends, per tag, a block <response> <TAG> <tagid>,
 *   <posx>, <posy>, <command> (last tag command), <message> (last message) </TAG> </response>, one a line.
 * GET /epe/cfg/tagcommandadd?tagid=&cmd=      stores the command for the tag (e.g. "mmt 1", the buzzer).
 * GET /epe/msg/tagsendmsg?tagid=[&messagetype=instant]&message=    stores the message for the tag.
 * Standard input: "pos <tagid> <x> <y>" moves a tag. It prints what it receives.
 */

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Ekahau {
	static String user, password;
	static final String REALM = "EPE";
	static final Map<String, String[]> tags = new LinkedHashMap<>(); // tagid -> x, y, command, message
	static final Set<String> nonces = ConcurrentHashMap.newKeySet();

	public static void main(String[] args) throws Exception {
		ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getByName("127.0.0.1"));
		user = args[1];
		password = args[2];
		for (int i = 3; i < args.length; i++) {
			String[] t = args[i].split(":");
			tags.put(t[0], new String[] { t[1], t[2], "", "" });
		}
		Thread console = new Thread(Ekahau::console);
		console.setDaemon(true);
		console.start();
		System.out.println("Ekahau on " + server.getLocalPort());
		while (true) {
			Socket s = server.accept();
			new Thread(() -> {
				try (s) {
					request(s);
				} catch (Exception e) {
					System.out.println("closed: " + e.getMessage());
				}
			}).start();
		}
	}

	static void console() {
		try {
			BufferedReader r = new BufferedReader(new InputStreamReader(System.in));
			for (String l; (l = r.readLine()) != null;) {
				String[] w = l.trim().split("\\s+");
				synchronized (tags) {
					if (w.length == 4 && w[0].equals("pos") && tags.containsKey(w[1])) {
						tags.get(w[1])[0] = w[2];
						tags.get(w[1])[1] = w[3];
					}
				}
			}
		} catch (Exception e) {
		}
	}

	static String line(InputStream in) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (int c; (c = in.read()) != '\n';) {
			if (c < 0) throw new Exception("end of stream");
			if (c != '\r') sb.append((char) c);
		}
		return sb.toString();
	}

	static String md5(String s) throws Exception {
		byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
		return String.format("%032x", new BigInteger(1, d));
	}

	/** Checks a Digest Authorization header value against the request's method and uri. */
	static boolean authorized(String auth, String uri) throws Exception {
		if (auth == null || !auth.startsWith("Digest ")) return false;
		Map<String, String> p = new HashMap<>();
		Matcher m = Pattern.compile("(\\w+)=(\"([^\"]*)\"|([^,\\s]*))").matcher(auth.substring(7));
		while (m.find()) p.put(m.group(1), m.group(3) != null ? m.group(3) : m.group(4));
		if (!user.equals(p.get("username")) || !uri.equals(p.get("uri")) || !nonces.contains(p.get("nonce"))) return false;
		String ha1 = md5(user + ":" + REALM + ":" + password), ha2 = md5("GET:" + uri);
		String expect = md5(ha1 + ":" + p.get("nonce") + ":" + p.get("nc") + ":" + p.get("cnonce") + ":auth:" + ha2);
		return expect.equals(p.get("response"));
	}

	static void request(Socket s) throws Exception {
		InputStream in = s.getInputStream();
		OutputStream out = s.getOutputStream();
		String request = line(in);
		String auth = null;
		for (String h; !(h = line(in)).isEmpty();) {
			if (h.toLowerCase().startsWith("authorization:")) auth = h.substring(14).trim();
		}
		String uri = request.split(" ")[1];
		boolean ok = authorized(auth, uri);
		System.out.println(request + (ok ? " (authorized)" : auth == null ? "" : " (bad credentials)"));
		if (!ok) {
			String nonce = UUID.randomUUID().toString().replace("-", "");
			nonces.add(nonce);
			out.write(("HTTP/1.1 401 Unauthorized\r\nWWW-Authenticate: Digest realm=\"" + REALM + "\", qop=\"auth\", nonce=\""
					+ nonce + "\", opaque=\"" + md5(REALM) + "\"\r\nContent-Length: 0\r\n\r\n").getBytes());
			out.flush();
			return;
		}
		String path = uri.contains("?") ? uri.substring(0, uri.indexOf('?')) : uri;
		Map<String, String> q = new HashMap<>();
		if (uri.contains("?")) {
			for (String kv : uri.substring(uri.indexOf('?') + 1).split("&")) {
				String[] a = kv.split("=", 2);
				q.put(a[0], a.length > 1 ? URLDecoder.decode(a[1], StandardCharsets.UTF_8) : "");
			}
		}
		if (path.equals("/epe/pos/tagstream")) {
			out.write("HTTP/1.1 200 OK\r\nContent-Type: text/xml\r\n\r\n".getBytes());
			while (true) {
				StringBuilder sb = new StringBuilder();
				synchronized (tags) {
					for (Map.Entry<String, String[]> t : tags.entrySet()) {
						String[] v = t.getValue();
						sb.append("<response>\n<TAG>\n<tagid>").append(t.getKey()).append("</tagid>\n<posx>").append(v[0])
								.append("</posx>\n<posy>").append(v[1]).append("</posy>\n<command>").append(v[2])
								.append("</command>\n<message>").append(v[3]).append("</message>\n</TAG>\n</response>\n");
					}
				}
				out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
				out.flush();
				Thread.sleep(2000);
			}
		}
		String result;
		synchronized (tags) {
			String[] tag = tags.get(q.get("tagid"));
			if (tag == null) result = "unknown tag";
			else if (path.equals("/epe/cfg/tagcommandadd") && q.containsKey("cmd")) {
				tag[2] = q.get("cmd");
				result = "ok";
			} else if (path.equals("/epe/msg/tagsendmsg") && q.containsKey("message")) {
				tag[3] = q.get("message");
				result = "ok";
			} else result = "unknown request";
		}
		System.out.println("tag " + q.get("tagid") + ": " + result);
		String body = "<response><result>" + result + "</result></response>\n";
		out.write(("HTTP/1.1 200 OK\r\nContent-Type: text/xml\r\nConnection: close\r\nContent-Length: " + body.length()
				+ "\r\n\r\n" + body).getBytes(StandardCharsets.UTF_8));
		out.flush();
	}
}
