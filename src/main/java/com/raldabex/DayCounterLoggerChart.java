/*
 * Keeps a day chart of a cumulative counter with one slot per hour of day and turns the stored
 * readings into per-hour increments. update maps a timestamp to its hour slot and hands it to the
 * superclass, and updateDelta compares each slot with the slot one or two hours earlier. baseValue
 * serves as the slot before hour 0, and twoHoursBeforeToday as the one before that, copied from
 * the past chart's hour 22 on each shift. With interval > 1, hourly deltas are summed into
 * interval-hour bars, and getDeltasString must run before getMaxDelta for the bar maximum to be
 * current.
 */
package com.raldabex;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;


class DayCounterLoggerChart extends CounterLoggerChart
{

	protected static final String hLabels[] = { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13",
			"14", "15", "16", "17", "18", "19", "20", "21", "22", "23" };

	/**
	 * Hour 22 of the past chart, used as the two-hours-earlier reading for slot 0; an empty Value
	 * with timestamp "0" until the first shift.
	 */
	private Value twoHoursBeforeToday = new Value("0","0"); 
	private final int interval;
	/**
	 * Per-bar sums of hourly deltas when interval > 1, null otherwise; refilled only by
	 * getDeltasString.
	 */
	private final double[] dayDeltas;

	public DayCounterLoggerChart(String ID, double upperLimit, int interval, int decimals,  DayCounterLoggerChart dayPastChart) throws Exception
	{
		super(ID, hLabels, upperLimit, decimals, dayPastChart);

		// An interval that is not positive or does not divide 24 falls back to hourly bars; e.g. 5
		// becomes 1, while 6 gives 4 bars.
		if (interval > 0 && 24 % interval == 0)
		{
			this.interval = interval;
		}
		else
		{
			this.interval = 1;
		}

		if (this.interval != 1)
		{
			// Labels only the first hour of each group; e.g. interval 3 gives
			// "0,3,6,9,12,15,18,21".
			StringBuffer lbls = new StringBuffer(labels[0]);
			for (int i = 1; i < 24 / this.interval; i++)
			{
				lbls.append(",");
				lbls.append(labels[i * this.interval]);
			}

			dayDeltas = new double[24 / this.interval];
			SystemState.uiSet(chartID, "axislabels", lbls.toString());
		}
		else
		{
			dayDeltas = null;
		}

		drawValues(true);
	}


	/**
	 * Slots the reading by its hour of day in the default time zone, so a reading at 14:40 goes to
	 * index 14.
	 */
	public synchronized void update(double newVal, long timestamp, boolean setRange) throws Exception
	{
		Date now = new Date(timestamp);
		GregorianCalendar cal = new GregorianCalendar();
		cal.setTime(now);
		int h = cal.get(GregorianCalendar.HOUR_OF_DAY);

		super.update(h, newVal, timestamp, setRange);
	}


	/**
	 * Refreshes the past chart as of exactly 24 hours earlier; if that refresh throws
	 * IllegalArgumentException, the past chart is saved as it stands.
	 */
	protected synchronized void refreshPast(long currentTime) throws Exception
	{
		try
		{
			pastChart.refresh(currentTime - 24 * 3600 * 1000);
		}
		catch (IllegalArgumentException e)
		{
			pastChart.saveToDB();
		}
	}


	@Override
	protected void resetChartValues()
	{
		super.resetChartValues();
		// Clears the two-hours-earlier reading together with the other values, so a reset day
		// doesn't difference against an old hour 22.
		twoHoursBeforeToday = new Value("0", "0");
	}


	@Override
	protected void copyValuesTo(AbstractLoggerChart to) throws Exception
	{
		super.copyValuesTo(to);

		DayCounterLoggerChart dcl = (DayCounterLoggerChart) to;
		// The target gets the same Value object, not a copy; the cast throws ClassCastException
		// for any other chart type.
		dcl.twoHoursBeforeToday = twoHoursBeforeToday;
	}


	@Override
	protected void shiftValues() throws Exception
	{
		super.shiftValues();
		// Once the superclass has shifted, the past chart holds the day just ended, so its hour 22
		// becomes the two-hours-earlier reading for today's slot 0.
		twoHoursBeforeToday = pastChart.values[22];
	}


