/*
 * Starts the real main once for all tests, with a skin folder, a popup folder, a jar page, a
 * public folder and a file-manager folder laid out beforehand, then logs in. Each test sends HTTP
 * requests to that server on localhost and checks either the answer or files written under the
 * working folder. The port, folder and session cookie are set once in start and shared read-only
 * by every test.
 */
package com.raldabex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Web pages, skin files, admin routes and the file manager, through the HTTP server of the real main
 * started behind the licence in this JVM's working folder, with the admin user logged in.
 */
class WebPagesTest {
	static int port;
	static Path dir;
	static String cookie;

	/**
	 * Files and the jar must exist before startLicensed, and login needs the running server, so
	 * this order is fixed.
	 */
	@BeforeAll
	static void start() throws Exception {
		port = TestRun.freePort();
		dir = TestRun.layoutHere(port, "HTTPServerPublicDirectory = pub", "OffLineCache = true", "trustedNet = 127.0.0.1");
		Path home = dir.resolve("www/home");
		// The button macro gets "kitchen" as $1 and the text label "Light", giving the button the
		// first test expects after the included div.
		Files.writeString(home.resolve("index.hsm"), "# page\n(#skin home)\n(#include part)\n(button kitchen)\n");
		Files.writeString(home.resolve("part.hsm"), "<div>included</div>\n");
		Files.writeString(home.resolve("button.hsc"), "<button id=\"$1\">$label;</button>");
		Files.writeString(home.resolve("text_en.txt"), "title = Home\nlabel = Light\n");
		Files.createDirectories(dir.resolve("www/pp"));
		Files.writeString(dir.resolve("www/pp/index.hsm"), "(popup p1)\n(button b)\n");
		// Each macro file prints its own name, so the popup test can tell which ones were used and
		// in what order.
		for (String f : new String[] {"popup.hsc", "button.hsc", "main.hsc"}) Files.writeString(dir.resolve("www/pp/" + f), "<i>" + f + "</i>");
		Files.writeString(dir.resolve("www/pp/text_en.txt"), "");
		Files.createDirectories(dir.resolve("www/img"));
		Files.writeString(dir.resolve("www/img/dot.png"), "dot");
		Files.createDirectories(dir.resolve("www/pub"));
		Files.writeString(dir.resolve("www/pub/a.txt"), "public");
		// The www/jp page exists only inside raldabex.jar, so the home1/jp check shows that pages
		// are also read from the jar.
		try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(dir.resolve("raldabex.jar")))) {
			String[][] entries = { { "www/jp/index.hsm", "<p>from jar</p>\n" }, { "www/jp/main.hsc", "<i>$path;</i>" },
					{ "www/jp/text_en.txt", "" } };
			for (String[] e : entries) {
				jar.putNextEntry(new ZipEntry(e[0]));
				jar.write(e[1].getBytes());
			}
		}
		TestRun.startLicensed(port);
		cookie = TestRun.login(port);
	}

	/** Sends a raw request and ends the output (the server then closes); returns the whole answer ("" when none). */
	static String request(String raw) throws IOException {
		try (Socket s = new Socket("127.0.0.1", port)) {
			s.setSoTimeout(15000);
			s.getOutputStream().write(raw.getBytes());
			s.shutdownOutput();
			return new String(s.getInputStream().readAllBytes());
		}
	}

	/**
	 * Returns the status line and headers too, so callers can check the code and content type; the
	 * tests use TestRun.get where they compare only the body.
	 */
	static String get(String path) throws IOException {
		return request("GET " + path + " HTTP/1.1\r\nCookie: " + cookie + "\r\n\r\n");
	}

	static String files(String query) throws IOException {
		return TestRun.get(port, "/x/files?" + query, cookie);
	}

	@Test
	void pageRendersWithIncludeMacroAndText() throws Exception {
		String page = TestRun.get(port, "/home1/home", cookie);
		assertTrue(page.indexOf("<div>included</div>") < page.indexOf("<button id=\"kitchen\">Light</button>"), page);
		assertTrue(page.contains("<title>Home</title>") && page.contains("font-family"), page);
		assertTrue(TestRun.get(port, "/home1/jp", cookie).contains("<p>from jar</p>\n<i>jp</i>"));
		// a popup header before any command that loads the texts
		assertTrue(TestRun.get(port, "/home1/pp", cookie).contains("<i>popup.hsc</i><i>button.hsc</i>"));
	}

	@Test
	void skinFilesFallbackPublicAndManifest() throws Exception {
		String logo = get("/home/logo.png");
		assertTrue(logo.startsWith("HTTP/1.1 200") && logo.contains("Content-type: image/png"), logo);
		assertTrue(get("/home/img/dot.png?1").endsWith("\r\n\r\ndot"));
		assertTrue(get("/home/none.css").startsWith("HTTP/1.1 404"));
		// Text and macro files of a skin give an empty answer, not their contents.
		assertEquals("", get("/home/text_en.txt"));
		assertEquals("", get("/home/main.hsc"));
		assertEquals("public", TestRun.get(port, "/pub/a.txt", null));
		String manifest = get("/home/home.raldabex.manifest");
		assertTrue(manifest.contains("CACHE MANIFEST") && manifest.contains("\r\n/home/logo.png\r\n")
				&& manifest.contains("\r\n/home/img/dot.png\r\n") && !manifest.contains("index.hsm"), manifest);
	}

	@Test
	void adminDictionaryStyleAndWebLog() throws Exception {
		String dict = TestRun.get(port, "/x/getdictionary?home.1", cookie);
		assertTrue(dict.contains("<obj id=\"main\"><![CDATA[<!DOCTYPE html>") && !dict.contains("<!--"), dict);
		assertTrue(TestRun.get(port, "/x/getstylecss?home", cookie).contains("font-family"));
		assertEquals("error", TestRun.get(port, "/x/getstylecss?none", cookie));
		assertEquals("\r\n", TestRun.get(port, "/x/weblog?7.from%20the%20page", cookie));
		// Passes if any regular file under logs holds the message sent through weblog; unreadable
		// files count as no match.
		try (Stream<Path> logs = Files.walk(dir.resolve("logs"))) {
			assertTrue(logs.filter(Files::isRegularFile).anyMatch(f -> {
				try {
					return Files.readString(f).contains("* from the page");
				} catch (IOException e) {
					return false;
				}
			}));
		}
	}

	@Test
	void fileManager() throws Exception {
		// Without the cookie the assertion expects no answer from the file manager.
		assertNull(TestRun.get(port, "/x/files?ls", null));
		assertEquals("ok", files("md*fm"));
		assertEquals("ok", files("u*fm/a.txt*hello%20there"));
		// Uploads through a POST body of exactly 6 bytes; the listing below expects b.txt to be
		// size 6 and a.txt size 11.
		String post = request("POST /x/files?u*fm/b.txt HTTP/1.1\r\nCookie: " + cookie
				+ "\r\nContent-Length: 6\r\n\r\nposted");
		assertTrue(post.startsWith("HTTP/1.1 200") && post.endsWith("\r\n\r\nok"), post);
		assertEquals("100", files("cu"));
		String ls = files("ls*fm");
		assertTrue(ls.matches("F 11 \\d+ a.txt\r\nF 6 \\d+ b.txt\r\n"), ls);
		assertTrue(files("ls").contains(" fm\r\n"));
		assertEquals("hello there", files("o*fm/a.txt"));
		// Deleting the folder fails while a.txt is still in it; it is removed after a.txt with dr.
		assertEquals("error", files("d*fm"));
		assertEquals("ok", files("d*fm/a.txt"));
		assertEquals("ok", files("dr*fm"));
		assertFalse(Files.exists(dir.resolve("fm")));
		// Each query must fail: parent-folder paths, plain or percent-encoded, an empty name and
		// ".".
		for (String q : new String[] { "o*../../pom.xml", "ls*..", "u*../x.txt*x", "md*%2E%2E%2Fy", "dr*", "d*." }) {
			assertEquals("error", files(q), q);
		}
	}

	@Test
	void headerLineAfterBareCrKeepsItsFirstCharacter() throws Exception {
		// A bare CR ends the request line; the answer holds the file only if the server still
		// reads the Cookie header in full.
		String r = request("GET /x/files?o*www/home/text_en.txt HTTP/1.1\rCookie: " + cookie + "\r\n\r\n");
		assertTrue(r.endsWith("label = Light\n"), r);
	}
}
