/*
 * Keeps the highest reading per month; data[index] holds how far the latest new maximum rose above
 * the previous one, e.g. 12.5 then 15 stores 2.5.
 */
package com.raldabex;

class YearMaxLoggerChart extends YearRangeLoggerChart {
	protected YearMaxLoggerChart(String ID,int lang,int decimals,YearMaxLoggerChart yearMaxPastChart) throws Exception {
		super(ID,lang,decimals,yearMaxPastChart);
	}
	@Override
	protected void update(int index,double newVal,long timestamp,boolean setRange) throws Exception {
		// An unset month (timestamp "0") takes the first reading, also at or below zero.
		double oldVal = values[index].ts.equals("0") ? -Double.MAX_VALUE : Double.parseDouble(values[index].val);
		if (newVal > oldVal) {
			values[index] = new Value("" + newVal,"" + timestamp);
			data[index] = "" + (newVal - oldVal);
			lastValue = values[index];
			saveToDB();
			drawValues(setRange);
		}
	}
	@Override
	protected double getTotal() {
		double max = -Double.MAX_VALUE;
		for (Value v : values) {
			double val = Double.parseDouble(v.val);
			// Unset months (timestamp "0") are skipped, and if every month is unset the total is
			// 0.
			if (val > max && !v.ts.equals("0")) {
				max = val;
			}
		}
		return max == -Double.MAX_VALUE ? 0 : max;
	}
}