	@Override
	protected void updateDelta(int index)
	{
		// Slot 0 has no earlier slot in this day, so baseValue acts as its predecessor.
		Value prevVal = index==0 ? baseValue : values[index-1];

		try
		{
			// Preferred case: the predecessor lies in the hour before this reading, so the plain
			// difference is the increment.
			if (previousHour(prevVal.ts, values[index].ts))
			{
				double dlt = Double.parseDouble(values[index].val) - Double.parseDouble(prevVal.val);
				// A drop is treated as a wrap. With an upper limit of 10000, readings 9990 then 5
				// give -9985 + 10000 = 15. With no positive limit, the current reading itself
				// becomes the delta.
				if (dlt<0)
				{
					if (COUNTER_UPPER_LIMIT > 0)
					{
						dlt += COUNTER_UPPER_LIMIT;
					}
					else
					{
						deltas[index] = values[index].val;
						return;
					}
				}
				deltas[index] = ""+dlt;
			}
			else
			{
				// When the previous slot is stale, the reading two slots back is used instead;
				// slot 1 reaches back to baseValue and slot 0 to twoHoursBeforeToday.
				Value twoHoursBefore = index==0 ? twoHoursBeforeToday : (index==1 ? baseValue : values[index-2]);

				if (twoHoursBefore(twoHoursBefore.ts, values[index].ts))
				{
					double dlt = Double.parseDouble(values[index].val) - Double.parseDouble(twoHoursBefore.val);
					if (dlt<0)
					{
						if (COUNTER_UPPER_LIMIT > 0)
						{
							dlt += COUNTER_UPPER_LIMIT;
						}
						else
						{
							deltas[index] = values[index].val;
							return;
						}
					}
					deltas[index] = ""+dlt;
				}
				else if (prevVal.ts.equals("1"))
				{
					double dlt = Double.parseDouble(values[index].val) - Double.parseDouble(prevVal.val);
					if (dlt<0)
					{
						if (COUNTER_UPPER_LIMIT > 0)
						{
							dlt += COUNTER_UPPER_LIMIT;
						}
						else
						{
							deltas[index] = values[index].val;
							return;
						}
					}
					deltas[index] = ""+dlt;
				}
				else
				{
					// No usable earlier reading, so this hour counts as zero.
					deltas[index] = "0";
				}
			}
		}
		catch (Exception e)
		{
			// Parse errors and the inconsistent-timestamp exception from the time tests also give
			// a zero delta instead of propagating.
			deltas[index] = "0";
		}
	}


	/**
	 * Takes epoch milliseconds as strings. Returns true when D1 is on the same calendar day as D2
	 * minus one hour and in that hour or the one before; e.g. D2 at 10:15 checks against 09:15 and
	 * accepts D1 at 09:xx or 08:xx. Throws IllegalArgumentException if D2 is earlier than D1.
	 */
	protected boolean previousHour(String D1, String D2) throws Exception
	{
		long D2ts = Long.parseLong(D2);
		long hBeforeD2ts = D2ts - 3600000;

		Date hBeforeD2Date = new Date(hBeforeD2ts);
		GregorianCalendar hBeforeD2cal = new GregorianCalendar();
		hBeforeD2cal.setTime(hBeforeD2Date);

		Date D1Date = new Date(Long.parseLong(D1));
		GregorianCalendar D1cal = new GregorianCalendar();
		D1cal.setTime(D1Date);

		if (D2ts < D1cal.getTimeInMillis())
		{
			throw new IllegalArgumentException("Inconsistent data: D1 = "+D1+", D2 = "+D2);
		}

		if (D1cal.get(Calendar.YEAR) != hBeforeD2cal.get(Calendar.YEAR))
		{
			return false;
		}
		if (D1cal.get(Calendar.MONTH) != hBeforeD2cal.get(Calendar.MONTH))
		{
			return false;
		}
		if (D1cal.get(Calendar.DAY_OF_MONTH) != hBeforeD2cal.get(Calendar.DAY_OF_MONTH))
		{
			return false;
		}
		if (
				(D1cal.get(Calendar.HOUR_OF_DAY) != hBeforeD2cal.get(Calendar.HOUR_OF_DAY)) &&
				(D1cal.get(Calendar.HOUR_OF_DAY) != (hBeforeD2cal.get(Calendar.HOUR_OF_DAY)-1))
		)
		{
			return false;
		}
		return true;
	}


