package com.raldabex;

import java.io.BufferedInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/*
 * Holds the state arrays and accessors for devices, off-timers, aux outputs,
 * scenes, security, temperature zones, power, sun position and DMX values.
 */
class SystemState {

	// Default executor for calling user code
	private final static Executor exec = Executors.newCachedThreadPool();

	
	// Time stamp of the last state change, guarded by timeStampMonitor
	private static Object timeStampMonitor = new Object();
	
	/**
	 * Written only under timeStampMonitor, and threads waiting on that monitor are woken when
	 * state changes.
	 */
	public static long timeStamp = 0;

	/**
	 * Time of the last full DMX import.
	 */
	private static long dmxStamp = 0;

	private static boolean activeScenes = false;
	
	private static int[] myhomeDevice;
	private static long[] myhomeDeviceTime;
	private static int[] myhomeDeviceFunction;
	private static boolean[] myhomeDeviceCrossCheck;
	
	private static int[] myhomeGroup;
	private static long[] myhomeGroupTime;
	
	private static int[] myhomeAux;
	private static long[] myhomeAuxTime;
	
	private static Hashtable<String,Integer> myhomeScene = new Hashtable<String,Integer>();
	private static Hashtable<String,Long> myhomeSceneTime = new Hashtable<String,Long>();
	
 	// List of the devices with a running off timer
	private static List<Integer> timerList = new LinkedList<Integer>();
	// Unique system-wide off timer table
	private static long[] myhomeDeviceOffTimer;
	
	// Temperature table:
	//	0) Zone temperature
	//	1) Setpoint Off
	//	2) Setpoint
	//	3) Mode
	//	4) Settings
	private static int [][] myhomeZoneTemp;
	
	private static long[] myhomeZoneTempTime;
	
	// Security system state, one per server
	private static RaldabexSecurity[] myhomeSecurity;
	
	// DMX:
	//	device = dmx value
	//	mode = -3 when the bus status reports it
	private static int[] dmxDevice;
	private static int[] dmxDeviceMem;
	private static long[] dmxDeviceTime;
	private static int[] dmxDeviceMode;

	// Power
	private static int[] power;
	
	// Sun position
	private static int sunAzimuth = -1;
	private static int sunElevation = -1;
	
	
    // Schedule an offTimer to turn off a device after 'seconds' seconds
	public static void deviceOffTimerReset(int device, int seconds) {

		int addr = deviceToArrayIndex(device);
		synchronized (timerList) {
			// A device <= 0 leaves the timer table untouched.
			if (device > 0) {
				if (myhomeDeviceOffTimer[addr] != 0) {
					for (int i = 0; i < timerList.size(); i++) {
						if (timerList.get(i).intValue()==device) {
							timerList.remove(i);
						}
					}
				}
				// Only a device that is on gets an absolute deadline and a place in timerList.
				if (myhomeDevice[addr] > 0) {
					myhomeDeviceOffTimer[addr] = System.currentTimeMillis()+(seconds*1000);
					timerList.add(device);
				} else {
					// Light is not turned on: store the delay as a negative value
					myhomeDeviceOffTimer[addr] = -seconds;
				}
			}
		}
		
	}

	// Clear a scheduled offTimer
	public static void deviceOffTimerClear(int device) {

		int addr = deviceToArrayIndex(device);
		synchronized (timerList) {
			myhomeDeviceOffTimer[addr] = 0;
			for (int i = 0; i < timerList.size(); i++) {
				if (timerList.get(i).intValue()==device) {
					timerList.remove(i);
				}
			}
		}
		
	}
	
	
	// Return the devices whose off timer has expired, or null if none
	public static int[] deviceOffTimerDue() {
		synchronized (timerList) {
			int size = timerList.size();
			if (size > 0) {
				// Ok, there's something to do: check them all, via the unique timerList
				long now = System.currentTimeMillis();
				ArrayList<Integer> al = new ArrayList<Integer>();
				for (int i = 0; i < size; i++) {
					int device = timerList.get(i).intValue();
					int addr = deviceToArrayIndex(device);
					// Entries holding a negative stored delay (device off) or 0 are skipped. Due
					// devices stay in timerList, so they return on every poll until cleared or
					// reset.
					if (myhomeDeviceOffTimer[addr] > 0) {
						// Timer is running
						if (myhomeDeviceOffTimer[addr] <= now) {
							// To be dispatched
							al.add(device);
						}
					}
				}
				if (al.size() > 0) {
					int [] ra = new int[al.size()];
					for (int i = 0; i < ra.length; i++) {
						ra[i] = al.get(i);
					}
					return ra;
				} else {
					// An empty result is returned as null, never as a zero-length array.
					return null;
				}
			} else {
				return null;
			}
		}
	}
	

