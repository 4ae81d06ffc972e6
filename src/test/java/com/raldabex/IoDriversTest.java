/*
 * Starts the program in this JVM behind the licence, with three IO servers backed by stub
 * processes: a Modbus TCP server, a weather station read through it, a receiver reached by host
 * name, and an inverter behind a comm port of Type server. All tests share the stubs, the port and
 * the session cookie set once in start. Values are read back through SystemState, and a stub's
 * values change when lines are typed on its standard input. Every wait is bounded at 30 s.
 */
package com.raldabex;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The Elsner weather station over Modbus TCP, a Yamaha receiver and a Power-One inverter,
 * each against its stand-in from stubs/, from the program's start behind the licence.
 */
class IoDriversTest {
	/**
	 * Holds every stub process started, so stop can kill them all; modbus and inverter also get
	 * fields of their own because the tests type into them.
	 */
	static final List<Process> stubs = new ArrayList<>();
	static Process modbus, inverter;
	static int port;
	static String cookie;

	static Process stub(String name, int port, String... args) throws Exception {
		// The port goes first on the stub's command line, before its own arguments.
		List<Object> cmd = new ArrayList<>(List.of(port));
		cmd.addAll(List.of(args));
		// The log is made in the working folder, which layoutHere has already emptied, so the
		// stubs must start after it.
		Process p = TestRun.stub(Path.of(name + ".log").toAbsolutePath(), name, cmd.toArray());
		stubs.add(p);
		TestRun.waitPort(port, 30000);
		return p;
	}

	@BeforeAll
	static void start() throws Exception {
		port = TestRun.freePort();
		int mb = TestRun.freePort(), yam = TestRun.freePort(), inv = TestRun.freePort();
		Path dir = TestRun.layoutHere(port,
				"ioServers = mb weather yam inv",
				"ioServersType.mb = modbustcp", "ioServersIP.mb = 127.0.0.1", "ioServersPort.mb = " + mb,
				"ioServersType.weather = elsnerp03m", "ioServersComm.weather = mb",
				"ioServersOptions.weather = gui,pollinterval=1,startupevents",
				"ioServersType.yam = yamaharxv67", "ioServersIP.yam = localhost", "ioServersPort.yam = " + yam,
				"ioServersType.inv = powerone", "ioServersComm.inv = inverter", "ioServersOptions.inv = gui,pollinterval=1",
				"CommPorts = inverter", "CommPort.inverter.Type = server", "CommPort.inverter.IP = 127.0.0.1",
				"CommPort.inverter.Port = " + inv);
		// The rule is appended to the shipped events.txt, and the leading newline keeps it on a
		// line of its own.
		Files.writeString(dir.resolve("events.txt"), "\nUSER party = on : IO yam.main.power = ON, IO yam.main.volume = 40\n",
				StandardOpenOption.APPEND);
		modbus = stub("ModbusServer", mb, "temp=21.5", "south=30", "east=12", "west=45", "wind=3.4", "rain=1");
		stub("YamahaReceiver", yam);
		inverter = stub("PowerOneInverter", inv, "2", "1500");
		// The program is started only after every stub listens, so each driver finds its peer at
		// once.
		TestRun.startLicensed(port);
		cookie = TestRun.login(port);
	}

	@AfterAll
	static void stop() {
		stubs.forEach(Process::destroyForcibly);
	}

	static void await(String name, String value) throws InterruptedException {
		// Checks up to 300 times, 100 ms apart; the assertion that follows then names the value
		// that never came.
		for (int i = 0; i < 300 && !value.equals(SystemState.ioGet(name)); i++) Thread.sleep(100);
		assertEquals(value, SystemState.ioGet(name), name);
	}

	static void type(Process p, String line) throws IOException {
		OutputStream o = p.getOutputStream();
		o.write((line + "\n").getBytes(StandardCharsets.UTF_8));
		// Without the flush the line can stay buffered and the stub never reads it.
		o.flush();
	}

