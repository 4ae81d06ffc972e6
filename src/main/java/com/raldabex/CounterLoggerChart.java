/*
 * Keeps a logger chart whose plotted quantity is the per-slot difference of a counter instead of
 * the raw readings. Alongside the inherited readings it holds a base reading for the slot before
 * the first one, plus a parallel array of delta strings that the subclass's updateDelta fills
 * after each reading is stored. toString produces, and loadFromDB parses, a four-field %-separated
 * form of this state. Update, reset and erase each save and redraw afterwards. Maxima are taken
 * across the chain of past charts, while totals cover only this chart.
 */
package com.raldabex;

abstract class CounterLoggerChart extends AbstractLoggerChart {
	// counter charts need the running deltas for each slot

	protected final double COUNTER_UPPER_LIMIT;
	
	/**
	 * Reading that precedes slot 0; shiftValues sets it to the past chart's lastValue.
	 */
	protected AbstractLoggerChart.Value baseValue;
	/**
	 * One delta string per slot, kept the same length as values and labels.
	 */
	protected String[] deltas;
	/**
	 * True until the first update after construction, which may seed the reference reading.
	 */
	protected boolean firstUpdate = true;
	
	protected CounterLoggerChart(String ID, String[] labels, double upperLimit, int decimals, CounterLoggerChart past) throws Exception {
		super(ID, labels, decimals, past);
		COUNTER_UPPER_LIMIT = upperLimit;
	}

	@Override
	protected void loadFromDB() throws Exception {
		String str = SystemState.varGet(chartSystemVariable);
		// With no stored variable the chart starts all-zero, with timestamps 0, which update
		// treats as unset.
		if (str == null || str.equals("")) {
			values = new AbstractLoggerChart.Value[labels.length];
			for (int i = 0; i < values.length; i++)
				values[i] = new AbstractLoggerChart.Value("0", "0");
			baseValue = new AbstractLoggerChart.Value("0", "0");
			deltas = new String[labels.length];
			for (int i = 0; i < values.length; i++)
				deltas[i] = "0";
			lastValue = new AbstractLoggerChart.Value("0", "0");
		}
		else {
			String[] fields = str.split("%");
			// Expected layout: v0&v1&v2%last%base%d0&d1&d2; any other field count is rejected.
			if (fields.length != 4) {
				throw new Exception("Chart loading error: invalid chart string - wrong fields number");
			}
			values = splitValues(fields[0]);
			lastValue = new AbstractLoggerChart.Value(fields[1]);
			baseValue = new AbstractLoggerChart.Value(fields[2]);
			deltas = fields[3].split("&");
			// On a length mismatch the fields are nulled before the throw, so a partly loaded
			// chart is not kept.
			if (labels.length != values.length || values.length != deltas.length) {
				values = null;
				baseValue = null;
				deltas = null;
				throw new Exception("Chart loading error: number of labels differs from number of values");
			}
		}
	}
	
	@Override
	protected String getValuesString() {
		return getDeltasString();
	}
	
	@Override
	protected double getMaxValue() {
		return getMaxDelta();
	}
	
	protected double getMaxDelta() {
		// Starts from the past chart's maximum, taken recursively over the whole chain, or from 0,
		// so the result is never below 0 and covers every linked period.
		double max = (pastChart == null ? 0 : ((CounterLoggerChart)pastChart).getMaxDelta()); 
		for (String d : deltas) {
			double dlt = Double.parseDouble(d);
			if (dlt > max)
				max = dlt;
		}
		return max;
	}
	
	@Override
	protected void resetChartValues() {
		super.resetChartValues();
		baseValue = new AbstractLoggerChart.Value("0", "0");
		deltas = new String[labels.length];
		for (int i = 0; i < values.length; i++)
			deltas[i] = new String("0");
		saveToDB();
		drawValues(true);
	}
	

