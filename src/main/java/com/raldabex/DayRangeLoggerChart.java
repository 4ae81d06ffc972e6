/*
 * Shared base for the daily maximum and minimum charts: readings go into 24 hour-of-day slots, and
 * with interval > 1 the bars cover groups of hours. update refreshes the chart to the reading's
 * time before handing the hour slot to the subclass's update(int, ...). getMaxValue reads back the
 * grouped string that the subclass builds in getValuesString.
 */
package com.raldabex;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

abstract class DayRangeLoggerChart extends RangeLoggerChart
{

	protected static final String hLabels[] = { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13",
			"14", "15", "16", "17", "18", "19", "20", "21", "22", "23" };

	protected final int interval;

	protected DayRangeLoggerChart(String ID, int interval, int decimals, DayRangeLoggerChart dayPastChart) throws Exception
	{
		super(ID, hLabels, decimals, dayPastChart);

		// Non-positive intervals or ones that do not divide 24 fall back to 1; interval 4 gives
		// the labels "0,4,8,12,16,20".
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
			StringBuffer lbls = new StringBuffer(labels[0]);
			for (int i = 1; i < 24 / this.interval; i++)
			{
				lbls.append(",");
				lbls.append(labels[i * this.interval]);
			}
			SystemState.uiSet(chartID, "axislabels", lbls.toString());
		}

		drawValues(true);
	}


	/**
	 * The past chart is refreshed as of 24 hours earlier; an IllegalArgumentException from it
	 * leads to saving it instead.
	 */
	protected void refreshPast(long currentTime) throws Exception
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


	/**
	 * Any later year or later day of the year makes D1 out of date; throws if D2 precedes D1.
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


	@Override
	protected double getMaxValue()
	{
		if (interval == 1)
		{
			return super.getMaxValue();
		}

		// Parses the grouped bar values. Because the maximum starts at 0, all-negative bars give a
		// maximum of 0.
		String vals[] = getValuesString().split(",");
		double max=0;
		for (String v : vals)
		{
			double val = Double.parseDouble(v);
			if (val > max)
			{
				max = val;
			}
		}
		return max;
	}


	public synchronized void update(double newVal, long timestamp, boolean setRange) throws Exception
	{
		// The refresh runs before the slot is written, so the chart is brought up to this
		// timestamp first.
		refresh(timestamp);

		Date now = new Date(timestamp);
		GregorianCalendar cal = new GregorianCalendar();
		cal.setTime(now);
		int h = cal.get(GregorianCalendar.HOUR_OF_DAY);

		update(h, newVal, timestamp, setRange);
	}

}
