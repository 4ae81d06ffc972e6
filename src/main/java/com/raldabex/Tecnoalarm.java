/*
 * Reads per-server settings from a properties file, builds a driver for either a serial port or a
 * network address, and starts a background loop that polls an alarm panel and publishes what
 * changed. Each full poll cycle fetches system, zone, program and output status plus any new log
 * entries. It decodes their bit fields and writes a value under serverName-prefixed keys only when
 * it differs from the copy cached in the fields. A keypad press pauses the full poll for five
 * seconds, so only the display is refreshed meanwhile. The public command methods forward straight
 * to the driver.
 */
package com.raldabex;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class Tecnoalarm {
	/**
	 * The cached pool runs the polling loop and every events task; the loop never returns, so it
	 * holds one pool thread for the life of the object.
	 */
	private final Executor exec = Executors.newCachedThreadPool();
	/**
	 * Created at the end of initialize once all settings are valid; stays null if reading the file
	 * or any setting fails.
	 */
	private TecnoOut driver = null;
	private String serverName = null;
	private int userCode;
	private int pollingTimeMillis = 1000;
	private String commPort = null;
	private InetSocketAddress address = null;
	/**
	 * Sixteen-byte password used in network mode; set to null when no pass key is given or a
	 * serial port is configured.
	 */
	private byte[] pass = new byte[16];
	/**
	 * Set from the model prefix: zones selects the polling branches, programs and outputlines size
	 * the status requests, and logbuffer is the length at which the panel's log index wraps.
	 */
	private int zones = 0, programs = 0, outputlines = 0, logbuffer = 0;
	/**
	 * Time of the last keypad press, or 0 when none is pending; shared between the polling thread
	 * and keypad callers under this object's monitor.
	 */
	private long keypadTimestamp = 0;

	/**
	 * Every system flag starts at -1, which no decoded bit can equal, so the first successful poll
	 * writes all of them.
	 */
	private int systemStandby = -1;
	private int systemFault = -1;
	private int systemLowBattery = -1;
	private int systemNoPower = -1;
	private int systemTamper = -1;
	private int systemRadioFault = -1;
	private int systemDuress = -1;
	private int systemTechZoneOpen = -1;
	private int systemNormal = -1;
	private int systemMaintenance = -1;
	private int systemPanic = -1;
	private int systemIndoorSiren = -1;
	private int systemOutdoorSiren = -1;
	/**
	 * Indexed directly by zone number 1..512, leaving slot 0 unused; the program and output arrays
	 * do the same for 1..32. Because they start at 0, a status byte of 0 is not written until it
	 * first changes.
	 */
	private int[] zoneStatus = new int[513];
	private int[] programStatus = new int[33];
	private int[] outputStatus = new int[33];
	/**
	 * Last 32 display bytes shown; starts as all zeros.
	 */
	private byte[] virtualKeyboardDisplay = new byte[32]; 
	/**
	 * Stays -1 until the first log index is read, so entries logged before startup are not
	 * replayed.
	 */
	private int logIndex = -1;
	/**
	 * Time the last log entry was shown; the polling loop blanks log0 ten seconds after it.
	 */
	private long logTime = 0;
	
	/**
	 * Copies the name and runs initialize; its boolean result is ignored, so a failed setup leaves
	 * an object with no polling task and a null driver.
	 */
	public Tecnoalarm(String serverName) {
		this.serverName = new String(serverName);

		initialize();
	}
	
	private boolean initialize() {
		Properties p = new Properties();
		
		user.messageLog("RALDABEX ADDON MODULE - TECNOALARM TECNO OUT DRIVER - V.2.1.1");
		
		// A relative path, so the file is resolved against the process working directory; any read
		// error stops setup before any setting is applied.
		try (FileInputStream in = new FileInputStream(new File("tecnoalarm.ini"))) {
			p.load(in);
		} catch (Exception e) {
			user.errorLog("TECNO OUT DRIVER - CONFIGURATION - GENERIC EXCEPTION: " + e.getLocalizedMessage());
			return false;
		}
		
		try {
			// A missing or empty comm key selects network mode.
			commPort = p.getProperty(serverName+".comm", "");
			if(commPort.equals("")) {
				commPort = null;
			}
			
			if(commPort == null) {
				String ip = p.getProperty(serverName+".address", "");
				// The port defaults to 10002; a non-numeric value throws NumberFormatException and
				// an out-of-range one IllegalArgumentException, and both are caught below.
				String port = p.getProperty(serverName+".port", "10002");
				
				address = new InetSocketAddress(ip, Integer.parseInt(port));
				
				String passString = p.getProperty(serverName+".pass");
				if(passString != null) {
					passString = passString.trim();
					// Copies up to 16 characters, each cast down to its low 8 bits. charAt throws
					// past the end, so a short password is padded with zero bytes: "abc" gives
					// three character bytes and then 13 zeros. Characters beyond the sixteenth are
					// dropped.
					for(int i = 0; i < pass.length; i++) {
						try {pass[i] = (byte) passString.charAt(i);} catch (Exception e) {pass[i] = 0;}
					}
				} else {pass = null;}
			} else {
				address = null;
				pass = null;
			}
		} catch (Exception e) {
			user.errorLog("TECNO OUT DRIVER - CONFIGURATION - ADDRESS ERROR: " + e.getLocalizedMessage());
			return false;
		}
		
		// The model is lowercased and matched by prefix, so text after a known model name is
		// accepted; an unknown or missing model stops setup.
		String m = p.getProperty(serverName+".model", "").toLowerCase();
		if(m.startsWith("tp16-256")) {
			zones = 256 ;
			programs = 32;
			outputlines = 16;
			logbuffer = 3000;
		} else if(m.startsWith("tp8-64")) {
			zones = 64;
			programs = 8;
			outputlines = 8;
			logbuffer = 2000;
		} else if(m.startsWith("tp8-96")) {
			zones = 96;
			programs = 8;
			outputlines = 8;
			logbuffer = 2000;
		} else if(m.startsWith("tp16-512")) {
			zones = 512;
			programs = 32;
			outputlines = 32;
			logbuffer = 3000;
		} else {
			user.errorLog("TECNO OUT DRIVER - CONFIGURATION - MODEL NAME ERROR");
			return false;
		}
		
		try {
			// A missing code defaults to 0, and a missing polltime keeps the 1000 ms field value.
			userCode = Integer.parseInt(p.getProperty(serverName+".code", "0"));
			pollingTimeMillis = Integer.parseInt(p.getProperty(serverName+".polltime", Integer.toString(pollingTimeMillis)));
		} catch (Exception e) {
			user.errorLog("TECNO OUT DRIVER - CONFIGURATION - PARAMETER ERROR: " + e.getLocalizedMessage());
			return false;
		}
		
		
		// Network mode passes the address and password; serial mode passes only the port name.
		if(commPort == null) {
			driver = new TecnoOut(serverName, address, pass, userCode);
		} else {
			driver = new TecnoOut(serverName, commPort, userCode);
		}
		
		Runnable task = new Runnable() {
			public void run() {
				// abort ends the inner loop after any exception; connectionstatus -1 forces the
				// first online or offline write; logCleanTime records which logTime has already
				// been cleared.
				boolean abort = false;
				int connectionstatus = -1;
				long logCleanTime = 0;
				
				// Never exits: each pass connects, polls until something throws, disconnects, and
				// then waits ten seconds before trying again.
				while(true){
					if(abort) {
						user.errorLog("TECNO OUT DRIVER - RECONNECTING TO: " + serverName);
						abort = false;
					}
					driver.connect();
					while(abort == false) {
						try {
							boolean fullPoll;
							// Shares the lock with keypad. A full poll runs when no press is
							// pending or the last press is more than 5000 ms old; resetting the
							// field to 0 lets later checks skip the time comparison.
							synchronized(Tecnoalarm.this) {
								fullPoll = keypadTimestamp == 0 || System.currentTimeMillis() > keypadTimestamp + 5000;
								if(fullPoll) keypadTimestamp = 0;
							}
							if(fullPoll) {
								processSystemStatus(driver.requestSystemStatus());
								// larger models fall through to also poll the lower zone ranges
								switch(zones) {
								// Each request covers a block of 64 zones, from the top down: 512
								// zones need eight requests, 256 need four and 64 need one. The
								// 96-zone case is a single request for zones 1..96 and does not
								// fall through.
								case 512:
									processZoneStatus(driver.requestZoneStatus(449, 512), 449);
									processZoneStatus(driver.requestZoneStatus(385, 448), 385);
									processZoneStatus(driver.requestZoneStatus(321, 384), 321);
									processZoneStatus(driver.requestZoneStatus(257, 320), 257);
								case 256:
									processZoneStatus(driver.requestZoneStatus(193, 256), 193);
									processZoneStatus(driver.requestZoneStatus(129, 192), 129);
									processZoneStatus(driver.requestZoneStatus(65, 128), 65);
								case 64:
									processZoneStatus(driver.requestZoneStatus(1, 64), 1);
									break;
								case 96:
									processZoneStatus(driver.requestZoneStatus(1, 96), 1);
									break;
								}
								// Request sizes follow the model, for example 32 programs and 16
								// outputs when zones is 256.
								processProgramStatus(driver.requestProgramStatus(programs));
								processOutputStatus(driver.requestOutputStatus(outputlines));
								
								// Catches up on the entries added since the last read. Example:
								// logIndex 2995, new index 5 and logbuffer 3000 give delta -2990 +
								// 3000 = 10, so entries are requested from 10 down to 1 before the
								// index is advanced.
								int lognewindex = driver.requestLogIndex();
								if(logIndex == -1) {
									logIndex = lognewindex;
								} else if(lognewindex != logIndex) {
									int delta = lognewindex - logIndex;
									if(delta < 0) delta += logbuffer;
									for(int i = delta; i > 0; i--) {
										processLog(driver.requestLog(i));
									}
									logIndex = lognewindex;
								}
							}
							// Runs on every cycle, including while a recent keypad press
							// suppresses the full poll.
							processVirtualKeyboardStatus(driver.requestVirtualKeyboardStatus());
							
							// Once a new logTime is more than 10 s old, log0 is blanked a single
							// time; the two values then match until the next entry arrives.
							if(logCleanTime != logTime) {
								if(System.currentTimeMillis() > logTime + 10000) {
									logCleanTime = logTime;
									user.uiSet(serverName+"log0", "text", "");
								}
							}
							// Written only on a transition, not on every cycle.
							if(connectionstatus != 1) {
								connectionstatus = 1;
								SystemState.ioWrite(serverName+".connection", "online");
							}
							// An interrupt during this sleep also lands in the catch below and
							// forces a reconnect.
							Thread.sleep(pollingTimeMillis);
						} catch (Exception e) {
							// Any failure ends this connection, including a null reply, which the
							// process methods turn into a NullPointerException.
							abort = true;
						}
					}
					driver.disconnect();
					if(connectionstatus != 0) {
						connectionstatus = 0;
						SystemState.ioWrite(serverName+".connection", "offline");
					}
					
					// A fixed pause before reconnecting; an interrupt only shortens it.
					try {
						Thread.sleep(10000);
					} catch (Exception e) {}
				}
			}
		};

		exec.execute(task);
		
		return true;
	}
	
	/**
	 * Decodes fixed bits at byte offsets 14, 15, 17 and 20 of the reply; each flag is compared
	 * with its cached field and written as "0" or "1" only when it changes. A null reply throws so
	 * that the loop reconnects.
	 */
	private void processSystemStatus(byte status[]) throws Exception {
		int bit;
		
		if(status != null) {
			// All eight bits of byte 14 are used, one flag per mask from 0x01 to 0x80.
			bit = ((status[14] & 0x01) != 0) ? 1:0;
			if(bit != systemStandby) {
				systemStandby = bit;
				SystemState.ioWrite(serverName+".system.standby", Integer.toString(bit));
			}
			
			bit = ((status[14] & 0x02) != 0) ? 1:0;
			if(bit != systemFault) {
				systemFault = bit;
				SystemState.ioWrite(serverName+".system.fault", Integer.toString(bit));
			}
			
			bit = ((status[14] & 0x04) != 0) ? 1:0;
			if(bit != systemLowBattery) {
				systemLowBattery = bit;
				SystemState.ioWrite(serverName+".system.lowbattery", Integer.toString(bit));
			}
			
			bit = ((status[14] & 0x08) != 0) ? 1:0;
			if(bit != systemNoPower) {
				systemNoPower = bit;
				SystemState.ioWrite(serverName+".system.nopower", Integer.toString(bit));
			}
			
			bit = ((status[14] & 0x10) != 0) ? 1:0;
			if(bit != systemTamper) {
				systemTamper = bit;
				SystemState.ioWrite(serverName+".system.tamper", Integer.toString(bit));
			}

			bit = ((status[14] & 0x20) != 0) ? 1:0;
			if(bit != systemRadioFault) {
				systemRadioFault = bit;
				SystemState.ioWrite(serverName+".system.radiofault", Integer.toString(bit));
			}
	
			bit = ((status[14] & 0x40) != 0) ? 1:0;
			if(bit != systemDuress) {
				systemDuress = bit;
				SystemState.ioWrite(serverName+".system.duress", Integer.toString(bit));
			}
	
			bit = ((status[14] & 0x80) != 0) ? 1:0;
			if(bit != systemTechZoneOpen) {
				systemTechZoneOpen = bit;
				SystemState.ioWrite(serverName+".system.techzone", Integer.toString(bit));
			}
			
			bit = ((status[15] & 0x40) != 0) ? 1:0;
			if(bit != systemNormal) {
				systemNormal = bit;
				SystemState.ioWrite(serverName+".system.normal", Integer.toString(bit));
			}
	
			bit = ((status[17] & 0x02) != 0) ? 1:0;
			if(bit != systemMaintenance) {
				systemMaintenance = bit;
				SystemState.ioWrite(serverName+".system.maintenance", Integer.toString(bit));
			}
	
			bit = ((status[20] & 0x01) != 0) ? 1:0;
			if(bit != systemPanic) {
				systemPanic = bit;
				SystemState.ioWrite(serverName+".system.panic", Integer.toString(bit));
			}

			bit = ((status[20] & 0x02) != 0) ? 1:0;
			if(bit != systemIndoorSiren) {
				systemIndoorSiren = bit;
				SystemState.ioWrite(serverName+".system.indoorsiren", Integer.toString(bit));
			}
	
			bit = ((status[20] & 0x04) != 0) ? 1:0;
			if(bit != systemOutdoorSiren) {
				systemOutdoorSiren = bit;
				SystemState.ioWrite(serverName+".system.outdoorsiren", Integer.toString(bit));
			}
		} else {
			throw new NullPointerException();
		}
	}

	/**
	 * Zone bytes start at reply index 6 and the last 8 bytes carry none, so a reply of length L
	 * covers zones offset to offset+L-9. For example, a 72-byte reply at offset 1 maps bytes 6..69
	 * to zones 1..64.
	 */
	private void processZoneStatus(byte status[], int offset) throws Exception {
		int bit;
		
		if(status != null) {
			for(int i = offset; i < offset + status.length - 8; i++) {
				// Masking to 0..255 makes the value comparable with the stored unsigned status.
				int s = status[i - offset + 6] & 0x00FF;
				
				// When a byte changes, all eight keys for that zone are rewritten, not only the
				// bits that differ.
				if(s != zoneStatus[i]) {
					zoneStatus[i] = s;
					
					bit = ((s & 0x01) != 0) ? 1:0;
					SystemState.ioWrite(serverName+".zone."+i+".excluded", Integer.toString(bit));
					bit = ((s & 0x02) != 0) ? 1:0;
					SystemState.ioWrite(serverName+".zone."+i+".alarm", Integer.toString(bit));
					bit = ((s & 0x04) != 0) ? 1:0;
					SystemState.ioWrite(serverName+".zone."+i+".cablecutstatus", Integer.toString(bit));
					bit = ((s & 0x08) != 0) ? 1:0;
					SystemState.ioWrite(serverName+".zone."+i+".cablecutalarm", Integer.toString(bit));
					bit = ((s & 0x10) != 0) ? 1:0;
					SystemState.ioWrite(serverName+".zone."+i+".lowbattery", Integer.toString(bit));
					bit = ((s & 0x20) != 0) ? 1:0;
					SystemState.ioWrite(serverName+".zone."+i+".noradio", Integer.toString(bit));
					bit = ((s & 0x40) != 0) ? 1:0;
					SystemState.ioWrite(serverName+".zone."+i+".active", Integer.toString(bit));
					bit = ((s & 0x80) != 0) ? 1:0;
					SystemState.ioWrite(serverName+".zone."+i+".radiolearned", Integer.toString(bit));
				}
			}
		} else {
			throw new NullPointerException();
		}
	}

	/**
	 * Program i reads reply byte i+5 and the last 7 bytes carry none. A 40-byte reply gives i from
	 * 1 to 32, reading bytes 6..37.
	 */
	private void processProgramStatus(byte status[]) throws Exception {
		int bit;
		
		if(status != null) {
			for(int i = 1; i < status.length - 7; i++) {
				int s = status[i + 5] & 0x00FF;
				
				if(s != programStatus[i]) {
					programStatus[i] = s;
							
					// The low nibble holds the arming state; values 7..15 write no status key, but
					// the flag bits below are still written.
					switch(s & 0x0F) {
					case 0x00:
						SystemState.ioWrite(serverName+".program."+i+".status", "off");
						break;
					case 0x01:
						SystemState.ioWrite(serverName+".program."+i+".status", "preout");
						break;
					case 0x02:
						SystemState.ioWrite(serverName+".program."+i+".status", "out");
						break;
					case 0x03:
						SystemState.ioWrite(serverName+".program."+i+".status", "armed");
						break;
					case 0x04:
						SystemState.ioWrite(serverName+".program."+i+".status", "outpartial");
						break;
					case 0x05:
						SystemState.ioWrite(serverName+".program."+i+".status", "armedpartial");
						break;
					case 0x06:
						SystemState.ioWrite(serverName+".program."+i+".status", "endpartial");
						break;
					}
					
					bit = ((s & 0x10) != 0) ? 1:0;
					SystemState.ioWrite(serverName+".program."+i+".prealarm", Integer.toString(bit));
					bit = ((s & 0x20) != 0) ? 1:0;
					SystemState.ioWrite(serverName+".program."+i+".alarm", Integer.toString(bit));
					bit = ((s & 0x40) != 0) ? 1:0;
					SystemState.ioWrite(serverName+".program."+i+".alarmmemory", Integer.toString(bit));

					// Starts one asynchronous events call per changed program, so several changes
					// in one reply queue several tasks.
					eventsCall();
				}
			}
		} else {
			throw new NullPointerException();
		}
	}
	
	private void processOutputStatus(byte status[]) throws Exception {
		if(status != null) {
			// Same layout as programs, but only bit 0 of each byte is kept, so outputStatus holds
			// only 0 or 1.
			for(int i = 1; i < status.length - 7; i++) {
				int s = status[i + 5] & 0x0001;
				
				if(s != outputStatus[i]) {
					outputStatus[i] = s;
					SystemState.ioWrite(serverName+".output."+i+".status", Integer.toString(s));
				}
			}
		} else {
			throw new NullPointerException();
		}
	}
	
	private void processVirtualKeyboardStatus(byte display[]) throws Exception {
		if(display != null) {
			// Takes 32 bytes from reply index 6; copyOfRange pads with zeros when the reply is
			// shorter than 38 bytes. The two UI lines are rebuilt only when these bytes differ
			// from the stored copy.
			display = Arrays.copyOfRange(display, 6, 6 + 32);
			if(!Arrays.equals(display, virtualKeyboardDisplay)) {
				virtualKeyboardDisplay = display;
				
				StringBuffer sb = new StringBuffer();
				
				for(int i = 0; i < 16; i++) {
					sb.append((char) display[i]);
				}

				user.uiSet(serverName+"display1", "text", sb.toString());
				
				sb = new StringBuffer();
				
				for(int i = 16; i < 32; i++) {
					sb.append((char) display[i]);
				}
				
				user.uiSet(serverName+"display2", "text", sb.toString());
			}
		} else {
			throw new NullPointerException();
		}
	}

	/**
	 * The entry text runs from index 6 up to length-3, leaving out the last two bytes. The UI
	 * lines move down one place, dropping log20. The upper-cased entry then goes to log1, and to
	 * log0 cut to 48 characters plus "...", so a 60-character entry shows its first 48.
	 */
	private void processLog(byte[] data) throws Exception {
		long now = System.currentTimeMillis();
		StringBuffer sb = new StringBuffer();
		
		if(data != null) {
			for(int i = 6; i < data.length - 2; i++) {
				sb.append((char)data[i]);
			}
			String log = sb.toString();
			String logEntry = log.toUpperCase();
			
			// Works from the bottom up so each line is copied before it is overwritten; a copy
			// that throws is skipped and the others continue.
			for(int i = 20; i >= 2; i--) {
				try {user.uiSet(serverName+"log"+i, "text", user.uiGet(serverName+"log"+(i-1), "text"));} catch (Exception e) {}
			}
			user.uiSet(serverName+"log"+1, "text", logEntry);
			if(logEntry.length() > 48) {
				user.uiSet(serverName+"log0", "text", logEntry.substring(0, 48)+"...");
			} else {
				user.uiSet(serverName+"log0", "text", logEntry);
			}
			// Starts the 10 s timer after which the polling loop clears log0.
			logTime = now;
			// The security log receives the entry in its original case.
			raldabex.securityLog(serverName+" - "+log);
		} else {
			throw new NullPointerException();
		}
	}
	
	/**
	 * id must parse as an int key code. Stamping keypadTimestamp first pauses the full poll for 5
	 * s, and the reply to the key command refreshes the display at once. Returns -1 when the
	 * command and display update succeed, and 0 when parsing or anything after it throws.
	 */
	public int keypad(String id) {
		try {
			int key = Integer.parseInt(id);
			synchronized(this) {keypadTimestamp = System.currentTimeMillis();}
			processVirtualKeyboardStatus(driver.commandVirtualKeyboardKey(key));
			return -1;
		} catch (Exception e) {}

		return 0;
	}
	
	/**
	 * The program commands pass a mode code to the driver: 2 to arm, 0 to disarm, 5 partial, 4
	 * full. They run on the caller's thread, alongside the polling loop.
	 */
	public boolean programArm(int program) {
		return driver.commandProgram(program, 2);
	}

	public boolean programDisarm(int program) {
		return driver.commandProgram(program, 0);
	}

	public boolean programPartial(int program) {
		return driver.commandProgram(program, 5);
	}

	public boolean programFull(int program) {
		return driver.commandProgram(program, 4);
	}

	/**
	 * Zone commands send 0 to enable and 1 to disable; the output commands below send 1 for on and
	 * 0 for off.
	 */
	public boolean zoneEnable(int zone) {
		return driver.commandZone(zone, 0);
	}

	public boolean zoneDisable(int zone) {
		return driver.commandZone(zone, 1);
	}

	public boolean outputOn(int output) {
		return driver.commandOutput(output, 1);
	}

	public boolean outputOff(int output) {
		return driver.commandOutput(output, 0);
	}
	
	/**
	 * The key is "SECURITY" followed by serverName. The call runs on the pool so a slow handler
	 * does not delay polling, and any exception it throws is discarded.
	 */
	private void eventsCall() {
		String key = "SECURITY" + serverName;

		Runnable task = new Runnable() {
			public void run() {
				try {
					events.eventsExec(key, 0, 0, null);
				} catch (Exception e) {}
			}
		};

		exec.execute(task);
	}

	/**
	 * Holds 256 entries of 16-bit values, filled once by the static initializer when the class
	 * loads.
	 */
	static int crctable[] = new int[256];
	
	static {
		crctable[0x01] = 0xC0C1;
		crctable[0x02] = 0xC181;
		crctable[0x03] = 0x0140;
		crctable[0x04] = 0xC301;
		crctable[0x05] = 0x03C0;
		crctable[0x06] = 0x0280;
		crctable[0x07] = 0xC241;
		crctable[0x08] = 0xC601;
		crctable[0x09] = 0x06C0;
		crctable[0x0a] = 0x0780;
		crctable[0x0b] = 0xC741;
		crctable[0x0c] = 0x0500;
		crctable[0x0d] = 0xC5C1;
		crctable[0x0e] = 0xC481;
		crctable[0x0f] = 0x0440;
		crctable[0x10] = 0xCC01;
		crctable[0x11] = 0x0CC0;
		crctable[0x12] = 0x0D80;
		crctable[0x13] = 0xCD41;
		crctable[0x14] = 0x0F00;
		crctable[0x15] = 0xCFC1;
		crctable[0x16] = 0xCE81;
		crctable[0x17] = 0x0E40;
		crctable[0x18] = 0x0A00;
		crctable[0x19] = 0xCAC1;
		crctable[0x1a] = 0xCB81;
		crctable[0x1b] = 0x0B40;
		crctable[0x1c] = 0xC901;
		crctable[0x1d] = 0x09C0;
		crctable[0x1e] = 0x0880;
		crctable[0x1f] = 0xC841;
		crctable[0x20] = 0xD801;
		crctable[0x21] = 0x18C0;
		crctable[0x22] = 0x1980;
		crctable[0x23] = 0xD941;
		crctable[0x24] = 0x1B00;
		crctable[0x25] = 0xDBC1;
		crctable[0x26] = 0xDA81;
		crctable[0x27] = 0x1A40;
		crctable[0x28] = 0x1E00;
		crctable[0x29] = 0xDEC1;
		crctable[0x2a] = 0xDF81;
		crctable[0x2b] = 0x1F40;
		crctable[0x2c] = 0xDD01;
		crctable[0x2d] = 0x1DC0;
		crctable[0x2e] = 0x1C80;
		crctable[0x2f] = 0xDC41;
		crctable[0x30] = 0x1400;
		crctable[0x31] = 0xD4C1;
		crctable[0x32] = 0xD581;
		crctable[0x33] = 0x1540;
		crctable[0x34] = 0xD701;
		crctable[0x35] = 0x17C0;
		crctable[0x36] = 0x1680;
		crctable[0x37] = 0xD641;
		crctable[0x38] = 0xD201;
		crctable[0x39] = 0x12C0;
		crctable[0x3a] = 0x1380;
		crctable[0x3b] = 0xD341;
		crctable[0x3c] = 0x1100;
		crctable[0x3d] = 0xD1C1;
		crctable[0x3e] = 0xD081;
		crctable[0x3f] = 0x1040;
		crctable[0x40] = 0xF001;
		crctable[0x41] = 0x30C0;
		crctable[0x42] = 0x3180;
		crctable[0x43] = 0xF141;
		crctable[0x44] = 0x3300;
		crctable[0x45] = 0xF3C1;
		crctable[0x46] = 0xF281;
		crctable[0x47] = 0x3240;
		crctable[0x48] = 0x3600;
		crctable[0x49] = 0xF6C1;
		crctable[0x4a] = 0xF781;
		crctable[0x4b] = 0x3740;
		crctable[0x4c] = 0xF501;
		crctable[0x4d] = 0x35C0;
		crctable[0x4e] = 0x3480;
		crctable[0x4f] = 0xF441;
		crctable[0x50] = 0x3C00;
		crctable[0x51] = 0xFCC1;
		crctable[0x52] = 0xFD81;
		crctable[0x53] = 0x3D40;
		crctable[0x54] = 0xFF01;
		crctable[0x55] = 0x3FC0;
		crctable[0x56] = 0x3E80;
		crctable[0x57] = 0xFE41;
		crctable[0x58] = 0xFA01;
		crctable[0x59] = 0x3AC0;
		crctable[0x5a] = 0x3B80;
		crctable[0x5b] = 0xFB41;
		crctable[0x5c] = 0x3900;
		crctable[0x5d] = 0xF9C1;
		crctable[0x5e] = 0xF881;
		crctable[0x5f] = 0x3840;
		crctable[0x60] = 0x2800;
		crctable[0x61] = 0xE8C1;
		crctable[0x62] = 0xE981;
		crctable[0x63] = 0x2940;
		crctable[0x64] = 0xEB01;
		crctable[0x65] = 0x2BC0;
		crctable[0x66] = 0x2A80;
		crctable[0x67] = 0xEA41;
		crctable[0x68] = 0xEE01;
		crctable[0x69] = 0x2EC0;
		crctable[0x6a] = 0x2F80;
		crctable[0x6b] = 0xEF41;
		crctable[0x6c] = 0x2D00;
		crctable[0x6d] = 0xEDC1;
		crctable[0x6e] = 0xEC81;
		crctable[0x6f] = 0x2C40;
		crctable[0x70] = 0xE401;
		crctable[0x71] = 0x24C0;
		crctable[0x72] = 0x2580;
		crctable[0x73] = 0xE541;
		crctable[0x74] = 0x2700;
		crctable[0x75] = 0xE7C1;
		crctable[0x76] = 0xE681;
		crctable[0x77] = 0x2640;
		crctable[0x78] = 0x2200;
		crctable[0x79] = 0xE2C1;
		crctable[0x7a] = 0xE381;
		crctable[0x7b] = 0x2340;
		crctable[0x7c] = 0xE101;
		crctable[0x7d] = 0x21C0;
		crctable[0x7e] = 0x2080;
		crctable[0x7f] = 0xE041;
		crctable[0x80] = 0xA001;
		crctable[0x81] = 0x60C0;
		crctable[0x82] = 0x6180;
		crctable[0x83] = 0xA141;
		crctable[0x84] = 0x6300;
		crctable[0x85] = 0xA3C1;
		crctable[0x86] = 0xA281;
		crctable[0x87] = 0x6240;
		crctable[0x88] = 0x6600;
		crctable[0x89] = 0xA6C1;
		crctable[0x8a] = 0xA781;
		crctable[0x8b] = 0x6740;
		crctable[0x8c] = 0xA501;
		crctable[0x8d] = 0x65C0;
		crctable[0x8e] = 0x6480;
		crctable[0x8f] = 0xA441;
		crctable[0x90] = 0x6C00;
		crctable[0x91] = 0xACC1;
		crctable[0x92] = 0xAD81;
		crctable[0x93] = 0x6D40;
		crctable[0x94] = 0xAF01;
		crctable[0x95] = 0x6FC0;
		crctable[0x96] = 0x6E80;
		crctable[0x97] = 0xAE41;
		crctable[0x98] = 0xAA01;
		crctable[0x99] = 0x6AC0;
		crctable[0x9a] = 0x6B80;
		crctable[0x9b] = 0xAB41;
		crctable[0x9c] = 0x6900;
		crctable[0x9d] = 0xA9C1;
		crctable[0x9e] = 0xA881;
		crctable[0x9f] = 0x6840;
		crctable[0xa0] = 0x7800;
		crctable[0xa1] = 0xB8C1;
		crctable[0xa2] = 0xB981;
		crctable[0xa3] = 0x7940;
		crctable[0xa4] = 0xBB01;
		crctable[0xa5] = 0x7BC0;
		crctable[0xa6] = 0x7A80;
		crctable[0xa7] = 0xBA41;
		crctable[0xa8] = 0xBE01;
		crctable[0xa9] = 0x7EC0;
		crctable[0xaa] = 0x7F80;
		crctable[0xab] = 0xBF41;
		crctable[0xac] = 0x7D00;
		crctable[0xad] = 0xBDC1;
		crctable[0xae] = 0xBC81;
		crctable[0xaf] = 0x7C40;
		crctable[0xb0] = 0xB401;
		crctable[0xb1] = 0x74C0;
		crctable[0xb2] = 0x7580;
		crctable[0xb3] = 0xB541;
		crctable[0xb4] = 0x7700;
		crctable[0xb5] = 0xB7C1;
		crctable[0xb6] = 0xB681;
		crctable[0xb7] = 0x7640;
		crctable[0xb8] = 0x7200;
		crctable[0xb9] = 0xB2C1;
		crctable[0xba] = 0xB381;
		crctable[0xbb] = 0x7340;
		crctable[0xbc] = 0xB101;
		crctable[0xbd] = 0x71C0;
		crctable[0xbe] = 0x7080;
		crctable[0xbf] = 0xB041;
		crctable[0xc0] = 0x5000;
		crctable[0xc1] = 0x90C1;
		crctable[0xc2] = 0x9181;
		crctable[0xc3] = 0x5140;
		crctable[0xc4] = 0x9301;
		crctable[0xc5] = 0x53C0;
		crctable[0xc6] = 0x5280;
		crctable[0xc7] = 0x9241;
		crctable[0xc8] = 0x9601;
		crctable[0xc9] = 0x56C0;
		crctable[0xca] = 0x5780;
		crctable[0xcb] = 0x9741;
		crctable[0xcc] = 0x5500;
		crctable[0xcd] = 0x95C1;
		crctable[0xce] = 0x9481;
		crctable[0xcf] = 0x5440;
		crctable[0xd0] = 0x9C01;
		crctable[0xd1] = 0x5CC0;
		crctable[0xd2] = 0x5D80;
		crctable[0xd3] = 0x9D41;
		crctable[0xd4] = 0x5F00;
		crctable[0xd5] = 0x9FC1;
		crctable[0xd6] = 0x9E81;
		crctable[0xd7] = 0x5E40;
		crctable[0xd8] = 0x5A00;
		crctable[0xd9] = 0x9AC1;
		crctable[0xda] = 0x9B81;
		crctable[0xdb] = 0x5B40;
		crctable[0xdc] = 0x9901;
		crctable[0xdd] = 0x59C0;
		crctable[0xde] = 0x5880;
		crctable[0xdf] = 0x9841;
		crctable[0xe0] = 0x8801;
		crctable[0xe1] = 0x48C0;
		crctable[0xe2] = 0x4980;
		crctable[0xe3] = 0x8941;
		crctable[0xe4] = 0x4B00;
		crctable[0xe5] = 0x8BC1;
		crctable[0xe6] = 0x8A81;
		crctable[0xe7] = 0x4A40;
		crctable[0xe8] = 0x4E00;
		crctable[0xe9] = 0x8EC1;
		crctable[0xea] = 0x8F81;
		crctable[0xeb] = 0x4F40;
		crctable[0xec] = 0x8D01;
		crctable[0xed] = 0x4DC0;
		crctable[0xee] = 0x4C80;
		crctable[0xef] = 0x8C41;
		crctable[0xf0] = 0x4400;
		crctable[0xf1] = 0x84C1;
		crctable[0xf2] = 0x8581;
		crctable[0xf3] = 0x4540;
		crctable[0xf4] = 0x8701;
		crctable[0xf5] = 0x47C0;
		crctable[0xf6] = 0x4680;
		crctable[0xf7] = 0x8641;
		crctable[0xf8] = 0x8201;
		crctable[0xf9] = 0x42C0;
		crctable[0xfa] = 0x4380;
		crctable[0xfb] = 0x8341;
		crctable[0xfc] = 0x4100;
		crctable[0xfd] = 0x81C1;
		crctable[0xfe] = 0x8081;
		crctable[0xff] = 0x4040;
	}
}
