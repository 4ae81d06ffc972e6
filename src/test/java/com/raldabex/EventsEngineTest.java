/*
 * Loads the configuration and rules once, then drives the rule engine by hand. Tests call
 * eventsExec directly, or give the clock to RaldabexTimerServer.scan and
 * UserTimeCallServer.minute, and read the outcome from SystemState variables, UI values and
 * timers.data. Actions that set variables land after the call returns, so those checks poll
 * through waitVar. All tests share the loaded rules and SystemState.
 */
package com.raldabex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Calendar;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The rule engine with the parts that raise its triggers in time, in this JVM without the main
 * loop, so that the tests give the clock: the working folder is run/ with the rules below, a user
 * timer "Garden" in raldabex.ini and its timers.data line.
 */
class EventsEngineTest {
	static Path dir;

	@BeforeAll
	static void load() throws Exception {
		dir = TestRun.layoutHere(TestRun.freePort(), "Timers = Garden");
		Files.writeString(dir.resolve("timers.data"), "Garden=1 7 30 60 135\n");
		Files.writeString(dir.resolve("events.txt"), String.join("\n",
				"USER cond AND ($c = 1 OR $a = 1 AND NOT $b = 1) : LOG = cond",
				"USER quoted = \"x>=y\" : LOG = quoted",
				"SECURITY 1 = ON \"135\" : LOG = armed",
				"TIMER garden = ON : $garden = on",
				"TIMER Garden = OFF : $garden = off",
				"USER check AND TIMER Garden = ON : LOG = garden on",
				"TIME : $minutes + 1",
				"SUNELEVATION > 60 : $sun = high",
				"USER meterinit : DATALOGGER water = init counter",
				"USER meter : DATALOGGER water = $meter",
				"USER frostinit : DATALOGGER frost = init range",
				"USER frost : DATALOGGER frost = $frost",
				"USER pt : PROGRAMTIMER pt = SET 0",
				"PROGRAMTIMER pt : $pt = fired", ""));
		assertTrue(Configuration.initialize());
		// 1 is the load's success result, the same value EventsLoadTest prints.
		assertEquals(1, events.eventsFileCheckLoad());
	}

	static void waitVar(String name, String value) throws Exception {
		// Polls up to 100 times at 50 ms, about 5 s, before the final assert.
		for (int i = 0; i < 100 && !value.equals(SystemState.varGet(name)); i++) Thread.sleep(50);
		assertEquals(value, SystemState.varGet(name));
	}

	@Test
	void conditionsAreReadLeftToRightAndKeepQuotedOperators() throws Exception {
		// ($c OR $a) AND NOT $b, not $c OR ($a AND NOT $b)
		SystemState.varSet("$c", "1");
		SystemState.varSet("$b", "1");
		// With $c = 1 and $b = 1, ($c OR $a) AND NOT $b is false, giving 0; with $b = 0 it is
		// true, giving 1, even though $a is never set.
		assertEquals(0, events.eventsExec("USERcond", 0, 0, null));
		SystemState.varSet("$b", "0");
		assertEquals(1, events.eventsExec("USERcond", 0, 0, null));
		// The third argument is compared with the whole quoted value, so "x>=y" matches and "x>y"
		// does not; the >= inside the quotes is not read as an operator.
		assertEquals(1, events.eventsExec("USERquoted", 0, 0, "x>=y"));
		assertEquals(0, events.eventsExec("USERquoted", 0, 0, "x>y"));
		// a quoted second value loads
		Field f = events.class.getDeclaredField("EventsIndex");
		f.setAccessible(true);
		// SECURITY 1, with its quoted second value, must still be indexed under the key SECURITY1.
		assertTrue(((Map<?, ?>) f.get(null)).containsKey("SECURITY1"));
	}

