/*
 * Keeps the lowest reading for each day of the month; getTotal returns the lowest reading among
 * days that have been set.
 */
package com.raldabex;

class MonthMinLoggerChart extends MonthRangeLoggerChart {

	protected MonthMinLoggerChart(String ID, int decimals, MonthMinLoggerChart monthMinPastChart) throws Exception {
		super(ID, decimals, monthMinPastChart);
	}

	@Override
	protected void update(int index, double newVal, long timestamp, boolean setRange) throws Exception {
		double oldVal;
		// An unset day (ts "0") starts at Double.MAX_VALUE, so any finite first reading replaces
		// it. data then holds the drop from the old value.
		if (!values[index].ts.equals("0")) 
			oldVal = Double.parseDouble(values[index].val);
		else
			oldVal = Double.MAX_VALUE;
		if (newVal<oldVal) {
			values[index] = new Value(newVal+"",timestamp+"");
			data[index] = (oldVal-newVal)+"";
			lastValue = values[index];
			saveToDB();
			drawValues(setRange);
		}
		
	}

	@Override
	protected double getTotal() {
		double min = Double.MAX_VALUE;
		boolean set = false;
		for(Value v : values) {
			double val = Double.parseDouble(v.val);
			if (val<min && !v.ts.equals("0")) {
				min = val;
				set = true;
			}
		}
		// With no day set, the result is 0 rather than MAX_VALUE.
		if (!set) min = 0;
		return min;
	}

}
