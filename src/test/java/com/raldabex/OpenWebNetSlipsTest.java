package com.raldabex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;

import org.junit.jupiter.api.Test;

/**
 * Two gateways read by Configuration from raldabex.ini, no main: gateway b (index 1, slot 1) is a gateway that
 * closes the connection in the middle of a reply.
 */
class OpenWebNetSlipsTest {

	@Test
	void advancedGroupsAndAGatewayClosingMidReply() throws Exception {
		try (ServerSocket gw = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
			TestRun.layoutHere(TestRun.freePort(), "openServers = a b", "openServersAddressMode = advanced",
					"openServersIP.a = 127.0.0.1", "openServersIP.b = 127.0.0.1", "openServersPort = " + gw.getLocalPort());
			assertTrue(Configuration.initialize());

			// groups of the second gateway: the light and the automation frame name the same group
			assertEquals(-10003, new OpenMonitorParser(1, "*1*1*#3##").getDevice());
			assertEquals(-10003, new OpenMonitorParser(1, "*2*1*#3##").getDevice());

			Field licensed = raldabex.class.getDeclaredField("licensed");
			licensed.setAccessible(true);
			licensed.set(null, true);
			Thread t = new Thread(() -> {
				try (Socket s = gw.accept()) {
					OutputStream out = s.getOutputStream();
					InputStream in = s.getInputStream();
					out.write("*#*1##".getBytes());
					frame(in);
					out.write("*#*1##".getBytes());
					frame(in);
					out.write("*1*1*12##".getBytes());
				} catch (Exception e) {
				}
			});
			t.start();
			assertNull(assertTimeoutPreemptively(Duration.ofSeconds(20), () -> raldabex.openFrameCommand(1, "*#1*0##")));
			t.join();
		}
	}

	static void frame(InputStream in) throws Exception {
		for (int c, n = 0; n < 2 && (c = in.read()) != -1;) n = c == '#' ? n + 1 : 0;
	}
}