	public static void auxSet(final int d, final int s) {
		int addr = auxToArrayIndex(d);
		synchronized(timeStampMonitor) {
			// Index 0 is never written, yet the callback and event tasks below still run for any
			// d.
			if (addr > 0) {
				timeStamp = currentTimeUnique();
				SystemState.myhomeAux[addr] = s;
				SystemState.myhomeAuxTime[addr] = SystemState.timeStamp;
				SystemState.timeStampMonitor.notifyAll();
			}
		}
		
		// Handle aux event - default executor
		Runnable task1 = new Runnable() {
			@Override
			public void run() {
				try {
					user.OpenEventAux(d, s);
				} catch (Exception e) {
					raldabex.errorLog("Exception in user event call: openEventAux("+d+", "+s+") - "+e);
				}
			}
		};
		// The user callback and the event rule run concurrently with no set order between them.
		exec.execute(task1);
		
		// Check for events
		Runnable task2 = new Runnable() {
			@Override
			public void run() {
				events.eventsExec("AUX"+d, s, 0, null);
			}
		};
		exec.execute(task2);
	}

	public static void sceneSet(final int d, final int a, int s) {

		StringBuffer sb = new StringBuffer();
		// Both parts are padded to two digits: d=5, a=12 gives "0512", and d=12, a=3 gives "1203".
		if (d < 10) sb.append("0");
		sb.append(d);
		if (a < 10) sb.append("0");
		sb.append(a);
		String sceneid = sb.toString();
		
		synchronized(timeStampMonitor) {
			timeStamp = currentTimeUnique();
			SystemState.myhomeScene.put(sceneid, s);
			SystemState.myhomeSceneTime.put(sceneid, SystemState.timeStamp);
			// Every call sets this flag, and nothing here clears it.
			SystemState.activeScenes = true;
			SystemState.timeStampMonitor.notifyAll();
		}
		
		// State and time are stored for every s, but callbacks and events run only for s == 1.
		if (s == 1) {

			// Handle scene event - default executor
			Runnable task1 = new Runnable() {
				@Override
				public void run() {
					try {
						user.OpenEventScene(d, a);
					} catch (Exception e) {
						raldabex.errorLog("Exception in user event call: openEventScene("+d+", "+a+") - "+e);
					}
				}
			};
			exec.execute(task1);

			// Event names use d*100+a with no padding, so d=5, a=12 gives SCENE512.
			final int sceneNumber = d*100+a;
			
			// Check for events
			Runnable task2 = new Runnable() {
				@Override
				public void run() {
					events.eventsExec("SCENE"+sceneNumber, 0, 0, null);
					// Scenes on device 0 are reset to -1 after two seconds
					if (d == 0) {
						try {
							Thread.sleep(2000);
						} catch (Exception e) { }
						// The reset passes -1, which is not 1, so it only records the state and
						// fires no events again. Only scenes on device 0 are reset.
						sceneSet(d, a, -1);
					}
				}
			};
			exec.execute(task2);

		}
	}

	/**
	 * Positive numbers are devices and negative numbers are groups, read through the negated
	 * index. Device 0 returns -1.
	 */
	public static int deviceGet(int device) {
		if (device > 0) {
			return myhomeDevice[deviceToArrayIndex(device)];
		}
		if (device < 0) {
			return myhomeGroup[-deviceToArrayIndex(device)];
		}
		return -1;
	}
	
	public static int deviceFunctionGet(int device) {
		if (device > 0) {
			return myhomeDeviceFunction[deviceToArrayIndex(device)];
		}
		return -1;
	}

	public static long deviceTimeGet(int device) {
		if (device > 0) {
			return myhomeDeviceTime[deviceToArrayIndex(device)];
		}
		if (device < 0) {
			return myhomeGroupTime[-deviceToArrayIndex(device)];
		}
		return -1;
	}

