/*
 * Starts the program in this JVM behind the licence against one gateway stub; frames written to
 * the stub's standard input act as bus traffic. The tests share the gateway, the folder and the
 * cookie, and run in @Order. Test 2 logs in for the tests after it, and test 6 kills the gateway,
 * so it must stay last. Rules in events.txt react to light 21 and to power above 1000.
 */
package com.raldabex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The program started behind the licence with one OpenWebNet gateway, the stand-in stubs/OpenWebNetGateway.java,
 * whose standard input stands for the devices on the bus.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class OpenWebNetTest {
	static Process gateway;
	static Writer bus;
	static int port;
	static Path dir;
	static String cookie;

	@BeforeAll
	static void start() throws Exception {
		port = TestRun.freePort();
		int gw = TestRun.freePort();
		dir = TestRun.layoutHere(port, "openServers = gw", "openServersIP.gw = 127.0.0.1", "openServersPort.gw = " + gw,
				"tempZones.gw = 1", "powerAdj.gw = auto", "openServersDiscovery = true");
		Files.writeString(dir.resolve("systemtopo.txt"), "(temperature)\n1 : Living\n");
		// The first rule switches light 22 on with off-timer preset 2; the second switches light
		// 23 on when power passes 1000 W.
		Files.writeString(dir.resolve("events.txt"), "LIGHT 21 = ON : TIMER 22 = PRESET 2, LIGHT 22 = ON\nPOWER > 1000 : LIGHT 23 = ON\n");
		gateway = TestRun.stub(dir.resolve("gateway.log"), "OpenWebNetGateway", gw);
		bus = new OutputStreamWriter(gateway.getOutputStream());
		TestRun.waitPort(gw, 30000);
		// the bus before the program starts: light 11 on, probe of zone 1 at 18.5 C, meter at 5 A
		bus("*1*1*11## *#4*1*0*0185## *#3*10*2*5##");
		TestRun.startLicensed(port);
	}

	@AfterAll
	static void stop() throws Exception {
		gateway.destroyForcibly().waitFor();
	}

	static void bus(String frames) throws Exception {
		bus.write(frames + "\n");
		bus.flush();
	}

	/**
	 * Any error gives an empty body, so awaits keep polling instead of failing.
	 */
	static String get(String path) {
		try {
			return TestRun.get(port, path, cookie);
		} catch (Exception e) {
			return "";
		}
	}

	static void await(String what, BooleanSupplier done) throws Exception {
		TestRun.await(what, 30000, done::getAsBoolean);
	}

	@Test
	@Order(1)
	void monitorReadsTheBusAndAFrameFiresARule() throws Exception {
		// 185 is the probe's 0185 frame, in tenths of a degree.
		await("status read at start", () -> SystemState.deviceGet(11) == 1 && SystemState.tempZoneGetTemp(1) == 185);
		bus("*1*1*21##");
		await("pushed frame", () -> SystemState.deviceGet(21) == 1);
		// LIGHT 21 rule: light 22 on through the gateway, then off by its preset off-timer
		await("rule command", () -> SystemState.deviceGet(22) == 1);
		await("off-timer", () -> SystemState.deviceGet(22) == 0);
	}

	@Test
	@Order(2)
	void lightCommandFromTheWebReachesTheGatewayAndComesBack() throws Exception {
		// The cookie is set here, so only tests from this one on can use get.
		cookie = TestRun.login(port);
		assertEquals("ack", get("/x/opencommand?1*1*12"));
		await("getstate shows light 12 on", () -> get("/x/getstate?0").contains("d12:1,"));
		// A status request returns the reply frames joined by commas: the light's state, then the
		// ack.
		assertEquals("*1*1*12##,*#*1##", raldabex.openFrameCommand(0, "*#1*12##"));
	}

	@Test
	@Order(3)
	void thermostatSetpoint() throws Exception {
		// 4*<action 2 = setpoint>*<zone>*<tenths of C>*<date>*<time>
		assertEquals("ack", get("/x/opencommand?4*2*1*215*0*0"));
		await("setpoint", () -> SystemState.tempZoneGetSetpoint(1) == 215);
		assertEquals("error", get("/x/opencommand?4*2*2*215*0*0"), "zone 2 is not in tempZones");
	}

	@Test
	@Order(4)
	void powerPollingGivesWatts() throws Exception {
		// auto: factor = 230 V * 0.925 = 212.75 W/A; the POWER rule switches light 23 on
		await("power", () -> SystemState.powerGet(0) == 1064 && SystemState.deviceGet(23) == 1);
		// A new reading of 2 A: 2 × 212.75 = 425.5, read as 426.
		bus("*#3*10*2*2##");
		await("power", () -> SystemState.powerGet(0) == 426);
	}

	@Test
	@Order(5)
	void discoveredDevicesJoinTheTopology() throws Exception {
		// Discovery adds light 11, seen on the bus at start, to the page's topology next to the
		// temperature zone from systemtopo.txt.
		await("topology on the page", () -> get("/home1/home").contains("\"temp\":{\"t1\":[\"Living\"]},\"devices\":{\"d11\":[\"LIGHT\""));
		// The discovered device is also written back to systemtopo.txt under (devices).
		assertTrue(Files.readString(dir.resolve("systemtopo.txt")).contains("(devices)\n11 : LIGHT ; LIGHT\n"));
	}

	@Test
	@Order(6)
	void commandToAStoppedGatewayAnswersError() throws Exception {
		gateway.destroyForcibly().waitFor();
		// With the gateway gone, a command answers error.
		assertEquals("error", get("/x/opencommand?1*1*12"));
	}
}