	/**
	 * Like previousHour, but checks against D2 minus two hours and accepts D1 in that hour or the
	 * next; D2 at 10:15 accepts D1 at 08:xx or 09:xx on the day of 08:15.
	 */
	protected boolean twoHoursBefore(String D1, String D2) throws Exception
	{
		long D2ts = Long.parseLong(D2);
		long twohBeforeD2ts = D2ts - 7200000;

		Date twohBeforeD2Date = new Date(twohBeforeD2ts);
		GregorianCalendar twohBeforeD2cal = new GregorianCalendar();
		twohBeforeD2cal.setTime(twohBeforeD2Date);

		Date D1Date = new Date(Long.parseLong(D1));
		GregorianCalendar D1cal = new GregorianCalendar();
		D1cal.setTime(D1Date);

		if (D2ts < D1cal.getTimeInMillis())
		{
			throw new IllegalArgumentException("Inconsistent data: D1 = "+D1+", D2 = "+D2);
		}

		if (D1cal.get(Calendar.YEAR) != twohBeforeD2cal.get(Calendar.YEAR))
		{
			return false;
		}
		if (D1cal.get(Calendar.MONTH) != twohBeforeD2cal.get(Calendar.MONTH))
		{
			return false;
		}
		if (D1cal.get(Calendar.DAY_OF_MONTH) != twohBeforeD2cal.get(Calendar.DAY_OF_MONTH))
		{
			return false;
		}
		if (
				(D1cal.get(Calendar.HOUR_OF_DAY) != twohBeforeD2cal.get(Calendar.HOUR_OF_DAY)) &&
				(D1cal.get(Calendar.HOUR_OF_DAY) != (twohBeforeD2cal.get(Calendar.HOUR_OF_DAY)+1))
		)
		{
			return false;
		}
		return true;
	}


	@Override
	protected double getMaxDelta()
	{
		if (interval == 1)
		{
			return super.getMaxDelta();
		}

		// The search is seeded with the past chart's maximum, so the result covers both days; it
		// reads the bar sums left by the last getDeltasString call.
		double max = pastChart==null ? 0 : ((CounterLoggerChart) pastChart).getMaxDelta();
		for (double d : dayDeltas)
		{
			if (d > max)
			{
				max = d;
			}
		}
		return max;
	}


	@Override
	protected String getDeltasString()
	{
		if (interval == 1)
		{
			return super.getDeltasString();
		}

		// Sums each group of interval hourly deltas; e.g. interval 6 puts deltas[6..11] into bar
		// 1. A non-numeric delta throws NumberFormatException.
		for (int i = 0; i < dayDeltas.length; i++)
		{
			dayDeltas[i] = 0;
			for (int j = (i * interval); j < (i * interval) + interval; j++)
			{
				dayDeltas[i] += Double.parseDouble(deltas[j]);
			}
		}

		StringBuffer dltsBuff = new StringBuffer(""+round(dayDeltas[0]));
		for (int i = 1; i < dayDeltas.length; i++)
		{
			dltsBuff.append(",");
			dltsBuff.append(round(dayDeltas[i]));
		}

		return dltsBuff.toString();
	}


	/**
	 * Returns true when D2 falls on a later calendar day than D1, meaning any later year or else a
	 * later day of the year; throws if D2 precedes D1.
	 */
	@Override
	protected boolean outOfDate(GregorianCalendar D1, GregorianCalendar D2) throws Exception
	{
		if (D2.before(D1))
		{
			throw new IllegalArgumentException("Inconsistent data: D1 = "+D1.getTimeInMillis()+", D2 = "+D2.getTimeInMillis());
		}
		if (D1.get(Calendar.YEAR) < D2.get(Calendar.YEAR))
		{
			if (D1.get(Calendar.YEAR) == (D2.get(Calendar.YEAR)-1))
			{
				if (D1.get(Calendar.MONTH) != Calendar.DECEMBER)
				{
					return true;
				}
				if (D1.get(Calendar.DAY_OF_MONTH) != 31)
				{
					return true;
				}
				if (D2.get(Calendar.MONTH) != Calendar.JANUARY)
				{
					return true;
				}
				if (D2.get(Calendar.DAY_OF_MONTH) != 1)
				{
					return true;
				}
			}
			return true;
		}

		if (D1.get(Calendar.DAY_OF_YEAR) < D2.get(Calendar.DAY_OF_YEAR))
		{
			return true;
		}
		return false;
	}

}
