/*
 * Keeps the lowest reading per hour of day and, with interval > 1, the lowest per group of hours;
 * a slot whose timestamp is "0" counts as empty and is skipped by every read here.
 */
package com.raldabex;

class DayMinLoggerChart extends DayRangeLoggerChart
{

	protected DayMinLoggerChart(String ID, int interval, int decimals, DayMinLoggerChart dayMinPastChart) throws Exception
	{
		super(ID, interval, decimals, dayMinPastChart);
	}


	@Override
	protected void update(int index, double newVal, long timestamp, boolean setRange) throws Exception
	{
		// An empty slot compares as Double.MAX_VALUE, so its first reading always gets in. After
		// that only a lower reading replaces the slot, records the drop in data, saves and
		// redraws.
		double oldVal = values[index].ts.equals("0") ? Double.MAX_VALUE : Double.parseDouble(values[index].val);
		if (newVal < oldVal)
		{
			values[index] = new Value(""+newVal, ""+timestamp);
			data[index] = ""+(oldVal - newVal);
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

		// Each bar is seeded with its first filled slot and then lowered; a group with no readings
		// stays 0.
		for (int i = 0; i < dayValues.length; i++)
		{
			dayValues[i] = 0;
			for (int j = (i * interval); j < (i * interval) + interval; j++)
			{
				if (values[j].ts.equals("0"))
				{
					continue;
				}
				else
				{
					dayValues[i] = Double.parseDouble(values[j].val);
					break;
				}
			}
			for (int j = (i * interval); j < (i * interval) + interval; j++)
			{
				if (Double.parseDouble(values[j].val) < dayValues[i] && !values[j].ts.equals("0"))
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
		// set records whether any filled slot was seen, so an empty day returns 0 rather than
		// Double.MAX_VALUE.
		double min=Double.MAX_VALUE;
		boolean set=false;

		for (Value v : values)
		{
			double val = Double.parseDouble(v.val);
			if (val < min && !v.ts.equals("0"))
			{
				min = val;
				set = true;
			}
		}

		return set ?  min : 0;
	}

}
