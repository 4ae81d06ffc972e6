package com.raldabex.suntimes;

/**
 * Sunrise and sunset in UTC, by the sunrise/sunset steps of the Almanac for Computers
 * (Nautical Almanac Office, U.S. Naval Observatory). Accuracy is about one minute between the
 * polar circles.
 * Longitude is east positive, latitude north positive, both in decimal degrees. The zenith is
 * the sun's angle from straight up at the event: 90.833 for sunrise/sunset (refraction and the
 * sun's radius included), 96 civil, 102 nautical, 108 astronomical twilight.
 */
public class SunTimes {

	public static Time getSunriseTimeUTC(int year, int month, int day, double longitude, double latitude, double zenith) throws Exception {
		return compute(year, month, day, longitude, latitude, zenith, true);
	}

	public static Time getSunsetTimeUTC(int year, int month, int day, double longitude, double latitude, double zenith) throws Exception {
		return compute(year, month, day, longitude, latitude, zenith, false);
	}

	/**
	 * @throws Exception when the sun stays above or below the zenith all day at that place
	 */
	private static Time compute(int year, int month, int day, double longitude, double latitude, double zenith, boolean rising) throws Exception {
		// 1. day of the year (the third term corrects February for leap years)
		int n1 = (275 * month) / 9;
		int n2 = (month + 9) / 12;
		int n3 = 1 + (year - 4 * (year / 4) + 2) / 3;
		int n = n1 - (n2 * n3) + day - 30;

		// 2. approximate time of the event, in days, from the longitude hour
		double lngHour = longitude / 15.0;
		double t = n + (((rising ? 6.0 : 18.0) - lngHour) / 24.0);

		// 3. sun's mean anomaly
		double m = (0.9856 * t) - 3.289;

		// 4. sun's true longitude, 0..360
		double l = normalize(m + (1.916 * sin(m)) + (0.020 * sin(2 * m)) + 282.634, 360.0);

		// 5. right ascension, put into the same quadrant as l, then converted to hours
		double ra = normalize(Math.toDegrees(Math.atan(0.91764 * tan(l))), 360.0);
		ra = ra + (Math.floor(l / 90.0) * 90.0 - Math.floor(ra / 90.0) * 90.0);
		ra = ra / 15.0;

		// 6. declination
		double sinDec = 0.39782 * sin(l);
		double cosDec = Math.cos(Math.asin(sinDec));

		// 7. local hour angle
		double cosH = (cos(zenith) - (sinDec * sin(latitude))) / (cosDec * cos(latitude));
		if (cosH > 1) { throw new Exception("the sun does not rise at this place on this date"); }
		if (cosH < -1) { throw new Exception("the sun does not set at this place on this date"); }
		double h = Math.toDegrees(Math.acos(cosH));
		if (rising) { h = 360.0 - h; }
		h = h / 15.0;

		// 8. local mean time of the event
		double localT = h + ra - (0.06571 * t) - 6.622;

		// 9. back to UTC, 0..24
		return new Time(normalize(localT - lngHour, 24.0));
	}

	private static double normalize(double value, double range) {
		double v = value % range;
		return (v < 0) ? v + range : v;
	}

	private static double sin(double degrees) {
		return Math.sin(Math.toRadians(degrees));
	}

	private static double cos(double degrees) {
		return Math.cos(Math.toRadians(degrees));
	}

	private static double tan(double degrees) {
		return Math.tan(Math.toRadians(degrees));
	}
}
