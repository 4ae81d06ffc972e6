/*
 * Keeps a set of logger charts for each name, built by init as either a counter set (day, month
 * and year) or a range set (max, min and average for each of day, month and year), where each
 * current chart is linked to a past chart. update records a reading with the current time into
 * every chart of a name, refresh advances those charts in time, and clear resets their values; all
 * three look up the instance that init registered, so init must run first for that name. For range
 * sets, the charts of one period are grouped so they share an upper range equal to the largest
 * maximum among them. saveStat writes all chart values as one table, and saveLog appends the
 * latest reading of each name to a log file.
 */
package com.raldabex;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Vector;

class DataLogger {
	/**
	 * Field separator used by both saveStat and saveLog; it is a tab unless setCsvSeparator
	 * replaces it, and the change applies to every later save.
	 */
	static String csvSeparator = "\t";
	private String type;
	private AbstractLoggerChart[] charts;

	/**
	 * For each logger name, the groups of charts that must share one upper range; only range
	 * loggers add entries here.
	 */
	private static HashMap<String, Vector<AbstractLoggerChart[]>> alignMap = new HashMap<String, Vector<AbstractLoggerChart[]>>();
	/**
	 * Registry filled by init; update, refresh, clear and saveStat read from it and fail with a
	 * NullPointerException for a name that init never registered.
	 */
	private static HashMap<String, DataLogger> instances = new HashMap<String, DataLogger>();
	/**
	 * Latest reading per name as value and timestamp strings; init seeds "0","0" so saveLog can
	 * write a row before the first update.
	 */
	private static HashMap<String, AbstractLoggerChart.Value> lastValues= new HashMap<String, AbstractLoggerChart.Value>();

