/*
 * Starts the program behind the licence with an OpenWebNetGateway child process for device 11. It
 * fires a USER rule through /x/virtualremote, then sets a user timer that starts in the current
 * minute through /x/timers. The results are checked in SystemState, the log files, /x/getstate and
 * timers.data.
 */
package com.raldabex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;

import org.junit.jupiter.api.Test;

/**
 * Rules and user timers driven over HTTP, from the program's start behind the licence, with the
 * OpenWebNet gateway stand-in for the timer's light 11.
 */
class EventsRunTest {

	static String logs(Path dir) throws Exception {
		StringBuilder sb = new StringBuilder();
		try (var files = Files.walk(dir.resolve("logs"))) {
			// The stream's iterator method reference is cast to Iterable so the walked files can
			// be read in a for-each loop.
			for (Path f : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) sb.append(Files.readString(f));
		}
		return sb.toString();
	}

	@Test
	void virtualRemoteRunsItsRuleAndTimersSwitchOn() throws Exception {
		int port = TestRun.freePort(), gw = TestRun.freePort();
		Path dir = TestRun.layoutHere(port, "Timers = Garden", "TimerDev.Garden = d11", "openServers = gw",
				"openServersIP.gw = 127.0.0.1", "openServersPort.gw = " + gw);
		Process gateway = TestRun.stub(dir.resolve("gateway.log"), "OpenWebNetGateway", gw);
		try {
			TestRun.waitPort(gw, 30000);
			run(port, dir);
		} finally {
			gateway.destroyForcibly().waitFor();
		}
	}

	static void run(int port, Path dir) throws Exception {
		Files.writeString(dir.resolve("events.txt"),
				"USER test = on : LOG = \"rule test ran\", UISET \"lamp.text\" = \"on\", $count + 1\n");
		TestRun.startLicensed(port);
		String cookie = TestRun.login(port);

		// on@test reaches the rule USER test = on, which logs, sets lamp.text and increments
		// $count.
		assertEquals("ack", TestRun.get(port, "/x/virtualremote?on@test", cookie));
		for (int i = 0; i < 100 && !"1".equals(SystemState.varGet("$count")); i++) Thread.sleep(50);
		assertEquals("1", SystemState.varGet("$count"));
		assertTrue(logs(dir).contains("rule test ran"));
		assertTrue(TestRun.get(port, "/x/getstate?0", cookie).contains("\"lamp.text\":\"on\""));

		// the timer server switches a timer that starts this minute, and its light, within one pass (10 s)
		String now = new SimpleDateFormat("HHmm").format(System.currentTimeMillis());
		assertEquals("ack", TestRun.get(port, "/x/timers?2*Garden*" + now + "*2*0000000", cookie));
		// Waits up to 150 × 100 ms, 15 s, for a pass of the timer server.
		for (int i = 0; i < 150 && !SystemState.userTimerGetState("Garden"); i++) Thread.sleep(100);
		assertTrue(SystemState.userTimerGetState("Garden"));
		for (int i = 0; i < 100 && SystemState.deviceGet(11) != 1; i++) Thread.sleep(100);
		assertEquals(1, SystemState.deviceGet(11));
		// parseInt drops leading zeros, so a time of 0705 is written as 7 5 in timers.data.
		assertTrue(Files.readString(dir.resolve("timers.data")).contains("Garden=1 " + Integer.parseInt(now.substring(0, 2))
				+ " " + Integer.parseInt(now.substring(2)) + " 2 1234567"));
	}
}
