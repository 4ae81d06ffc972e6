/*
 * Keeps a running average per month, where data[index] counts the readings folded into that month.
 */
package com.raldabex;

class YearAverageLoggerChart extends YearRangeLoggerChart {
	protected YearAverageLoggerChart(String ID,int lang,int decimals,YearAverageLoggerChart yearAveragePastChart) throws Exception {
		super(ID,lang,decimals,yearAveragePastChart);
	}
	@Override
	protected void update(int index,double newVal,long timestamp,boolean setRange) throws Exception {
		double oldVal = Double.parseDouble(values[index].val);
		double records = Double.parseDouble(data[index]);
		// Running mean: an average of 10 over 3 readings plus a reading of 14 gives (30 + 14) / 4
		// = 11 and a count of 4.
		double val = ((oldVal * records) + newVal) / (records + 1); 
		values[index] = new Value("" + val,"" + timestamp);
		data[index] = "" + (records + 1);
		lastValue = values[index];
		saveToDB();
		drawValues(setRange);
	}
	@Override
	protected double getTotal() {
		double avg = 0;
		double records = 0;
		for (int i = 0;i < values.length;i++) {
			// Each month's average is weighted by its reading count, so months without readings
			// add nothing; with no readings at all the total is 0.
			avg += Double.parseDouble(values[i].val) * Double.parseDouble(data[i]);
			records += Double.parseDouble(data[i]);
		}
		if (records != 0) {
			avg /= records;
		} else {
			avg = 0;
		}
		return avg;
	}
}
