package com.raldabex;

import java.nio.ByteBuffer;

import org.apache.commons.codec.binary.Hex;

/**
 * Polls a Power-One (Aurora) photovoltaic inverter through the comm port named in ioServersComm and
 * publishes its state, grid power and energy as I/O values. Requests are 10 bytes (address, command,
 * 6 parameter bytes, CRC low, CRC high), answers 8 bytes (transmission state, global state, 4 data
 * bytes, CRC), with the CRC-16 of the X.25 line (polynomial 0x8408, start 0xFFFF, inverted).
 */
class PowerOne {
	private String serverName;
	private String commPort;
	// inverter address on the RS-485 line (2 out of the factory)
	private int address = 2;
	private boolean guiSupport = false;
	private int pollIntervalMillis = 30000;

	void monitor(int ioIndex, ioMonitor me) {
		int online = -1;

		SystemState.ioServersInitializedSet(ioIndex, false);
		serverName = Configuration.ioServersName.elementAt(ioIndex);
		commPort = Configuration.ioServersComm.elementAt(ioIndex);
		raldabex.messageLog("ioMonitor - started [" + serverName + "]");
		me.dispatcher = false;

		// Options as for the other io servers: gui, pollinterval (s), address.
		try {
			for (String option : Configuration.ioServersOptions.elementAt(ioIndex).split(",")) {
				String[] sa = option.split("=");
				String param = sa[0].trim().toLowerCase();
				String value = sa.length == 1 ? "true" : sa[1].trim().toLowerCase();
				if (param.equals("gui")) {
					guiSupport = value.equals("true");
				} else if (param.equals("pollinterval")) {
					pollIntervalMillis = Integer.parseInt(value) * 1000;
				} else if (param.equals("address")) {
					address = Integer.parseInt(value);
				}
			}
		} catch (Exception e) {
			raldabex.errorLog("ioMonitor - ioServersOption format error [" + serverName + "] - ignored");
		}

		try {
			user.IOStartupEvent(ioIndex);
		} catch (Exception e) {
			raldabex.errorLog("ioMonitor - Exception in user event call: IOStartupEvent(" + ioIndex + ") - " + e);
		}
		if (ioIndex > 0)
			events.eventsExec("IOSTART" + ioIndex, 0, 0, null);
		else
			events.eventsExec("IOSTART", 0, 0, null);
		events.eventsExec("IOSTART" + serverName, 0, 0, null);

		while (!me.quit) {
			try {
				byte[] state = request(50, 0);   // state: global state in byte 1
				byte[] power = request(59, 3);   // measure 3: grid power, W (float)
				byte[] day = request(78, 0);     // cumulated energy, period 0: today, Wh
				byte[] total = request(78, 5);   // cumulated energy, period 5: lifetime, Wh
				if (state != null && power != null && day != null && total != null) {
					long watts = Math.round(ByteBuffer.wrap(power, 2, 4).getFloat());
					long dayWh = ByteBuffer.wrap(day, 2, 4).getInt() & 0xffffffffL;
					ioWrite("state", Integer.toString(state[1] & 0xff), null);
					ioWrite("power", Long.toString(watts), watts + " W");
					ioWrite("energy.day", Long.toString(dayWh), dayWh / 1000.0 + " kWh");
					ioWrite("energy.total", Long.toString(ByteBuffer.wrap(total, 2, 4).getInt() & 0xffffffffL), null);
					if (online != 1) {
						online = 1;
						ioWrite("connection", "online", null);
						SystemState.ioServersInitializedSet(ioIndex, true);
					}
				} else if (online != 0) {
					// An inverter is silent at night; cached values stay.
					online = 0;
					ioWrite("connection", "offline", null);
				}
				me.heartbeat = System.currentTimeMillis();
				Thread.sleep(pollIntervalMillis);
			} catch (Exception e) {
				raldabex.errorLog("ioMonitor - Exception in thread loop [" + serverName + "] - " + e.getLocalizedMessage());
				me.quit = true;
			}
		}

		SystemState.ioServersInitializedSet(ioIndex, false);
		raldabex.errorLog("ioMonitor - quit [" + serverName + "]");
		ioWrite("connection", "offline", null);
	}

	// Returns the answer when it is complete, its CRC matches and its transmission state is 0 (OK).
	private byte[] request(int command, int parameter) throws Exception {
		byte[] frame = {(byte) address, (byte) command, (byte) parameter, 0, 0, 0, 0, 0, 0, 0};
		int crc = crc(frame, 8);
		frame[8] = (byte) crc;
		frame[9] = (byte) (crc >> 8);
		util.readComm(commPort, 0);
		if (util.writeComm(commPort, Hex.encodeHexString(frame)) != frame.length) return null;
		String s = util.readComm(commPort, 8);
		if (s == null || s.length() != 16) return null;
		byte[] answer = Hex.decodeHex(s.toCharArray());
		crc = crc(answer, 6);
		return (answer[0] == 0 && answer[6] == (byte) crc && answer[7] == (byte) (crc >> 8)) ? answer : null;
	}

	private static int crc(byte[] data, int length) {
		int crc = 0xffff;
		for (int i = 0; i < length; i++) {
			int b = data[i] & 0xff;
			for (int bit = 0; bit < 8; bit++, b >>= 1)
				crc = ((crc ^ b) & 1) != 0 ? (crc >>> 1) ^ 0x8408 : crc >>> 1;
		}
		return ~crc & 0xffff;
	}

	// Publishes a changed value; with option gui, text (when given) goes to the UI object of the same name.
	private void ioWrite(String name, String value, String text) {
		String fullname = serverName + "." + name;
		if (value.equals(SystemState.ioGet(fullname))) return;
		SystemState.ioWrite(fullname, value);
		if (guiSupport && text != null) SystemState.uiSet(fullname, "text", text);
		if (Configuration.verboseLog || Configuration.eventsLog)
			raldabex.messageLog("POWERONE MONITOR: " + fullname + " = " + value);
	}
}