	@Override
	public String toString() {
		// return the string representation of the chart 
		StringBuffer obj = new StringBuffer();
		int i;
		for (i = 0; i < values.length -1; i++) {
			obj.append(values[i].toString());
			obj.append("&");
		}
		obj.append(values[i].toString());
		obj.append("%");
		obj.append(lastValue.toString());
		obj.append("%");
		obj.append(baseValue.toString());
		obj.append("%");
		for (i = 0; i < deltas.length -1; i++) {
			obj.append(deltas[i]);
			obj.append("&");
		}
		obj.append(deltas[i]);
		return obj.toString();
	}
	
	@Override
	protected void copyValuesTo(AbstractLoggerChart to) throws Exception {
		super.copyValuesTo(to);
		((CounterLoggerChart)to).baseValue = baseValue;
		((CounterLoggerChart)to).deltas = new String[deltas.length];
		// deltas gets a new array, while baseValue is shared by reference with the target.
		for (int i = 0; i < deltas.length; i++)
			((CounterLoggerChart)to).deltas[i] = deltas[i];
	}
	
	@Override
	protected void shiftValues() throws Exception {
		super.shiftValues();
		// put the last value of the past chart in the base value
		baseValue = pastChart.lastValue;
	}
	
	protected String getDeltasString() {
		// used when plotting the chart
		if (deltas.length == 0) return "";
		// Each delta is parsed and passed through round, then joined with commas.
		StringBuffer deltasBuff = new StringBuffer();
		int i;
		for (i = 0; i < deltas.length - 1; i++) {
			deltasBuff.append(round(Double.parseDouble(deltas[i])));
			deltasBuff.append(",");
		}
		deltasBuff.append(round(Double.parseDouble(deltas[i])));
		return deltasBuff.toString();		
	}
	
	@Override
	protected synchronized void update(int index, double newVal, long timestamp, boolean setRange) throws Exception {
		refresh(timestamp);

		// Seeds the reference reading for this slot (baseValue for slot 0, otherwise the previous
		// slot) with newVal and timestamp 1 when it still holds the 0 placeholder. Example: a
		// first reading of 1500 into slot 3 with values[2] unset sets values[2] to (1500, 1).
		if (firstUpdate) {
			firstUpdate = false;
			if (index == 0) {
				if (baseValue.ts.equals("0"))
					baseValue = new AbstractLoggerChart.Value(newVal + "", "1");
			} else {
				if (values[index - 1].ts.equals("0"))
					values[index - 1] = new AbstractLoggerChart.Value(newVal + "", "1");
			}
		}

		values[index] = new AbstractLoggerChart.Value((newVal + ""), timestamp + "");
		// updateDelta runs after values[index] holds the new reading and before lastValue moves to
		// it.
		updateDelta(index);
		lastValue = values[index];
		saveToDB();
		drawValues(setRange);
	}
	
	@Override
	protected double getTotal() {
		// Sums the deltas of this chart only, unlike getMaxDelta, which includes past charts.
		double tot = 0;
		for (String d : deltas)
			tot += Double.parseDouble(d);
		return tot;
	}

	protected abstract void updateDelta(int i);
	
	@Override
	public synchronized void eraseDataAfter(long currentTime) throws Exception {
		// Clears every slot, together with its delta, whose timestamp is later than currentTime,
		// then does the same for lastValue and baseValue and recurses into the past chart. Seeded
		// references with timestamp 1 survive any currentTime of 1 or more.
		for (int i = 0; i < values.length; i++)
			if (Long.parseLong(values[i].ts) > currentTime) {
				values[i] = new AbstractLoggerChart.Value("0", "0");
				deltas[i] = "0";
			}
		if (Long.parseLong(lastValue.ts) > currentTime)
			lastValue = new AbstractLoggerChart.Value("0", "0");
		if (Long.parseLong(baseValue.ts) > currentTime)
			baseValue = new AbstractLoggerChart.Value("0", "0");
		if (pastChart != null)
			pastChart.eraseDataAfter(currentTime);
		saveToDB();
		drawValues(true);
	}
	
}
