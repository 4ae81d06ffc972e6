/*
 * Gives user automation code one static entry point into the running system. The rest of the
 * program calls the event hooks, and by default each hook does nothing or returns a fixed value.
 * The helper methods hand work to SystemState, raldabex, util, Configuration, Modbus or
 * PluginsWrapper and then may write a log line. Some helpers also change values on the way
 * through: openCommand turns a toggle request into a concrete command based on the device's
 * current state, tempZoneGetMode folds two raw codes into one signed ZONE_ result, and the DMX and
 * I/O helpers catch exceptions and return status codes instead. This class keeps no mutable state
 * of its own, so all device state lives in the classes it calls.
 */
package com.raldabex;

import java.net.InetAddress;
import java.util.Vector;

/**
 * Static facade for user code: the empty event hooks are the defaults, and the helpers forward to
 * SystemState, raldabex, util or Configuration. Most helpers write a "USERCODE:" line to the message
 * log when Configuration.userLog is set.
 */
public class userBase {
	/**
	 * getUserVersion returns this fixed text.
	 */
	private final static String VERSION = "No User Code";
	/**
	 * Central-unit mode codes. The values are not consecutive: OFF is 10, while the others run
	 * from 2 to 7.
	 */
	protected final static int CU_OFF=10;
	protected final static int CU_PROTECTION=2;
	protected final static int CU_MANUAL=3;
	protected final static int CU_HOLIDAY=4;
	protected final static int CU_STANDARD=5;
	protected final static int CU_VACATION=6;
	protected final static int CU_SCENARIO=7;
	/**
	 * Security item codes. ALARM_AUX is 12, which falls between ZONES (11) and ALARM_MASTER (15),
	 * so the set is not one contiguous range.
	 */
	public final static int SEC_STATUS=0;
	public final static int SEC_MODE=1;
	public final static int SEC_BATTERY=2;
	public final static int SEC_POWER=3;
	public final static int SEC_DELAY=4;
	public final static int SEC_SILENT=5;
	public final static int SEC_ZONES=11;
	public final static int SEC_ALARM_MASTER=15;
	public final static int SEC_ALARM_TAMPER=16;
	public final static int SEC_ALARM_PANIC=17;
	public final static int SEC_ALARM_AUX=12;
	/**
	 * Function codes for openCommand's function argument. Its log names SCENE, CEN, LIGHT, AUTOM
	 * and TEMP, and prints any other code as a bare number.
	 */
	final static public int UNDEF = -1;
	final static public int SCENE = 0;
	final static public int CEN = 15;
	final static public int LIGHT = 1;
	final static public int AUTOM = 2;
	final static public int POWER = 3;
	final static public int TEMP = 4;
	final static public int AUX = 9;
	/**
	 * openCommand replaces this value with a concrete command for LIGHT and AUTOM before anything
	 * is sent. It has the same value as NOCHANGE.
	 */
	final static public int TOGGLE = -2;
	final static public int OFF = 0;
	final static public int ON = 1;
	final static public int UP = 1;
	final static public int DOWN = 2;
	final static public int GOING_UP = 1;
	final static public int GOING_DOWN = 2;
	final static public int STABLE_UP = 3;
	final static public int STABLE_DOWN = 4;
	public final static int NOCHANGE = -2;
	public final static int UNKNOWN = -1;
	public final static int PAUSE = 2;
	public final static int PLAY = 3;
	/**
	 * dmxGet reports any channel value below -1 as -3, which is this value.
	 */
	public final static int MERGED = -3;
	/**
	 * Results of tempZoneGetMode. A negative result is the same mode read from the 2xx code range.
	 */
	public final static int ZONE_AUTO=1;
	public final static int ZONE_PROTECTION=2;
	public final static int ZONE_MANUAL=3;
	public final static int ZONE_OFFLOCAL=4;
	public final static int ZONE_PROTECTIONLOCAL=5;
	public final static int ZONE_OFF=10;

