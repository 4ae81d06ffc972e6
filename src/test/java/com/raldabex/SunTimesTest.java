/*
 * Checks computed sunrise and sunset times in UTC against known values for one place and day,
 * within two minutes.
 */
package com.raldabex;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.raldabex.suntimes.SunTimes;
import com.raldabex.suntimes.Time;

class SunTimesTest {

	/**
	 * Greenwich (51.4779 N, 0.0015 W) on 21 June 2024: published sunrise 03:43 UTC and sunset
	 * 20:21 UTC (04:43 and 21:21 BST), zenith 90.833.
	 */
	@Test
	void greenwichSummerSolstice() throws Exception {
		// Longitude comes before latitude, with west negative.
		Time rise = SunTimes.getSunriseTimeUTC(2024, 6, 21, -0.0015, 51.4779, 90.833);
		Time set = SunTimes.getSunsetTimeUTC(2024, 6, 21, -0.0015, 51.4779, 90.833);
		// Both sides are minutes after midnight, with seconds as a fraction, compared with a
		// 2-minute tolerance.
		assertEquals(3 * 60 + 43, rise.getHour() * 60 + rise.getMinute() + rise.getSecond() / 60.0, 2.0);
		assertEquals(20 * 60 + 21, set.getHour() * 60 + set.getMinute() + set.getSecond() / 60.0, 2.0);
	}
}
