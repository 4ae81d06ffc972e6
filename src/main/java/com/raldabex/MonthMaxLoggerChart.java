package com.raldabex;

class MonthMaxLoggerChart extends MonthRangeLoggerChart {

	protected MonthMaxLoggerChart(String ID, int decimals, MonthMaxLoggerChart monthMaxPastChart) throws Exception {
		super(ID, decimals, monthMaxPastChart);
	}

	/**
	 * Only a strictly higher reading replaces the day's entry. data records the rise over the old
	 * maximum.
	 */
	@Override
	protected void update(int index, double newVal, long timestamp, boolean setRange) throws Exception {
		double oldVal = Double.parseDouble(values[index].val);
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
		// Starts at 0, so a month of only negative readings reports 0.
		double max = 0.0D;
		for(Value v : values) {
			double val = Double.parseDouble(v.val);
			if (val>max) max = val;
		}
		return max;
	}

}
