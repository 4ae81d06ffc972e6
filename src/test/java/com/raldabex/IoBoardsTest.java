/*
 * Starts one child process per I/O server and comm port from stubs/, plus socat linking a
 * /dev/ttyUSB9NN pseudo-terminal to the second Netstreams process. It then writes raldabex.ini and
 * events.txt pointing at them and starts the program in this JVM. The rules chain devices: an hwg
 * input switches an hwg output, which sends a Netstreams command, while the monitor, Ekahau and
 * HID inputs each set a UI value and drive an output. Tests poll SystemState.ioGet and uiGet and
 * the text each child prints, with a 60 s limit.
 */
package com.raldabex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * I/O servers (hwgio, hwgmonitor, ekahau, hidedgesolo) and comm ports (server, io, serial) from the
 * program's start behind the licence, each pointed at its stand-in in stubs/.
 */
class IoBoardsTest {
	/**
	 * Every process started here, Stub or socat, is kept for stop to destroy.
	 */
	static final List<Process> children = new ArrayList<>();
	static Stub hwg, mon, eka, hid, ns, nsSerial;
	static int port;

	/** A stand-in child process and everything it prints. */
	static class Stub {
		final Process p;
		/**
		 * StringBuffer is synchronized, because the reader thread appends while test threads
		 * search it.
		 */
		final StringBuffer out = new StringBuffer();
		final int port;

