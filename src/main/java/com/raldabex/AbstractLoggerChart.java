/*
 * Keeps one chart's per-label values, stores them as a string in a system variable, and pushes
 * labels, values, a total and a value range to a UI element through SystemState. The constructor
 * sets the axis labels, builds a number format with the requested decimal places, then calls the
 * subclass loadFromDB. refresh compares the last value's timestamp with a new time through the
 * subclass outOfDate. When that period has passed, it moves the values to the linked past chart
 * (or zeroes them), saves and redraws. Drawing and range updates walk down the pastChart chain, so
 * every linked chart gets the same upper bound.
 */
package com.raldabex;

import java.text.DecimalFormat;
import java.util.Date;
import java.util.GregorianCalendar;

public abstract class AbstractLoggerChart
{
    /**
     * Separates the serialized Value entries in the stored string; split treats it as a regex, and
     * "&" matches literally.
     */
    static final protected String VALUES_SEPARATOR = "&";
    static final protected String FIELDS_SEPARATOR = "%";

    /**
     * Key used by saveToDB and delete: the chart ID followed by "!".
     */
    protected final String chartSystemVariable;
    protected String chartID;

    /**
     * Its ts is what refresh compares against; while it is null, refresh does nothing.
     */
    protected Value lastValue;
    protected String[] labels;
    protected Value[] values;
    protected AbstractLoggerChart pastChart;
    protected final DecimalFormat valueFormat;

    protected AbstractLoggerChart(String ID, String[] labels, int decimals, AbstractLoggerChart pastChart) throws Exception
    {
        this.chartID = ID;
        this.chartSystemVariable = ID + "!";

        this.labels = labels;
        this.pastChart = pastChart;

        SystemState.uiSet(this.chartID, "axislabels", this.getLabelsString());

        // The pattern has one "#" per decimal: decimals 2 gives "#.##", so 3.14159 formats as
        // "3.14" and 3.0 as "3"; decimals 0 gives "#", which rounds to a whole number.
        StringBuffer format = new StringBuffer("#");
        if (decimals > 0)
        {
            format.append(".");
            for (int i = 0; i < decimals; i++)
                format.append("#");
        }
        this.valueFormat = new DecimalFormat(format.toString());

        // Runs last, once labels, pastChart and valueFormat are set, but before the subclass
        // constructor body and its field initializers.
        loadFromDB();
    }

    /**
     * Each entry must be "val#ts", so "5#100&7#200" gives two Values; an empty string yields one
     * empty entry, which the Value constructor rejects with an exception.
     */
    protected Value[] splitValues(String valuesStr) throws Exception
    // split the values string to Value array
    {
        String[] values = valuesStr.split(VALUES_SEPARATOR);

        Value[] ret = new Value[values.length];
        for (int i = 0; i < values.length; i++)
            ret[i] = new Value(values[i]);

        return ret;
    }

    protected abstract void loadFromDB() throws Exception;

    protected void saveToDB()
    // save the graph status to the database
    {
        SystemState.varSet(this.chartSystemVariable, this.toString());
    }

    public void delete()
    // erase the graph data from the database
    {
        // can't really delete the system variable - passing an empty string
        SystemState.varSet(this.chartSystemVariable, "");
    }

    public abstract String toString();

    public abstract void eraseDataAfter(long refTime) throws Exception;

    /**
     * Checks before linking, so on a label mismatch the exception leaves the previous link in
     * place.
     */
    public void setPastChart(AbstractLoggerChart pastChart) throws Exception
    {
        checkConsistency(this, pastChart);

        this.pastChart = pastChart;
    }

    /**
     * Needs a non-null pastChart. The copy must come first: the past chart receives the current
     * Value objects, and the reset then gives this chart a new array, leaving the copied values
     * untouched.
     */
    protected void shiftValues() throws Exception
    // shift present values to the past chart
    {
        // first copy the present values so they are put in the past
        copyValuesTo(this.pastChart);

        resetChartValues();
    }

    /**
     * Gives one zero Value, with timestamp "0", per label.
     */
    protected void resetChartValues()
    {
        // reset present values
        this.values = new Value[this.labels.length];
        for (int i = 0; i < this.values.length; i++)
            this.values[i] = new Value("0", "0");
    }

    protected abstract double getTotal();

    /**
     * The Value objects themselves are shared, not duplicated; their fields are final, so neither
     * chart can change the other's values.
     */
    protected void copyValuesTo(AbstractLoggerChart to) throws Exception
    // copy the values of this chart to another one
    {
        checkConsistency(this, to);

        to.values = new Value[this.values.length];
        for (int i = 0; i < this.values.length; i++)
            to.values[i] = this.values[i];

        to.lastValue = this.lastValue;
    }

    /**
     * Charts match only with the same number of labels and equal label strings in the same order.
     */
    static void checkConsistency(AbstractLoggerChart from, AbstractLoggerChart to) throws Exception
    {
        if (from.labels.length != to.labels.length)
            throw new Exception("Chart consistency error: the passed charts have different number of labels");

        for (int i = 0; i < from.labels.length; i++)
            if (!from.labels[i].equals(to.labels[i]))
                throw new Exception("Chart consistency error: the passed charts have different labels");
    }