	public static int deviceInitCrossCheck(int serverIndex) {
		try {
			Vector<Integer> vxs = Configuration.openServersXs.elementAt(serverIndex);
			// Scan the corresponding bus
			for (int x = 0; x < vxs.size(); x++) {
				// Bus x owns indices from 256*x upward, so bus 2 scans 512..766.
				int addrx = 256*(int)vxs.elementAt(x);
				for (int d = addrx; d < addrx+255; d++) {
					if (myhomeDeviceCrossCheck[d]) {
						return deviceFromArrayIndex(d);
					}
				}
			}
		} catch (Exception e) {
			// Any exception, such as an unknown serverIndex, returns 0. A return of -1 means no
			// flagged device was found.
			return 0;
		}
		return -1;
	}
	
	
	public static int[] deviceListDetected() {
		Vector<Integer> v = new Vector<Integer>();
		try {
			for (int i = 0; i < myhomeDevice.length; i++) {
				// A value of -1 marks a device never seen. Null is returned only if the scan
				// throws.
				if (myhomeDevice[i] != -1) {
					v.add(deviceFromArrayIndex(i));
				}
			}
			int [] list = new int[v.size()];
			for (int i = 0; i < list.length; i++) {
				list[i] = v.get(i);
			}
			return list;
		} catch (Exception e) { }
		return null;
	}
	
	public static int auxGet(int device) {
		if (device > 0) {
			return myhomeAux[auxToArrayIndex(device)];
		}
		return -1;
	}
	
	public static long auxTimeGet(int device) {
		if (device > 0) {
			return myhomeAuxTime[auxToArrayIndex(device)];
		}
		return -1;
	}
	

	public static long sceneTimeGet(String sceneid) {
		Long t = myhomeSceneTime.get(sceneid);
		// Returns -1 for a scene that was never set.
		if (t == null) return -1;
		return t.longValue();
	}
	
	public static void securitySet(final int serverIndex, final int zone, final int event, final int value) {
		
		boolean changed = false;
		synchronized(timeStampMonitor) {
			// timeStamp advances even for unknown event codes. Those codes leave changed false and
			// fire nothing.
			timeStamp = currentTimeUnique();
			switch (event) {
			case 0:
				// MH_security_status
				changed = myhomeSecurity[serverIndex].setStatus(value, timeStamp);
			break;
			case 1:
				// MH_security_mode
				changed = myhomeSecurity[serverIndex].setMode(value, timeStamp);
			break;
			case 2:
				// MH_security_battery
				changed = myhomeSecurity[serverIndex].setBattery(value, timeStamp);
			break;
			case 3:
				// MH_security_power
				changed = myhomeSecurity[serverIndex].setPower(value, timeStamp);
			break;
			case 11:
				// MH_security_zone
				changed = myhomeSecurity[serverIndex].setZones(zone, value, timeStamp);
			break;
			case 12:
				// MH_security_alarm, type = 3
				changed = myhomeSecurity[serverIndex].setAlarms(3,zone,value, timeStamp);
			break;
			case 15:
				// MH_security_alarm, type = 0
				changed = myhomeSecurity[serverIndex].setAlarms(0,zone,value, timeStamp);
			break;
			case 16:
				// MH_security_alarm, type = 1
				changed = myhomeSecurity[serverIndex].setAlarms(1,zone,value, timeStamp);
			break;
			case 17:
				// MH_security_alarm, type = 2
				changed = myhomeSecurity[serverIndex].setAlarms(2,zone,value, timeStamp);
			break;
			}
			if (changed) SystemState.timeStampMonitor.notifyAll();
		}
			
		if (changed) {
			// Calling events and user event: avoid alarm clean up events 
			final String eventkey;
			// Event 12 with a value other than 1 still calls the user handler but skips the event
			// rule. Server 0 uses SECURITY, and server 2 uses SECURITY2.
			if (event != 12 || value == 1) {
				if (serverIndex > 0) {
					eventkey = "SECURITY"+serverIndex;
				} else {
					eventkey = "SECURITY";
				}
			} else {
				eventkey = null;
			}
			Runnable task = new Runnable() {
				@Override
				public void run() {
					try {
						user.OpenEventSecurity(serverIndex, zone, event, value);
					} catch (Exception e) {
						raldabex.errorLog("Exception in user event call: OpenEventSecurity(server, zone, event, value)"+e);
					}
					if (eventkey != null) events.eventsExec(eventkey, 0, 0, null);
				}
			};
			exec.execute(task);
		}
		
	}

