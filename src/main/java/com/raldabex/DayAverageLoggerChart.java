/*
 * Day chart that keeps a running mean per slot in values and the number of samples behind it in
 * data. Grouped output and the total both weight each slot's mean by its count.
 */
package com.raldabex;

class DayAverageLoggerChart extends DayRangeLoggerChart {

	protected DayAverageLoggerChart(String ID, int interval, int decimals, DayAverageLoggerChart dayAveragePastChart) throws Exception{
		super(ID, interval, decimals,  dayAveragePastChart);
	}

	@Override
	protected void update(int index, double newVal, long timestamp, boolean setRange)throws Exception{
		double oldVal = Double.parseDouble(values[index].val);
		double records = Double.parseDouble(data[index]);

		// Example: a mean of 10 over 3 records plus a new value of 14 gives (30+14)/4 = 11, and
		// the count becomes 4.
		double val = (oldVal*records+newVal)/(records+1);

		values[index] = new Value(val+"", timestamp+"");
		data[index] = (records+1)+"";

		lastValue = values[index];
		// The chart is saved and redrawn on every sample.
		saveToDB();
		drawValues(setRange);
	}

	@Override
	protected String getValuesString(){
		if(interval == 1){
			return super.getValuesString();
		}

		// Combines interval consecutive slots into one count-weighted mean; for example an
		// interval of 3 gives 8 groups, and a group with no records reports 0.
		double[] dayValues = new double[24/interval];

		for(int i=0; i<dayValues.length; i++){
			dayValues[i]=0;
			double records = 0;
			for(int j=i*interval; j<i*interval+interval; j++){
				dayValues[i] += Double.parseDouble(values[j].val) * Double.parseDouble(data[j]);
				records += Double.parseDouble(data[j]);
			}
			if(records!=0){	
				dayValues[i] /= records;
			}else{
				dayValues[i] = 0;
			}
		}

		StringBuffer dltsBuff = new StringBuffer(round(dayValues[0])+"");

		for(int i=1; i<dayValues.length; i++){
			dltsBuff.append(",");
			dltsBuff.append(round(dayValues[i]));
		}

		return dltsBuff.toString();
	}

	@Override
	protected double getTotal(){
		// Count-weighted mean over all slots, or 0 when no records exist.
		double avg = 0;
		double records = 0;
		for(int i=0; i<values.length; i++){
			avg +=  Double.parseDouble(values[i].val)* Double.parseDouble(data[i]);
			records += Double.parseDouble(data[i]);
		}
		if(records!=0){
			avg /= records;
		}else{
			avg = 0;
		}
		return avg;
	}

}
