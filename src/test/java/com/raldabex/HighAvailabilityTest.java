package com.raldabex;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * High availability from two program starts behind the licence: the slave in this JVM, the master in a child
 * JVM inside a network namespace made here (needs root and iproute2), joined to this one by a veth pair. This
 * side holds the slave's address and a Wi-Fi base's, the namespace the master's.
 */
class HighAvailabilityTest {
	static final String NS = "rldxha", SLAVE = "10.214.14.1", MASTER = "10.214.14.2", BASE = "10.214.14.3";
	static int port, syslog;
	static Path masterDir;
	static Process master;

	/** The master's start: the real main behind the licence (test code), run in the namespace. */
	public static void main(String[] args) throws Exception {
		TestRun.startLicensed(Integer.parseInt(args[0]));
		Thread.sleep(Long.MAX_VALUE);
	}

	static void ip(String... args) throws Exception {
		List<String> cmd = new ArrayList<>(List.of("ip"));
		cmd.addAll(List.of(args));
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		if (p.waitFor() != 0) throw new IOException(cmd + ": " + out);
	}

	static String[] ini(String mode, String... more) {
		List<String> l = new ArrayList<>(List.of("SysLogServerPort = " + syslog, "haMode = " + mode, "haMasterBeacon = NETWORK",
				"haSlaveBeacon = NETWORK", "haMasterIP = " + MASTER, "haSlaveIP = " + SLAVE, "haDisableCommandEvents = true"));
		l.addAll(List.of(more));
		return l.toArray(new String[0]);
	}

	/** The namespace and the veth pair (made anew). */
	static void network() throws Exception {
		new ProcessBuilder("ip", "netns", "del", NS).start().waitFor();
		ip("netns", "add", NS);
		ip("link", "add", "rldxha0", "type", "veth", "peer", "name", "rldxha1", "netns", NS);
		ip("addr", "add", SLAVE + "/24", "dev", "rldxha0");
		ip("addr", "add", BASE + "/24", "dev", "rldxha0");
		ip("link", "set", "rldxha0", "up");
		ip("-n", NS, "addr", "add", MASTER + "/24", "dev", "rldxha1");
		ip("-n", NS, "link", "set", "rldxha1", "up");
		ip("-n", NS, "link", "set", "lo", "up");
	}

	@BeforeAll
	static void start() throws Exception {
		network();
		port = TestRun.freePort();
		try (DatagramSocket s = new DatagramSocket(0)) {
			syslog = s.getLocalPort();
		}
		// One OpenWebNet gateway (none answers) so that /x/getstate lists the HA state.
		TestRun.layoutHere(port, ini("slave", "openServers = gw", "openServersIP.gw = 127.0.0.1", "openServersPort.gw = " + TestRun.freePort()));
		TestRun.startLicensed(port);
	}

	@AfterAll
	static void stop() throws Exception {
		if (master != null) master.destroy();
		new ProcessBuilder("ip", "netns", "del", NS).start().waitFor();
	}

	static void await(BooleanSupplier ok, String what) throws Exception {
		TestRun.await(what, 60000, ok::getAsBoolean);
	}

	static void awaitSlave(String key, boolean active) throws Exception {
		await(() -> {
			String s = get("http://127.0.0.1:" + port + "/x/getstate?0", key);
			return s != null && s.contains("\"hamode\":-1,\"hastate\":[" + active + "]");
		}, "slave active " + active);
	}

	static String get(String url, String key) {
		try {
			return TestRun.fetch(url, key)[0];
		} catch (IOException e) {
			return null;
		}
	}

	@Test
	void slaveStandsByWhileMasterRunsAndTakesOverWhenItStops() throws Exception {
		String key = TestRun.login(port);
		// No master yet: the slave drives the devices once the beacon timeout has passed.
		awaitSlave(key, true);
		assertEquals("error", TestRun.get(port, "/x/haslaverelease/0", null));
		awaitSlave(key, true);

		masterDir = Files.createTempDirectory(TestRun.PROJECT.resolve("target"), "ha-master");
		TestRun.layout(masterDir, port, ini("master", "LocationBases = hall", "LocationBaseIP.hall = " + BASE,
				"trustedNet = 10.214.14.0/24"));
		String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
		master = new ProcessBuilder("ip", "netns", "exec", NS, java, "-cp", System.getProperty("java.class.path"),
				"com.raldabex.HighAvailabilityTest", Integer.toString(port)).directory(masterDir.toFile()).redirectErrorStream(true)
				.redirectOutput(masterDir.resolve("console.log").toFile()).start();
		String base = "http://" + MASTER + ":" + port;
		await(() -> get(base + "/home1/home", null) != null, "master up");
		awaitSlave(key, false);
		assertEquals("", get(base + "/x/hafile/no-such-file", null));

		// An events.txt edited on the master reaches the slave.
		String mac = Files.readString(Path.of("/sys/class/net/rldxha0/address")).trim();
		String rules = "LOCATION \"" + mac + "\" = hall : UISET where.me = hall\n";
		Files.writeString(masterDir.resolve("events.txt"), rules);
		await(() -> {
			try {
				return rules.equals(Files.readString(Path.of("events.txt")));
			} catch (IOException e) {
				return false;
			}
		}, "events.txt on the slave");

		// A station-up line from the base moves this client (known to the master by its address) to the hall.
		String mkey = TestRun.login(base);
		get(base + "/x/getstate?0", mkey);
		try (DatagramSocket s = new DatagramSocket(new InetSocketAddress(BASE, 0))) {
			byte[] b = ("hostapd: wlan0: STA " + mac + " IEEE 802.11: associated").getBytes(StandardCharsets.US_ASCII);
			s.send(new DatagramPacket(b, b.length, InetAddress.getByName(MASTER), syslog));
		}
		await(() -> {
			String s = get(base + "/x/getstate?0", mkey);
			return s != null && s.contains("\"location\":\"hall\"") && s.contains("\"where.me\":\"hall\"");
		}, "location in the master's getstate");

		master.destroy();
		awaitSlave(key, true);
	}
}