	/**
	 * The type is matched ignoring case, and any other type registers no instance but still seeds
	 * lastValues. Calling init again with the same name replaces the instance, and for a range
	 * name it appends further groups to the existing alignMap entry.
	 */
	public static void init(String type, String name, double counterUpperLimit, int decimals, int hourInterval) throws Exception{

		if(type.equalsIgnoreCase("counter")){
			// Each past chart is built first because the current chart takes it as a constructor
			// argument; past charts get null because they have no past of their own.
			DayCounterLoggerChart dayPastChart = new DayCounterLoggerChart(name+".counter.chart.day.past", counterUpperLimit, hourInterval, decimals, null);
			DayCounterLoggerChart dayChart = new DayCounterLoggerChart(name+".counter.chart.day", counterUpperLimit, hourInterval, decimals, dayPastChart);
			MonthCounterLoggerChart monthPastChart = new MonthCounterLoggerChart(name+".counter.chart.month.past", counterUpperLimit, decimals, null);
			MonthCounterLoggerChart monthChart = new MonthCounterLoggerChart(name+".counter.chart.month", counterUpperLimit, decimals, monthPastChart);
			YearCounterLoggerChart yearPastChart = new YearCounterLoggerChart(name+".counter.chart.year.past", Configuration.language, counterUpperLimit, decimals, null);
			YearCounterLoggerChart yearChart = new YearCounterLoggerChart(name+".counter.chart.year", Configuration.language, counterUpperLimit, decimals, yearPastChart);

			instances.put(name, new DataLogger(type.toLowerCase(), dayChart, monthChart, yearChart));

		}else if(type.equalsIgnoreCase("range")){

			DayMaxLoggerChart dayMaxPastChart = new DayMaxLoggerChart(name+".max.chart.day.past", hourInterval, decimals, null);
			DayMaxLoggerChart dayMaxChart = new DayMaxLoggerChart(name+".max.chart.day", hourInterval, decimals, dayMaxPastChart);
			DayMinLoggerChart dayMinPastChart = new DayMinLoggerChart(name+".min.chart.day.past", hourInterval, decimals, null);
			DayMinLoggerChart dayMinChart = new DayMinLoggerChart(name+".min.chart.day", hourInterval, decimals,  dayMinPastChart);
			DayAverageLoggerChart dayAveragePastChart = new DayAverageLoggerChart(name+".avg.chart.day.past", hourInterval, decimals,  null);
			DayAverageLoggerChart dayAverageChart = new DayAverageLoggerChart(name+".avg.chart.day", hourInterval, decimals,  dayAveragePastChart);

			MonthMaxLoggerChart monthMaxPastChart = new MonthMaxLoggerChart(name+".max.chart.month.past", decimals, null);
			MonthMaxLoggerChart monthMaxChart = new MonthMaxLoggerChart(name+".max.chart.month", decimals, monthMaxPastChart);
			MonthMinLoggerChart monthMinPastChart = new MonthMinLoggerChart(name+".min.chart.month.past", decimals, null);
			MonthMinLoggerChart monthMinChart = new MonthMinLoggerChart(name+".min.chart.month", decimals, monthMinPastChart);
			MonthAverageLoggerChart monthAveragePastChart = new MonthAverageLoggerChart(name+".avg.chart.month.past",decimals, null);
			MonthAverageLoggerChart monthAverageChart = new MonthAverageLoggerChart(name+".avg.chart.month", decimals, monthAveragePastChart);

			YearMaxLoggerChart yearMaxPastChart = new YearMaxLoggerChart(name+".max.chart.year.past", Configuration.language, decimals, null);
			YearMaxLoggerChart yearMaxChart = new YearMaxLoggerChart(name+".max.chart.year", Configuration.language, decimals, yearMaxPastChart);
			YearMinLoggerChart yearMinPastChart = new YearMinLoggerChart(name+".min.chart.year.past", Configuration.language, decimals, null);
			YearMinLoggerChart yearMinChart = new YearMinLoggerChart(name+".min.chart.year", Configuration.language, decimals, yearMinPastChart);
			YearAverageLoggerChart yearAveragePastChart = new YearAverageLoggerChart(name+".avg.chart.year.past", Configuration.language, decimals, null);
			YearAverageLoggerChart yearAverageChart = new YearAverageLoggerChart(name+".avg.chart.year", Configuration.language, decimals, yearAveragePastChart);

			// Only the current charts are stored; their past charts are reached through each
			// chart's pastChart field.
			instances.put(name, new DataLogger(type.toLowerCase(), 
					dayMaxChart, dayMinChart, dayAverageChart, 
					monthMaxChart, monthMinChart, monthAverageChart, 
					yearMaxChart, yearMinChart, yearAverageChart));

			// Each call groups the max, min and average charts of one period.
			keepAligned(name, dayMaxChart, dayMinChart, dayAverageChart);
			keepAligned(name, monthMaxChart, monthMinChart, monthAverageChart);
			keepAligned(name, yearMaxChart, yearMinChart, yearAverageChart);

			// Aligns once here so the charts share a scale before any update arrives.
			alignUpperRange(name);
		}
		lastValues.put(name, new AbstractLoggerChart.Value("0", "0"));

	}

	public static void setCsvSeparator(String sep){
		csvSeparator = sep;
	}

	/**
	 * Pushes display settings for every chart and its past chart; range charts also get
	 * per-statistic colours.
	 */
	private DataLogger(String type, AbstractLoggerChart... charts){
		this.type = type;
		this.charts = charts;

		for(AbstractLoggerChart c: this.charts){
			uiSetChart(c.chartID);
			if(c.pastChart != null)uiSetChartPast(c.pastChart.chartID);
			if(type.equals("range"))uiSetChartRange(c.chartID);
		}
	}

	/**
	 * Creates the name's vector on first use and then appends the group of charts.
	 */
	private static void keepAligned(String name, AbstractLoggerChart... charts){
		Vector<AbstractLoggerChart[]> v = alignMap.get(name);
		if(v == null){
			alignMap.put(name, new Vector<AbstractLoggerChart[]>());
			v = alignMap.get(name);
		}
		v.add(charts);
	}

	/**
	 * For each group, finds the largest getMaxValue and applies it to every chart in the group.
	 * Because upLim starts at 0, a group whose maxima are all zero or negative gets an upper range
	 * of 0. Example: maxima 12.5, 3 and 7 give all three charts 12.5.
	 */
	private static void alignUpperRange(String name){
		Vector<AbstractLoggerChart[]> v = alignMap.get(name);
		for(AbstractLoggerChart[] arr: v){
			double upLim = 0;
			for(AbstractLoggerChart c: arr){
				if(c.getMaxValue() > upLim)upLim = c.getMaxValue();
			}
			for(AbstractLoggerChart c: arr){
				c.setUpperRange(upLim);
			}
		}
	}