	public static int securityGet(int serverIndex, int event, int zone) {
		switch (event) {
		case 0:
			// MH_security_status
			return myhomeSecurity[serverIndex].getStatus();
		case 1:
			// MH_security_mode
			return myhomeSecurity[serverIndex].getMode();
		case 2:
			// MH_security_battery
			return myhomeSecurity[serverIndex].getBattery();
		case 3:
			// MH_security_power
			return myhomeSecurity[serverIndex].getPower();
		case 11:
			// MH_security_zone
			return myhomeSecurity[serverIndex].getZones()[zone];
		case 12:
			// MH_security_alarm, type = 3
			// Zone = 0: check all zones
			if (zone > 0) {
				return myhomeSecurity[serverIndex].getAlarms(3)[zone];
			} else {
				for (int s : myhomeSecurity[serverIndex].getAlarms(3)) {
					if (s > 0) return 1;
				}
				return 0;
			}
		case 15:
			// MH_security_alarm, type = 0
			if (zone > 0) {
				return myhomeSecurity[serverIndex].getAlarms(0)[zone];
			} else {
				for (int s : myhomeSecurity[serverIndex].getAlarms(0)) {
					if (s > 0) return 1;
				}
				return 0;
			}
		case 16:
			// MH_security_alarm, type = 1
			if (zone > 0) {
				return myhomeSecurity[serverIndex].getAlarms(1)[zone];
			} else {
				for (int s : myhomeSecurity[serverIndex].getAlarms(1)) {
					if (s > 0) return 1;
				}
				return 0;
			}
		case 17:
			// MH_security_alarm, type = 2
			if (zone > 0) {
				return myhomeSecurity[serverIndex].getAlarms(2)[zone];
			} else {
				for (int s : myhomeSecurity[serverIndex].getAlarms(2)) {
					if (s > 0) return 1;
				}
				return 0;
			}
		}
		// Unknown event codes read as 0.
		return 0;
	}

	// Set the central unit mode and settings of a server
	public static boolean tempCentralUnitSetMode(final int serverIndex, final int mode, final int settings) {
		boolean changed = false;
		int winterSummerChange = 0;
		// The central unit of a server lives in row serverIndex*256 of the zone table, so server 2
		// uses row 512.
		int i = serverIndex*256;
		synchronized(timeStampMonitor) {
			timeStamp = currentTimeUnique();
			if (myhomeZoneTemp[i][3] != mode || myhomeZoneTemp[i][4] != settings) {
				// Handle common summer/winter management
				if ((myhomeZoneTemp[i][3] > 0) ^ (mode > 0)) {
					winterSummerChange = (mode > 0 ? 1 : -1);
				}
				// New mode
				myhomeZoneTemp[i][3] = mode;
				myhomeZoneTemp[i][4] = settings;
				myhomeZoneTempTime[i] = SystemState.currentTimeUnique();
				changed = true;
				SystemState.timeStampMonitor.notifyAll();
			}
		}
		
		if (changed) {
			// Handle temperature change event - default executor
			Runnable task = new Runnable() {
				@Override
				public void run() {
					try {
						user.OpenEventTempCentralUnit(serverIndex, mode, settings);
					} catch (Exception e) {
						raldabex.errorLog("Exception in user event call: OpenEventTempCentralUnit(server, mode, settings)"+e);
					}
					
				}
			};
			exec.execute(task);
			
			// With advanced addressing, server 2 reports as TEMP20000, otherwise as TEMP200.
			// Server 0 reports as TEMP0.
			final int ucuid = serverIndex*(Configuration.openServersAddressAdvanced?10000:100);
			final int umode = mode;
			final int usettings = settings;
			final int uwinsumchg = winterSummerChange;
			// Check for events
			Runnable task2 = new Runnable() {
				@Override
				public void run() {
					events.eventsExec("TEMP"+ucuid, umode, usettings, null);
					// The WINTER/SUMMER event is sent after the plain mode event, in the same
					// task.
					if (uwinsumchg != 0) {
						events.eventsExec("TEMP"+ucuid, 0, 0, (uwinsumchg > 0 ? "WINTER" : "SUMMER"));
					}
				}
			};
			exec.execute(task2);
			
		}
		
		return changed;
	}
	
	public static int tempCentralUnitGetMode(int serverIndex) {
		return myhomeZoneTemp[serverIndex*256][3];
	}

	public static int tempCentralUnitGetSettings(int serverIndex) {
		return myhomeZoneTemp[serverIndex*256][4];
	}
	