	public static String getUserVersion() { return VERSION; }
	/**
	 * Default hooks. Each has an empty body, so it never throws. Where a result is returned it is
	 * fixed: PowerEvent gives -1, CameraCommandEvent and virtualRemote give 0, UserTimerEvent and
	 * PBXCallEvent give true, WebRootRequestEvent gives null, and both userCommand forms give a
	 * marker string.
	 */
	public static void StartupEvent() throws Exception {};
	public static void OpenWebNetMonitorStartupEvent(int openserver) throws Exception {};
	public static void DmxStartupEvent(int dmxserver) throws Exception {};
	public static void IOStartupEvent(int ioserver) throws Exception {};
	public static void TimeEvent(long time) throws Exception {};
	public static void SunPositionEvent(int x, int y) throws Exception {};
	public static void OpenEventLight(int switchAddress, int command) throws Exception {};
	public static void OpenEventScene(int switchAddress, int command) throws Exception {};
	public static void OpenEventAutom(int switchAddress, int command) throws Exception {};
	public static void OpenEventAux(int switchAddress, int command) throws Exception {};
	public static void OpenEventSecurity(int function, int areaAddress, int pointAddress, int command) throws Exception {};
	public static void OpenEventTemp(int sensorAddress, int temperature) throws Exception {};
	public static void OpenEventTempCentralUnit(int cuAddress, int mode, int temperature) throws Exception {};
	public static void OpenEventFrame(int function, boolean response, String frame) throws Exception {};
	public static int PowerEvent(int threshold, int value) { return -1; };
	public static void DmxEvent(int channel, int value) throws Exception {};
	public static void IOEvent(String ioid, String value) throws Exception {};
	public static void SlimPowerEvent(int slimIndex, int state) throws Exception {};
	public static void CameraMotionEvent(String name, long timer) throws Exception {};
	public static int CameraCommandEvent(String name, String command, String parameters) { return 0; };
	public static void LocationEvent(long macId, InetAddress ip, int state) throws Exception {};
	public static void SlimStatusEvent(int slimIndex, int state) throws Exception {};
	public static void SlimVolumeEvent(int slimIndex, int volume) throws Exception {};
	public static void IREvent(boolean simulation, int irId, String irCode) throws Exception {};
	public static boolean UserTimerEvent(String name, boolean expired) throws Exception {return true;};
	public static boolean PBXCallEvent(String pbx, String from, String to) throws Exception {return true;};
	public static String WebRootRequestEvent(InetAddress ip, boolean secure, String user) throws Exception {return null;};
	public static void DaylightEvent(boolean daylight) throws Exception {};
	public static int virtualRemote(String name, String address) throws Exception {return 0;};
	public static String userCommand(String name, String param1) throws Exception {return "### userBase ###";};
	public static String userCommand(String name, String param1, String param2) throws Exception {return "### userBase ###";};
	public static void programTimerEvent(String name) throws Exception {};
	public static void SchedulerEvent(String groupname, String name) throws Exception {};