	@Test
	void elsnerValuesFromModbus() throws Exception {
		await("weather.connection", "online");
		// Values are kept in tenths: 21.5 reads back as 215 and wind 3.4 as 34, while the UI text
		// shows degrees again.
		await("weather.temp", "215");
		assertEquals("30", SystemState.ioGet("weather.light.south"));
		// 45 here is the west value, the largest of the three light values given (30, 12, 45).
		assertEquals("45", SystemState.ioGet("weather.light"));
		assertEquals("34", SystemState.ioGet("weather.wind"));
		assertEquals("1", SystemState.ioGet("weather.rain"));
		assertEquals("21.5 &deg;C", SystemState.uiGet("weather.temp", "text"));
		// a change of 0.1 degC is below the published step; the wind read in the same poll is not
		type(modbus, "temp=21.6");
		type(modbus, "wind=5");
		// Waiting for the new wind value proves a poll has run, so the unchanged 215 shows that
		// the 0.1 step was held back.
		await("weather.wind", "50");
		assertEquals("215", SystemState.ioGet("weather.temp"));
		// the temperature register is signed
		type(modbus, "temp=-2.5");
		// -2.5 comes back as -25 tenths, not as a large unsigned number.
		await("weather.temp", "-25");
		assertEquals("-2.5 &deg;C", SystemState.uiGet("weather.temp", "text"));
	}

	@Test
	void modbusWriteReadBack() {
		// Writing two registers (4 bytes) at address 100 on unit 1 answers function 0x10 with the
		// start address and a count of 2.
		assertArrayEquals(new byte[] {0x10, 0, 100, 0, 2}, userBase.modbusWriteMultipleRegisters("mb", 1, 100, new byte[] {0, 42, 1, 0}));
		// The read back gives function 3, byte count 4, then the two registers as written.
		assertArrayEquals(new byte[] {3, 4, 0, 42, 1, 0}, userBase.modbusReadHoldingRegisters("mb", 1, 100, 2));
		// Address 2000 gives the exception reply: function 3 with the high bit set, and code 2.
		assertArrayEquals(new byte[] {(byte) 0x83, 2}, userBase.modbusReadHoldingRegisters("mb", 1, 2000, 1));
		// An odd byte count cannot fill whole 16-bit registers and gives null; so does a read
		// through yam, which is not a Modbus server.
		assertNull(userBase.modbusWriteMultipleRegisters("mb", 1, 100, new byte[] {1}));
		assertNull(userBase.modbusReadHoldingRegisters("yam", 1, 0, 1));
	}

	@Test
	void yamahaCommandsAndStatus() throws Exception {
		// the receiver is set by host name (localhost): the URL must carry the whole name
		await("yam.connection", "online");
		// the events.txt rule for USER party
		assertEquals("ack", TestRun.get(port, "/x/virtualremote?on@party", cookie));
		// The rule's two actions arrive as power 1 and volume 40%.
		await("yam.main.power", "1");
		await("yam.main.volume", "40%");
		// a keypad key of the receiver (a dot in the name goes as %2E: a plain one starts the key id)
		assertEquals("ack", TestRun.get(port, "/x/virtualremote?av2@yam%2Emain%2Esource", cookie));
		await("yam.main.source", "av2");
		assertEquals("AV2", SystemState.ioGet("yam.main.source.name"));
		// one step down from 0 % stays at the bottom of the receiver's scale
		SystemState.ioSet("yam.main.volume", "0");
		await("yam.main.volume", "0%");
		SystemState.ioSet("yam.main.volume", "down");
		// Awaiting a source change after the down gives the down time to take effect before the
		// volume is checked again.
		SystemState.ioSet("yam.main.source", "tuner");
		await("yam.main.source", "tuner");
		assertEquals("0%", SystemState.ioGet("yam.main.volume"));
	}

	@Test
	void powerOneValues() throws Exception {
		await("inv.connection", "online");
		await("inv.power", "1500");
		// State codes are compared as read: 6 while producing 1500 W, and 1 once power is 0.
		assertEquals("6", SystemState.ioGet("inv.state"));
		assertEquals("1500 W", SystemState.uiGet("inv.power", "text"));
		// Waits up to 10 s for the total energy to leave 0.
		for (int i = 0; i < 100 && "0".equals(SystemState.ioGet("inv.energy.total")); i++) Thread.sleep(100);
		assertTrue(Long.parseLong(SystemState.ioGet("inv.energy.total")) > 0);
		// Typing 0 sets the inverter's power to 0.
		type(inverter, "0");
		await("inv.power", "0");
		assertEquals("1", SystemState.ioGet("inv.state"));
		// getstate must carry the text of all three drivers, including the new 0 W.
		String json = TestRun.get(port, "/x/getstate?0", cookie);
		assertTrue(json.contains("\"inv.power.text\":\"0 W\"") && json.contains("\"weather.temp.text\"")
				&& json.contains("\"yam.system.power.text\""), json);
	}
}
