/*
 * Shared base for monthly range charts. It picks month labels by language index 0 to 2, with the
 * French labels written as HTML character references, and draws the chart on construction. Each
 * reading is routed to its month slot through the subclass's index-based update, and the past
 * chart rolls over at year boundaries.
 */
package com.raldabex;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

abstract class YearRangeLoggerChart extends RangeLoggerChart {
	private static final String[][] MONTHS = {
		{"Jan","Feb","Mar","Apr","May","Jun","Jul","Aug","Sep","Oct","Nov","Dec"} ,
		{"Gen","Feb","Mar","Apr","Mag","Giu","Lug","Ago","Set","Ott","Nov","Dic"} ,
		{"Jan","F&#233;v","Mar","Avr","Mai","Jui","Juil","Ao&#251;","Sep","Oct","Nov","D&#233;c"} };
	
	public YearRangeLoggerChart(String ID,int lang,int decimals,YearRangeLoggerChart yearPastChart) throws Exception {
		super(ID,MONTHS[lang],decimals,yearPastChart);
		drawValues(true);
	}
	@Override
	protected void refreshPast(long currentTime) throws Exception {
		GregorianCalendar cal = new GregorianCalendar();
		cal.setTimeInMillis(currentTime);
		// Day 1 minus 86400000 ms lands on 31 December of the previous year at the same time of
		// day; if the refresh is rejected with IllegalArgumentException, the past chart is only
		// saved.
		cal.set(Calendar.DAY_OF_YEAR,1);
		try {
			pastChart.refresh(cal.getTimeInMillis() - 86400000);
		} catch (IllegalArgumentException e) {
			pastChart.saveToDB();
		}
	}
	@Override
	protected boolean outOfDate(GregorianCalendar D1,GregorianCalendar D2) throws Exception {
		if (D2.before(D1)) {
			throw new IllegalArgumentException("Inconsistent data: D1 = " + D1.getTimeInMillis() + ", D2 = " + D2.getTimeInMillis());
		}
		// The chart goes out of date only when D2 falls in a later calendar year; month changes
		// within one year never trigger it.
		if (D1.get(Calendar.YEAR) < D2.get(Calendar.YEAR)) {
			return true;
		} else {
			return false;
		}
	}
	@Override
	public synchronized void update(double newVal,long timestamp,boolean setRange) throws Exception {
		refresh(timestamp);
		Date now = new Date(timestamp);
		GregorianCalendar cal = new GregorianCalendar();
		cal.setTime(now);

		int m = cal.get(Calendar.MONTH);
		update(m,newVal,timestamp,setRange);
	}
}