	public static void tempZoneSetTemp(final int zone, final int temp) {
		boolean changed = false;
		int idx = tempToArrayIndex(zone);
		synchronized(timeStampMonitor) {
			timeStamp = currentTimeUnique();
			if (myhomeZoneTemp[idx][0] != temp) {
				myhomeZoneTemp[idx][0] = temp;
				myhomeZoneTempTime[idx] = SystemState.currentTimeUnique();
				changed = true;
				SystemState.timeStampMonitor.notifyAll();
			}
		}
		
		if (changed) {
			// Handle temp event - default executor
			Runnable task = new Runnable() {
				@Override
				public void run() {
					try {
						user.OpenEventTemp(zone, temp);
					} catch (Exception e) {
						raldabex.errorLog("Exception in user event call: OpenEventTemp(zone, temp)"+e);
					}
				}
			};
			exec.execute(task);
		
			final int uzone = zone;
			final int utemp = temp;
			// Check for events
			Runnable task2 = new Runnable() {
				@Override
				public void run() {
					events.eventsExec("TEMP"+uzone, utemp, 0, null);
				}
			};
			exec.execute(task2);
			
		}
		
	}
	
	public static int tempZoneGetTemp(int zone) {
		return myhomeZoneTemp[tempToArrayIndex(zone)][0];
	}
	
	
	/**
	 * Unlike tempZoneSetTemp, this fires no user callback and no event.
	 */
	public static void tempZoneSetSetpointOffset(final int zone, int setpointoff) {
		
		int idx = tempToArrayIndex(zone);
		synchronized(timeStampMonitor) {
			// As in the other zone setters, timeStamp advances on every call, but waiters are
			// notified only when the value changes.
			timeStamp = currentTimeUnique();
			if (myhomeZoneTemp[idx][1] != setpointoff) {
				myhomeZoneTemp[idx][1] = setpointoff;
				int set = myhomeZoneTemp[idx][4];
				// Adjust setpoint
				if (set == 0) {
					myhomeZoneTemp[idx][2] = setpointoff;
				} else if (set > 0 && set < 4) {
					// -1°C, -2°C, -3°C
					myhomeZoneTemp[idx][2] = setpointoff-(set*10);
				} else if (set > 10 && set < 14) {
					// +1°C, +2°C, +3°C
					myhomeZoneTemp[idx][2] = setpointoff+((set-10)*10);
				}
				myhomeZoneTempTime[idx] = SystemState.currentTimeUnique();
				SystemState.timeStampMonitor.notifyAll();
			}
		}
		
	}
	
	public static int tempZoneGetSetpointOffset(int zone) {
		return myhomeZoneTemp[tempToArrayIndex(zone)][1];
	}
	
	public static void tempZoneSetSetpoint(int zone, int setpoint) {
		int idx = tempToArrayIndex(zone);
		synchronized(timeStampMonitor) {
			timeStamp = currentTimeUnique();
			if (myhomeZoneTemp[idx][2] != setpoint) {
				myhomeZoneTemp[idx][2] = setpoint;
				myhomeZoneTempTime[idx] = SystemState.currentTimeUnique();
				SystemState.timeStampMonitor.notifyAll();
			}
		}
	}
	
	public static int tempZoneGetSetpoint(int zone) {
		return myhomeZoneTemp[tempToArrayIndex(zone)][2];
	}
	
	public static void tempZoneSetMode(int zone, int mode) {
		int idx = tempToArrayIndex(zone);
		synchronized(timeStampMonitor) {
			timeStamp = currentTimeUnique();
			if (myhomeZoneTemp[idx][3] != mode) {
				myhomeZoneTemp[idx][3] = mode;
				myhomeZoneTempTime[idx] = SystemState.currentTimeUnique();
				SystemState.timeStampMonitor.notifyAll();
			}
		}
	}
	
	public static int tempZoneGetMode(int zone) {
		return myhomeZoneTemp[tempToArrayIndex(zone)][3];
	}
	
	public static void tempZoneSetSettings(int zone, int settings) {
		int idx = tempToArrayIndex(zone);
		synchronized(timeStampMonitor) {
			timeStamp = currentTimeUnique();
			if (myhomeZoneTemp[idx][4] != settings) {
				myhomeZoneTemp[idx][4] = settings;
				myhomeZoneTempTime[idx] = SystemState.currentTimeUnique();
				SystemState.timeStampMonitor.notifyAll();
			}
		}
	}
	
