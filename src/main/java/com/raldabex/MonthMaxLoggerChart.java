package com.raldabex;

class MonthMaxLoggerChart extends MonthRangeLoggerChart {

	protected MonthMaxLoggerChart(String ID, int decimals, MonthMaxLoggerChart monthMaxPastChart) throws Exception {
		super(ID, decimals, monthMaxPastChart);
	}

	/**
	 * Only a strictly higher reading replaces the day's entry; the first reading fills an unset day.
	 * data records the rise over the old maximum.
	 */
	@Override
	protected void update(int index, double newVal, long timestamp, boolean setRange) throws Exception {
		double oldVal = values[index].ts.equals("0") ? -Double.MAX_VALUE : Double.parseDouble(values[index].val);
		if (newVal>oldVal) {
			values[index] = new Value(newVal+"",timestamp+"");
			data[index] = (newVal-oldVal)+"";
			lastValue = values[index];
			saveToDB();
			drawValues(setRange);
		}
		
	}

	@Override
	protected double getTotal() {
		// Unset days are skipped. If no day is set, the total is 0.
		double max = -Double.MAX_VALUE;
		for(Value v : values) {
			double val = Double.parseDouble(v.val);
			if (val>max && !v.ts.equals("0")) max = val;
		}
		return max == -Double.MAX_VALUE ? 0 : max;
	}

}
