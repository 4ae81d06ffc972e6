/*
 * Runs the web login and user administration of one server that start() launches once, through
 * TestRun.fetch, whose first element is the answer body (or "redirect") and whose second is the
 * key cookie. All tests share that server, its directory and the static Configuration fields.
 * keysExpireAndIdle resets the fields in finally, and accessIniReload writes the shipped
 * access.ini back. The shipped access.ini accepts PIN 1234 and PUK 12345678 for a user who may
 * read /x/getusers.
 */
package com.raldabex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Web access through the real server (started in this JVM behind the licence): PIN page, PIN/PUK
 * login, logout and lock, key expiry, users through /x/saveadmin, access.ini reload, HTTPS.
 */
class AccessTest {
	/**
	 * sport is the HTTPS port, written as HTTPSSLServerPort.
	 */
	static int port, sport;
	static Path dir;
	static String base;

	@BeforeAll
	static void start() throws Exception {
		port = TestRun.freePort();
		sport = TestRun.freePort();
		// dir is where access.ini is later read, rewritten and deleted.
		dir = TestRun.layoutHere(port, "HTTPSSLServerPort = " + sport, "ServerName = RaldabexTest");
		TestRun.startLicensed(port);
		base = "http://127.0.0.1:" + port;
	}

	/**
	 * Returns only the body and drops any new cookie, so steps that need a new key call
	 * TestRun.fetch directly.
	 */
	static String get(String path, String cookie) throws Exception {
		return TestRun.fetch(base + path, cookie)[0];
	}

	@Test
	void pinLoginPageStateLogoutLock() throws Exception {
		// the page URL sends a new key to the PIN page URL (.login)
		String[] page = TestRun.fetch(base + "/home1/home", null);
		assertEquals("redirect", page[0]);
		String key = page[1];
		assertTrue(key.startsWith("key="), key);
		assertTrue(get("/home1/home.login", key).contains("/x/auth?"));
		assertEquals("Authenticate", get("/x/getstate?0", key));
		// One wrong PIN does not spoil the key: the right PIN still passes on the next call.
		assertEquals("error", get("/x/auth?9999", key));
		String[] auth = TestRun.fetch(base + "/x/auth?1234", key);
		assertEquals("Authorized", auth[0]);
		assertEquals(key, auth[1]);
		assertEquals("redirect", get("/home1/home.login", key));
		assertTrue(get("/home1/home", key).contains("<h1>Home</h1>"));
		assertTrue(get("/x/getstate?0", key).contains("\"timestamp\":"));
		assertTrue(get("/x/getusers", key).contains("\"uid\":\"admin\""));

		assertEquals("Logout", get("/x/logout?logout", key));
		assertEquals("Authenticate", get("/x/getstate?0", key));
		assertEquals("redirect", get("/home1/home", key));
		// After a logout the same key can be authorized again with the PIN. A lock instead sets
		// key=VOID, and the old key then gets null from /x/getusers.
		assertEquals("Authorized", get("/x/auth?1234", key));
		String[] lock = TestRun.fetch(base + "/x/logout?lock", key);
		assertEquals("Lock", lock[0]);
		assertEquals("key=VOID", lock[1]);
		assertNull(get("/x/getusers", key));

		// a PIN without a key from the PIN page is refused, so every guess counts against a key
		assertEquals("error", get("/x/auth?1234", null));

		// three wrong PINs lock the key: only the PUK is taken, and it sets a new PIN
		key = TestRun.fetch(base + "/home1/home", null)[1];
		for (int i = 0; i < 3; i++) assertEquals("error", get("/x/auth?1111", key));
		assertEquals("error", get("/x/auth?1234", key));
		assertEquals("Puk", get("/x/auth?12345678", key));
		// The form newPIN*PUK is refused with a two-digit PIN and accepted with a four-digit one.
		assertEquals("error", get("/x/auth?12*12345678", key));
		assertEquals("Authorized", get("/x/auth?1234*12345678", key));
		assertTrue(get("/x/getstate?0", key).contains("\"timestamp\":"));
	}

