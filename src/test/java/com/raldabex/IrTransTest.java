/*
 * Starts the program in this JVM behind the licence with one IR box backed by a stub process,
 * whose log records what the box is sent. The tests check that log; the events rule turns a
 * received tv,power into a sent amp,on.
 */
package com.raldabex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * IR sending and receiving against stubs/IrTransBox.java, with the program started in this JVM behind the licence.
 */
class IrTransTest {
	/**
	 * A code stored under tv,menu in infrared.ini; sending that name must put this text in the box
	 * log after sndccf.
	 */
	static final String CCF = "0000 006D 0000 0002 0157 00AC 0015 0016";
	static int port;
	static Process stub;
	static Writer console;
	static Path log;
	static String cookie;

	@BeforeAll
	static void start() throws Exception {
		port = TestRun.freePort();
		int box = TestRun.freePort();
		Path dir = TestRun.layoutHere(port, "IRTrans = ir1", "IRTransIP.ir1 = 127.0.0.1", "IRTransPort = " + box);
		Files.writeString(dir.resolve("events.txt"), "IR ir1 = \"tv,power\" : IR ir1 = amp.on\n");
		Files.writeString(dir.resolve("infrared.ini"), "tv,menu = " + CCF + "\n");
		log = dir.resolve("irtrans.log");
		stub = TestRun.stub(log, "IrTransBox", box);
		// Lines written here reach the box's standard input as received codes.
		console = new java.io.OutputStreamWriter(stub.getOutputStream());
		TestRun.waitPort(box, 30000);
		TestRun.startLicensed(port);
		cookie = TestRun.login(port);
	}

	@AfterAll
	static void stop() throws Exception {
		stub.destroyForcibly().waitFor();
	}

	static void waitLog(String what) throws Exception {
		// Rereads the whole log every 200 ms for up to 30 s.
		long end = System.currentTimeMillis() + 30000;
		while (!Files.readString(log).contains(what)) {
			assertTrue(System.currentTimeMillis() < end, what);
			Thread.sleep(200);
		}
	}

	@Test
	void irtransReachesTheBoxAndAFailedOneAnswersError() throws Exception {
		assertEquals("ack", TestRun.get(port, "/x/irtrans?tv,power@ir1", cookie));
		waitLog("IR snd tv,power");
		// a code of the CCF store goes as its hex
		assertEquals("ack", TestRun.get(port, "/x/irtrans?tv,menu@ir1", cookie));
		waitLog("IR sndccf " + CCF);
		// ir9 is not a configured box, so the request answers error.
		assertEquals("error", TestRun.get(port, "/x/irtrans?tv,power@ir9", cookie));
	}

	@Test
	void aReceivedCodeFiresTheIrRule() throws Exception {
		// Waits for this text in the log before typing a code for the box to report.
		waitLog(": ASCI");
		console.write("rcv tv,power\n");
		console.flush();
		// The rule's amp.on goes out with a comma, as amp,on.
		waitLog("IR snd amp,on");
	}
}
