package com.raldabex;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

/**
 * Test support: lays out a working folder from run/ and starts the program in it, either in a child
 * JVM or, behind the licence, in the test's own JVM (each test class has a JVM and a scratch working
 * folder of its own, see pom.xml).
 */
class TestRun {
	static final Path PROJECT = Path.of(System.getProperty("basedir", "..")).toAbsolutePath();

	static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/**
	 * Fills dir with a copy of run/ whose raldabex.ini is the shipped one with HTTPServerPort = port and
	 * the extra lines added.
	 */
	static void layout(Path dir, int port, String... iniLines) throws IOException {
		Path run = PROJECT.resolve("run");
		try (Stream<Path> files = Files.walk(run)) {
			for (Path p : (Iterable<Path>) files::iterator) {
				Path t = dir.resolve(run.relativize(p).toString());
				if (Files.isDirectory(p)) Files.createDirectories(t);
				else Files.copy(p, t, StandardCopyOption.REPLACE_EXISTING);
			}
		}
		StringBuilder ini = new StringBuilder();
		for (String l : Files.readAllLines(dir.resolve("raldabex.ini"))) {
			if (!l.startsWith("HTTPServerPort")) ini.append(l).append('\n');
		}
		ini.append("HTTPServerPort = ").append(port).append('\n');
		for (String l : iniLines) ini.append(l).append('\n');
		Files.writeString(dir.resolve("raldabex.ini"), ini.toString());
	}

	/**
	 * Empties this JVM's working folder and lays it out as above.
	 */
	static Path layoutHere(int port, String... iniLines) throws IOException {
		Path dir = Path.of("").toAbsolutePath();
		try (Stream<Path> files = Files.walk(dir)) {
			files.sorted(Comparator.reverseOrder()).filter(p -> !p.equals(dir)).map(Path::toFile).forEach(File::delete);
		}
		layout(dir, port, iniLines);
		return dir;
	}

	/**
	 * Starts the real main in a child JVM working in dir.
	 */
	static Process startChild(Path dir) throws IOException {
		String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
		return new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "com.raldabex.raldabex")
				.directory(dir.toFile()).redirectErrorStream(true)
				.redirectOutput(dir.resolve("console.log").toFile()).start();
	}

	/**
	 * Starts the real main in this JVM behind the licence (test code only) and waits for its HTTP server.
	 */
	static void startLicensed(int port) throws Exception {
		Field licensed = raldabex.class.getDeclaredField("licensed");
		licensed.setAccessible(true);
		licensed.set(null, true);
		Field limits = raldabex.class.getDeclaredField("licenseLimits");
		limits.setAccessible(true);
		limits.set(null, new int[8]);
		Thread main = new Thread(() -> raldabex.main(new String[0]));
		main.setDaemon(true);
		main.start();
		waitPort(port, 20000);
	}

	/**
	 * Starts the stand-in stubs/<name>.java with its arguments in a child JVM from the project folder;
	 * what it prints goes to log.
	 */
	static Process stub(Path log, String name, Object... args) throws IOException {
		List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"stubs/" + name + ".java"));
		for (Object a : args) cmd.add(a.toString());
		return new ProcessBuilder(cmd).directory(PROJECT.toFile()).redirectErrorStream(true).redirectOutput(log.toFile()).start();
	}

	interface Check {
		boolean ok() throws Exception;
	}

	/**
	 * Waits until ok holds, checking every 100 ms; fails with what after millis.
	 */
	static void await(String what, long millis, Check ok) throws Exception {
		for (long end = System.currentTimeMillis() + millis; !ok.ok(); Thread.sleep(100)) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out: " + what);
		}
	}

	static void waitPort(int port, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			try (Socket s = new Socket("127.0.0.1", port)) {
				return;
			} catch (IOException e) {
				if (System.currentTimeMillis() > end) throw e;
				Thread.sleep(100);
			}
		}
	}

	/**
	 * GET of a path on the local server; returns the body, or null when the server closes the
	 * connection without an answer.
	 */
	static String get(int port, String path, String cookie) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
		c.setReadTimeout(15000);
		if (cookie != null) c.setRequestProperty("Cookie", cookie);
		try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
			return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Logs in as the admin user that run/access.ini ships (PIN 1234) through the PIN page and
	 * /x/auth; returns the Cookie header value ("key=...") of the session.
	 */
	static String login(int port) throws Exception {
		return login("http://127.0.0.1:" + port);
	}

	static String login(String base) throws Exception {
		String key = fetch(base + "/home1/home", null)[1];
		String[] auth = fetch(base + "/x/auth?1234", key);
		if (!"Authorized".equals(auth[0])) throw new IOException("login: " + auth[0]);
		return auth[1];
	}

	/**
	 * GET of a URL without following redirects: the body (null when the server closes the connection
	 * without an answer) and the key=... of a Set-Cookie header (else the cookie given).
	 */
	static String[] fetch(String url, String cookie) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setReadTimeout(15000);
		c.setInstanceFollowRedirects(false);
		if (cookie != null) c.setRequestProperty("Cookie", cookie);
		try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
			String set = c.getHeaderField("Set-Cookie");
			String body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
			return new String[] { body, set == null ? cookie : set.substring(0, set.indexOf(';')) };
		} catch (IOException e) {
			return new String[] { null, cookie };
		}
	}
}
