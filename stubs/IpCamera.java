/*
 * Stand-in for an IP camera over HTTP, as CamerasClient, CamerasStatusClient and the camera io servers
 * (ioMonitor types 6 and 5xxx, ioCommandDispatcher 5xxx) speak to it.
 *
 *   java stubs/IpCamera.java <port> [user password]      listens on 127.0.0.1:<port>
 *
 * With user and password, every request needs a valid Digest Authorization (qop auth): anything else,
 * Basic included, gets 401 and a Digest challenge. Each JPEG is drawn (ImageIO) from the stand-in's own
 * clock and frame counter, 640x480 unless the query has size=WxH.
 * GET /snapshot.jpg            one JPEG (image/jpeg, Content-Length), then the connection closes.
 * GET /video.mjpg[?fps=N]      multipart/x-mixed-replace; boundary=frame, N frames a second (default 5).
 * GET /rev.cgi?Cmd=nav&action=1    navigation status "responses = 0|room=..|ss=..|wifi_ss=..|battery=..|charging=..".
 * GET /cgi-bin/motion?submenu=motion&action=monitor, /cgi-bin/control.cgi?msubmenu=motion&action=monitor
 *                              multipart text stream, line "motion:H" or "motion:L" on each change and every 2 s.
 * GET /cgi-bin/control.cgi?msubmenu=analysis&action=monitor     the same with "IV[<event>]:H|L" per event.
 * GET /cgi-bin/io?submenu=input&action=monitor, /cgi-bin/control.cgi?msubmenu=input&action=monitor
 *                              the same with "IO<n>:H|L" per input (inputs 1 and 2).
 * GET /cgi-bin/io?submenu=output&action=<n>:H|L, /cgi-bin/control.cgi?msubmenu=output&action=<n>:H|L
 *                              switches output n and answers its new state.
 * PTZ requests in the forms CamerasCommandDispatcher sends (answered "OK pan=.. tilt=.. zoom=.."):
 *   /axis-cgi/com/ptz.cgi?move=left|right|up|down|home|rzoom=+-N|gotoserverpresetno=N
 *   /nphControlCamera?Direction=PanLeft|PanRight|TiltUp|TiltDown|ZoomTele|ZoomWide|HomePosition|Preset..&Data=N
 *   /cgi-bin/camctrl?pan=+-1|tilt=+-1|zoom=+-1|home=1|preset=N
 *   /control/rcontrol?action=panleft|panright|tiltup|tiltdown|zoomin|zoomout|home|preset&preset=N
 *   /cgi-bin/control.cgi?msubmenu=ptz&action=left|right|up|down|zoomin|zoomout|home|preset&preset=N
 *   /rev.cgi?Cmd=nav&action=18&drive=D (1/2 forward/back = zoom, 5/6/17/18 turn = pan, 11/12 head = tilt,
 *   0 stop), /rev.cgi?Cmd=nav&action=13 (home)
 * move pan or tilt 10 degrees, zoom by 1 (1..10); home and presets go to pan 0, tilt 0, zoom 1. The
 * position (pan tilt zoom) is drawn under the clock on each frame.
 * Standard input changes the state: "motion H|L", "va <event name> H|L", "in <n> H|L",
 * "nav <field>=<value> ..." (room, ss, wifi_ss, battery, charging). It prints what it receives.
 */

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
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
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class IpCamera {
	static String user, password;
	static final String REALM = "IpCamera";
	static final Set<String> nonces = ConcurrentHashMap.newKeySet();
	static final Object state = new Object();
	static long frames = 0;
	static boolean motion = false;
	static final Map<String, Boolean> va = new TreeMap<>();
	static final Map<Integer, Boolean> inputs = new TreeMap<>(Map.of(1, false, 2, false));
	static final Map<Integer, Boolean> outputs = new TreeMap<>();
	static int pan = 0, tilt = 0, zoom = 1;
	static final Map<String, Integer> nav = new TreeMap<>(Map.of("room", 0, "ss", 0, "wifi_ss", 0, "battery", 126, "charging", 0));

	public static void main(String[] args) throws Exception {
		ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getByName("127.0.0.1"));
		if (args.length >= 3) {
			user = args[1];
			password = args[2];
		}
		Thread console = new Thread(IpCamera::console);
		console.setDaemon(true);
		console.start();
		System.out.println("IpCamera on " + server.getLocalPort());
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
				boolean high = w[w.length - 1].equals("H");
				synchronized (state) {
					if (w[0].equals("motion")) motion = high;
					else if (w[0].equals("va") && w.length > 2) va.put(l.trim().substring(3, l.trim().length() - 2), high);
					else if (w[0].equals("in") && w.length == 3) inputs.put(Integer.parseInt(w[1]), high);
					else if (w[0].equals("nav")) {
						for (int i = 1; i < w.length; i++) nav.put(w[i].split("=")[0], Integer.parseInt(w[i].split("=")[1]));
					}
					state.notifyAll();
					System.out.println("state: motion=" + motion + " va=" + va + " inputs=" + inputs + " nav=" + nav);
				}
			}
		} catch (Exception e) {
			System.out.println("console: " + e);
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

	/** Checks a Digest Authorization header value against the request's uri. */
	static boolean authorized(String auth, String uri) throws Exception {
		if (user == null) return true;
		if (auth == null || !auth.startsWith("Digest ")) return false;
		Map<String, String> p = new HashMap<>();
		Matcher m = Pattern.compile("(\\w+)=(\"([^\"]*)\"|([^,\\s]*))").matcher(auth.substring(7));
		while (m.find()) p.put(m.group(1), m.group(3) != null ? m.group(3) : m.group(4));
		if (!user.equals(p.get("username")) || !uri.equals(p.get("uri")) || !nonces.contains(p.get("nonce"))) return false;
		String ha1 = md5(user + ":" + REALM + ":" + password), ha2 = md5("GET:" + uri);
		String expect = md5(ha1 + ":" + p.get("nonce") + ":" + p.get("nc") + ":" + p.get("cnonce") + ":auth:" + ha2);
		return expect.equals(p.get("response"));
	}

	// segments a..g of the digits 0-9
	static final int[] SEGMENTS = { 0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F };

	/** Draws digits as seven-segment figures (no fonts needed), size = digit height; '-' is a bar, other characters leave a gap. */
	static void digits(Graphics2D g, String s, int x, int y, int size) {
		int w = size / 2, t = Math.max(1, size / 8), half = size / 2;
		for (char c : s.toCharArray()) {
			if (c >= '0' && c <= '9') {
				int m = SEGMENTS[c - '0'];
				if ((m & 1) != 0) g.fillRect(x, y, w, t);
				if ((m & 2) != 0) g.fillRect(x + w - t, y, t, half);
				if ((m & 4) != 0) g.fillRect(x + w - t, y + half, t, half);
				if ((m & 8) != 0) g.fillRect(x, y + size - t, w, t);
				if ((m & 16) != 0) g.fillRect(x, y + half, t, half);
				if ((m & 32) != 0) g.fillRect(x, y, t, half);
				if ((m & 64) != 0) g.fillRect(x, y + half - t / 2, w, t);
			} else if (c == '-') g.fillRect(x, y + half - t / 2, w, t);
			x += w + size / 4;
		}
	}

	/** Draws the next frame: frame number and clock of this camera. */
	static byte[] frame(int w, int h) throws Exception {
		long n;
		synchronized (state) {
			n = ++frames;
		}
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(Color.HSBtoRGB((n % 60) / 60f, 0.5f, 0.6f)));
		g.fillRect(0, 0, w, h);
		g.setColor(Color.WHITE);
		digits(g, Long.toString(n), w / 20, h / 6, h / 6);
		digits(g, new SimpleDateFormat("HH mm ss SSS").format(new Date()), w / 20, h / 2, h / 8);
		synchronized (state) {
			digits(g, pan + " " + tilt + " " + zoom, w / 20, 3 * h / 4, h / 8);
		}
		g.dispose();
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		ImageIO.write(img, "jpg", b);
		return b.toByteArray();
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
		System.out.println(request + (user == null ? "" : ok ? " (authorized)" : auth == null ? "" : " (refused: " + auth.split(" ")[0] + ")"));
		if (!ok) {
			String nonce = UUID.randomUUID().toString().replace("-", "");
			nonces.add(nonce);
			out.write(("HTTP/1.1 401 Unauthorized\r\nWWW-Authenticate: Digest realm=\"" + REALM + "\", qop=\"auth\", nonce=\""
					+ nonce + "\", opaque=\"" + md5(REALM) + "\"\r\nConnection: close\r\nContent-Length: 0\r\n\r\n").getBytes());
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
		String[] size = q.getOrDefault("size", "640x480").split("x");
		int w = Integer.parseInt(size[0]), h = Integer.parseInt(size[1]);
		String action = q.getOrDefault("action", "");
		String menu = q.getOrDefault("submenu", q.getOrDefault("msubmenu", ""));

		if (path.equals("/snapshot.jpg")) {
			byte[] jpeg = frame(w, h);
			out.write(("HTTP/1.1 200 OK\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.length
					+ "\r\nConnection: close\r\n\r\n").getBytes());
			out.write(jpeg);
		} else if (path.equals("/video.mjpg")) {
			long period = 1000 / Integer.parseInt(q.getOrDefault("fps", "5"));
			out.write("HTTP/1.1 200 OK\r\nContent-Type: multipart/x-mixed-replace; boundary=frame\r\nConnection: close\r\n\r\n".getBytes());
			while (true) {
				byte[] jpeg = frame(w, h);
				out.write(("--frame\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.length + "\r\n\r\n").getBytes());
				out.write(jpeg);
				out.write("\r\n".getBytes());
				out.flush();
				Thread.sleep(period);
			}
		} else if (path.equals("/rev.cgi") && "nav".equals(q.get("Cmd")) && "1".equals(action)) {
			StringBuilder body = new StringBuilder("responses = 0");
			synchronized (state) {
				for (Map.Entry<String, Integer> e : nav.entrySet()) body.append('|').append(e.getKey()).append('=').append(e.getValue());
			}
			body.append("\r\n");
			out.write(("HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\nContent-Length: " + body.length()
					+ "\r\nConnection: close\r\n\r\n" + body).getBytes());
		} else if (action.equals("monitor") && (menu.equals("motion") || menu.equals("analysis") || menu.equals("input"))) {
			out.write("HTTP/1.1 200 OK\r\nContent-Type: multipart/x-mixed-replace; boundary=monitor\r\nConnection: close\r\n\r\n".getBytes());
			while (true) {
				StringBuilder body = new StringBuilder();
				synchronized (state) {
					if (menu.equals("motion")) body.append("motion:").append(motion ? "H" : "L").append("\r\n");
					else if (menu.equals("analysis")) {
						for (Map.Entry<String, Boolean> e : va.entrySet()) body.append("IV[").append(e.getKey()).append("]:").append(e.getValue() ? "H" : "L").append("\r\n");
					} else {
						for (Map.Entry<Integer, Boolean> e : inputs.entrySet()) body.append("IO").append(e.getKey()).append(':').append(e.getValue() ? "H" : "L").append("\r\n");
					}
				}
				out.write(("--monitor\r\nContent-Type: text/plain\r\n\r\n" + body).getBytes(StandardCharsets.UTF_8));
				out.flush();
				synchronized (state) {
					state.wait(2000);
				}
			}
		} else if (menu.equals("output") && action.matches("\\d+:[HL]")) {
			int n = Integer.parseInt(action.substring(0, action.indexOf(':')));
			synchronized (state) {
				outputs.put(n, action.endsWith("H"));
				System.out.println("state: outputs=" + outputs);
			}
			String body = "OK " + n + ":" + (action.endsWith("H") ? "H" : "L") + "\r\n";
			out.write(("HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\nContent-Length: " + body.length()
					+ "\r\nConnection: close\r\n\r\n" + body).getBytes());
		} else if (ptz(path, q)) {
			String body;
			synchronized (state) {
				body = "OK pan=" + pan + " tilt=" + tilt + " zoom=" + zoom + "\r\n";
			}
			out.write(("HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\nContent-Length: " + body.length()
					+ "\r\nConnection: close\r\n\r\n" + body).getBytes());
		} else {
			out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes());
		}
		out.flush();
	}

	static final Map<String, String> PTZWORDS = Map.of("tele", "in", "wide", "out", "homeposition", "home", "-1", "-",
			"1", "+", "0", "stop");
	static final String[] DRIVE = { "stop", "in", "out", "", "", "left", "right", "", "", "", "", "up", "down", "", "", "",
			"", "left", "right" };

	/** Moves the view for a PTZ request; false when the request is none. */
	static boolean ptz(String path, Map<String, String> q) {
		String word = null, preset = null;
		if (path.equals("/axis-cgi/com/ptz.cgi")) {
			word = q.containsKey("rzoom") ? (q.get("rzoom").startsWith("-") ? "out" : "in") : q.get("move");
			preset = q.get("gotoserverpresetno");
		} else if (path.equals("/nphControlCamera")) {
			word = q.getOrDefault("Direction", "").toLowerCase().replaceFirst("^(pan|tilt|zoom)(?!$)", "");
			preset = q.get("Data");
		} else if (path.equals("/cgi-bin/camctrl")) {
			for (String k : new String[] { "pan", "tilt", "zoom" }) {
				if (q.containsKey(k)) word = k + PTZWORDS.getOrDefault(q.get(k), "");
			}
			word = Map.of("pan-", "left", "pan+", "right", "tilt+", "up", "tilt-", "down", "zoom+", "in", "zoom-", "out")
					.getOrDefault(word, q.containsKey("home") ? "home" : null);
			preset = q.get("preset");
		} else if (path.equals("/control/rcontrol") || (path.equals("/cgi-bin/control.cgi") && "ptz".equals(q.get("msubmenu")))) {
			word = q.getOrDefault("action", "").replaceFirst("^(pan|tilt|zoom)(?!$)", "");
			preset = q.get("preset");
		} else if (path.equals("/rev.cgi") && "nav".equals(q.get("Cmd"))) {
			int d = Integer.parseInt(q.getOrDefault("drive", "-1"));
			word = "13".equals(q.get("action")) ? "home" : d >= 0 && d < DRIVE.length ? DRIVE[d] : "";
		} else return false;
		word = preset != null ? "home" : PTZWORDS.getOrDefault(word, word);
		synchronized (state) {
			switch (word == null ? "" : word) {
				case "left": pan -= 10; break;
				case "right": pan += 10; break;
				case "up": tilt += 10; break;
				case "down": tilt -= 10; break;
				case "in": zoom = Math.min(zoom + 1, 10); break;
				case "out": zoom = Math.max(zoom - 1, 1); break;
				case "home": pan = 0; tilt = 0; zoom = 1; break;
				case "stop": break;
				default: return false;
			}
			System.out.println("ptz: " + word + (preset != null ? " preset " + preset : "") + " -> pan=" + pan + " tilt=" + tilt + " zoom=" + zoom);
		}
		return true;
	}
}
