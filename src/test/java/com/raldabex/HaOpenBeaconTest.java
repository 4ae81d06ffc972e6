package com.raldabex;

import java.net.DatagramSocket;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * OPEN:<frame> beacons: a slave behind the licence puts its beacon frame on the OpenWebNet bus (stand-in
 * gateway) and watches there for the master's, which this test puts on the bus. The HA addresses are those of
 * HighAvailabilityTest's namespace, where no master runs.
 */
class HaOpenBeaconTest {
	static IoBoardsTest.Stub gw;
	static volatile boolean masterBeacons;

	@BeforeAll
	static void start() throws Exception {
		HighAvailabilityTest.network();
		gw = new IoBoardsTest.Stub("OpenWebNetGateway");
		gw.awaitPrint(" on 127.0.0.1:" + gw.port);
		int port = TestRun.freePort(), syslog;
		try (DatagramSocket s = new DatagramSocket(0)) {
			syslog = s.getLocalPort();
		}
		TestRun.layoutHere(port, "SysLogServerPort = " + syslog, "haMode = slave", "haMasterBeacon = OPEN:*1*1*99##",
				"haSlaveBeacon = OPEN:*1*0*99##", "haMasterIP = " + HighAvailabilityTest.MASTER, "haSlaveIP = " + HighAvailabilityTest.SLAVE,
				"haDisableCommandEvents = true", "openServers = gw", "openServersIP.gw = 127.0.0.1", "openServersPort.gw = " + gw.port);
		TestRun.startLicensed(port);
	}

	@AfterAll
	static void stop() throws Exception {
		gw.p.destroy();
		new ProcessBuilder("ip", "netns", "del", HighAvailabilityTest.NS).start().waitFor();
	}

	@Test
	void slaveStandsByWhileTheMastersFramesAreOnTheBus() throws Exception {
		gw.awaitPrint("<- *1*0*99##");
		IoBoardsTest.await(() -> SystemState.haActiveStateGet(0), "slave active");
		masterBeacons = true;
		Thread beacons = new Thread(() -> {
			while (masterBeacons) {
				raldabex.openFrameCommand(0, "*1*1*99##");
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
				}
			}
		});
		beacons.start();
		IoBoardsTest.await(() -> !SystemState.haActiveStateGet(0), "slave standby");
		masterBeacons = false;
		IoBoardsTest.await(() -> SystemState.haActiveStateGet(0), "slave active again");
	}
}
