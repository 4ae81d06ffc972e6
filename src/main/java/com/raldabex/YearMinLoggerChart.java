/*
 * Keeps the lowest reading per month; data[index] holds how far the latest new minimum fell below
 * the previous one, e.g. 8 then 5 stores 3.
 */
package com.raldabex;

class YearMinLoggerChart extends YearRangeLoggerChart {
	protected YearMinLoggerChart(String ID,int lang,int decimals,YearMinLoggerChart yearMinPastChart) throws Exception {
		super(ID,lang,decimals,yearMinPastChart);
	}
	@Override
	protected void update(int index,double newVal,long timestamp,boolean setRange) throws Exception {
		double oldVal;
		// An unset month (timestamp "0") compares against Double.MAX_VALUE, so it takes any first
		// reading.
		if (!values[index].ts.equals("0")) {
			oldVal = Double.parseDouble(values[index].val);
		} else {
			oldVal = Double.MAX_VALUE;
		}
		if (newVal < oldVal) {
			values[index] = new Value("" + newVal,"" + timestamp);
			data[index] = "" + (oldVal - newVal);
			lastValue = values[index];
			saveToDB();
			drawValues(setRange);
		}
	}
	@Override
	protected double getTotal() {
		double min = Double.MAX_VALUE;
		boolean set = false;
		for (Value v : values) {
			double val = Double.parseDouble(v.val);
			if (val < min && !v.ts.equals("0")) {
				min = val;
				set = true;
			}
		}
		// When every month is unset, the total is 0.
		if (!set) {
			min = 0;
		}
		return min;
	}
}
