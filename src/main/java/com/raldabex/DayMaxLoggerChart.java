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
		// A slot holding "0" must be exceeded before it is replaced, so readings at or below zero
		// never enter an empty slot.
		double oldVal = Double.parseDouble(values[index].val);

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

		// Each bar shows the highest hourly maximum in its interval-hour group.
		for (int i = 0; i < dayValues.length; i++)
		{
			dayValues[i] = Double.parseDouble(values[i*interval].val);
			for (int j = (i * interval); j < (i * interval) + interval; j++)
			{
				if (Double.parseDouble(values[j].val) > dayValues[i])
				{
					dayValues[i] = Double.parseDouble(values[j].val);
				}
			}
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
		// The day's maximum, floored at 0.
		double max=0;

		for (Value v : values)
		{
			double val = Double.parseDouble(v.val);
			if (val > max)
			{
				max = val;
			}
		}

		return max;
	}

}