	//
	// Base methods
	//
	public static int DmxFilter(int channel, int origstate, boolean responserefresh) {return origstate;}
	/**
	 * Differs from cameraRecTriggerFull only in passing false as the last argument to
	 * SystemState.cameraRecTrigger and in its log label. The log line is written only if that call
	 * returns normally.
	 */
	public static void cameraRecTrigger(String camera, String source, int seconds) {SystemState.cameraRecTrigger(camera, source, seconds, false); if (Configuration.userLog) {StringBuffer sb = new StringBuffer("USERCODE: cameraRecTrigger - "); sb.append("CAMERA "); sb.append(camera); sb.append(" SOURCE "); sb.append(source); sb.append(" SECONDS "); sb.append(seconds); raldabex.messageLog(sb.toString()); } }
	public static void cameraRecTriggerFull(String camera, String source, int seconds) {SystemState.cameraRecTrigger(camera, source, seconds, true); if (Configuration.userLog) {StringBuffer sb = new StringBuffer("USERCODE: cameraRecTriggerFull - "); sb.append("CAMERA "); sb.append(camera); sb.append(" SOURCE "); sb.append(source); sb.append(" SECONDS "); sb.append(seconds); raldabex.messageLog(sb.toString()); } }
	/**
	 * Plain pass-through reads: no logging and no change to the value.
	 */
	public static boolean haActiveState(int function) {return SystemState.haActiveStateGet(function);}
	public static int deviceGet(int device) {return SystemState.deviceGet(device);}
	public static int deviceFunctionGet(int device) {return SystemState.deviceFunctionGet(device);}
	public static int auxGet(int function) {return SystemState.auxGet(function);}
	/**
	 * The four device off-timer helpers differ only in which SystemState method they call. Preset,
	 * reset and set log the seconds value; clear logs only the device.
	 */
	public static void deviceOffTimerClear(int device) {SystemState.deviceOffTimerClear(device); if (Configuration.userLog) {StringBuffer sb = new StringBuffer("USERCODE: deviceOffTimerClear - "); sb.append("DEVICE "); sb.append(device); raldabex.messageLog(sb.toString()); } }
	public static void deviceOffTimerPreset(int device, int value) {SystemState.deviceOffTimerPreset(device, value); if (Configuration.userLog) {StringBuffer sb = new StringBuffer("USERCODE: deviceOffTimerPreset - "); sb.append("DEVICE "); sb.append(device); sb.append(" SECONDS "); sb.append(value); raldabex.messageLog(sb.toString()); } }
	public static void deviceOffTimerReset(int device, int value) {SystemState.deviceOffTimerReset(device, value); if (Configuration.userLog) {StringBuffer sb = new StringBuffer("USERCODE: deviceOffTimerReset - "); sb.append("DEVICE "); sb.append(device); sb.append(" SECONDS "); sb.append(value); raldabex.messageLog(sb.toString()); } }
	public static void deviceOffTimerSet(int device, int value) {SystemState.deviceOffTimerSet(device, value); if (Configuration.userLog) {StringBuffer sb = new StringBuffer("USERCODE: deviceOffTimerSet - "); sb.append("DEVICE "); sb.append(device); sb.append(" SECONDS "); sb.append(value); raldabex.messageLog(sb.toString()); } }
	public static int tempCentralUnitGetMode(int function) {return SystemState.tempCentralUnitGetMode(function);}
	public static int tempCentralUnitGetSettings(int function) {return SystemState.tempCentralUnitGetSettings(function);}
	public static int securityGet(int function, int type, int area) {return SystemState.securityGet(function, type, area);}
	public static int tempZoneGetTemp(int sensor) {return SystemState.tempZoneGetTemp(sensor);}
	/**
	 * Returns SystemState.tempZoneGetSetpointOffset, which tempZoneGetOffset below treats as the
	 * base setpoint plus the offset.
	 */
	public static int tempZoneGetSetpoint(int sensor) {return SystemState.tempZoneGetSetpointOffset(sensor);}
	/**
	 * Example: an adjusted setpoint of 215 with a base SystemState.tempZoneGetSetpoint of 200
	 * gives an offset of 15.
	 */
	public static int tempZoneGetOffset(int sensor) {return SystemState.tempZoneGetSetpointOffset(sensor) - SystemState.tempZoneGetSetpoint(sensor);}
	public static int tempZoneGetMode(int sensor) {
		int mode = SystemState.tempZoneGetMode(sensor);
		// The zone's local setting is read as well, because a setting of 4 or 5 overrides the mode
		// code.
		int local = SystemState.tempZoneGetSettings(sensor);
		// Setting 4 gives ZONE_OFFLOCAL and setting 5 gives ZONE_PROTECTIONLOCAL, whatever the
		// mode is.
		switch (local) {
		case 4: return ZONE_OFFLOCAL;
		case 5: return ZONE_PROTECTIONLOCAL;
		default:
			// The 1xx mode codes map to positive ZONE_ values and the matching 2xx codes to the
			// negated values. For example, mode 210 gives -ZONE_MANUAL, which is -3.
			switch (mode) {
			case 111: return ZONE_AUTO;
			case 102: return ZONE_PROTECTION;
			case 110: return ZONE_MANUAL;
			case 103: return ZONE_OFF;
			case 211: return -ZONE_AUTO;
			case 202: return -ZONE_PROTECTION;
			case 210: return -ZONE_MANUAL;
			case 203: return -ZONE_OFF;
			}
		}
		// Any other mode gives -1, which is also the value of -ZONE_AUTO returned for mode 211.
		return -1;
	}
	/**
	 * A nonzero result from raldabex.irtransCommand is logged as OK.
	 */
	public static int irtransCommand(String irtransid, String command) {int r = raldabex.irtransCommand(irtransid, command); if (Configuration.userLog) {StringBuffer sb = new StringBuffer("USERCODE: irtransCommand - "); sb.append("IR "); sb.append(irtransid); sb.append(" COMMAND "); sb.append(command); sb.append(r!=0? " [OK]" : " [ERROR]"); raldabex.messageLog(sb.toString()); } return r; }
	/**
	 * Returns true only when daylightGet gives exactly 1. Any other value, including 0 or -1,
	 * gives false.
	 */
	public static boolean isDaylight() {if (SystemState.daylightGet() == 1) return true; else return false;}
	/**
	 * Both sun-time helpers pass the target time and the hourglass flag straight to util and
	 * return its result unchanged.
	 */
	public static long getNextSunrise(long target, boolean hourglass) {return util.getNextSunrise(target, hourglass);}
	public static long getNextSunset(long target, boolean hourglass) {return util.getNextSunset(target, hourglass);}
	/**
	 * UI state is stored and read by the pair of group and affected strings.
	 */
	public static void uiSet(String group, String affected, String status) {SystemState.uiSet(group, affected, status);}
	public static String uiGet(String group, String affected) {return SystemState.uiGet(group, affected);}
	public static void errorLog(String text) { raldabex.errorLog(text);}
	public static void messageLog(String text) { raldabex.messageLog(text);}
	/**
	 * An interrupt ends the wait early and the exception is swallowed. Because Thread.sleep clears
	 * the interrupt flag when it throws, the caller sees only a shorter sleep.
	 */
	public static void sleep(long ms) { try {Thread.sleep(ms);} catch (Exception e) {} }
	/**
	 * Returns raldabex.openCommand's result, but with 2 reported as 1. A negative device is logged as
	 * a group numbered -device.
	 */
	public static int openCommand(int function, int value, int device) {
		// -2 is TOGGLE. For LIGHT and AUTOM it is replaced from the device's current state before
		// the command is sent; for any other function, -2 is passed on as it is.
		if (value == -2) {
			if (function == LIGHT) {
				// A state of 0 sends 1 (ON). Any other state, such as a dimmer level, sends 0
				// (OFF).
				value = (SystemState.deviceGet(device) == 0) ? 1 : 0;
			} else if (function == AUTOM) {
				// States 1 and 2 (moving) send 0. State 3 sends 2 (DOWN) and state 4 sends 1 (UP).
				// For example, a shutter reading 4 is sent UP.
				switch(SystemState.deviceGet(device)) {
				case 2: case 1: value = 0; break;
				case 3: value = 2; break;
				case 4: value = 1; break;
				// Any other state, such as 0 or -1, sends 2 (DOWN).
				default: value = 2; break;
				}
			}
		}
		// The command is sent with the already-resolved value, so the log below shows the command
		// actually sent and not TOGGLE.
		int r = raldabex.openCommand(function, value, device, true);
		if (Configuration.userLog) {
			StringBuffer sb = new StringBuffer("USERCODE: openCommand - ");
			switch (function) {
			case SCENE: sb.append("SCENE "); break;
			case CEN: sb.append("CEN "); break;
			case LIGHT: sb.append("LIGHT "); break;
			case AUTOM: sb.append("AUTOM "); break;
			case TEMP: sb.append("TEMP "); break;
			default: sb.append(function); sb.append(" "); break;
			}
			sb.append("COMMAND: ");
			// A negative device number addresses a group. For example, -3 is logged as GROUP 3.
			if (device < 0) { sb.append("GROUP "); sb.append(-device); } 
			else {sb.append("DEVICE "); sb.append(device);}
			sb.append(" ");
			switch (value) {
			// This label appears only for functions other than LIGHT and AUTOM, because those two
			// never reach this point with -2.
			case TOGGLE: sb.append("TOGGLE"); break;
			case 0: sb.append("OFF"); break;
			// The same value 1 is labelled UP (OPEN) for shutters and ON for everything else.
			case 1: sb.append((function==AUTOM)?"UP (OPEN)":"ON"); break;
			case 2: sb.append("DOWN (CLOSE)"); break;
			default: sb.append("ACTION: ");sb.append(value);break;
			}
			// Any positive result counts as OK here, including 2, which is collapsed only after
			// logging.
			sb.append(r>0?" [OK]":" [ERROR]");
			raldabex.messageLog(sb.toString());
		}
		// Example: a result of 2 is logged as OK and returned as 1. A result of 0 or a negative
		// result is returned unchanged.
		return r==2?1:r;
	}
	public static int openTempCommand(int function, int zone, int mode, int value) {
		// Only a result of exactly 1 is logged as OK. The fixed 0 is passed to
		// raldabex.openTempCommand ahead of the true flag.
		int r = raldabex.openTempCommand(function, zone, mode, value, 0, true); if (Configuration.userLog) {StringBuffer sb = new StringBuffer("USERCODE: openTempCommand - "); sb.append("ACTION "); sb.append(function); sb.append(" DEVICE "); sb.append(zone); sb.append(" PARAM "); sb.append(mode); sb.append(" DATE "); sb.append(value); sb.append(r==1?" [OK]":" [ERROR]"); raldabex.messageLog(sb.toString()); } return r; }
	/**
	 * A null frame result is what marks the error in the log; the result is returned unchanged
	 * either way.
	 */
	public static String openFrameCommand(int function, String openMessage) {String r = raldabex.openFrameCommand(function, openMessage, true); if (Configuration.userLog) raldabex.messageLog("USERCODE: openFrameCommand - SERVER "+function+" FRAME "+openMessage+(r!=null?" [OK]":" [ERROR]")); return r; }
	/**
	 * The raw camera result is logged inside brackets, with no OK or ERROR wording.
	 */
	public static int cameraCommand(String function, String action, String camera) {int r = raldabex.cameraCommand(function, action, camera); if (Configuration.userLog) raldabex.messageLog("USERCODE: cameraCommand - CAMERA "+camera+" FUNCTION "+function+" ACTION "+action+" ["+r+"]"); return r; }
	/**
	 * The two camera mode helpers only change SystemState and log; they return no status.
	 */
	public static void cameraRecMode(String camera, boolean mode) {SystemState.cameraRecMode(camera, mode); if (Configuration.userLog) raldabex.messageLog("USERCODE: cameraRecMode - CAMERA "+camera+" RECORDING "+(mode?" ENABLED":" DISABLED"));}
	public static void cameraMode(String camera, boolean mode) {SystemState.cameraMode(camera, mode); if (Configuration.userLog) raldabex.messageLog("USERCODE: cameraMode - CAMERA "+camera+(mode?" ENABLED":" DISABLED"));}
	/**
	 * Both slimButton forms address the player by index or by name. A nonzero result is logged as
	 * OK and returned unchanged.
	 */
	public static int slimButton(int slimIndex, String button) {int r = raldabex.slimButton(slimIndex, button); if (Configuration.userLog) { StringBuffer sb = new StringBuffer("USERCODE: slimButton - "); sb.append("PLAYER "); sb.append(slimIndex); sb.append(" BUTTON "); sb.append(button); sb.append(r!=0?" [OK]":" [ERROR]"); raldabex.messageLog(sb.toString()); } return r;}
	public static int slimButton(String indexName, String button) {int r = raldabex.slimButton(indexName, button); if (Configuration.userLog) { StringBuffer sb = new StringBuffer("USERCODE: slimButton - "); sb.append("PLAYER "); sb.append(indexName); sb.append(" BUTTON "); sb.append(button); sb.append(r!=0?" [OK]":" [ERROR]"); raldabex.messageLog(sb.toString()); } return r;}
	/**
	 * Both slimCommand forms log the reply string inside brackets exactly as returned, including
	 * null.
	 */
	public static String slimCommand(int slimIndex, String command) {String r = raldabex.slimCommand(slimIndex, command); if (Configuration.userLog) { StringBuffer sb = new StringBuffer("USERCODE: slimCommand - "); sb.append("PLAYER "); sb.append(slimIndex); sb.append(" COMMAND "); sb.append(command); sb.append(" ["); sb.append(r); sb.append("]"); raldabex.messageLog(sb.toString()); } return r;}
	public static String slimCommand(String indexName, String command) {String r = raldabex.slimCommand(indexName, command); if (Configuration.userLog) { StringBuffer sb = new StringBuffer("USERCODE: slimCommand - "); sb.append("PLAYER "); sb.append(indexName); sb.append(" COMMAND "); sb.append(command); sb.append(" ["); sb.append(r); sb.append("]"); raldabex.messageLog(sb.toString()); } return r;}
	public static int wakeOnLan(String broadcast, String mac) {
		try {
			// Splits on runs of '.', ':' or '-'. The number of parts decides whether mac holds a
			// hardware address or a host name.
			String[] sa = mac.split("[.:-]+");
			switch (sa.length) {
			// Six parts are treated as a hardware address. The original, unsplit string goes to
			// util, with the broadcast address resolved first.
			case 6: InetAddress baddr = InetAddress.getByName(broadcast); return util.wakeOnLan(baddr, mac);
			// Four parts, as in a dotted IPv4 address, are resolved to an InetAddress and passed
			// to a different util.wakeOnLan overload.
			case 4: baddr = InetAddress.getByName(broadcast); InetAddress caddr = InetAddress.getByName(mac); return util.wakeOnLan(baddr, caddr);
			// Any other part count returns -1 without contacting the network.
			default: return -1;
			}
		} catch (Exception e) {
			// A failed name lookup, a null mac or an error from util all return -1.
			return -1;
		}
	}
	/**
	 * Logs only when both verboseLog and userLog are set. A length of 0 is logged as SKIP without
	 * the data.
	 */
	public static String readComm(String portname, int len) {String ret = util.readComm(portname, len); if (Configuration.verboseLog && Configuration.userLog) { StringBuffer sb = new StringBuffer("USERCODE: readSerialComm - "); sb.append("PORT "); sb.append(portname); if (len == 0) { sb.append(" SKIP");} else {sb.append(" LEN "); sb.append(len); sb.append(" DATA "); sb.append(ret);} raldabex.messageLog(sb.toString()); } return ret; }
	/**
	 * Uses the same double log gate as readComm. The returned code and the data are logged whether
	 * or not the write succeeded.
	 */
	public static int writeComm(String portname, String data) {int ret = util.writeComm(portname, data); if (Configuration.verboseLog && Configuration.userLog) { StringBuffer sb = new StringBuffer("USERCODE: writeSerialComm - "); sb.append("PORT "); sb.append(portname); sb.append(" RET "); sb.append(ret); sb.append(" DATA "); sb.append(data); raldabex.messageLog(sb.toString()); } return ret; }
	/**
	 * Returns 1 if SystemState accepts the value and 0 if it throws. The exception itself is not
	 * rethrown.
	 */
	public static int dmxSet(int channel, int value) {int ret; try {SystemState.dmxSet(channel, value); ret = 1;} catch (Exception e) {ret = 0;} if (Configuration.userLog) raldabex.messageLog("USERCODE: dmxSet - CHANNEL "+channel+" STATE "+value+(ret==1?" [OK]":" [ERROR]")); return ret; }
	/**
	 * All channels go to SystemState in one call, so one failure marks the whole batch 0.
	 */
	public static int dmxSet(int[] channels, int[] values) {int ret; try {SystemState.dmxSet(channels, values); ret = 1;} catch (Exception e) {ret = 0;} if (Configuration.userLog) {StringBuffer sb = new StringBuffer("USERCODE: dmxSet - "); sb.append("CHANNELS "); for(int i=0; i<channels.length; i++) {sb.append(channels[i]); sb.append(' ');} sb.append(" STATES "); for(int i=0; i<channels.length; i++) {sb.append(values[i]); sb.append(' ');} sb.append(ret==1?"[OK]":"[ERROR]"); raldabex.messageLog(sb.toString()); } return ret;}
	/**
	 * Switching on restores the level held in dmxMemGet for the channel, so the channel goes back
	 * to its remembered value rather than to full.
	 */
	public static int dmxOn(int channel) {int ret; try {int v = SystemState.dmxMemGet(channel); SystemState.dmxSet(channel, v); ret = 1;} catch (Exception e) {ret = 0;} if (Configuration.userLog) raldabex.messageLog("USERCODE: dmxOn - CHANNEL "+channel+(ret==1?" [OK]":" [ERROR]")); return ret; }
	/**
	 * Unlike the single-channel form, a failure here returns -1 instead of 0. Both are logged as
	 * ERROR.
	 */
	public static int dmxOn(int[] channels) {int ret; try {int[] v=new int[channels.length]; for(int i=0; i<channels.length; i++) {v[i] = SystemState.dmxMemGet(channels[i]);} SystemState.dmxSet(channels, v); ret = 1;} catch (Exception e) {ret = -1;} if (Configuration.userLog) {StringBuffer sb = new StringBuffer("USERCODE: dmxOn - "); sb.append("CHANNELS "); for(int i=0; i<channels.length; i++) {sb.append(channels[i]); sb.append(' ');} sb.append(ret==1?"[OK]":"[ERROR]"); raldabex.messageLog(sb.toString());} return ret; }
	/**
	 * Off is sent as the value -1, which dmxGet later passes back unchanged.
	 */
	public static int dmxOff(int channel) {int ret; try {SystemState.dmxSet(channel, -1); ret = 1;} catch (Exception e) {ret = 0;} if (Configuration.userLog) raldabex.messageLog("USERCODE: dmxOff - CHANNEL "+channel+(ret==1?" [OK]":" [ERROR]")); return ret; }
	/**
	 * The array form likewise returns -1 on failure, where the single-channel form returns 0.
	 */
	public static int dmxOff(int[] channels) {int ret; try {int[] s=new int[channels.length]; for(int i=0; i<channels.length; i++) s[i]=-1; SystemState.dmxSet(channels, s); ret = 1;} catch (Exception e) {ret = -1;} if (Configuration.userLog) {StringBuffer sb = new StringBuffer("USERCODE: dmxOff - "); sb.append("CHANNELS "); for(int i=0; i<channels.length; i++) {sb.append(channels[i]); sb.append(' ');} sb.append(ret==1?"[OK]":"[ERROR]"); raldabex.messageLog(sb.toString());} return ret;}
	/**
	 * A range with to below from returns -1 without calling SystemState. from equal to to is
	 * allowed and covers a single channel.
	 */
	public static int dmxMerge(int from, int to, boolean merge) {int ret; try {if (to < from) ret = -1; else {SystemState.dmxMerge(from, to, merge); ret = 1;}} catch (Exception e) {ret = 0;} if (Configuration.userLog) {StringBuffer sb = new StringBuffer("USERCODE: dmxMerge - "); sb.append((merge)?"MERGE":"UNMERGE"); sb.append(" CHANNELS "); sb.append(from); sb.append("-"); sb.append(to); sb.append(ret==1?"[OK]":"[ERROR]"); raldabex.messageLog(sb.toString());} return ret; }
	/**
	 * Returns 1 when SystemState accepts the merge change and 0 when it throws; the merge flag
	 * only picks MERGE or UNMERGE in the log.
	 */
	public static int dmxMerge(int[] channels, boolean merge) {int ret; try {SystemState.dmxMerge(channels, merge); ret = 1;} catch (Exception e) {ret = 0;} if (Configuration.userLog) {StringBuffer sb = new StringBuffer("USERCODE: dmxMerge - "); sb.append((merge)?"MERGE":"UNMERGE"); sb.append(" CHANNELS "); for(int i=0; i<channels.length; i++){sb.append(channels[i]); sb.append(' ');} sb.append(ret==1?"[OK]":"[ERROR]"); raldabex.messageLog(sb.toString());} return ret;}
	/**
	 * Values of -1 or above are returned as they are, and lower values collapse to -3. An
	 * exception also returns -1, the same as a channel that is off.
	 */
	public static int dmxGet(int channel) {try {int v=SystemState.dmxGet(channel); if (v >= -1) return v; else return -3;} catch (Exception e) {return -1;}}
	/**
	 * The DMX off-timer helpers mirror the device off-timer helpers, keyed by channel.
	 */
	public static void dmxOffTimerClear(int channel) {SystemState.dmxOffTimerClear(channel); if (Configuration.userLog) {StringBuffer sb = new StringBuffer("USERCODE: dmxOffTimerClear - "); sb.append("CHANNEL "); sb.append(channel); raldabex.messageLog(sb.toString());}}
	public static void dmxOffTimerPreset(int channel, int value) {SystemState.dmxOffTimerPreset(channel, value); if (Configuration.userLog) {StringBuffer sb = new StringBuffer("USERCODE: dmxOffTimerPreset - "); sb.append("CHANNEL "); sb.append(channel); sb.append(" SECONDS "); sb.append(value); raldabex.messageLog(sb.toString());}}
	public static void dmxOffTimerReset(int channel, int value) {SystemState.dmxOffTimerReset(channel, value); if (Configuration.userLog) {StringBuffer sb = new StringBuffer("USERCODE: dmxOffTimerReset - "); sb.append("CHANNEL "); sb.append(channel); sb.append(" SECONDS "); sb.append(value); raldabex.messageLog(sb.toString());}}
	public static void dmxOffTimerSet(int channel, int value) {SystemState.dmxOffTimerSet(channel, value); if (Configuration.userLog) {StringBuffer sb = new StringBuffer("USERCODE: dmxOffTimerSet - "); sb.append("CHANNEL "); sb.append(channel); sb.append(" SECONDS "); sb.append(value); raldabex.messageLog(sb.toString());}}
	/**
	 * Both I/O server controls return Configuration's result unchanged and write no log.
	 */
	public static int ioServersStop(String id) {return Configuration.ioServersStop(id);}
	public static int ioServersRestart(String id) {return Configuration.ioServersRestart(id);}
	/**
	 * A failure is logged as ERROR, returns early and is not rethrown. OK is logged only after a
	 * successful set.
	 */
	public static void ioSet(String ioid, String value) {try {SystemState.ioSet(ioid, value);} catch (Exception e) { if (Configuration.userLog) raldabex.messageLog("USERCODE: ioSet - ID "+ioid+" VALUE "+value+" [ERROR]"); return; } if (Configuration.userLog) raldabex.messageLog("USERCODE: ioSet - ID "+ioid+" VALUE "+value+" [OK]"); }
	public static String ioGet(String ioid) {return SystemState.ioGet(ioid);}
	public static void schedulerRegister(String schedulegroup, String name, int seconds) {Configuration.schedulerRegister(schedulegroup, name, seconds);}
	public static void schedulerRemove(String schedulegroup, String name) {Configuration.schedulerRemove(schedulegroup, name);}
	/**
	 * Always targets index 0 of SystemState.powerSet.
	 */
	public static void powerSet(int value) {SystemState.powerSet(0, value); if (Configuration.userLog) raldabex.messageLog("USERCODE: powerSet - POWER "+value); }
	/**
	 * Variables, program timers and Modbus calls below are plain pass-throughs with no logging.
	 */
	public static String varGet(String name) {return SystemState.varGet(name);}
	public static void varSet(String name, String value) {SystemState.varSet(name, value);}
	public static void programTimerSet(String name, int value) {SystemState.programTimerSet(name, value);}
	public static void programTimerClear(String name) {SystemState.programTimerClear(name);}
	public static void programTimerReset(String name, int value) {SystemState.programTimerReset(name, value);}
	public static void programTimerRepeat(String name, int value) {SystemState.programTimerRepeat(name, value);}
	/**
	 * The Modbus helpers return the byte arrays from Modbus unchanged.
	 */
	public static byte[] modbusReadHoldingRegisters(String name, int unit, int register, int quantity) {return Modbus.readHoldingRegisters(name, unit, register, quantity);}
	public static byte[] modbusReadInputRegisters(String name, int unit, int register, int quantity) {return Modbus.readInputRegisters(name, unit, register, quantity);}
	public static byte[] modbusWriteMultipleRegisters(String name, int unit, int register, byte[] bytes) {return Modbus.writeMultipleRegisters(name, unit, register, bytes);}
	public static int sendMail(String to, String from, String subject, String text) {
		try{
			String[] ta = to.split("@");
			// A null text fails this same check and is reported with the same address message.
			if(ta.length != 2 || ta[1].length() < 4 || text == null) {raldabex.errorLog("USERCODE: sendMail - ERROR: to address is invalid"); return -1;}
			// The single string is wrapped as the only element of a Vector so that the same
			// util.sendMail call can be used.
			Vector<String> bv = new Vector<String>(); bv.add(text);
			return util.sendMail(to, from, subject, bv);
		} catch (Exception e) { raldabex.errorLog("USERCODE: sendMail - GENERIC ERROR: "+e); return -1; }
	}
	public static int sendMail(String to, String from, String subject, Vector<String> text) {
		try {
			String[] ta = to.split("@");
			// Applies the same address and null-text checks as the String form.
			if(ta.length != 2 || ta[1].length() < 4 || text == null) {raldabex.errorLog("USERCODE: sendMail - ERROR: to address is invalid"); return -1;}
			return util.sendMail(to, from, subject, text);
		} catch (Exception e) { raldabex.errorLog("USERCODE: sendMail - GENERIC ERROR: "+e); return -1; }
	}
	/**
	 * An unknown host or any lookup error returns false, as does a host that does not answer
	 * within the timeout in milliseconds.
	 */
	public static boolean ping(String host, int timeout) {try {return InetAddress.getByName(host).isReachable(timeout);} catch (Exception e) {return false;}}
	/**
	 * The data logger helpers return SystemState's boolean result unchanged.
	 */
	public static boolean dataLoggerInit(String type, String name, double upperLimit, int decimals, int interval) {return SystemState.dataLoggerInit(type, name, upperLimit, decimals, interval);}
	public static boolean dataLoggerRefresh(String name) {return SystemState.dataLoggerRefresh(name);}
	public static boolean dataLoggerUpdate(String name, double value) {return SystemState.dataLoggerUpdate(name, value);}
	public static boolean dataLoggerClear(String name) {return SystemState.dataLoggerClear(name);}
	public static boolean dataLoggerSave(String type, String[] names, String path, boolean timestamp) {return SystemState.dataLoggerSave(type, names, path, timestamp);}
	/**
	 * userCommandMode 1 calls the two-argument userCommand, 2 the three-argument one with no user id,
	 * and any other mode calls virtualRemote.
	 * Exceptions from these are logged and not rethrown. events.eventsExec then always runs with "USER"+id, even
	 * if the handler failed.
	 */
	public static void user(String id, String command) {try {switch (Configuration.userCommandMode) { case 1: user.userCommand(id, command); break; case 2: user.userCommand(null, id, command); break; default: user.virtualRemote(id, command);} } catch (Exception e) { raldabex.errorLog("USERCODE: user - ID "+id+" COMMAND "+command+" ERROR: "+e); }; events.eventsExec("USER"+id, 0, 0, command); }
	/**
	 * Each plugin getter looks up its plugin by jar entry name through PluginsWrapper and returns
	 * that result unchanged.
	 */
	public static Bentel getBentelPlugIn(String jarEntryName) { return PluginsWrapper.getBentelPlugIn(jarEntryName); }
	public static ParadoxEVO getParadoxEVOPlugIn(String jarEntryName) { return PluginsWrapper.getParadoxEVOPlugIn(jarEntryName); }
	public static Tecnoalarm getTecnoalarmPlugIn(String jarEntryName) { return PluginsWrapper.getTecnoalarmPlugIn(jarEntryName); }
}