	@Test
	void userTimerIsReadBackAndSwitchedOnAndOffByTheTimerServer() throws Exception {
		// 07:30 for 60 minutes on Monday, Wednesday and Friday, read back from timers.data
		RaldabexTimerServer.scan(Calendar.TUESDAY, 7, 45);
		// Tuesday is not one of the timer's days, so 07:45 stays off; on Monday the same time
		// falls inside 07:30 to 08:30.
		assertFalse(SystemState.userTimerGetState("Garden"));
		RaldabexTimerServer.scan(Calendar.MONDAY, 7, 45);
		assertTrue(SystemState.userTimerGetState("Garden"));
		// The rule on TIMER garden sets $garden, so the lower-case name still matches the timer
		// Garden.
		waitVar("$garden", "on");
		assertEquals(1, events.eventsExec("USERcheck", 0, 0, null));
		// 08:31 is past the 60 minutes, so the timer goes off and TIMER Garden = OFF sets $garden
		// to off.
		RaldabexTimerServer.scan(Calendar.MONDAY, 8, 31);
		assertFalse(SystemState.userTimerGetState("Garden"));
		waitVar("$garden", "off");
		// userTimerSet returns 1 and writes the new line back to timers.data.
		assertEquals(1, SystemState.userTimerSet("Garden", 22, 5, 30, "67"));
		assertTrue(Files.readString(dir.resolve("timers.data")).contains("Garden=1 22 5 30 67"));
	}

	@Test
	void minuteRaisesTimeAndTheSunPosition() throws Exception {
		// Latitude 45.46, Longitude 9.19 (run/raldabex.ini): the sun is high at 11:00 UTC in June
		UserTimeCallServer.minute(Instant.parse("2024-06-21T11:00:00Z").toEpochMilli());
		// TIME : $minutes + 1 gives "1" only while $minutes is unset, so this holds for a single
		// minute call per JVM.
		waitVar("$minutes", "1");
		waitVar("$sun", "high");
		int az = SystemState.sunAzimuthGet(), el = SystemState.sunElevationGet();
		// The window is loose, in degrees: elevation 64 to 68 and azimuth 150 to 175, with both
		// values in the failure message.
		assertTrue(el >= 64 && el <= 68 && az >= 150 && az <= 175, az + " " + el);
	}

	@Test
	void persistentVariableOutlivesTheDatabaseConnection() throws Exception {
		SystemState.varSet("$keep!", "42");
		SystemState.exit();
		// After exit the connection is nulled, the table flag reset and the in-memory map emptied,
		// so varGet can only find 42 by opening the database again.
		for (String name : new String[] {"raldabexDatabaseConnection", "variablesTableInitialized", "variables"}) {
			Field f = SystemState.class.getDeclaredField(name);
			f.setAccessible(true);
			if (name.equals("variables")) ((Map<?, ?>) f.get(null)).clear();
			else f.set(null, name.startsWith("raldabex") ? null : false);
		}
		assertEquals("42", SystemState.varGet("$keep!"));
	}

	@Test
	void dataLoggersPublishTheirCharts() throws Exception {
		events.eventsExec("USERmeterinit", 0, 0, null);
		events.eventsExec("USERfrostinit", 0, 0, null);
		for (String[] v : new String[][] {{"100", "-5"}, {"130", "-3"}, {"145", "-4"}}) {
			SystemState.varSet("$meter", v[0]);
			events.eventsExec("USERmeter", 0, 0, null);
			SystemState.varSet("$frost", v[1]);
			events.eventsExec("USERfrost", 0, 0, null);
		}
		// The counter logger's day total is the last value minus the first: 145 - 100 = 45.
		assertEquals("45", SystemState.uiGet("water.counter.chart.day.total", "text"));
		// a range logger keeps a maximum below zero, as its minimum
		for (String chart : new String[] {"day", "month", "year"}) {
			assertEquals("-3", SystemState.uiGet("frost.max.chart." + chart + ".total", "text"), chart);
			assertEquals("-5", SystemState.uiGet("frost.min.chart." + chart + ".total", "text"), chart);
		}
	}

	@Test
	void programTimerRaisesItsEvent() throws Exception {
		// The PROGRAMTIMER event needs a running DeviceTimer thread, which this test starts
		// itself; as a daemon it does not keep the JVM alive.
		Thread t = new DeviceTimer();
		t.setDaemon(true);
		t.start();
		events.eventsExec("USERpt", 0, 0, null);
		waitVar("$pt", "fired");
	}
}