	public static void update(String name, double val) throws Exception{

		// One timestamp is taken so every chart of the name records the same time.
		long timestamp = System.currentTimeMillis();

		DataLogger d = instances.get(name);

		lastValues.put(name, new AbstractLoggerChart.Value(val+"", timestamp+""));

		for(AbstractLoggerChart c: d.charts){
			// If a chart rejects the update with IllegalArgumentException, its data after the
			// timestamp is erased and the update is tried once more; a second failure propagates
			// to the caller. The third argument tells the chart whether this is a counter logger.
			try{
				c.update(val, timestamp, d.type.equals("counter"));
			}catch(IllegalArgumentException e){
				c.eraseDataAfter(timestamp);
				c.update(val, timestamp, d.type.equals("counter"));
			}
		}

		// A new reading can change a maximum, so range groups are realigned after every update.
		if(d.type.equals("range"))alignUpperRange(name);
	}

	public static void refresh(String name) throws Exception{

		long timestamp = System.currentTimeMillis();
		DataLogger d = instances.get(name);

		for(AbstractLoggerChart c: d.charts){
			try{
				// Unlike update, a rejected refresh only erases the chart's data after the
				// timestamp and is not retried.
				c.refresh(timestamp);
			}catch(IllegalArgumentException e){
				c.eraseDataAfter(timestamp);
			}
		}
	}

	public static void clear(String name){

		DataLogger d = instances.get(name);

		for(AbstractLoggerChart c: d.charts){
			// Resets only the current charts listed for the name; past charts are not touched
			// here.
			c.resetChartValues();
		}

	}

	/**
	 * One output column for a name and statistic, holding the split values for each of the six
	 * periods. Periods start as null so a period that is never added ends up as N/A in the table.
	 */
	private static class StatColumn{
		HashMap<String, String[]> periods = new HashMap<String, String[]>(6);

		StatColumn(){
			periods.put("day", null);
			periods.put("day.past", null);
			periods.put("month", null);
			periods.put("month.past", null);
			periods.put("year", null);
			periods.put("year.past", null);
		}

		public void add(String period, String valuesString){
			periods.put(period, valuesString.split(","));
		}

	}

