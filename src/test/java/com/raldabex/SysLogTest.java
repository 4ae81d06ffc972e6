package com.raldabex;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The syslog feed from the program's start behind the licence: Wi-Fi base lines move clients between
 * locations, PBX lines and /x/vcall/ raise PBX triggers. Bases send from 127.0.0.1 (with BSSIDs) and
 * 127.0.0.2 (without).
 */
class SysLogTest {
	static final String MAC = "02:00:00:00:14:01", MAC2 = "02:00:00:00:14:02";
	static int port, syslog;
	static String key;

	@BeforeAll
	static void start() throws Exception {
		port = TestRun.freePort();
		try (DatagramSocket s = new DatagramSocket(0)) {
			syslog = s.getLocalPort();
		}
		Path dir = TestRun.layoutHere(port, "SysLogServerPort = " + syslog, "LocationBases = kitchen office hall",
				"LocationBaseIP.kitchen = 127.0.0.1 0a:00:00:00:00:01", "LocationBaseIP.office = 127.0.0.1 0a:00:00:00:00:02",
				"LocationBaseIP.hall = 127.0.0.2");
		Files.writeString(dir.resolve("events.txt"), "PBX 100 = 200 : UISET pbx.web = rang\nPBX 300 = 400 : UISET pbx.syslog = rang\n");
		TestRun.startLicensed(port);
		key = TestRun.login(port);
	}

	static void send(String from, String line) throws Exception {
		try (DatagramSocket s = new DatagramSocket(new InetSocketAddress(from, 0))) {
			byte[] b = line.getBytes(StandardCharsets.US_ASCII);
			s.send(new DatagramPacket(b, b.length, InetAddress.getLoopbackAddress(), syslog));
		}
	}

	/** Sends the lines (again each second, until the syslog server is up) until ok holds. */
	static void await(BooleanSupplier ok, String what, String from, String... lines) throws Exception {
		for (long end = System.currentTimeMillis() + 30000; !ok.getAsBoolean(); Thread.sleep(1000)) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out: " + what);
			for (String l : lines) send(from, l);
		}
	}

	static String zone(String mac) {
		int z = SystemState.locationClientGetZone(mac);
		return z < 0 ? null : Configuration.getLocationName(z);
	}

	@Test
	void baseLinesMoveClientsBetweenZones() throws Exception {
		await(() -> "office".equals(zone(MAC)), "station up", "127.0.0.1",
				"<30>ap: station up [" + MAC + "] bssid 0a:00:00:00:00:02, channel 6");
		// A station down from another zone than the client's is not taken.
		send("127.0.0.1", "<30>ap: station down [" + MAC + "] bssid 0a:00:00:00:00:01,");
		await(() -> "kitchen".equals(zone(MAC2)), "second client", "127.0.0.1",
				"<30>ap: station up [" + MAC2 + "] bssid 0a:00:00:00:00:01");
		assertEquals("office", zone(MAC));
		// A base without BSSID: association keyword and the client's MAC anywhere in the line.
		await(() -> "hall".equals(zone(MAC)), "associated", "127.0.0.2", "hostapd: wlan0: STA " + MAC + " IEEE 802.11: associated");
		await(() -> zone(MAC) == null, "deauthenticated", "127.0.0.2", "hostapd: wlan0: STA " + MAC + " IEEE 802.11: deauthenticated due to inactivity");
	}

	@Test
	void pbxCallsFromWebAndSyslogRaiseTheirTriggers() throws Exception {
		assertEquals("error", TestRun.get(port, "/x/vcall/100", null));
		assertEquals("ack", TestRun.get(port, "/x/vcall/100%40pbx.local/200%40pbx.local", null));
		await(() -> "rang".equals(SystemState.uiGet("pbx", "web")), "PBX100", "127.0.0.1");
		// The caller line and the called line of one call meet by their prompt id.
		await(() -> "rang".equals(SystemState.uiGet("pbx", "syslog")), "PBX300", "127.0.0.2",
				"<134>pbx: [Prompt: 7] Caller[300] ringing", "<134>pbx: [Prompt: 7] Called Number is \"400\"\n");
	}

	@Test
	void getmotionWithTwoTokensAnswersError() throws Exception {
		assertEquals("error", TestRun.get(port, "/x/getmotion?1*2", key));
	}
}
