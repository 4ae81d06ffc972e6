/*
 * Polls a weather station over Modbus and publishes its readings as IO values prefixed with the
 * server name. monitor reads the per-server options, fires startup events, then loops until
 * me.quit. Each poll reads 17 input registers and decodes temperature, three sun sensors, their
 * maximum as light, wind and rain, writing only values that changed beyond a small threshold. The
 * cached fields start at sentinel values so the first reply counts as a change, and online holds
 * the last connection state so "online" or "offline" is written once per transition.
 */
package com.raldabex;

public class Elsner
{


	private String 	commPort;
	private String 	serverName;

	private int 	unitModbusId = 1;

	private boolean	guiSupport = false;
	private boolean	startupEvents = false;

	private int		pollIntervalMillis = 30000;

	private int		temperature=-9999;
	private int		sunSouth=-9999;
	private int		sunEast=-9999;
	private int		sunWest=-9999;
	private int		light=-9999;
	private int		wind=-9999;
	private int		rain=-1;

	void monitor(int ioIndex, ioMonitor me)
	{
		int 		online = -1;

		SystemState.ioServersInitializedSet(ioIndex, false);
		serverName = Configuration.ioServersName.elementAt(ioIndex);
		commPort = Configuration.ioServersComm.elementAt(ioIndex);

		raldabex.messageLog("ioMonitor - started ["+serverName+"]");

		me.dispatcher=false;


		try
		{
			// Options are comma-separated key=value pairs, and a bare key means true; e.g.
			// "gui,pollinterval=10" enables the GUI and polls every 10000 ms. A malformed pair
			// stops parsing but keeps the options before it.
			String sa[] = Configuration.ioServersOptions.elementAt(ioIndex).split(",");
			for (int i = 0; i < sa.length; i++)
			{
				String sb[] = sa[i].split("=");
				String param = sb[0].trim().toLowerCase();
				String value = sb.length == 1 ? "true" : sb[1].trim().toLowerCase();

				if (param.equals("gui"))
				{
					guiSupport = value.equals("true");
				}
				else if (param.equals("pollinterval"))
				{
					pollIntervalMillis = Integer.parseInt(value) * 1000;
				}
				else if (param.equals("address"))
				{
					unitModbusId = Integer.parseInt(value);
				}
				else if (param.equals("startupevents"))
				{
					startupEvents = value.equals("true");
				}
			}
		}
		catch (Exception e)
		{
			raldabex.errorLog("ioMonitor - ioServersOption format error ["+serverName+"] - ignored");
		}

		try
		{
			user.IOStartupEvent(ioIndex);
		}
		catch (Exception e)
		{
			raldabex.errorLog("ioMonitor - Exception in user event call: IOStartupEvent("+ioIndex+") - "+e);
		}

		// Server 0 fires plain IOSTART and other servers IOSTART plus their index; IOSTART plus
		// the server name fires in every case.
		if (ioIndex>0)
		{
			events.eventsExec("IOSTART"+ioIndex,0,0,null);
		}
		else
		{
			events.eventsExec("IOSTART",0,0,null);
		}
		events.eventsExec("IOSTART"+serverName,0,0,null);


		while (!me.quit)
		{
			try
			{
				byte[] result = userBase.modbusReadInputRegisters(commPort, unitModbusId, 0, 17);

				// Only a reply whose first byte is 4 is decoded; anything else, including null,
				// marks the server offline.
				if (
						(result!=null) &&
						(result[0]==4)
					)
				{
					// Bytes 2-3 hold the temperature in tenths of a degree, cast to short so
					// readings below zero come out negative; e.g. 215 shows as 21.5 °C. A change
					// of one tenth is ignored.
					int data = (short)toInteger(result, 2);
					if (Math.abs(data - temperature) > 1)
					{
						temperature = data;
						// Until the first good reply sets online to 1, values only update the
						// cache unless startupevents is set.
						if (online==1 || startupEvents) ioWrite("temp", Integer.toString(data));
						if (guiSupport) SystemState.uiSet(serverName+"."+"temp", "text", temperature/10.0+" &deg;C");
					}
					data = toInteger(result, 4);
					if (data != sunSouth)
					{
						sunSouth = data;
						if (online==1 || startupEvents) ioWrite("light.south", Integer.toString(data));
					}
					data = toInteger(result, 6);
					if (data != sunEast)
					{
						sunEast = data;
						if (online==1 || startupEvents) ioWrite("light.east", Integer.toString(data));
					}
					data = toInteger(result, 8);
					if (data != sunWest)
					{
						sunWest = data;
						if (online==1 || startupEvents) ioWrite("light.west", Integer.toString(data));
					}
					// light is the brightest of the three sun readings.
					data = (sunEast > sunSouth ? sunEast : sunSouth);
					data = (sunWest > data ? sunWest : data);
					if (data != light)
					{
						light = data;
						if (online==1 || startupEvents) ioWrite("light", Integer.toString(data));
						if (guiSupport) SystemState.uiSet(serverName+"."+"light", "text", light+" KLux");
					}
					data = toInteger(result, 12);
					// Wind is in tenths of m/s and must move by more than 0.2 m/s to be reported.
					if (Math.abs(data - wind) > 2)
					{
						wind = data;
						if (online==1 || startupEvents) ioWrite("wind", Integer.toString(data));
						if (guiSupport) SystemState.uiSet(serverName+"."+"wind", "text", wind/10.0+" m/s");
					}
					// Rain uses only the low byte of the register at bytes 14-15.
					if (result[15] != rain)
					{	
						rain = result[15];
						if (online==1 || startupEvents) ioWrite("rain", Integer.toString(rain));
					}
					if (online != 1)
					{
						online = 1;
						ioWrite("connection", "online");
						SystemState.ioServersInitializedSet(ioIndex, true);
					}
				}
				else
				{
					if (online != 0)
					{
						online = 0;
						ioWrite("connection", "offline");
					}
				}
				// The heartbeat is stamped after every poll, good or bad, before sleeping.
				me.heartbeat = System.currentTimeMillis();
				Thread.sleep(pollIntervalMillis);
			}
			catch (Exception e)
			{
				// Any exception, including an interrupted sleep, stops the monitor rather than
				// retrying.
				raldabex.errorLog("ioMonitor - Exception in thread loop ["+serverName+"] - "+e.getLocalizedMessage());
				me.quit = true;
			}
		}


		// On exit the server is marked uninitialized and reported offline.
		SystemState.ioServersInitializedSet(ioIndex, false);
		raldabex.errorLog("ioMonitor - quit ["+serverName+"]");
		ioWrite("connection", "offline");
	}


	/**
	 * Publishes under "serverName.name" and logs the write when verbose or events logging is on.
	 */
	private void ioWrite(String name, String value)
	{

		String fullname = serverName+"."+name;

		SystemState.ioWrite(fullname, value);

		if (Configuration.verboseLog || Configuration.eventsLog)
		{
			raldabex.messageLog("P03 MONITOR: "+fullname+" = "+value);
		}
	}


	// Reads an unsigned 16-bit big-endian value
	private static int toInteger(byte[] data, int index)
	{
		// Masking with 0xFF keeps a byte of 0x80 or more from sign-extending into the high bits.
		int val = (0xFF & data[index]);

		val <<= 8;
		val += (0xFF & data[index+1]);

		return val;
	}

}