		Stub(String name, String... args) throws Exception {
			// The port is chosen here and passed as the child's first argument, so the child
			// listens where the configuration points.
			port = TestRun.freePort();
			List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
					"stubs/" + name + ".java", Integer.toString(port)));
			cmd.addAll(List.of(args));
			p = new ProcessBuilder(cmd).directory(TestRun.PROJECT.toFile()).redirectErrorStream(true).start();
			children.add(p);
			// Draining the output on its own thread keeps the child from blocking on a full pipe;
			// as a daemon it never holds the JVM.
			Thread t = new Thread(() -> {
				try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
					for (String l; (l = r.readLine()) != null;) out.append(l).append('\n');
				} catch (Exception e) {
				}
			});
			t.setDaemon(true);
			t.start();
		}

		void awaitPrint(String s) throws Exception {
			// out itself is the failure text, so a timeout shows everything the child printed.
			await(() -> out.indexOf(s) >= 0, out);
		}
	}

	static void await(BooleanSupplier ok, Object what) throws Exception {
		TestRun.await(String.valueOf(what), 60000, ok::getAsBoolean);
	}

	static void awaitIo(String name, String value) throws Exception {
		await(() -> value.equals(SystemState.ioGet(name)), name + "=" + value + " (is " + SystemState.ioGet(name) + ")");
	}

	/**
	 * Upper-case hex of the ASCII bytes, two characters per byte: "A\r" becomes "410D".
	 */
	static String hex(String s) {
		return HexFormat.of().withUpperCase().formatHex(s.getBytes(StandardCharsets.US_ASCII));
	}

	@BeforeAll
	static void start() throws Exception {
		hwg = new Stub("HwgIo", "00");
		mon = new Stub("HwgMonitor", "21.5");
		eka = new Stub("Ekahau", "tracker", "tagpass", "42:1.5:2.5");
		hid = new Stub("HidEdge", "admin", "secret");
		ns = new Stub("Netstreams");
		nsSerial = new Stub("Netstreams");
		// Each child prints " on " and its port once it is listening, and the program must not
		// start before that.
		for (Stub s : List.of(hwg, mon, eka, hid, ns, nsSerial)) s.awaitPrint(" on " + s.port);
		// The suffix is 10 plus 0..89, so it is always two digits, from ttyUSB910 to ttyUSB999.
		String tty = "ttyUSB9" + (10 + (int) (Math.random() * 90));
		// socat links the pseudo-terminal to the second Netstreams process's TCP port; creating
		// the link under /dev needs the right to write there.
		children.add(new ProcessBuilder("socat", "pty,raw,echo=0,link=/dev/" + tty, "tcp:127.0.0.1:" + nsSerial.port).start());
		await(() -> Files.exists(Path.of("/dev", tty)), tty);
		port = TestRun.freePort();
		// Server bad gets port 70000, outside the TCP range, and ioServerAddressErrorIsReported
		// expects its address error in the log.
		Path dir = TestRun.layoutHere(port, "ioServers = hwg mon eka hid bad",
				"ioServersType.hwg = hwgio", "ioServersIP.hwg = 127.0.0.1", "ioServersPort.hwg = " + hwg.port,
				"ioServersType.mon = hwgmonitor", "ioServersIP.mon = 127.0.0.1", "ioServersPort.mon = " + mon.port,
				"ioServersType.eka = ekahau", "ioServersIP.eka = 127.0.0.1", "ioServersPort.eka = " + eka.port,
				"ioServersAuth.eka.User = tracker", "ioServersAuth.eka.Password = tagpass",
				"ioServersType.hid = hidedgesolo", "ioServersIP.hid = 127.0.0.1", "ioServersPort.hid = " + hid.port,
				"ioServersAuth.hid.User = admin", "ioServersAuth.hid.Password = secret",
				"ioServersType.bad = hwgio", "ioServersIP.bad = 127.0.0.1", "ioServersPort.bad = 70000",
				"CommPorts = ns ser Netstreams",
				"CommPort.ns.Type = server", "CommPort.ns.IP = 127.0.0.1", "CommPort.ns.Port = " + ns.port,
				"CommPort.ser.Type = io", "CommPort.ser.Id = hwg", "CommPort.ser.Params = 9600 8 1 0 0",
				"CommPort.Netstreams.Type = serial", "CommPort.Netstreams.Id = " + tty,
				"CommPort.Netstreams.Params = 9600 8 1 0 0");
		// The second rule makes hwg.o1 going to 1 send ChangeSrc/1/2, as hex, to comm port ns.
		Files.writeString(dir.resolve("events.txt"), String.join("\n",
				"IO hwg.i1 = 1 : UISET hwg.i1 = on, IO hwg.o1 = ON",
				"IO hwg.o1 = 1 : COMM ns = " + hex("ChangeSrc/1/2\r"),
				"IO mon.Temp1 > 20 : UISET mon.temp1 = warm, IO mon.151 = ON",
				"IO eka.42.pos = \"x=1.5; y=2.5\" : UISET eka.tag42 = here, IO eka.42.buzzer = 1",
				"IO hid.state.relay = false : UISET hid.door = locked, IO hid.command.door = unlock",
				"IO hid.state.relay = true : UISET hid.door = unlocked", ""));
		TestRun.startLicensed(port);
	}

	@AfterAll
	static void stop() {
		for (Process p : children) p.destroy();
	}

	@Test
	void hwgIoInputsReadAndEventsActionSwitchesOutput() throws Exception {
		awaitIo("hwg.i1", "1");
		assertEquals("1", SystemState.ioGet("hwg.i8"));
		// The first rule produces this once hwg.i1 reads 1.
		hwg.awaitPrint("set outputs 01");
		awaitIo("hwg.o1", "1");
		assertEquals("on", SystemState.uiGet("hwg", "i1"));
	}

	@Test
	void hwgMonitorValuesAndOutputPost() throws Exception {
		awaitIo("mon.Temp1", "21.5");
		assertEquals("0", SystemState.ioGet("mon.Input1.cnt"));
		mon.awaitPrint("output 151 = 1");
		awaitIo("mon.Output1", "1");
	}

	@Test
	void ekahauPositionsWithDigestAndBuzzer() throws Exception {
		awaitIo("eka.42.pos", "x=1.5; y=2.5");
		eka.awaitPrint("GET /epe/cfg/tagcommandadd?tagid=42&cmd=mmt%201 HTTP/1.1 (authorized)");
		awaitIo("eka.42.command", "mmt 1");
	}

	@Test
	void hidEdgeDoorStatusAndUnlock() throws Exception {
		awaitIo("hid.state.name", "Door 1");
		hid.awaitPrint("command=\"unlockDoor\"");
		awaitIo("hid.state.relay", "true");
		awaitIo("hid.door.unlock", "true");
		// The unlock is expected under hid.door.unlock only, with nothing stored under
		// command.door.
		assertNull(SystemState.ioGet("command.door"));
	}

	@Test
	void commPortsServerAndHwgSerialRoundTrip() throws Exception {
		ns.awaitPrint("received ChangeSrc/1/2");
		String cmd = hex("EventData/4/1\rChangeVol/4/20\r"), reply = hex("EventData/4/20/0/0/0/0/0\r");
		// writeComm returns the number of bytes written, which is half the hex length; readComm
		// takes a byte count and returns hex.
		assertEquals(cmd.length() / 2, util.writeComm("ns", cmd));
		assertEquals(reply, util.readComm("ns", reply.length() / 2));
		assertEquals(3, util.writeComm("ser", "41FF42"));
		StringBuilder echo = new StringBuilder();
		// The echo may come back in pieces, so each poll asks only for the bytes still missing:
		// after "41" it asks for 2 more, until there are 6 hex characters.
		await(() -> echo.append(util.readComm("ser", 3 - echo.length() / 2)).length() == 6, echo);
		assertEquals("41FF42", echo.toString());
		// The ser port's Params speed of 9600 reaches the hwg board as its serial setting.
		hwg.awaitPrint("serial baud 9600");
		// An unknown port writes 0 bytes and reads null.
		assertEquals(0, util.writeComm("nosuchport", "00"));
		assertNull(util.readComm("nosuchport", 1));
	}

	@Test
	void netstreamsOnSerialPort() throws Exception {
		String reply = hex("EventData/5/7/0/0/0/0/0\r");
		util.writeComm("Netstreams", hex("EventData/5/1\rChangeVol/5/7\r"));
		assertEquals(reply, util.readComm("Netstreams", reply.length() / 2));
		// initialize comes before the source, memory and volume calls for 2; the summary is polled
		// with nsSerial.out as the message, so a timeout shows the serial traffic.
		Netstreams.initialize();
		Netstreams.source(2, 0);
		Netstreams.memory(2, 4);
		Netstreams.volume(2, 12, 0);
		await(() -> "FM 98.05 MHz - VOL.12".equals(SystemState.uiGet("netstreams-2-summary", "text")),
				nsSerial.out);
		assertEquals(0, Netstreams.sourceGet(2));
		assertEquals(4, Netstreams.memoryGet(2));
	}

	@Test
	void ioServerAddressErrorIsReported() throws Exception {
		Path logs = Path.of("logs");
		await(() -> {
			// Files.walk throws while logs does not exist yet, and that counts as not yet.
			try (var files = Files.walk(logs)) {
				return files.filter(Files::isRegularFile).anyMatch(f -> {
					try {
						return Files.readString(f).contains("ioServers.bad address error");
					} catch (Exception e) {
						return false;
					}
				});
			} catch (Exception e) {
				return false;
			}
		}, "address error in log");
	}

	@Test
	void inputsReachGetStateThroughEventsRules() throws Exception {
		String key = TestRun.login(port);
		// Each UI key gets its own poll of /x/getstate, all under one login.
		for (String ui : List.of("\"hwg.i1\":\"on\"", "\"mon.temp1\":\"warm\"", "\"eka.tag42\":\"here\"", "\"hid.door\":\"unlocked\"")) {
			await(() -> {
				try {
					return TestRun.get(port, "/x/getstate?0", key).contains(ui);
				} catch (Exception e) {
					return false;
				}
			}, ui);
		}
	}

	@Test
	void readParamStringReadsLastUnquotedValue() {
		// The quoted realm comes back without its quotes, and the unquoted qop comes back as
		// written.
		assertEquals("auth", util.readParamString("realm=\"x\", qop=auth", "qop"));
		assertEquals("x", util.readParamString("realm=\"x\", qop=auth", "realm"));
	}
}