	@Test
	void keysExpireAndIdle() throws Exception {
		try {
			// Keys from outside trustedNet last 1000 ms, so the 1200 ms sleep outlives them; once
			// loopback is in trustedNet, the same wait leaves the key valid.
			Configuration.keyNotTrustedNetValidityMillis = 1000;
			String key = TestRun.login(port);
			assertTrue(get("/x/getstate?0", key).contains("\"timestamp\":"));
			Thread.sleep(1200);
			assertEquals("Authenticate", get("/x/getstate?0", key));

			Configuration.trustedNet = "10.0.0.0/8, 127.0.0.0/8";
			key = TestRun.login(port);
			Thread.sleep(1200);
			assertTrue(get("/x/getstate?0", key).contains("\"timestamp\":"));

			// state polls (1) are below the camera mode (2): they do not keep the key in use
			Configuration.keyInactivityMillis = 2000;
			Configuration.keyInactivityMode = 2;
			key = TestRun.login(port);
			// Polls come at about 0, 400 and 800 ms, then 1200 ms more pass: only 1600 ms after
			// the last poll, yet about 2400 ms after login, so the expiry shows the polls were not
			// counted against the 2000 ms limit.
			for (int i = 0; i < 3; i++) {
				assertTrue(get("/x/getstate?0", key).contains("\"timestamp\":"));
				Thread.sleep(400);
			}
			Thread.sleep(1200);
			assertEquals("Authenticate", get("/x/getstate?0", key));
			// in the browser mode (1) they do
			Configuration.keyInactivityMode = 1;
			key = TestRun.login(port);
			// Each gap of 1200 ms is under 2000 ms, so the key stays valid for about 3600 ms in
			// all.
			for (int i = 0; i < 3; i++) {
				assertTrue(get("/x/getstate?0", key).contains("\"timestamp\":"));
				Thread.sleep(1200);
			}
		} finally {
			// These run even when an assertion fails, because the other tests share these static
			// fields.
			Configuration.keyNotTrustedNetValidityMillis = 0;
			Configuration.trustedNet = "";
			Configuration.keyInactivityMillis = 0;
			Configuration.keyInactivityMode = 0;
		}
	}

	@Test
	void adminManagesUsers() throws Exception {
		String admin = TestRun.login(port);
		// bob, with a PUK and no PIN, is stored; eve, whose fields put 55667788 in the PIN place
		// and leave the PUK empty, is refused.
		assertEquals("ack", get("/x/saveadmin?1.new:bob::55667788:false:true:home:null:null", admin));
		assertEquals("error", get("/x/saveadmin?2.new:eve:55667788::false:true:null:null:null", admin));
		assertTrue(Files.readString(dir.resolve("access.ini")).contains("user.bob.puk = 55667788"));
		assertTrue(get("/x/getusers", admin).contains("\"uid\":\"bob\""));

		// bob has no PIN yet: his PUK asks for one, and the new PIN logs him in
		String bob = TestRun.fetch(base + "/home1/home", null)[1];
		assertEquals("Puk", get("/x/auth?55667788", bob));
		assertEquals("Authorized", get("/x/auth?4321*55667788", bob));
		assertTrue(Files.readString(dir.resolve("access.ini")).contains("user.bob.pin = 4321"));
		assertEquals("null", get("/x/getusers", bob));
		// bob gets "null" from admin requests, while an admin deleting himself gets "noself".
		assertEquals("null", get("/x/saveadmin?3.delete:admin", bob));
		assertEquals("noself", get("/x/saveadmin?4.delete:admin", admin));

		// Saving bob again makes his current key ask for authentication.
		assertEquals("ack", get("/x/saveadmin?5.update:bob:4321:55667788:true:false:home:null:null", admin));
		assertEquals("Authenticate", get("/x/getstate?0", bob));
		assertEquals("ack", get("/x/saveadmin?6.delete:bob", admin));
		assertTrue(!Files.readString(dir.resolve("access.ini")).contains("bob"));
		assertEquals("error", get("/x/saveadmin?7.delete:bob", admin));
	}

	@Test
	void accessIniReload() throws Exception {
		Path ini = dir.resolve("access.ini");
		String shipped = Files.readString(ini);
		Files.writeString(ini, shipped + "user.carl.pin = 8642\n");
		// The modified time moves 2 s ahead so that accessFileCheckLoad sees a newer file: it
		// answers 1 on load, 0 when unchanged and -1 when the file is missing.
		ini.toFile().setLastModified(System.currentTimeMillis() + 2000);
		assertEquals(1, Access.accessFileCheckLoad());
		assertEquals(0, Access.accessFileCheckLoad());
		String carl = TestRun.fetch(base + "/home1/home", null)[1];
		assertEquals("Authorized", get("/x/auth?8642", carl));
		Files.delete(ini);
		assertEquals(-1, Access.accessFileCheckLoad());
		Files.writeString(ini, shipped);
		assertEquals(1, Access.accessFileCheckLoad());
		// Writing the shipped file back drops carl, and his key loses its authorization.
		assertEquals("Authenticate", get("/x/getstate?0", carl));
	}

	@Test
	void httpsLogin() throws Exception {
		// Waits up to 30000 ms for the HTTPS port to accept connections.
		TestRun.waitPort(sport, 30000);
		String https = "https://127.0.0.1:" + sport;
		String key = TestRun.login(https);
		assertTrue(TestRun.fetch(https + "/x/getstate?0", key)[0].contains("\"timestamp\":"));
		assertTrue(TestRun.fetch(https + "/x/getusers", key)[0].contains("\"uid\":\"admin\""));
		// Checks the certificate for the ServerName set in start().
		assertTrue(util.checkCert("RaldabexTest"));
	}
}
