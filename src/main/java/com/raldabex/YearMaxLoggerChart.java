package com.raldabex;

class YearMaxLoggerChart extends YearRangeLoggerChart {
	protected YearMaxLoggerChart(String ID,int lang,int decimals,YearMaxLoggerChart yearMaxPastChart) throws Exception {
		super(ID,lang,decimals,yearMaxPastChart);
	}
	@Override
	protected void update(int index,double newVal,long timestamp,boolean setRange) throws Exception {
		double oldVal = Double.parseDouble(values[index].val);
		if (newVal > oldVal) {
			values[index] = new Value("" + newVal,"" + timestamp);
			// data stores how much the new maximum exceeds the old one.
			data[index] = "" + (newVal - oldVal);
			lastValue = values[index];
			saveToDB();
			drawValues(setRange);
		}
	}
	@Override
	protected double getTotal() {
		// The maximum starts at 0, so a year of only negative values reports 0.
		double max = 0;
		for (Value v : values) {
			double val = Double.parseDouble(v.val);
			if (val > max) {
				max = val;
			}
		}
		return max;
	}
}