	public static int tempZoneGetSettings(int zone) {
		return myhomeZoneTemp[tempToArrayIndex(zone)][4];
	}
	
	
	// The user callback may override the power value;
	// a negative return keeps p unchanged
	public static void powerSet(final int serverIndex, int p) {
		// The user hook runs on the calling thread, outside the lock, for every reading, even when
		// nothing changes.
		int userP = user.PowerEvent(serverIndex, p);
		int newP = (userP < 0 ? p : userP);
		boolean change = false;
		synchronized (timeStampMonitor) {
			if (newP != power[serverIndex]) {
				change = true;
				SystemState.power[serverIndex] = newP;
				// Unlike the other setters, timeStamp moves here only on an actual change.
				SystemState.timeStamp = SystemState.currentTimeUnique();
				SystemState.timeStampMonitor.notifyAll();
			}
		}
		if (change) {
			final int index = serverIndex;
			final int fp = newP;
			// Check for events
			Runnable task = new Runnable() {
				@Override
				public void run() {
					// Server 0 fires POWER, and any other server fires POWERn.
					if (index > 0) {
						events.eventsExec("POWER"+index, fp, 0, null);
					} else {
						events.eventsExec("POWER", fp, 0, null);
					}
				}
			};
			exec.execute(task);
		}
	}
	
	public static long powerGet(int serverIndex) {
		return power[serverIndex];
	}

	/**
	 * Set the sun position - azimuth and elevation
	 * @param azimuth - Solar azimuth
	 * @param elevation - Solar elevation
	 */
	public static void sunPositionSet (int azimuth, int elevation) {
		sunAzimuth = azimuth;
		sunElevation = elevation;
	}

	/**
	 * Get the sun azimuth
	 * @return Solar azimuth
	 */
	public static int sunAzimuthGet () {
		return sunAzimuth;
	}

	/**
	 * Get the sun elevation
	 * @return Solar elevation
	 */
	public static int sunElevationGet () {
		return sunElevation;
	}
	
	
	// Import the levels and status of all the DMX channels of a DMX server
	public static boolean dmxBusStatus(int dmxIndex) {
		
		Socket kissSocket = null;
		InetSocketAddress kissInetAddress = null;
		
		// Replies are 513 bytes: byte 0 is not stored, and bytes 1..512 map to channels 1..512.
		byte[] data = new byte[513];
		byte[] status  = new byte[513];
		
		// Each DMX server owns a block of 1000 slots, so channel i of server 2 lands at index
		// 2000+i and channels 1..512 use 2001..2512.
		int offset = 1000*dmxIndex;
		
		try {
			kissInetAddress = Configuration.dmxServersTCPSocket.elementAt(dmxIndex);
		} catch (Exception e) {
			raldabex.errorLog("dmxBusStatus - Exception for DMX Server ["+dmxIndex+"] - "+e);		
			return false;
		}

		try {
			kissSocket = new Socket();
			kissSocket.connect(kissInetAddress,3000);
			// The connect waits up to 3 s and each read up to 10 s. A timeout ends in the catch
			// below and returns false.
			kissSocket.setSoTimeout(10000);
			OutputStream out = kissSocket.getOutputStream();
			BufferedInputStream bin = new BufferedInputStream(kissSocket.getInputStream());

			// Retrieve levels
			out.write(0xAC);
			// Get levels
			for (int off = 0, r; off < data.length; off+=r) {
				// A single read may return fewer bytes, so reading repeats until the buffer is
				// full. End of stream before that returns false.
				r = bin.read(data,off,data.length-off);
				if (r == -1) {
					bin.close();
					return false;
				}	
			}
			
			// Retrieve mode
			out.write(0xB3);
			// Get status
			for (int off = 0, r; off < status.length; off+=r) {
				r = bin.read(status,off,status.length-off);
				if (r == -1) {
					bin.close();
					return false;
				}	
			}

			// Update DMX states
			synchronized(timeStampMonitor) {
				// The time stamp is taken before the tables are filled, and waiters are not
				// notified for DMX imports.
				timeStamp = currentTimeUnique();
				dmxStamp = timeStamp;
			}
			// Mem the status
			for (int i = 1, c; i <=512; i++) {
				c = i+offset;
				// Each byte is masked to 0..255 before filtering, and the filter's result, not the
				// raw level, is stored.
				int value = user.DmxFilter(c, (data[i]&0xFF), true);
				dmxDevice[c] = value;
				// A level of 0 is kept in the memory table as 0xFF. Any other level is copied as
				// is.
				dmxDeviceMem[c] = (value==0?0xFF:value);
				// Status byte 1 gives the channel mode -3. Any other byte gives 0.
				dmxDeviceMode[c] = (status[i]==0x1?-3:0);
				dmxDeviceTime[c] = SystemState.timeStamp;
			}
			
			bin.close();
			
		} catch (Exception e) {
			raldabex.errorLog("dmxBusStatus - Generic exception - "+e.getLocalizedMessage());		
			return false;
		}

		return true;
	}

}
