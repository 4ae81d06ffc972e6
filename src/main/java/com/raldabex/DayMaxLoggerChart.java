package com.raldabex;

/**
 * Keeps the highest reading of each hour.
 */
class DayMaxLoggerChart extends DayRangeLoggerChart
{

	protected DayMaxLoggerChart(String ID, int interval, int decimals, DayMaxLoggerChart dayMaxPastChart) throws Exception
	{
		super(ID, interval, decimals, dayMaxPastChart);
	}


	@Override
	protected void update(int index, double newVal, long timestamp, boolean setRange) throws Exception
	{
		// An empty slot (timestamp "0") compares as -Double.MAX_VALUE, so the first reading always
		// gets in, also at or below zero.
		double oldVal = values[index].ts.equals("0") ? -Double.MAX_VALUE : Double.parseDouble(values[index].val);

		if (newVal > oldVal)
		{
			values[index] = new Value(""+newVal, ""+timestamp);
			// data holds the rise over the previous hourly maximum. Nothing is saved or redrawn
			// unless the value increases.
			data[index] = ""+(newVal - oldVal);
			lastValue = values[index];
			saveToDB();
			drawValues(setRange);
		}
	}


	protected String getValuesString()
	{
		if (interval == 1)
		{
			return super.getValuesString();
		}

		double[] dayValues = new double[24/interval];

		// Each bar shows the highest hourly maximum in its interval-hour group; empty slots are
		// skipped, and a group with no readings shows 0.
		for (int i = 0; i < dayValues.length; i++)
		{
			dayValues[i] = -Double.MAX_VALUE;
			for (int j = (i * interval); j < (i * interval) + interval; j++)
			{
				if (Double.parseDouble(values[j].val) > dayValues[i] && !values[j].ts.equals("0"))
				{
					dayValues[i] = Double.parseDouble(values[j].val);
				}
			}
			if (dayValues[i] == -Double.MAX_VALUE) dayValues[i] = 0;
		}

		StringBuffer dltsBuff = new StringBuffer(round(dayValues[0]));
		for (int i = 1; i < dayValues.length; i++)
		{
			dltsBuff.append(",");
			dltsBuff.append(round(dayValues[i]));
		}

		return dltsBuff.toString();
	}


	@Override
	protected double getTotal()
	{
		// The maximum over filled slots only, or 0 when the whole day is empty.
		double max=-Double.MAX_VALUE;

		for (Value v : values)
		{
			double val = Double.parseDouble(v.val);
			if (val > max && !v.ts.equals("0"))
			{
				max = val;
			}
		}

		return max == -Double.MAX_VALUE ? 0 : max;
	}

}
