/*
 * Starts the program in this JVM behind the licence with two players, kitchen and lounge, on a
 * stub music server. Web commands go in through /x/slimbutton and come out in /x/getstate as mp0
 * and mp1. cli talks to the server as a second controller, to read or change a player without
 * going through the program. The server logs each line it receives prefixed with "<- ", which lets
 * tests count the program's queries.
 */
package com.raldabex;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Music players against stubs/MusicServer.java, with the program started in this JVM behind the licence.
 */
class MusicTest {
	/**
	 * Player ids given to the stub and bound in raldabex.ini to kitchen (index 0, mp0) and lounge
	 * (index 1, mp1).
	 */
	static final String KITCHEN = "00:04:20:00:00:01", LOUNGE = "00:04:20:00:00:02";
	static int port, music;
	static Process stub;
	static Path log;
	static String cookie;

	@BeforeAll
	static void start() throws Exception {
		port = TestRun.freePort();
		music = TestRun.freePort();
		Path dir = TestRun.layoutHere(port, "slimServerName = 127.0.0.1", "slimServerPort = " + music, "slimPlayers = kitchen lounge",
				"slimPlayerId.kitchen = " + KITCHEN, "slimPlayerId.lounge = " + LOUNGE);
		Files.writeString(dir.resolve("events.txt"), "USER dinner : MUSIC kitchen = PLAY\n");
		log = dir.resolve("music.log");
		stub = TestRun.stub(log, "MusicServer", music, KITCHEN, LOUNGE);
		TestRun.waitPort(music, 30000);
		TestRun.startLicensed(port);
		cookie = TestRun.login(port);
		// Tests start only after the program's listen request has reached the server.
		waitFor("SlimServer Monitor listening", () -> Files.readString(log).contains("<- listen 1"));
	}

	@AfterAll
	static void stop() throws Exception {
		stub.destroyForcibly().waitFor();
	}

	static void waitFor(String what, TestRun.Check check) throws Exception {
		TestRun.await(what, 30000, check);
	}

	/** One line to the music server as another controller would send it; returns the last word of the answer. */
	static String cli(String player, String command) throws Exception {
		try (Socket s = new Socket("127.0.0.1", music)) {
			// The id goes URL-encoded, so each colon is sent as %3A.
			new PrintWriter(s.getOutputStream(), true).println(URLEncoder.encode(player, StandardCharsets.UTF_8) + " " + command);
			String a = new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
			// The value asked for is taken as the text after the last space of the answer.
			return a.substring(a.lastIndexOf(' ') + 1);
		}
	}

	static String state() throws Exception {
		return TestRun.get(port, "/x/getstate?0", cookie);
	}

	@Test
	void slimbuttonCommandsThePlayerAndGetstateShowsIt() throws Exception {
		assertEquals("ack", TestRun.get(port, "/x/slimbutton?x_poweron@0", cookie));
		assertEquals("1", cli(KITCHEN, "power ?"));
		// getstate lists each player as an array whose first item is power, here 1.
		waitFor("mp0 on in getstate", () -> state().contains("mp0:[1,"));
		assertEquals("ack", TestRun.get(port, "/x/slimbutton?x_volupx5@0", cookie));
		assertEquals("55", cli(KITCHEN, "mixer volume ?"));
		// 55 must appear inside mp0's array after the five volume steps.
		waitFor("volume in getstate", () -> state().matches("(?s).*mp0:\\[1,[^\\]]*,55,.*"));
		// joining the lounge's sync group powers the lounge on and reads the group back
		assertEquals("ack", TestRun.get(port, "/x/slimbutton?sync1@0", cookie));
		assertEquals("1", cli(LOUNGE, "power ?"));
		// mp0's array must end with the sync group "1".
		waitFor("sync group in getstate", () -> state().matches("(?s).*mp0:\\[1,[^\\]]*\"1\"\\].*"));
		// Without an @player the request answers error.
		assertEquals("error", TestRun.get(port, "/x/slimbutton?x_poweron", cookie));
	}

	@Test
	void pollingRefreshesAPlayerChangedByAnotherController() throws Exception {
		cli(LOUNGE, "play");
		// The lounge was started by cli, not through the program, so only polling can make mp1's
		// first item 3.
		waitFor("lounge playing in getstate", () -> state().contains("mp1:[3,"));
	}

	@Test
	void screenSaverRefreshHappensOnceAlsoForPlayerZero() throws Exception {
		String query = "<- " + URLEncoder.encode(KITCHEN, StandardCharsets.UTF_8) + " power ?";
		long before = Files.readAllLines(log).stream().filter(query::equals).count();
		cli(KITCHEN, "playerpref screensavertimeout 1");
		// one refresh for the notification, one when its screen saver time has passed, then no more
		waitFor("two refreshes", () -> Files.readAllLines(log).stream().filter(query::equals).count() >= before + 2);
		// Two 3 s windows are compared; equal counts show that no further refreshes follow.
		Thread.sleep(3000);
		long settled = Files.readAllLines(log).stream().filter(query::equals).count();
		Thread.sleep(3000);
		assertEquals(settled, Files.readAllLines(log).stream().filter(query::equals).count());
	}

	@Test
	void eventsMusicActionPlays() throws Exception {
		// Runs the USER dinner rule directly, without a web request.
		events.eventsExec("USERDINNER", 0, 0, null);
		waitFor("kitchen playing", () -> cli(KITCHEN, "mode ?").equals("play"));
	}
}
