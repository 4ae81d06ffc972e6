/*
 * Loads a three-rule events.txt in a child JVM whose working folder is a temporary folder, and
 * compares the load result and the sorted trigger index that the child prints against the expected
 * text.
 */
package com.raldabex;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * events.eventsFileCheckLoad() reads events.txt from the working folder, so the load runs in a
 * child JVM started in a temporary folder; the child prints the trigger index it built.
 */
class EventsLoadTest {

	@Test
	void rulesAreIndexedUnderTheirTriggerKeys(@TempDir Path dir) throws Exception {
		Files.writeString(dir.resolve("events.txt"),
				"# a variable and a keyword trigger in one rule\n"
				+ "$away = 1 AND LIGHT 12 = ON : LOG = \"back home\", $count + 1\n"
				+ "light 7 OR (TIME >= 2300 AND NOT $away = 0) :\n"
				+ "    $count = 0\n"
				+ "# an action word with a quote inside is refused alone, the other rules stay\n"
				+ "LIGHT 9 = ON : LOG = back\"home\"\n",
				StandardCharsets.UTF_8);
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), Load.class.getName())
				.directory(dir.toFile()).redirectErrorStream(true).start();
		// All output is read before waitFor, so the child never blocks on a full pipe.
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
		p.waitFor(60, TimeUnit.SECONDS);
		// Keys are upper-cased (light 7 becomes LIGHT7) and list the positions of the rules that
		// use them: rule 0 holds $away and LIGHT 12, and rule 1, spread over two lines, holds
		// light 7, TIME and $away; the refused rule leaves no LIGHT9.
		assertEquals("1 {$AWAY=[0, 1], LIGHT12=[0], LIGHT7=[1], TIME=[1]}", out);
	}

	public static class Load {
		public static void main(String[] args) throws Exception {
			int result = events.eventsFileCheckLoad();
			Field f = events.class.getDeclaredField("EventsIndex");
			f.setAccessible(true);
			// TreeMap sorts the keys, so the printed text is stable.
			System.out.println(result + " " + new TreeMap<>((Map<?, ?>) f.get(null)));
			System.exit(0);
		}
	}
}