	/**
	 * Collects values from each listed name's charts into columns, then writes a header and blocks
	 * of rows for day, day.past, month, month.past, year and year.past, overwriting the file.
	 */
	public static void saveStat(String[] names, String path) throws IOException{

		LinkedHashMap<String, StatColumn> stat = new LinkedHashMap<String, StatColumn>();

		for(String name: names){

			DataLogger d = instances.get(name);

			for(AbstractLoggerChart c: d.charts){

				// The period is the chart ID's last segment and the column key is everything
				// before ".chart"; for example "temp.max.chart.day" gives period "day" and column
				// "temp.max". Past charts are read through pastChart, so their IDs are never split
				// here.
				String period = c.chartID.substring(c.chartID.lastIndexOf(".")+1);
				String name_type = c.chartID.substring(0, c.chartID.lastIndexOf(".chart"));

				StatColumn column = stat.get(name_type);
				if(column == null){
					column = new StatColumn();
					stat.put(name_type, column);
				}

				// A second name whose charts yield the same column key overwrites the earlier
				// values in that column.
				column.add(period, c.getValuesString());

				if(c.pastChart != null){
					column.add(period+".past", c.pastChart.getValuesString());
				}
			}
		}

		StringBuffer headerLine = new StringBuffer("Type"+csvSeparator+"index");

		for(String col: stat.keySet()){
			headerLine.append(csvSeparator);
			headerLine.append(col);
		}
		headerLine.append("\r\n");

		int maxDaySize = 0;
		// The day row count is the longest day array of any column.
		for(String col: stat.keySet()){
			int size = stat.get(col).periods.get("day").length;
			if(size > maxDaySize)maxDaySize = size;
		}

		StringBuffer[] dayLine = new StringBuffer[maxDaySize];
		// Hour step between day rows; for example 12 day values give 24/12 = 2, so rows are
		// labelled 0, 2, 4 up to 22.
		int intvl = 24/maxDaySize;

		for(int i=0; i<maxDaySize; i++){
			dayLine[i] = new StringBuffer("day"+csvSeparator+i*intvl);
			for(String col: stat.keySet()){
				dayLine[i].append(csvSeparator);
				// A null period or an array shorter than the row count throws here, and the cell
				// becomes N/A.
				try{
					dayLine[i].append(stat.get(col).periods.get("day")[i]);
				}catch(Exception e){
					dayLine[i].append("N/A");
				}
			}
			dayLine[i].append("\r\n");
		}

		StringBuffer[] dayPastLine = new StringBuffer[maxDaySize];
		for(int i=0; i<maxDaySize; i++){
			dayPastLine[i] = new StringBuffer("day.past"+csvSeparator+i*intvl);
			for(String col: stat.keySet()){
				dayPastLine[i].append(csvSeparator);
				try{
					dayPastLine[i].append(stat.get(col).periods.get("day.past")[i]);
				}catch(Exception e){
					dayPastLine[i].append("N/A");
				}
			}
			dayPastLine[i].append("\r\n");
		}

		// Month rows are fixed at 31, labelled 1 to 31; cells beyond a chart's array come out as
		// N/A.
		StringBuffer[] monthLine = new StringBuffer[31];
		for(int i=0; i<31; i++){
			monthLine[i] = new StringBuffer("month"+csvSeparator+(i+1));
			for(String col: stat.keySet()){
				monthLine[i].append(csvSeparator);
				try{
					monthLine[i].append(stat.get(col).periods.get("month")[i]);
				}catch(Exception e){
					monthLine[i].append("N/A");
				}
			}
			monthLine[i].append("\r\n");
		}

		StringBuffer[] monthPastLine = new StringBuffer[31];
		for(int i=0; i<31; i++){
			monthPastLine[i] = new StringBuffer("month.past"+csvSeparator+(i+1));
			for(String col: stat.keySet()){
				monthPastLine[i].append(csvSeparator);
				try{
					monthPastLine[i].append(stat.get(col).periods.get("month.past")[i]);
				}catch(Exception e){
					monthPastLine[i].append("N/A");
				}
			}
			monthPastLine[i].append("\r\n");
		}

		// Year rows are fixed at 12, labelled 1 to 12.
		StringBuffer[] yearLine = new StringBuffer[12];
		for(int i=0; i<12; i++){
			yearLine[i] = new StringBuffer("year"+csvSeparator+(i+1));
			for(String col: stat.keySet()){
				yearLine[i].append(csvSeparator);
				try{
					yearLine[i].append(stat.get(col).periods.get("year")[i]);
				}catch(Exception e){
					yearLine[i].append("N/A");
				}
			}
			yearLine[i].append("\r\n");
		}

		StringBuffer[] yearPastLine = new StringBuffer[12];
		for(int i=0; i<12; i++){
			yearPastLine[i] = new StringBuffer("year.past"+csvSeparator+(i+1));
			for(String col: stat.keySet()){
				yearPastLine[i].append(csvSeparator);
				try{
					yearPastLine[i].append(stat.get(col).periods.get("year.past")[i]);
				}catch(Exception e){
					yearPastLine[i].append("N/A");
				}
			}
			yearPastLine[i].append("\r\n");
		}

		newDirs(path);
		File csv = new File(path);
		BufferedWriter csvOut = new BufferedWriter(new FileWriter(csv));
		try{

		csvOut.write(headerLine.toString());

		for(int i=0; i<dayLine.length; i++){
			csvOut.write(dayLine[i].toString());
		}

		for(int i=0; i<dayPastLine.length; i++){
			csvOut.write(dayPastLine[i].toString());
		}

		for(int i=0; i<monthLine.length; i++){
			csvOut.write(monthLine[i].toString());
		}

		for(int i=0; i<monthPastLine.length; i++){
			csvOut.write(monthPastLine[i].toString());
		}

		for(int i=0; i<yearLine.length; i++){
			csvOut.write(yearLine[i].toString());
		}

		for(int i=0; i<yearPastLine.length; i++){
			csvOut.write(yearPastLine[i].toString());
		}

		csvOut.flush();
		}finally{
		csvOut.close();
		}

		// Makes the file writable by all users, not just the owner.
		csv.setWritable(true, false);
	}

