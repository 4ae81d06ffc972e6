/*
 * Runs the program in this JVM against a DmxNode child process that answers on a TCP port and
 * takes raw frames on the UDP port one above it. Each behaviour is checked on both sides:
 * SystemState in the program, and the node's own levels and merge modes read back through ask.
 * start primes the node and writes events.txt before the program starts, so the start has a bus
 * status to import and rules to load. All tests share the static ports, node process, console and
 * cookie.
 */
package com.raldabex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * DMX jobs against stubs/DmxNode.java, with the program started in this JVM behind the licence.
 */
class DmxTest {
	/**
	 * port is the program's HTTP port; node is the node's TCP port, and node + 1 is its UDP port.
	 */
	static int port, node;
	static Process stub;
	static Writer console;
	static String cookie;

	@BeforeAll
	static void start() throws Exception {
		port = TestRun.freePort();
		node = TestRun.freePort();
		Path dir = TestRun.layoutHere(port, "dmxServers = n1", "dmxServersIP.n1 = 127.0.0.1", "dmxServersPort.n1 = " + node);
		// The last rule is the one eventsFlipUnmergeAndOffTimer drives: setting channel 10 to 50
		// starts DMXTIMER 10.
		Files.writeString(dir.resolve("events.txt"), "DMXSTART : DMX 6 = 200\nDMX 8 = 180 : DMX 9 = 77\n"
				+ "USER flip : DMX 11-12 = FLIP\nUSER unmerge : DMX 13 = UNMERGE\nDMX 10 = 50 : DMXTIMER 10 = SET 1\n");
		stub = TestRun.stub(dir.resolve("dmxnode.log"), "DmxNode", node);
		// Writes to the node's standard input, which input uses for its level lines.
		console = new java.io.OutputStreamWriter(stub.getOutputStream());
		// The UDP priming below needs the node listening first, and an open TCP port is taken as
		// ready.
		TestRun.waitPort(node, 30000);
		// The node before the program starts: channel 3 at 40, channels 7, 8 and 13 merged, input 7 at 120.
		try (DatagramSocket u = new DatagramSocket()) {
			for (int[] f : new int[][] { { 0xAB, 0, 3, 0, 1, 40 }, { 0xA8, 0, 7 }, { 0xA8, 0, 8 }, { 0xA8, 0, 13 } }) {
				byte[] b = new byte[f.length];
				for (int i = 0; i < f.length; i++) b[i] = (byte) f[i];
				// Each frame goes to node + 1, the node's UDP side.
				u.send(new DatagramPacket(b, b.length, new InetSocketAddress("127.0.0.1", node + 1)));
			}
		}
		input(7, 120);
		// The priming must show in the node before the program starts, because the start imports
		// the bus status that startReadsBusStatusAndRunsDmxstart checks.
		waitFor("node primed", () -> level(3) == 40 && level(7) == 120);
		TestRun.startLicensed(port);
		cookie = TestRun.login(port);
	}

	@AfterAll
	static void stop() throws Exception {
		stub.destroyForcibly().waitFor();
	}

	static void input(int ch, int level) throws Exception {
		// One line per input, channel then level, e.g. "8 180"; the flush is needed because
		// OutputStreamWriter buffers.
		console.write(ch + " " + level + "\n");
		console.flush();
	}

	/** Asks the node over its own TCP protocol: 0xAC for levels, 0xB3 for merge modes. */
	static int[] ask(int cmd) throws Exception {
		// A fresh connection per call: one command byte goes out and 513 bytes come back, indexed
		// by channel number as level(ch) reads them.
		try (Socket s = new Socket("127.0.0.1", node)) {
			OutputStream out = s.getOutputStream();
			InputStream in = s.getInputStream();
			out.write(cmd);
			byte[] b = in.readNBytes(513);
			int[] v = new int[513];
			// Java bytes are signed, so & 255 turns a stored -56 back into 200.
			for (int i = 0; i < 513; i++) v[i] = b[i] & 255;
			return v;
		}
	}

	static void waitFor(String what, BooleanSupplier ok) throws Exception {
		TestRun.await(what, 30000, ok::getAsBoolean);
	}

	static int level(int ch) {
		try {
			return ask(0xAC)[ch];
		} catch (Exception e) {
			// -1 lies outside 0..255, so a refused connection or short reply keeps waits polling
			// instead of failing them.
			return -1;
		}
	}

	@Test
	void startReadsBusStatusAndRunsDmxstart() throws Exception {
		// Channel 7 was merged and fed 120 before start, so the import must bring both its level
		// and its mode.
		waitFor("bus status imported", () -> SystemState.dmxGet(3) == 40 && SystemState.dmxGet(7) == 120
				&& SystemState.dmxGetMode(7) == -3);
		waitFor("DMXSTART: DMX 6 = 200 in the node", () -> level(6) == 200);
		assertEquals(40, level(3));
	}

	@Test
	void dmxcommandWritesAndOnRestoresLevel() throws Exception {
		// Channel 6 at 200 shows that DMXSTART ran and the command path is up.
		waitFor("dispatcher up", () -> level(6) == 200);
		assertEquals("ack", TestRun.get(port, "/x/dmxcommand?5*128", cookie));
		waitFor("channel 5 at 128", () -> level(5) == 128);
		assertTrue(TestRun.get(port, "/x/getstate?0", cookie).contains("x5:128"));
		// OFF followed by ON must give 128 again, so ON restores the remembered level and not a
		// fixed one.
		assertEquals("ack", TestRun.get(port, "/x/dmxcommand?5*OFF", cookie));
		waitFor("channel 5 off", () -> level(5) == 0);
		assertEquals("ack", TestRun.get(port, "/x/dmxcommand?5*ON", cookie));
		waitFor("channel 5 back at 128", () -> level(5) == 128);
		assertEquals("error", TestRun.get(port, "/x/dmxcommand?5*x", cookie));
	}

	@Test
	void mergedInputReachesStateAndFiresDmxTrigger() throws Exception {
		// The first level only proves that the merge session reaches SystemState; the second, 180,
		// matches the rule DMX 8 = 180, which sets channel 9 to 77.
		input(8, 100);
		waitFor("merge session running", () -> SystemState.dmxGet(8) == 100);
		input(8, 180);
		waitFor("merged input in SystemState", () -> SystemState.dmxGet(8) == 180);
		waitFor("DMX8 trigger: DMX 9 = 77 in the node", () -> level(9) == 77);
	}

	@Test
	void eventsFlipUnmergeAndOffTimer() throws Exception {
		waitFor("dispatcher up", () -> level(6) == 200);
		// Rules are run by key, type then upper-cased name, so "USER flip" is USERFLIP.
		events.eventsExec("USERFLIP", 0, 0, null);
		waitFor("group FLIP from all off turns both on", () -> level(11) == 255 && level(12) == 255);
		events.eventsExec("USERUNMERGE", 0, 0, null);
		waitFor("channel 13 unmerged", () -> {
			try {
				return ask(0xB3)[13] == 0 && SystemState.dmxGetMode(13) == 0;
			} catch (Exception e) {
				return false;
			}
		});
		// Channel 7 stays merged, because the unmerge touches only channel 13.
		assertEquals(1, ask(0xB3)[7]);
		userBase.dmxSet(10, 50);
		// The timer turns channel 10 off while the remembered level stays at 50.
		waitFor("off-timer turns channel 10 off", () -> SystemState.dmxGet(10) == 0 && level(10) == 0);
		assertEquals(50, SystemState.dmxMemGet(10));
		// A merge whose second channel is below the first is expected to give -1.
		assertEquals(-1, userBase.dmxMerge(20, 19, true));
	}
}
