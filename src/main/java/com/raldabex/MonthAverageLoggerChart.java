/*
 * Keeps per-slot running averages for a monthly chart, storing each slot's average in values and
 * its sample count as text in data, and weights slots by count for the total.
 */
package com.raldabex;

class MonthAverageLoggerChart extends MonthRangeLoggerChart{

	protected MonthAverageLoggerChart(String ID,int decimals,MonthAverageLoggerChart monthAveragePastChart)throws Exception{

		super (ID,decimals,monthAveragePastChart);
	}

	/**
	 * Folds one sample into slot index: average 10 over 3 records plus 14 gives (30+14)/4 = 11 and
	 * a count of 4. It then calls saveToDB and drawValues.
	 */
	protected void update (int index,double newVal,long timestamp,boolean setRange)throws Exception{

		double val,oldVal,records;

		oldVal=Double.parseDouble (values [index].val);
		records=Double.parseDouble (data [index]);

		val=((oldVal*records)+newVal)/(records+1);

		values [index]=new Value (""+val,""+timestamp);
		data [index]=""+(records+1);

		lastValue=values [index];

		saveToDB ();
		drawValues (setRange);
	}

	/**
	 * Weights each slot by its count; with no records it returns 0 instead of dividing by zero.
	 */
	protected double getTotal (){

		int i;
		double avg=0,records=0;

		for (i=0;i<values.length;i++){

			avg+=Double.parseDouble (values [i].val)*Double.parseDouble (data [i]);
			records+=Double.parseDouble (data [i]);
		}

		if (records!=0)
			avg/=records;
		else
			avg=0;

		return avg;
	}
}
