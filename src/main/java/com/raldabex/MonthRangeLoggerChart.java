/*
 * Base for charts that keep one extreme reading per day of the month in 31 slots. The public
 * update calls refresh with the timestamp first, then maps it to a 0-based day index for the
 * subclass's indexed update, which decides whether the reading replaces the day's entry. outOfDate
 * reports when a later month begins, and refreshPast gives pastChart the last day of the previous
 * month.
 */
package com.raldabex;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

abstract class MonthRangeLoggerChart extends RangeLoggerChart {

	protected static final String[] dLabels = {"1","2","3","4","5","6","7","8","9","10","11","12",
		"13","14","15","16","17","18","19","20","21","22","23","24",
		"25","26","27","28","29","30","31"};

	public MonthRangeLoggerChart(String ID, int decimals, MonthRangeLoggerChart monthPastChart) throws Exception {
		super(ID, dLabels, decimals, monthPastChart);
		drawValues(true);
	}

	@Override
	protected void refreshPast(long currentTime) throws Exception {
		GregorianCalendar cal = new GregorianCalendar();
		cal.setTimeInMillis(currentTime);
		// Going to the 1st and subtracting one day gives the previous month's last day; for
		// example, 10 April gives 31 March. If refresh throws IllegalArgumentException, the past
		// chart is only saved.
		cal.set(Calendar.DAY_OF_MONTH, 1);
		try {
			pastChart.refresh(cal.getTimeInMillis() - 86400000L);
		} catch (IllegalArgumentException iae) {
			pastChart.saveToDB();
		}
	}

	@Override
	protected boolean outOfDate(GregorianCalendar D1, GregorianCalendar D2) throws Exception {
		// Returns true when D2 is in a later month of the same year, or in any later year; throws
		// when D2 is before D1.
		if (D2.before(D1)) throw new IllegalArgumentException("Inconsistent data: D1 = "+D1.getTimeInMillis()+", D2 = "+D2.getTimeInMillis());
		if (D1.get(Calendar.YEAR) < D2.get(Calendar.YEAR)) {
			// roll over into next year
			if (D1.get(Calendar.YEAR)==D2.get(Calendar.YEAR)-1) { // Not more than 1 year ahead
				if (D1.get(Calendar.MONTH)!=Calendar.DECEMBER) return true; 
				if (D2.get(Calendar.MONTH)!=Calendar.JANUARY) return true;
			}
			return true; // D2 is bigger
		}
		if (D1.get(Calendar.MONTH)<D2.get(Calendar.MONTH)) return true;
		return false;
	}
	
	@Override
	public synchronized void update(double newVal, long timestamp, boolean setRange) throws Exception {
		// refresh(timestamp) runs before the day slot is chosen and written.
		refresh(timestamp);
		Date now = new Date(timestamp);
		GregorianCalendar cal = new GregorianCalendar();
		cal.setTime(now);
		// Day 1 maps to index 0 and day 31 to index 30, in the default time zone.
		int d = cal.get(Calendar.DAY_OF_MONTH)-1;
		update(d, newVal, timestamp, setRange);
	}
}