    /**
     * Joins the formatted values with commas, e.g. values "1.4" and "2" with no decimals give
     * "1,2"; a non-numeric val throws NumberFormatException.
     */
    protected String getValuesString()
    {
        if (this.values.length == 0)
            return "";

        StringBuffer valuesBuff = new StringBuffer();
        int i;
        for (i = 0; i < this.values.length - 1; i++)
        {
            valuesBuff.append(round(Double.parseDouble(this.values[i].val)));
            valuesBuff.append(",");
        }
        valuesBuff.append(round(Double.parseDouble(this.values[i].val)));

        return valuesBuff.toString();
    }

    /**
     * Recurses down the past chain and starts from 0, so negative values never pull the maximum
     * below 0; e.g. values 3 and 8 with a past maximum of 10 give 10.
     */
    protected double getMaxValue()
    {
        double max = this.pastChart == null ? 0 : this.pastChart.getMaxValue();

        for (Value v : this.values)
        {
            double val = Double.parseDouble(v.val);
            if (val > max)
                max = val;
        }

        return max;
    }

    /**
     * Sets "0,max" on this chart and on every chart further down the chain.
     */
    protected void setUpperRange(double max)
    {
        SystemState.uiSet(this.chartID, "valuerange", "0," + round(max));

        if (this.pastChart != null)
            this.pastChart.setUpperRange(max);
    }

    protected String round(double val)
    {
        return this.valueFormat.format(val);
    }

    /**
     * Comma-joined labels, or "" when there are none.
     */
    protected String getLabelsString()
    {
        if (this.labels.length == 0)
            return "";

        StringBuffer labelsBuff = new StringBuffer();
        int i;
        for (i = 0; i < this.labels.length - 1; i++)
        {
            labelsBuff.append(this.labels[i]);
            labelsBuff.append(",");
        }
        labelsBuff.append(this.labels[i]);

        return labelsBuff.toString();
    }

    public synchronized void refresh(long ts) throws Exception
    // refresh the contents - the synchronized keyword makes sure the method is never executed by two threads at the same time
    {
        long lastTS;

        // A null lastValue throws NullPointerException here, which ends the call quietly; a
        // non-numeric ts throws NumberFormatException to the caller.
        try { lastTS = Long.parseLong(this.lastValue.ts);  }
        catch (NullPointerException e) { return; }

        // A lastValue timestamp of 0 or 1 leaves the chart unchanged.
        if (lastTS == 0 || lastTS == 1)
            return;

        Date lastDate = new Date(lastTS);
        GregorianCalendar lastCal = new GregorianCalendar();
        lastCal.setTime(lastDate);

        Date currDate = new Date(ts);
        GregorianCalendar currCal = new GregorianCalendar();
        currCal.setTime(currDate);

        // With a past chart, the values move there and the subclass updates that chart; otherwise
        // they are just zeroed.
        if (outOfDate(lastCal, currCal))
        {
            if (this.pastChart != null)
            {
                shiftValues();
                refreshPast(ts);
            }
            else
                resetChartValues();

            // Restarts the period at ts, so the next refresh measures from this time.
            this.lastValue = new Value("0", ts + "");

            saveToDB();
            drawValues(true);
        }
    }

    protected abstract void refreshPast(long ts) throws Exception;
    protected abstract boolean outOfDate(GregorianCalendar lastCal, GregorianCalendar currCal) throws Exception;
    protected abstract void update(int labelIndex, double val, long ts, boolean refresh) throws Exception;

    public abstract void update(double val, long ts, boolean refresh) throws Exception;

    /**
     * Immutable pair of value and timestamp, written as "val#ts".
     */
    protected static class Value
    // the structure that contains a value and a timestamp
    {
        final static String VAL_TS_SEPARATOR = "#";
        final static int VALUE_FIELDS = 2;

        final String val, ts;

        Value(String val, String ts)
        {
            this.val = val;
            this.ts = ts;
        }

        /**
         * Needs exactly two "#"-separated fields; "12#" splits to a single field because split
         * drops trailing empty strings, and so it throws.
         */
        Value(String value) throws Exception
        {
            String[] val_ts = value.split(VAL_TS_SEPARATOR);
            if (val_ts.length != VALUE_FIELDS)
                throw new Exception("Value loading error: invalid value string - wrong fields number");

            this.val = val_ts[0];
            this.ts = val_ts[1];
        }

        public String toString()
        {
            StringBuffer value = new StringBuffer();
            value.append(this.val);
            value.append(VAL_TS_SEPARATOR);
            value.append(this.ts);

            return value.toString();
        }
    }

    /**
     * Past charts are drawn with setRange false; only the calling chart computes the maximum over
     * the whole chain and passes it down through setUpperRange.
     */
    protected void drawValues(boolean setRange)
    {
        SystemState.uiSet(this.chartID, "values", this.getValuesString());

        SystemState.uiSet(this.chartID + ".total", "text", round(getTotal()) + "");

        if (this.pastChart != null)
            this.pastChart.drawValues(false);

        if (setRange)
            setUpperRange(getMaxValue());
    }
}
