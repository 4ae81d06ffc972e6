/*
 * Starts the program unlicensed in a child JVM in a temporary folder. It checks that the program
 * still serves HTTP, writes license.txt, and logs both the licence error and the start of the HTTP
 * server.
 */
package com.raldabex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartupTest {
	@Test
	void serverStartsUnlicensedAndAnswersHttp(@TempDir Path dir) throws Exception {
		int port = TestRun.freePort();
		TestRun.layout(dir, port);
		Process p = TestRun.startChild(dir);
		try {
			TestRun.waitPort(port, 30000);
			assertEquals("OK", TestRun.get(port, "/x/camerarec?camera=none", null).trim());
			assertTrue(Files.exists(dir.resolve("license.txt")));
			String log;
			// Reads all regular files under logs into one string; an unreadable file counts as
			// empty.
			try (var files = Files.walk(dir.resolve("logs"))) {
				log = files.filter(Files::isRegularFile).map(f -> {
					try {
						return Files.readString(f);
					} catch (Exception e) {
						return "";
					}
				}).reduce("", String::concat);
			}
			assertTrue(log.contains("License error"), log);
			assertTrue(log.contains("Starting HTTP Server"), log);
		} finally {
			p.destroyForcibly().waitFor();
		}
	}
}
