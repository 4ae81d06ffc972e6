/*
 * Tracks a counter per calendar month, with labels in one of three languages, and derives each
 * month's consumption as the difference from the previous month's reading. update maps the
 * reading's timestamp to month 0 to 11 before passing it to CounterLoggerChart. refreshPast rolls
 * the past chart over to the end of the previous year.
 */
package com.raldabex;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

class YearCounterLoggerChart extends CounterLoggerChart {
	private static final String[][] MONTHS = {
		{"Jan","Feb","Mar","Apr","May","Jun","Jul","Aug","Sep","Oct","Nov","Dec"} ,
		{"Gen","Feb","Mar","Apr","Mag","Giu","Lug","Ago","Set","Ott","Nov","Dic"} ,
		{"Jan","F&#233;v","Mar","Avr","Mai","Jui","Juil","Ao&#251;","Sep","Oct","Nov","D&#233;c"} };
	
	public YearCounterLoggerChart(String ID,int lang,double upperLimit,int decimals,YearCounterLoggerChart yearPastChart) throws Exception {
		super(ID,MONTHS[lang],upperLimit,decimals,yearPastChart);
		drawValues(true);
	}
	@Override
	public synchronized void update(double newVal,long timestamp,boolean setRange) throws Exception {
		Date now = new Date(timestamp);
		GregorianCalendar cal = new GregorianCalendar();
		cal.setTime(now);

		int m = cal.get(Calendar.MONTH);
		super.update(m,newVal,timestamp,setRange);
	}
	@Override
	protected void updateDelta(int index) {
		// January is compared against baseValue, and every other month against the slot before it.
		Value prevVal = (index == 0) ? baseValue : values[index - 1];
		try {
			if (previousMonth(prevVal.ts,values[index].ts)) {
				double dlt = Double.parseDouble(values[index].val) - Double.parseDouble(prevVal.val);
				// A drop means the counter wrapped: with a limit of 100000, readings of 99950 then
				// 30 give -99920 + 100000 = 80. Without a limit, the new reading itself becomes
				// the delta.
				if (dlt < 0) {
					if (COUNTER_UPPER_LIMIT > 0) {
						dlt += COUNTER_UPPER_LIMIT;
					} else {
						deltas[index] = values[index].val;
						return;
					}
				}
				deltas[index] = "" + dlt;
			} else if (prevVal.ts.equals("1")) {
				double dlt = Double.parseDouble(values[index].val) - Double.parseDouble(prevVal.val);
				if (dlt < 0) {
					if (COUNTER_UPPER_LIMIT > 0) {
						dlt += COUNTER_UPPER_LIMIT;
					} else {
						deltas[index] = values[index].val;
						return;
					}
				}
				deltas[index] = "" + dlt;
			} else {
				// Non-adjacent months, and parse or ordering errors caught below, give a delta of
				// 0.
				deltas[index] = "0";
			}
		} catch (Exception e) {
			deltas[index] = "0";
		}
	}
	@Override
	protected synchronized void refreshPast(long currentTime) throws Exception {
		GregorianCalendar cal = new GregorianCalendar();
		cal.setTimeInMillis(currentTime);
		// Day 1 of the year minus one day is a moment on 31 December of the previous year, and the
		// past chart is refreshed to that time. If the refresh throws IllegalArgumentException,
		// the past chart is saved as it stands.
		cal.set(Calendar.DAY_OF_YEAR,1);
		try {
			pastChart.refresh(cal.getTimeInMillis() - 86400000);
		} catch (IllegalArgumentException e) {
			pastChart.saveToDB();
		}
	}
	private boolean previousMonth(String D1,String D2) throws Exception {
		/**
		 * Returns whether D2 is "1 month after" D1
		 */
		GregorianCalendar D1cal = new GregorianCalendar();
		D1cal.setTime(new Date(Long.parseLong(D1)));
		GregorianCalendar D2cal = new GregorianCalendar();
		D2cal.setTime(new Date(Long.parseLong(D2)));
		if (D2cal.before(D1cal)) {
			throw new IllegalArgumentException("Inconsistent data: D1 = " + D1 + ", D2 = " + D2);
		}
		// Month index 0 (January) wraps to 11, so December of the prior year counts as the month
		// before January.
		int monthBeforeD2 = D2cal.get(Calendar.MONTH) - 1;
		monthBeforeD2 = (monthBeforeD2 == -1) ? 11 : monthBeforeD2;
		if (D1cal.get(Calendar.YEAR) == D2cal.get(Calendar.YEAR) || D1cal.get(Calendar.YEAR) == D2cal.get(Calendar.YEAR) - 1) {
			if (D1cal.get(Calendar.MONTH) == monthBeforeD2) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}
	@Override
	protected boolean outOfDate(GregorianCalendar D1,GregorianCalendar D2) throws Exception {
		if (D2.before(D1)) {
			throw new IllegalArgumentException("Inconsistent data: D1 = " + D1.getTimeInMillis() + ", D2 = " + D2.getTimeInMillis());
		}
		if (D1.get(Calendar.YEAR) < D2.get(Calendar.YEAR)) {
			return true;
		} else {
			return false;
		}
	}
}
