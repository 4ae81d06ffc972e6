/*
 * Holds a channel value and its timestamp as strings and converts them to and from the text form
 * "val#ts". toString writes that form and the String constructor parses it back. The no-argument
 * constructor marks both fields "U".
 */
package com.raldabex;

class Value {
	final String val; // string representation of channel value
	final String ts; // timestamp in milliseconds

	static final String VAL_TS_SEPARATOR = "#";
	static final int VALUE_FIELDS = 2;

	Value(double val, long ts) {
		// The timestamp is stored as a decimal string, e.g. 1000L becomes "1000".
		this(Double.toString(val), ts + "");
	}

	Value(String val, String ts) {
		this.val = val;
		this.ts = ts;
	}

	Value() {
		val = "U";
		ts = "U";
	}

	Value(String value) throws Exception {
		// For example, "3.5#1000" yields val "3.5" and ts "1000". Input with no '#', or with a
		// second '#', throws. "3.5#" also throws, because split drops the trailing empty field.
		String val_ts[] = value.split(VAL_TS_SEPARATOR);

		if (val_ts.length == VALUE_FIELDS) {
			val = val_ts[0];
			ts = val_ts[1];
		} else
			throw new Exception("Value loading error: invalid value string - wrong fields number");
	} // Value(String)

	@Override
	public String toString() {
		StringBuffer value = new StringBuffer();

		value.append(val);
		value.append(VAL_TS_SEPARATOR);
		value.append(ts);

		return value.toString();
	} // toString()
} // Value.java ===================================================================================================================================
