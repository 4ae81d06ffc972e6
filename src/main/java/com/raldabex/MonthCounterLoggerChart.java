/*
 * Keeps a counter reading for each day of the month in 31 slots and turns each reading into an
 * increment over the reading before it. update maps a timestamp to its day slot and passes it to
 * the base class. updateDelta fills deltas[index], using previousDay to check whether the earlier
 * reading is really from the day before, and handling counter rollover. outOfDate reports when a
 * later month begins, and refreshPast gives pastChart the last day of the previous month.
 */
package com.raldabex;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

class MonthCounterLoggerChart extends CounterLoggerChart {
	
	/**
	 * Slot labels for days 1 to 31; day d of the month is stored at index d-1.
	 */
	protected static final String[] dLabels = {"1","2","3","4","5","6","7","8","9","10","11","12",
								"13","14","15","16","17","18","19","20","21","22","23","24",
								"25","26","27","28","29","30","31"};
	
	public MonthCounterLoggerChart(String ID, double upperLimit, int decimals, MonthCounterLoggerChart monthPastChart) throws Exception {
		super(ID, dLabels, upperLimit, decimals, monthPastChart);
		drawValues(true);
	}

	@Override
	public synchronized void update(double newVal, long timestamp, boolean setRange) throws Exception {
		Date now = new Date(timestamp);
		GregorianCalendar cal = new GregorianCalendar();
		cal.setTime(now);
		// DAY_OF_MONTH starts at 1, so the 15th lands at index 14; the date is read in the default
		// time zone.
		int d = cal.get(Calendar.DAY_OF_MONTH)-1;
		super.update(d, newVal, timestamp, setRange);
	}

	@Override
	protected void updateDelta(int index) {
		// Index 0, the 1st, is compared with baseValue instead of a slot of this month.
		Value prevVal = (index==0)?baseValue:values[index-1];
		// Check whether previous value is set to the previous day.
		try {
			if(!previousDay(prevVal.ts, values[index].ts)){
				if ( prevVal.ts.equals("1") ) {
					double dlt = Double.parseDouble(values[index].val) - Double.parseDouble(prevVal.val);
					// Example with upper limit 1000: previous 990 and current 15 give -975, plus
					// 1000 is 25. With no limit, the raw reading counts as the increment.
					if (dlt<0) { // we rolled over
						if (COUNTER_UPPER_LIMIT>0)
							dlt += COUNTER_UPPER_LIMIT;
						else {
							deltas[index] = values[index].val;
							return;
						}
					}
					deltas[index] = ""+dlt; 
				} else
					deltas[index] = "0";
			} else {
				double dlt = Double.parseDouble(values[index].val) - Double.parseDouble(prevVal.val);
				if (dlt<0) { // we rolled over
					if (COUNTER_UPPER_LIMIT>0)
						dlt += COUNTER_UPPER_LIMIT;
					else {
						deltas[index] = values[index].val;
						return;
					}
				}
				deltas[index] = ""+dlt;
			}
		} catch (Exception e) { 
			deltas[index] = "0";
		}
	}

	@Override
	protected synchronized void refreshPast(long currentTime) throws Exception {
		GregorianCalendar cal = new GregorianCalendar();
		cal.setTimeInMillis(currentTime);
		// Going to the 1st and subtracting one day lands on the previous month's last day; for
		// example, 10 April gives 31 March. If refresh throws IllegalArgumentException, the past
		// chart is only saved.
		cal.set(Calendar.DAY_OF_MONTH, 1);
		try {
			pastChart.refresh(cal.getTimeInMillis() - 86400000L);
		} catch (IllegalArgumentException iae) {
			pastChart.saveToDB();
		}
	}
	
	/**
	 * Both arguments are millisecond strings, and a D2 earlier than D1 throws. Subtracting one day
	 * from D2 and then comparing year, month and day means D1 may be any time on that day: D2 at
	 * noon on 5 March matches D1 at 23:59 on 4 March.
	 */
	protected boolean previousDay(String D1, String D2) throws Exception {
		long D2ts = Long.parseLong(D2);
		long dayBeforeD2ts = D2ts - 86400000L;
		Date dayBeforeD2Date = new Date(dayBeforeD2ts);
		GregorianCalendar dayBeforeD2cal = new GregorianCalendar();
		dayBeforeD2cal.setTime(dayBeforeD2Date);
		Date D1Date = new Date(Long.parseLong(D1));
		GregorianCalendar D1cal = new GregorianCalendar();
		D1cal.setTime(D1Date);
		if (D2ts<D1cal.getTimeInMillis())
			throw new IllegalArgumentException("Inconsistent data: D1 = "+D1+", D2 = "+D2);
		if (D1cal.get(Calendar.YEAR) != (dayBeforeD2cal.get(Calendar.YEAR))) return false;
		if (D1cal.get(Calendar.MONTH) != (dayBeforeD2cal.get(Calendar.MONTH))) return false;
		if (D1cal.get(Calendar.DAY_OF_MONTH) != (dayBeforeD2cal.get(Calendar.DAY_OF_MONTH))) return false;
		return true;
	}
	
	@Override
	protected boolean outOfDate(GregorianCalendar D1, GregorianCalendar D2) throws Exception {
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
}