	public static void saveLog(String[] names, String path, boolean timestamp) throws IOException{
		// Each call adds one row starting with the local time, followed by each name's last value
		// and, if timestamp is set, its stored millisecond timestamp.
		String now = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(System.currentTimeMillis());  
		StringBuffer line = new StringBuffer(now);
		StringBuffer header = new StringBuffer("time");

		for(String name: names){
			header.append(csvSeparator);
			header.append(name+".val");
			if(timestamp){
				header.append(csvSeparator);
				header.append(name+".ts");
			}

			line.append(csvSeparator);
			// Every name must have been passed to init, otherwise v is null and this throws.
			AbstractLoggerChart.Value v = lastValues.get(name);
			line.append(v.val);
			if(timestamp){
				line.append(csvSeparator);
				line.append(v.ts);
			}
		}
		header.append("\r\n");
		line.append("\r\n");
		newDirs(path);

		File csv = new File(path);
		// Existence is checked before opening because FileWriter in append mode creates the file;
		// the header is written only into a new file and is not checked against the columns of an
		// existing one.
		boolean exists = csv.exists();
		BufferedWriter csvOut = new BufferedWriter(new FileWriter(csv, true));
		try{

		if(!exists)csvOut.write(header.toString());
		csvOut.write(line.toString());

		csvOut.flush();
		}finally{
		csvOut.close();
		}
		csv.setWritable(true, false);
	}

	/**
	 * Splits the path on "/" and creates each directory except the last segment, which is the file
	 * name, one level at a time under the working directory so parents exist before children. Any
	 * failure is ignored, leaving the later file open to report the error.
	 */
	private static void newDirs(String pathname){
		String[] sa = pathname.split("/");
		File f = new File(".");
		for(int i=0; i<sa.length-1; i++){
			f = new File(f, sa[i]);
			try{
				if(!f.isDirectory())f.mkdir();
				f.setWritable(true, false);
			}catch(Exception e){}
		}
	}

	/*
	 * UI methods
	 */

	private void uiSetChart(String chart){
		// Display settings for a current-period chart: bordered bars without axis or notches.
		SystemState.uiSet(chart, "type", "bars");
		SystemState.uiSet(chart, "orientation","vertical");
		SystemState.uiSet(chart, "spacing", "40%");
		SystemState.uiSet(chart, "drawaxis", "false");
		SystemState.uiSet(chart, "axiscolor", "white");
		SystemState.uiSet(chart, "bgcolor", "transparent");
		SystemState.uiSet(chart, "barborder", "true");
		SystemState.uiSet(chart, "notchcolor", "transparent");
		SystemState.uiSet(chart, "barcolor", "#4876FF");
		SystemState.uiSet(chart, "baroffset", "-8%");
	}

	private void uiSetChartPast(String chart){
		// Past charts differ from current ones in spacing, bar offset, colour, border, notch
		// colour, and they draw the axis with labels.
		SystemState.uiSet(chart, "type", "bars");
		SystemState.uiSet(chart, "orientation","vertical");
		SystemState.uiSet(chart, "spacing", "50%");
		SystemState.uiSet(chart, "drawaxis", "true");
		SystemState.uiSet(chart, "axiscolor", "white");
		SystemState.uiSet(chart, "labelcolor", "white");
		SystemState.uiSet(chart, "bgcolor", "transparent");
		SystemState.uiSet(chart, "barborder", "false");
		SystemState.uiSet(chart, "notchcolor", "#708090");
		SystemState.uiSet(chart, "barcolor", "#63B8FF");
		SystemState.uiSet(chart, "baroffset", "16%");
	}

	private void uiSetChartRange(String chartID){
		// Average and max charts get their own bar colour; min charts keep the colour set in
		// uiSetChart.
		if(chartID.contains(".avg.chart.")){
			SystemState.uiSet(chartID, "barcolor", "#33FF66");
			SystemState.uiSet(chartID, "drawaxis", "false");
		}else if(chartID.contains(".max.chart.")){
			SystemState.uiSet(chartID, "barcolor", "#FF3300");
			SystemState.uiSet(chartID, "drawaxis", "false");
		}

	}
}
