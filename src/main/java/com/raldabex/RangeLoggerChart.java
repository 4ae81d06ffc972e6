/*
 * Keeps, beside the inherited per-label values and last value, a parallel string array with one
 * entry per label, and persists all three as one system-variable string: the values joined by "&",
 * then "%", the last value, "%", and the data entries joined by "&". loadFromDB parses that layout
 * or starts every slot at zero. Reset and erase clear slots, then save and redraw.
 */
package com.raldabex;

abstract class RangeLoggerChart extends AbstractLoggerChart {

	/**
	 * Same length and order as values; "0" marks an empty slot.
	 */
	protected String data[];

	protected RangeLoggerChart(String ID, String[] labels,
			int decimals, RangeLoggerChart dayMaxPastChart) throws Exception {
		super(ID, labels, decimals, dayMaxPastChart);
	}

	/**
	 * An unset or empty variable starts every slot at "0". Otherwise both lists must have one
	 * entry per label; if they don't, the arrays are set to null and loading fails.
	 */
	protected void loadFromDB() throws Exception {
		final String chartString = SystemState.varGet(chartSystemVariable);
		if ((chartString == null) || chartString.equals("")) {
			values = new Value[labels.length];
			for (int i = 0; i < values.length; ++i) {
				values[i] = new Value("0", "0");
			}
			data = new String[labels.length];
			for (int i = 0; i < data.length; ++i) {
				data[i] = "0";
			}
			lastValue = new Value("0", "0");
		} else {
			// For two labels, "v0&v1%L%d0&d1" gives fields "v0&v1", "L" and "d0&d1"; any other
			// number of "%" separators is rejected.
			final String[] fields = chartString.split("%");
			if (fields.length != 3) {
				throw new Exception("Chart loading error: invalid chart string - wrong fields number");
			}
			values = splitValues(fields[0]);
			lastValue = new Value(fields[1]);
			data = fields[2].split("&");
			if ((labels.length != values.length) || (labels.length != data.length)) {
				values = null;
				data = null; 
				throw new Exception("Chart loading error: number of labels differs from number of values");
			}
		}
	}

	/**
	 * The target is cast to RangeLoggerChart, so it must be one, with a data array at least as
	 * long as this one's.
	 */
	protected void copyValuesTo(AbstractLoggerChart to) throws Exception {
		super.copyValuesTo(to);
		for (int i = 0; i < data.length; ++i) {
			((RangeLoggerChart)to).data[i] = data[i];
		}
	}

	protected void resetChartValues() {
		super.resetChartValues();
		for (int i = 0; i < values.length; ++i) {
			data[i] = "0";
		}
		saveToDB();
		drawValues(true);
	}

	/* (non-Javadoc)
	 * @see com.raldabex.AbstractLoggerChart#toString()
	 */
	public String toString() {
		// Writes the layout loadFromDB parses. The last element of each list is appended after its
		// loop, so no trailing "&" is written; this assumes at least one label.
		final StringBuffer buffer = new StringBuffer();
		int i;
		for (i = 0; i < (values.length - 1); ++i) {
			buffer.append(values[i].toString());
			buffer.append("&");
		}
		buffer.append(values[i].toString());
		buffer.append("%");
		buffer.append(lastValue.toString());
		buffer.append("%");
		for (i = 0; i < (data.length - 1); ++i) {
			buffer.append(data[i].toString());
			buffer.append("&");
		}
		buffer.append(data[i].toString());
		return buffer.toString();
	}

	/* (non-Javadoc)
	 * @see com.raldabex.AbstractLoggerChart#eraseDataAfter(long)
	 */
	public void eraseDataAfter(long currentTime) throws Exception {
		// A slot stamped later than currentTime goes back to zero in both values and data. The
		// same cut is then applied down the chain of past charts before saving.
		for (int i = 0; i < values.length; ++i) {
			if (Long.parseLong(values[i].ts) > currentTime){
				values[i] = new Value("0", "0");
				data[i] = "0";
			}
		}
		if (Long.parseLong(lastValue.ts) > currentTime){
			lastValue = new Value("0", "0");
		}
		if (pastChart != null){
			pastChart.eraseDataAfter(currentTime);
		}
		saveToDB();
		drawValues(true);
	}
	
	
	
}
