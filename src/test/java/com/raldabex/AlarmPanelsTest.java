/*
 * Tests the three alarm panel plugins end to end. Panel stub processes are started on free ports,
 * the plugin ini files and events.txt are written into the layout directory, and then the licensed
 * server is started and logged in to. The ordered tests drive the panels through stub console
 * lines, virtual-remote keys and user-code calls, and check io values and /x/getstate. They all
 * run against one server and share its state through the static fields set in start.
 */
package com.raldabex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The three alarm panel plugins started by the program behind the licence, against the stand-ins
 * KyoPanel (one id through a comm port, one through its network address), TecnoalarmPanel (network
 * address with password) and ParadoxPanel (comm port). Ids carry capitals, as events.txt names them.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AlarmPanelsTest {
	/**
	 * Every stub process started by panel, so that stop can kill each of them.
	 */
	static final List<Process> panels = new ArrayList<>();
	/**
	 * These handles are kept only to write console lines; the TecnoCom stub started in start is
	 * held only in panels.
	 */
	static Process kyo, tecno, paradox;
	static Path dir;
	static int http;
	static String cookie;

	@BeforeAll
	static void start() throws Exception {
		http = TestRun.freePort();
		// Free ports in order: k is the Kyo comm port, kn the Kyo network port, t the Tecno
		// network port, tc the Tecno comm port and p the Paradox comm port.
		int k = TestRun.freePort(), kn = TestRun.freePort(), t = TestRun.freePort(), tc = TestRun.freePort(), p = TestRun.freePort();
		dir = TestRun.layoutHere(http, "CommPorts = kyo tec para",
				"CommPort.kyo.Type = server", "CommPort.kyo.IP = 127.0.0.1", "CommPort.kyo.Port = " + k,
				"CommPort.tec.Type = server", "CommPort.tec.IP = 127.0.0.1", "CommPort.tec.Port = " + tc,
				"CommPort.para.Type = server", "CommPort.para.IP = 127.0.0.1", "CommPort.para.Port = " + p);
		// One KyoPanel process serves both k and kn, so Kyo1 (comm kyo) and KyoNet (address and
		// kn) reach the same panel.
		kyo = panel("KyoPanel", k, Integer.toString(kn), "123456");
		tecno = panel("TecnoalarmPanel", t, "tp8-64", "4321", "secret");
		panel("TecnoalarmPanel", tc, "tp8-96", "4321");
		paradox = panel("ParadoxPanel", p, "1234");
		// The ini files are written before the server starts, since the plugins are started with
		// it.
		Files.writeString(dir.resolve("bentel.ini"), "Kyo1.comm = kyo\nKyoNet.address = 127.0.0.1\nKyoNet.port = " + kn + "\n");
		Files.writeString(dir.resolve("tecnoalarm.ini"), "Tecno1.address = 127.0.0.1\nTecno1.port = " + t
				+ "\nTecno1.pass = secret\nTecno1.model = tp8-64\nTecno1.code = 4321\nTecnoCom.comm = tec\nTecnoCom.model = tp8-96\n");
		Files.writeString(dir.resolve("paradox.ini"), "Para1.comm = para\n");
		Files.writeString(dir.resolve("events.txt"), "SECURITY Kyo1 = ALARM 1 : UISET \"rule.kyo\" = fired\n"
				+ "SECURITY Tecno1 = ALARM 1 : UISET \"rule.tecno\" = fired\n"
				+ "SECURITY Para1 = ALARM 1 : UISET \"rule.para\" = fired\n");
		// Waits for all five ports before the server starts, so the plugins find their panels
		// listening when they connect.
		for (int port : new int[] {k, kn, t, tc, p}) TestRun.waitPort(port, 30000);
		TestRun.startLicensed(http);
		cookie = TestRun.login(http);
	}

	@AfterAll
	static void stop() throws Exception {
		for (Process p : panels) p.destroyForcibly().waitFor();
	}

	/**
	 * The port always comes first, then the extra arguments; output goes to name plus port, for
	 * example KyoPanel on port 5000 writes KyoPanel5000.out. dir must already be set by
	 * layoutHere.
	 */
	static Process panel(String name, int port, String... args) throws IOException {
		List<Object> cmd = new ArrayList<>(List.of(port));
		cmd.addAll(List.of(args));
		Process p = TestRun.stub(dir.resolve(name + port + ".out"), name, cmd.toArray());
		panels.add(p);
		return p;
	}

	/**
	 * The flush makes the stub see the line at once instead of when the buffer fills.
	 */
	static void console(Process panel, String line) throws IOException {
		panel.getOutputStream().write((line + "\n").getBytes());
		panel.getOutputStream().flush();
	}

	static void await(String what, Supplier<Boolean> condition) throws Exception {
		TestRun.await(what, 30000, condition::get);
	}

	/**
	 * The message is built once, so it shows the value from before the wait, not the value at
	 * timeout.
	 */
	static void io(String name, String value) throws Exception {
		await(name + " = " + value + " (is " + SystemState.ioGet(name) + ")", () -> value.equals(SystemState.ioGet(name)));
	}

	/**
	 * Keys are sent one request each and in order, and every reply must be "ack".
	 */
	static void keys(String plugin, String... keys) throws IOException {
		for (String key : keys) assertEquals("ack", TestRun.get(http, "/x/virtualremote?" + key + "@" + plugin, cookie));
	}

	/**
	 * Polls until every fragment is in the JSON; an IOException counts as not yet.
	 */
	static void state(String... ui) throws Exception {
		await(String.join(" ", ui), () -> {
			try {
				String json = TestRun.get(http, "/x/getstate?0", cookie);
				return Stream.of(ui).allMatch(json::contains);
			} catch (IOException e) {
				return false;
			}
		});
	}

	@Test
	@Order(1)
	void statusPolledFromEachPanel() throws Exception {
		for (String id : new String[] {"Kyo1", "KyoNet", "Tecno1", "TecnoCom", "Para1"}) io(id + ".connection", "online");
		io("Tecno1.system.normal", "1");
		io("TecnoCom.system.normal", "1");
		io("Para1.area.1.mode", "disarmed");
		state("\"Kyo1mode.text\":\"DDDDDDDD\"", "\"Tecno1display1.text\":\"P --------      \"", "\"Para1area1.text\":\"DISARMED\"");
		console(kyo, "warning 04");
		console(kyo, "zone 2 open");
		console(tecno, "zone 2 open");
		io("Kyo1.system.nopower", "1");
		io("Kyo1.zone.2.alarm", "1");
		io("KyoNet.zone.2.alarm", "1");
		io("Tecno1.zone.2.active", "1");
		String log;
		// Joins all log files into one string; a file that can't be read adds nothing.
		try (Stream<Path> files = Files.walk(dir.resolve("logs"))) {
			log = files.filter(Files::isRegularFile).map(f -> {
				try {
					return Files.readString(f);
				} catch (IOException e) {
					return "";
				}
			}).reduce("", String::concat);
		}
		assertFalse(log.contains("DUPLICATE ID"), log);
		// Kyo1 and KyoNet share type 1, Tecno1 is type 2 and Para1 is type 3.
		assertEquals(List.of(1, 1, 2, 3), Stream.of("Kyo1", "KyoNet", "Tecno1", "Para1").map(PluginsWrapper::getPlugInType).toList());
	}

	@Test
	@Order(2)
	void keypadArmsEachPanel() throws Exception {
		// key1 to key6 enter the code 123456 given to the Kyo stub, and keyk closes the entry.
		keys("Kyo1", "arm", "key1", "key2", "key3", "key4", "key5", "key6", "keyk");
		// The digits 3, 4, 4 pick zone 344, which the code that follows then disables.
		keys("Kyo1", "zonebypass", "key3", "key4", "key4", "keyk", "key1", "key2", "key3", "key4", "key5", "key6", "keyk");
		// 4, 3, 2, 1 is the code 4321 passed to the Tecnoalarm stub.
		keys("Tecno1", "4", "3", "2", "1", "10");
		keys("Para1", "key1", "key2", "key3", "key4", "arm1");
		io("Kyo1.partition.1.away", "1");
		io("Kyo1.partition.1.disarmed", "0");
		io("Kyo1.zone.344.disabled", "1");
		io("Tecno1.program.1.status", "armed");
		io("Para1.area.1.mode", "armed");
	}

	@Test
	@Order(3)
	void userCodeCommandsReachPanels() throws Exception {
		Bentel bentel = user.getBentelPlugIn("Kyo1");
		Tecnoalarm tecnoalarm = user.getTecnoalarmPlugIn("Tecno1");
		assertTrue(bentel.zoneCommand(5, 1, "123456"));
		// The wrong code 999999 must be refused.
		assertFalse(bentel.partitionCommand(2, 2, "999999"));
		assertTrue(tecnoalarm.zoneDisable(3));
		io("Kyo1.zone.5.disabled", "1");
		io("Tecno1.zone.3.excluded", "1");
	}

	@Test
	@Order(4)
	void zoneAlarmFiresSecurityRule() throws Exception {
		console(kyo, "zone 1 open");
		console(tecno, "zone 1 open");
		console(paradox, "zone 1 open");
		state("\"rule.kyo\":\"fired\"", "\"rule.tecno\":\"fired\"", "\"rule.para\":\"fired\"");
		io("Para1.area.1.status", "alarm");
	}

	@Test
	@Order(5)
	void keypadSetsPartitionTwoAloneOnBothLinks() throws Exception {
		// Both ids reach the one KyoPanel process; each step waits for its partition 2 value
		// before the next keys are sent.
		for (String id : new String[] {"Kyo1", "KyoNet"}) {
			keys(id, "area1", "area2", "arm", "key1", "key2", "key3", "key4", "key5", "key6", "keyk");
			io(id + ".partition.2.away", "1");
			keys(id, "stay", "key1", "key2", "key3", "key4", "key5", "key6", "keyk");
			io(id + ".partition.2.stay", "1");
			keys(id, "disarm", "key1", "key2", "key3", "key4", "key5", "key6", "keyk");
			io(id + ".partition.2.disarmed", "1");
		}
	}
}
