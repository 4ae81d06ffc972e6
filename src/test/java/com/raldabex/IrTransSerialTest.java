package com.raldabex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/**
 * A comm port of Type irtrans read by Configuration from raldabex.ini, no main: the IR box's serial port
 * (stubs/IrTransBox.java, looped back) sends what it gets to an IRTransUDPServer on a port of its own, as
 * one machine cannot hold both ends of IRTransPort.
 */
class IrTransSerialTest {

	@Test
	void commPortRoundTripThroughTheBox() throws Exception {
		int box = TestRun.freePort(), server = TestRun.freePort();
		Path dir = TestRun.layoutHere(TestRun.freePort(), "IRTrans = ir1", "IRTransIP.ir1 = 127.0.0.1", "IRTransPort = " + box,
				"CommPorts = irp", "CommPort.irp.Type = irtrans", "CommPort.irp.Id = ir1");
		assertTrue(Configuration.initialize());
		Process stub = TestRun.stub(dir.resolve("irtrans.log"), "IrTransBox", box, server);
		try {
			TestRun.waitPort(box, 30000);
			IRTransUDPServer udp = new IRTransUDPServer(server);
			udp.setDaemon(true);
			udp.start();
			while (udp.socket == null) Thread.sleep(50);
			assertEquals(3, util.writeComm("irp", "41420D"));
			assertEquals("41420D", util.readComm("irp", 3));
		} finally {
			stub.destroyForcibly().waitFor();
		}
	}
}
