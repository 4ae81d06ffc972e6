package com.raldabex;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

class SystemState {
	/**
	 * UNKNOWN (-1) is the value every bus slot and player status gets at initialization, and the
	 * value JSONStateGet treats as not detected.
	 */
	public static final int NOCHANGE	= -2;
	public static final int UNKNOWN		= -1;
	public static final int OFF			=  0;
	public static final int ON			=  1;
	public static final int PAUSE		=  2;
	public static final int PLAY		=  3;
	/**
	 * GOING_UP to STABLE_DOWN reuse the numbers 1 to 4, which overlap ON, PAUSE and PLAY above, so
	 * a value only means something together with the field it was stored in.
	 */
	public static final int GOING_UP	=  1;
	public static final int GOING_DOWN	=  2;
	public static final int STABLE_UP	=  3;
	public static final int STABLE_DOWN	=  4;
	
	/**
	 * The DMX mode codes match the literals the DMX methods store in dmxDeviceMode: -2 after
	 * dmxMerge(true), -3 when dmxBusStatus reads a merged status byte, -4 after dmxMerge(false); 0
	 * is normal mode. DMX_OFF (-1) is the level JSONStateGet never offsets by 1000.
	 */
	public static final int DMX_OFF			= -1;
	public static final int DMX_MERGE		= -2;
	public static final int DMX_MERGED		= -3;
	public static final int DMX_UNMERGE 	= -4;

	/**
	 * Public night flag, starting at UNKNOWN; JSONStateGet copies it into logicstates.night.
	 */
	public static int night = UNKNOWN;	
	/**
	 * Cached pool that runs every asynchronous task this class submits: user callbacks,
	 * events.eventsExec calls, the camera marker restore and the delayed scene reset. Tasks run
	 * outside the monitors, so the order in which two tasks queued together actually run is not
	 * fixed.
	 */
	private static final Executor exec = Executors.newCachedThreadPool();

	/**
	 * timeStampMonitor guards device, DMX, temperature, music, UI and timer state and is what
	 * JSONStateGet and dmxDispatchWait wait on; haSyncMonitor serializes haFilesSync,
	 * pbxSyncMonitor the PBX call table, and the two variables monitors the in-memory and database
	 * variable paths.
	 */
	private static Object timeStampMonitor = new Object();
	private static Object haSyncMonitor = new Object();
	private static Object pbxSyncMonitor = new Object();
	private static Object variablesSyncMonitor = new Object();
	private static Object variablesPersistentSyncMonitor = new Object();

	/**
	 * Single lazily opened HSQLDB connection shared by cameraExit, cameraRestoreMarkers and
	 * varGetPersistent; each opens it when it is null, and several set it back to null after a
	 * failure so the next user reconnects.
	 */
	private static Connection raldabexDatabaseConnection = null;

	// Guards the opening and use of raldabexDatabaseConnection
	private static Object raldabexDatabaseSyncMonitor = new Object();

	/**
	 * Set once varGetPersistent has created the variables table and prepared the three statements
	 * below; varSetPersistent uses those statements without preparing them itself.
	 */
	private static boolean variablesTableInitialized = false;

	private static PreparedStatement variablesSelectStatement = null;
	private static PreparedStatement variablesUpdateStatement = null;
	private static PreparedStatement variablesInsertStatement = null;

	/**
	 * Global change stamp in currentTimeUnique units (milliseconds times 1000 plus a counter).
	 * Writers raise it under timeStampMonitor and call notifyAll; JSONStateGet returns it so the
	 * client can ask next for changes after it.
	 */
	public static long timeStamp = 0;
	/**
	 * dmxStamp moves only with DMX changes, letting dmxDispatchWait sleep through other updates;
	 * lastCurrentTimeMillis and currentTimeUniqueIncrement are currentTimeUnique's memory;
	 * runTimeStamp is reported as logicstates.runts.
	 */
	private static long dmxStamp = 0;
	private static long lastCurrentTimeMillis = 0;
	private static long runTimeStamp = 0;
	/**
	 * daylight stays UNKNOWN until the first daylightSet call, then holds 1 for day or 0 for
	 * night. activeScenes is true while some scene may still hold value 1, which makes deviceSet
	 * scan the scenes for the 50 s timeout.
	 */
	private static int daylight = UNKNOWN;
	private static boolean activeScenes = false;
		
	private static int currentTimeUniqueIncrement = 0;
	
	/**
	 * Bus arrays use 256 slots per bus, addressed through deviceToArrayIndex, and each value has a
	 * parallel time in currentTimeUnique units that JSONStateGet compares with the client's stamp.
	 * myhomeDeviceCrossCheck marks devices that deviceSet saw with check set, for
	 * deviceInitCrossCheck to find.
	 */
	private static int[] myhomeDevice;
	private static long[] myhomeDeviceTime;
	private static int[] myhomeDeviceFunction;
	private static boolean[] myhomeDeviceCrossCheck;
	private static int[] myhomeGroup;
	private static long[] myhomeGroupTime;
	/**
	 * Aux slots are 256 per open server rather than per bus, addressed through auxToArrayIndex.
	 */
	private static int[] myhomeAux;
	private static long[] myhomeAuxTime;
	
	/**
	 * Scenes are keyed by the four-digit string built in sceneSet (device and action, each padded
	 * to two digits); values are 1 after activation and -1 after a reset.
	 */
	private static Hashtable<String, Integer> myhomeScene = new Hashtable<String, Integer>();
	private static Hashtable<String, Long> myhomeSceneTime = new Hashtable<String, Long>();	
	/**
	 * Devices whose off timer is running; deviceOffTimerDue walks this list and checks
	 * myhomeDeviceOffTimer for each entry.
	 */
	private static List<Integer> timerList = new LinkedList<Integer>();

	/**
	 * Off timer per device slot: 0 means none, a positive value is the wall-clock millisecond at
	 * which the device is due off, and a negative value is a preset delay in seconds, negated,
	 * waiting for the device to turn on.
	 */
	private static long[] myhomeDeviceOffTimer;
	
	/**
	 * Five values per temperature slot: index 0 temperature, 1 setpoint offset, 2 setpoint, 3
	 * mode, 4 settings. Slot serverIndex * 256 holds the central unit's mode and settings.
	 */
	private static int[][] myhomeZoneTemp;
	private static long[] myhomeZoneTempTime;
	
	/**
	 * One security object per open server, indexed by server.
	 */
	private static RaldabexSecurity[] myhomeSecurity;
	
	/**
	 * DMX arrays use 1000 slots per DMX server, so channel c of server s sits at s * 1000 + c with
	 * c from 1 to 512. dmxDeviceMem holds a remembered level, dmxDeviceMode the merge mode, and
	 * dmxDeviceOffTimer follows the same 0, positive deadline, negative preset rule as the bus off
	 * timers.
	 */
	private static int[] dmxDevice;
	private static int[] dmxDeviceMem;
	private static long[] dmxDeviceTime;
	private static int[] dmxDeviceMode;
	private static long[] dmxDeviceOffTimer;
	/**
	 * Channels with a running DMX off timer, scanned by dmxOffTimerDue.
	 */
	private static List<Integer> timerDmxList = new LinkedList<Integer>();

	/**
	 * One monitor per IO server: ioSet and ioDispatchRefresh notify it and ioDispatchWait waits on
	 * it. ioServersRefresh tells a woken waiter that the wake-up came from ioDispatchRefresh.
	 */
	public static Object[] ioServersMonitor;
	public static Socket[] ioServersSocket;
	private static boolean[] ioServersRefresh;
	private static boolean[] ioServersInitialized;
	/**
	 * ioDevice holds values read from IO servers, ioDeviceDispatch the values requested through
	 * ioSet for servers without a transmit queue, and ioDeviceTime the global stamp at each write.
	 */
	private static Hashtable<String, String> ioDevice = new Hashtable<String, String>();
	private static Hashtable<String, String> ioDeviceDispatch = new Hashtable<String, String>();
	private static Hashtable<String, Long> ioDeviceTime = new Hashtable<String, Long>();

	/**
	 * Free-space thresholds in bytes, -1 until cameraInitialize sets them; camerasFreeSpace is the
	 * last measurement by cameraAvailableSpace, -1 when unknown.
	 */
	private static long camerasMinFreeSpaceL1 = -1;
	private static long camerasMinFreeSpaceL2 = -1;
	private static long camerasFreeSpace = -1;
	/**
	 * Latest live frame per camera with its capture time (0 means no frame), report text and
	 * content type; they are guarded by synchronizing on the camerasData array itself.
	 */
	private static byte[][] camerasData;
	private static long[] camerasDataTime;
	private static String[] camerasReport;
	private static String[] camerasContentType;
	/**
	 * Full frame size per camera, set by cameraSetFramesSize and 0 until then; cameraGet and
	 * cameraRecGet compare requested widths with it to pick a source and a subsampling factor.
	 */
	private static int[] camerasDataWidth;
	private static int[] camerasDataHeight;
	private static double[] camerasRotateRadians;
	/**
	 * camerasEnabled gates cameraSet and thumbSet; camerasMotionMonitor is the per-camera lock
	 * around index allocation and the marker list.
	 */
	private static boolean[] camerasEnabled;
	private static Object[] camerasMotionMonitor;
	/**
	 * First and last recorded frame index per camera, with begin 0 meaning nothing recorded. Frame
	 * n is stored in the camera's folder under motion as (n / 1000000)/((n / 1000) % 1000)/(n %
	 * 1000).jpg, so 1,234,567 is 1/234/567.jpg.
	 */
	private static long[] camerasMotionBeginIndex;
	private static long[] camerasMotionEndIndex;
	/**
	 * camerasMotionTime is the currentTimeUnique stamp of the last recorded frame.
	 * camerasMotionTriggerTime and camerasMotionTriggerDuration describe the current trigger:
	 * duration -1 means recording disabled, 0 idle, a positive value the trigger length in
	 * milliseconds.
	 */
	private static long[] camerasMotionTime;
	private static long[] camerasMotionTriggerTime;
	private static long[] camerasMotionTriggerDuration;
	/**
	 * Stays false until the background restore started by cameraInitialize has finished;
	 * cameraRecTrigger ignores calls before then.
	 */
	private static boolean camerasMotionMarkersInitialized = false;
	// Motion markers per camera; saved to the camerasmarkers table on exit and restored from it at start-up
	private static ArrayList<LinkedList<MotionMarker>> camerasMotionMarkers; 
	/**
	 * camerasMotionMarkTime is the millisecond time of the last marker added by cameraRecSet;
	 * camerasGetTime is the last read of the live frame, used by cameraSkip; camerasTime is the
	 * stamp JSONStateGet reports cameras by.
	 */
	private static long[] camerasMotionMarkTime;
	private static long[] camerasGetTime;
	private static long[] camerasTime;
	/**
	 * Per-camera CAMObject handed out by camoGet; cameraGet reads its zoom and crop fields.
	 */
	private static CAMObject[] camerasStatus;
	/**
	 * Thumbnail counterparts of the camera arrays, guarded by synchronizing on thumbsData.
	 */
	private static byte[][] thumbsData;
	private static long[] thumbsDataTime;
	private static int[] thumbsDataWidth;
	private static int[] thumbsDataHeight;
	private static String[] thumbsContentType;
	private static long[] thumbsGetTime;
	/**
	 * Encoded mosaic cache keyed by "id:WxH"; grid mosaics use negative ids, so they do not
	 * collide with camera numbers.
	 */
	private static Hashtable<String, CameraCache> camerasCache = new Hashtable<String, CameraCache>();

	/**
	 * uiObjects is keyed by "id.attr"; variables holds superglobals under upper-case names;
	 * programTimerList maps upper-case timer names to due times in milliseconds, and
	 * programTimerRepeat holds the period in seconds of repeating ones.
	 */
	private static Hashtable<String, UIObject> uiObjects = new Hashtable<String, UIObject>();
	private static Hashtable<String, String> variables = new Hashtable<String, String>();
	private static Hashtable<String, Long> programTimerList = new Hashtable<String, Long>();
	private static Hashtable<String, Integer> programTimerRepeat = new Hashtable<String, Integer>();

	/**
	 * Parallel vectors: index i of each describes one client by MAC, its last IP (null until
	 * seen), its zone id (-1 when unknown) and the stamp of its last zone change (0 until one
	 * happens).
	 */
	private static Vector<Long> locationMAC = new Vector<Long>();
	private static Vector<InetAddress> locationIP = new Vector<InetAddress>();
	private static Vector<Integer> locationZoneId = new Vector<Integer>();
	private static Vector<Long> locationZoneTime = new Vector<Long>();

	/**
	 * Ring of 10 rows of [line id, host, caller, called] for PBX calls reported in halves;
	 * pbxCallIndex is the next row to overwrite.
	 */
	private static String[][] pbxCallData = new String[10][4];
	private static int pbxCallIndex = 0;

	/**
	 * User timers by name; userTimerStoreAll writes this table to timers.data.
	 */
	private static Hashtable<String, RaldabexTimer> userTimers = new Hashtable<String, RaldabexTimer>();
				
	/**
	 * Per-player state, one slot per configured slim player; -1 and null mean unknown,
	 * musicPlayerTime is the change stamp, and musicPlayerLastCommandTime follows the sign rules
	 * described in musicPlayerRefreshList.
	 */
	private static int[] musicPlayerStatus;
	private static String[] musicPlayerAlbum;
	private static String[] musicPlayerDisplay;
	private static long[] musicPlayerLastCommandTime;
	private static int[] musicPlayerVolume;
	private static int[] musicPlayerSleep;
	private static int[] musicPlayerShuffle;
	private static int[] musicPlayerRepeat;
	private static String[] musicPlayerSync;
	private static long[] musicPlayerTime;

	/**
	 * Power value per open server, with at least one slot so powerGet(0) works even with no
	 * servers.
	 */
	private static int[] power;
	
	/**
	 * Sun position as last passed to sunPositionSet; UNKNOWN until then.
	 */
	private static int sunAzimuth = UNKNOWN; 
	private static int sunElevation = UNKNOWN; 
	
	/**
	 * Last-modified time per file path under www, the file count of the last scan, and whether
	 * that scan found a new or changed file; systemtopoTime is the last seen time of
	 * systemtopo.txt.
	 */
	private static Hashtable<String, Long> wwwFilesTime = new Hashtable<String, Long>();
	private static int wwwFilesTotal = 0;
	private static boolean wwwFilesChanged;
	private static long systemtopoTime = 0;
	
	/**
	 * Per-path skin, language and size settings, with the fallbacks applied in the getters at the
	 * end.
	 */
	private static Properties accessSkin = new Properties();
	private static Properties accessLanguage = new Properties();
	private static Hashtable<String, int[]> accessSize = new Hashtable<String, int[]>();
	
	/**
	 * One beacon time and one active flag per slot, created by haInitialize; haFilesSyncTime is
	 * when the last sync from the master started.
	 */
	private static Vector<Long> haBeaconTime = new Vector<Long>();
	private static Vector<Boolean> haActiveState = new Vector<Boolean>();
	private static long haFilesSyncTime = 0;		

	/**
	 * Saves the motion markers to the database, then issues HSQLDB's shutdown compact and closes
	 * the connection; an error at any step is swallowed so the caller's exit goes on.
	 */
	public static void exit() {

		try {
			// cameraExit must run first because it writes through the connection that the shutdown
			// below closes.
			cameraExit();

			if (raldabexDatabaseConnection != null) {
				raldabexDatabaseConnection.createStatement().execute("shutdown compact");
				raldabexDatabaseConnection.close();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Allocates the bus arrays from Configuration and fills them with UNKNOWN while holding
	 * timeStampMonitor, so readers that wait there see complete arrays when notified. Device and
	 * group arrays get 256 slots per bus (openServersXn), aux and security arrays scale with
	 * openServers, and the temperature arrays with myhomeTempZones. It must run before deviceSet,
	 * auxSet, securitySet, the temperature setters, powerSet or JSONStateGet touch these arrays.
	 */
	static void myHomeInitialize() {
		synchronized(timeStampMonitor) {
			
			myhomeDevice = new int[256 * Configuration.openServersXn];
			myhomeDeviceTime = new long[256 * Configuration.openServersXn];
			myhomeDeviceFunction = new int[256 * Configuration.openServersXn];
			myhomeDeviceCrossCheck = new boolean[256 * Configuration.openServersXn];
			myhomeGroup = new int[256 * Configuration.openServersXn];
			myhomeGroupTime = new long[256 * Configuration.openServersXn];
			myhomeAux = new int[256 * Configuration.openServers.size()];
			myhomeAuxTime = new long[256 * Configuration.openServers.size()];
			myhomeDeviceOffTimer = new long[256 * Configuration.openServersXn];
			myhomeZoneTemp = new int[256 * Configuration.myhomeTempZones.size()][5];
			myhomeZoneTempTime = new long[256 * Configuration.myhomeTempZones.size()];		
			myhomeSecurity = new RaldabexSecurity[Configuration.openServers.size()];

			int n = Configuration.openServers.size();
			// With no open servers the power array still gets one slot, so powerGet(0) and
			// JSONStateGet's power list have a value to read.
			power = new int[n > 0 ? n : 1];
			
			timeStamp = currentTimeUnique();
			
			for (int i = 0; i < myhomeDevice.length; i++) {
				myhomeDevice[i] = UNKNOWN;
				myhomeDeviceFunction[i] = UNKNOWN;
				myhomeDeviceTime[i] = timeStamp;
				myhomeDeviceOffTimer[i] = 0;
			}

			for (int i = 0; i < myhomeGroup.length; i++) {
				myhomeGroup[i] = UNKNOWN;
				myhomeGroupTime[i] = timeStamp;
			}

			for (int i = 0; i < myhomeAux.length; i++) {
				myhomeAux[i] = UNKNOWN;
				myhomeAuxTime[i] = timeStamp;
			}
			
			for (int i = 0; i < myhomeZoneTemp.length; i++) {
				myhomeZoneTemp[i][0] = UNKNOWN;
				myhomeZoneTemp[i][1] = UNKNOWN;
				myhomeZoneTemp[i][2] = UNKNOWN;
				myhomeZoneTemp[i][3] = UNKNOWN;
				myhomeZoneTemp[i][4] = UNKNOWN;
				myhomeZoneTempTime[i] = timeStamp;
			}
			
			// One RaldabexSecurity per open server, built with its server index.
			for (int i = 0; i < myhomeSecurity.length; i++) {
				myhomeSecurity[i] = new RaldabexSecurity(i);
			}
			
			// Wakes waiting pollers so they pick up the new timeStamp.
			timeStampMonitor.notifyAll();
		}	
	}
	
	/**
	 * Creates the slots only when haMode is not 0: one per open server when haMasterBeacon is set,
	 * otherwise a single shared slot, all inactive with now as beacon time. With haMode 0 the
	 * vectors stay empty; haActiveStateGet and haEventCommandsDisabled answer without indexing
	 * them and haBeaconTimeGet returns -1.
	 */
	static void haInitialize() {
		
		long t = System.currentTimeMillis();
		
		if (Configuration.haMode != 0) {
			if (Configuration.haMasterBeacon != null) {						
				for (int i = 0; i < Configuration.openServers.size(); i++) {
					haActiveState.add(Boolean.valueOf(false));
					haBeaconTime.add(t);
				}
			} else {
				haActiveState.add(Boolean.valueOf(false));
				haBeaconTime.add(t);
			}
		}
	}
	

	/**
	 * Allocates 1000 slots per DMX server; Java zero-fills them, so each channel starts at level
	 * 0, memory 0, normal mode 0, time 0 and no off timer. The new timeStamp wakes pollers, though
	 * no channel carries it until dmxBusStatus or a setter writes one.
	 */
	static void dmxInitialize() {
		synchronized(timeStampMonitor) {
			
			int size = 1000 * Configuration.dmxServers.size();
			
			dmxDevice = new int[size];
			dmxDeviceMem = new int[size];
			dmxDeviceMode = new int[size];
			dmxDeviceTime = new long[size];
			dmxDeviceOffTimer = new long[size];
									
			timeStamp = currentTimeUnique();
			timeStampMonitor.notifyAll();
		}	
	}
	
	/**
	 * Creates one monitor, socket slot, refresh flag and initialized flag per configured IO
	 * server; the monitors must exist before ioSet, ioDispatchRefresh, ioDispatchWait or the
	 * initialized accessors synchronize on them.
	 */
	static void ioInitialize() {
		
		ioServersMonitor = new Object[Configuration.ioServers.size()];
		
		for (int i = 0; i < ioServersMonitor.length; i++)
			ioServersMonitor[i] = new Object();
		
		ioServersSocket = new Socket[Configuration.ioServers.size()];			
		ioServersRefresh = new boolean[Configuration.ioServers.size()];
		ioServersInitialized = new boolean[Configuration.ioServers.size()];
	}
	
	/**
	 * Sizes the player arrays from slimPlayers and marks every field unknown (-1 or null) with one
	 * shared stamp. Status starts at UNKNOWN, so musicPlayerSet treats the first real status of
	 * each player as coming from -1.
	 */
	static void musicInitialize() {
		synchronized(timeStampMonitor) {
			
			musicPlayerStatus = new int[Configuration.slimPlayers.size()];
			musicPlayerAlbum = new String[Configuration.slimPlayers.size()];
			musicPlayerDisplay = new String[Configuration.slimPlayers.size()];
			musicPlayerLastCommandTime = new long[Configuration.slimPlayers.size()];
			musicPlayerVolume = new int[Configuration.slimPlayers.size()];
			musicPlayerSleep = new int[Configuration.slimPlayers.size()];
			musicPlayerShuffle = new int[Configuration.slimPlayers.size()];
			musicPlayerRepeat = new int[Configuration.slimPlayers.size()];
			musicPlayerSync = new String[Configuration.slimPlayers.size()];
			musicPlayerTime = new long[Configuration.slimPlayers.size()];
			
			timeStamp = currentTimeUnique();
			
			for (int i = 0; i < musicPlayerStatus.length; i++) {
				musicPlayerStatus[i] = UNKNOWN;
				musicPlayerAlbum[i] = null;
				musicPlayerDisplay[i] = null;
				musicPlayerLastCommandTime[i] = 0;
				musicPlayerVolume[i] = -1;
				musicPlayerSleep[i] = -1;
				musicPlayerShuffle[i] = -1;
				musicPlayerRepeat[i] = -1;
				musicPlayerSync[i] = null;
				musicPlayerTime[i] = timeStamp;
			}
											
			timeStampMonitor.notifyAll();
		}	
	}
	
	/**
	 * Rebuilds the camerasmarkers table from memory for cameraRestoreMarkers to read at the next
	 * start. Per camera it writes one row with the begin index and time 0, one row per marker with
	 * its frame and time, and one row with the end index and time 0; the restore tells bounds from
	 * markers by the time 0. Each camera is disabled and its live frame marked absent just before
	 * its rows are written, which also makes cameraSet drop frames from then on.
	 */
	private static void cameraExit() {
		Statement stmt;

		synchronized (raldabexDatabaseSyncMonitor) {

			try {
				if (raldabexDatabaseConnection == null) {
					// Opens the shared connection if no earlier caller did; on failure it is reset
					// to null and nothing is saved.
					raldabexDatabaseConnection = DriverManager.getConnection("jdbc:hsqldb:file:data/raldabex;hsqldb.write_delay_millis=100",
							"raldabex", "DB_PASSWORD");
					raldabexDatabaseConnection.setAutoCommit(true);
				}

				stmt = raldabexDatabaseConnection.createStatement();
			} catch (Exception e) {
				raldabexDatabaseConnection = null;
				return;
			}
		}

		try {
			// Dropping first lets the create below start from an empty table; an error here only
			// means there was no table.
			stmt.execute("drop table camerasmarkers");
		} catch (Exception e) {
		}

		PreparedStatement istmt;

		try {
			// If the table or its index cannot be created, or the insert cannot be prepared, no
			// markers are saved.
			stmt
				.execute("create cached table camerasmarkers (camera integer, frame bigint, time bigint)");

			stmt.execute("create index frameidx on camerasmarkers (camera, frame)");

			istmt = raldabexDatabaseConnection
					.prepareStatement("insert into camerasmarkers values (?, ?, ?)");
		} catch (Exception e) {
			return;
		}

		try {
			// The camera data lock is held for the whole save, so cameraSet, cameraMode and
			// cameraRecTrigger cannot run between disabling a camera and writing its rows.
			synchronized (camerasData) {
				for (int cam = 0; cam < Configuration.CamerasURL.size(); cam++) {
					camerasEnabled[cam] = false;
					camerasDataTime[cam] = 0;

					// Begin bound row; the restore orders time-0 rows by frame, so the smaller
					// index is read back as begin and the larger as end.
					istmt.setInt(1, cam);
					istmt.setLong(2, camerasMotionBeginIndex[cam]);
					istmt.setLong(3, 0);
					istmt.execute();

					LinkedList<MotionMarker> mml = camerasMotionMarkers.get(cam);

					for (int i = 0; i < mml.size(); i++) {
						MotionMarker m = mml.get(i);

						istmt.setInt(1, cam);
						istmt.setLong(2, m.frame);
						istmt.setLong(3, m.time);
						istmt.execute();
					}

					// End bound row; with begin 0 and end 0 the restore later finds no frame file
					// for the bounds and rescans the folder.
					istmt.setInt(1, cam);
					istmt.setLong(2, camerasMotionEndIndex[cam]);
					istmt.setLong(3, 0);
					istmt.execute();
				}
			}
		} catch (Exception e) {
		}
	}
		
	/**
	 * Does nothing without configured camera URLs; otherwise sizes every camera and thumbnail
	 * array, sets the disk thresholds, enables each camera and starts a pool task that restores
	 * the motion markers. Recording triggers are ignored until that task sets
	 * camerasMotionMarkersInitialized, and the method returns before a possibly long folder rescan
	 * finishes.
	 */
	static void cameraInitialize() {

		if (Configuration.CamerasURL.size() > 0) {
			camerasData = new byte[Configuration.CamerasURL.size()][];
			camerasDataTime = new long[Configuration.CamerasURL.size()];
			camerasDataWidth = new int[Configuration.CamerasURL.size()];
			camerasDataHeight = new int[Configuration.CamerasURL.size()];
			camerasRotateRadians = new double[Configuration.CamerasURL.size()];
			camerasReport = new String[Configuration.CamerasURL.size()];
			camerasContentType = new String[Configuration.CamerasURL.size()];
			camerasEnabled = new boolean[Configuration.CamerasURL.size()];
			camerasMotionMonitor = new Object[Configuration.CamerasURL.size()];
			camerasMotionBeginIndex = new long[Configuration.CamerasURL.size()];
			camerasMotionEndIndex = new long[Configuration.CamerasURL.size()];
			camerasTime = new long[Configuration.CamerasURL.size()];
			camerasMotionTime = new long[Configuration.CamerasURL.size()];
			camerasMotionTriggerTime = new long[Configuration.CamerasURL.size()];
			camerasMotionTriggerDuration = new long[Configuration.CamerasURL.size()];
			camerasMotionMarkers = new ArrayList<LinkedList<MotionMarker>>();
			camerasMotionMarkTime = new long[Configuration.CamerasURL.size()];
			camerasGetTime = new long[Configuration.CamerasURL.size()];
			camerasStatus = new CAMObject[Configuration.CamerasURL.size()];

			thumbsData = new byte[Configuration.CamerasURL.size()][];
			thumbsDataTime = new long[Configuration.CamerasURL.size()];
			thumbsDataWidth = new int[Configuration.CamerasURL.size()];
			thumbsDataHeight = new int[Configuration.CamerasURL.size()];
			thumbsContentType = new String[Configuration.CamerasURL.size()];
			thumbsGetTime = new long[Configuration.CamerasURL.size()];

			timeStamp = currentTimeUnique();

			// Free space thresholds in bytes for camera recording
			camerasMinFreeSpaceL1 = (long) 2000000000; 
			camerasMinFreeSpaceL2 = (long) 1000000000; 
			
			// When the motion directory is missing or on the same disk as the home directory,
			// the thresholds become a share of that disk's total space
			try {
				// File.getTotalSpace returns 0 for a path that does not exist, so a missing motion
				// folder is caught by the exists test rather than the size comparison.
				File motion = new File("motion");
				File home = new File("raldabex.ini");

				long totalhomespace = home.getTotalSpace();
				long totalmotionspace = motion.getTotalSpace();

				// Same disk is judged by equal total space of motion and raldabex.ini; for a
				// 500,000,000,000 byte disk the thresholds become 75,000,000,000 and
				// 50,000,000,000 bytes.
				if ((!motion.exists()) || (totalhomespace == totalmotionspace)) {
					camerasMinFreeSpaceL1 = (long) (totalhomespace * 0.15); 
					camerasMinFreeSpaceL2 = (long) (totalhomespace * 0.10); 
				}
			}
			catch (Exception e) {
			}

			try {
				for (int i = 0; i < Configuration.CamerasURL.size(); i++) {
					// Rotation comes from configuration per camera; marker lists are appended in
					// camera order, so camerasMotionMarkers.get(i) belongs to camera i.
					camerasRotateRadians[i] = Configuration.CamerasRotateRadians.elementAt(i).doubleValue();
					camerasEnabled[i] = true;
					camerasMotionMonitor[i] = new Object();
					camerasMotionBeginIndex[i] = 0;
					camerasMotionEndIndex[i] = 0;
					camerasMotionTime[i] = 0;
					camerasMotionTriggerTime[i] = 0;
					camerasMotionTriggerDuration[i] = 0;
					camerasMotionMarkers.add(new LinkedList<MotionMarker>());
					camerasMotionMarkTime[i] = 0;
					camerasGetTime[i] = 0;
					thumbsGetTime[i] = 0;
					camerasReport[i] = "";
					// camerasTime starts at the shared stamp, so the first poll reports every
					// camera.
					camerasStatus[i] = new CAMObject(i);
					camerasTime[i] = timeStamp;
				}
				
				// Restores markers camera by camera and stamps camerasTime after each, so clients
				// see each camera's begin and end indexes as they become known; only after every
				// camera does it drop the table and open recording triggers.
				Runnable task = new Runnable() {
					public void run() {
				
						try {								
							for (int i = 0; i < Configuration.CamerasURL.size(); i++) {
								cameraRestoreMarkers(i);
								
								synchronized(timeStampMonitor) {
									timeStamp = currentTimeUnique();
									camerasTime[i] = timeStamp;										
									timeStampMonitor.notifyAll();
								}
							}

							// Dropping the table after the restore means a later start without a
							// clean exit rescans the folders instead of reading these bounds
							// again; cameraExit recreates it.
							cameraDropMarkersDB();
							camerasMotionMarkersInitialized = true;
							
							raldabex.messageLog("Cameras recording enabled - motion markers initialized");
						}
						catch (Exception e) {
							raldabex.errorLog("cameraInitialize - Error in camera recording initialization thread: data may be corrupted - " + e);
						}							
					}
				}; 
				
				SystemState.exec.execute(task);
			}
			catch (Exception e) {
				// An exception while filling the arrays or starting the task is logged, followed
				// by a 10 s pause and the end of the process.
				raldabex.errorLog("cameraInitialize - Unrecoverable error during camera recording initialization: data may be corrupted - Aborting...");

				try {
					Thread.sleep(10000);
				}
				catch (Exception e1) {
				}
				
				System.exit(0);
			}
		}
	}
	
	/**
	 * Loads one camera's bounds and markers from camerasmarkers and keeps them only if both bound
	 * frames can still be read from disk. Any mismatch or database error clears what was loaded
	 * and falls back to scanning the camera's motion folder, which also recomputes
	 * camerasMotionTime from the newest file.
	 */
	private static void cameraRestoreMarkers(int camIndex) {
		boolean dbfailure = false;
		LinkedList<MotionMarker> mml = camerasMotionMarkers.get(camIndex);
		
		synchronized (raldabexDatabaseSyncMonitor) {
			try {
				if (raldabexDatabaseConnection == null) {
					raldabexDatabaseConnection = DriverManager.getConnection("jdbc:hsqldb:file:data/raldabex;hsqldb.write_delay_millis=100", "raldabex",
						"DB_PASSWORD");

					raldabexDatabaseConnection.setAutoCommit(true);
				}

				// Time-0 rows are the bounds written by cameraExit; ordered by frame, the first is
				// begin and the second end. A missing row makes getLong throw, which sends the
				// camera to the rescan path.
				PreparedStatement istmt = raldabexDatabaseConnection.prepareStatement("select frame from camerasmarkers where camera = ? and time = 0 order by frame");
				istmt.setInt(1, camIndex);
				ResultSet rs = istmt.executeQuery();

				rs.next();
				long beginidx = rs.getLong(1);
				rs.next();
				long endidx = rs.getLong(1);
				rs.close();

				// cameraRecGet with width 0 returns null when the frame file is missing or
				// unreadable, so this checks that the stored range still matches the disk.
				if ((cameraRecGet(camIndex, beginidx, 0, 0) != null) && 
					(cameraRecGet(camIndex, endidx, 0, 0) != null)) {

					istmt = raldabexDatabaseConnection
							.prepareStatement("select frame, time from camerasmarkers where camera = ? and time > 0 order by frame");

					istmt.setInt(1, camIndex);
					rs = istmt.executeQuery();
					
					while (rs.next())
						mml.add(new MotionMarker(rs.getLong(1), rs.getLong(2)));

					rs.close();

					camerasMotionBeginIndex[camIndex] = beginidx;
					camerasMotionEndIndex[camIndex] = endidx;
				}
				else {				
					dbfailure = true;
				}					
			}
			catch (Exception e) {
				dbfailure = true;
				// The connection is dropped so the next database user reconnects, and partly
				// loaded markers are cleared before the rescan.
				raldabexDatabaseConnection = null;
				mml.clear();
			}
		}
		
		// The stored markers are missing or don't match the recorded frames: rebuild the indexes from the motion directory
		if (dbfailure) {			
			// Zeroed bounds let setBeginEndIndex take the first file it finds as both the new
			// begin and end.
			camerasMotionBeginIndex[camIndex] = 0;
			camerasMotionEndIndex[camIndex] = 0;				
				
			File endFile = null;
				
			File path = new File("motion", Configuration.getCameraName(camIndex));

			if (path.isDirectory()) {
				// setBeginEndIndex has to finish first, since setMotionMarkers walks every index
				// between the bounds it found.
				endFile = setBeginEndIndex(path, 0, 0, camIndex);					
				setMotionMarkers(camIndex);

				// File times are milliseconds; multiplying by 1000 puts camerasMotionTime in
				// currentTimeUnique units, which cameraRecSet divides back out.
				if (endFile != null)
					camerasMotionTime[camIndex] = endFile.lastModified() * 1000;
			}
		}					
	}

	/**
	 * Drops the markers table through the shared connection if one is open; any error, including a
	 * missing table, is ignored.
	 */
	private static void cameraDropMarkersDB() {

		try {
			if (raldabexDatabaseConnection != null)
				raldabexDatabaseConnection.createStatement().execute("drop table camerasmarkers");
		} catch (Exception e) {
		}
	}


	/**
	 * Walks a camera's motion folder three levels deep and widens camerasMotionBeginIndex and
	 * camerasMotionEndIndex to cover every numbered frame. Level 0 folder names count millions,
	 * level 1 names thousands and file names units, so motion/cam/1/234/567.jpg is frame 1,000,000
	 * + 234,000 + 567 = 1,234,567. It returns the file holding the highest index raised within
	 * this subtree, or null if none raised it.
	 */
	private static File setBeginEndIndex(File f, long parentIndex, int level, int camIndex)
	{
		File endFile = null;
		try {
			File[] fa;
			if (!f.isDirectory()) return null;
			fa = f.listFiles();
			for (int i=0; i<fa.length; i++) {
				if (fa[i].isDirectory()) {
					File newEndFile;
					try {
					// A folder met at level 2 makes this call return null at once; a folder whose
					// name is not a number is skipped through the NumberFormatException.
					if (level == 0) newEndFile = setBeginEndIndex(fa[i],(1000000L * Long.parseLong(fa[i].getName())), 1, camIndex);
					else if (level == 1) newEndFile = setBeginEndIndex(fa[i],(parentIndex + (1000L * Long.parseLong(fa[i].getName()))),2, camIndex);
					else return null;
					} catch (NumberFormatException e) {
						// Not a numbered directory: skip it
						continue;
					}
					// A subtree returns a file only after raising the end index, so the file kept
					// here is the one holding the current end index.
					if (newEndFile != null) endFile = newEndFile;
				}
				else {
					try {
						String sname = fa[i].getName();
						// The .jpg suffix is optional, so a bare numeric file name counts as a
						// frame too; any other name fails to parse and is skipped.
						if (sname.endsWith(".jpg")) sname = sname.substring(0,sname.length() - 4);
						long name = Long.parseLong(sname) + parentIndex;
						if (name < camerasMotionBeginIndex[camIndex] || camerasMotionBeginIndex[camIndex] == 0) camerasMotionBeginIndex[camIndex] = name;
						if (name > camerasMotionEndIndex[camIndex] || camerasMotionEndIndex[camIndex] == 0) {
							camerasMotionEndIndex[camIndex] = name;
							endFile = fa[i];
						}
					} catch (Exception e) {
						// Not a numbered frame file: skip it
					}
				}
			}
		} catch (Exception e) {
			// A failure while listing folders is logged, then the process exits after a 10 s
			// pause.
			raldabex.errorLog("Unrecoverable error during camera recording initialization: data may be corrupted - Aborting...");
			try { Thread.sleep(10000); } catch (Exception ee) {}
			System.exit(0);
			return null;
		}
		return endFile;
	}

	/**
	 * Rebuilds one camera's marker list from file times by visiting every index from begin to end.
	 * A marker starts at a frame whose time differs from the previous existing frame's by more
	 * than gap, or that comes more than 15 minutes (900,000 ms) after the last marker. With
	 * CamerasRefreshMillis 200 and one dropped frame, gap is 25 * 200 * 2 = 10,000 ms, so a 10 s
	 * pause in recording starts a new marker; fTime starts at 0, so the first existing frame gets
	 * one.
	 */
	private static void setMotionMarkers(int camIndex)
	{
		long t;
		long f;
		long l1, l2, l3;
		File path;
		long evTime = 0;
		long fTime = 0;
		long gap = 25 * Configuration.CamerasRefreshMillis * (Configuration.CamerasRecordingDroppedFrames.elementAt(camIndex).intValue() + 1);
		for (f=camerasMotionBeginIndex[camIndex]; f<=camerasMotionEndIndex[camIndex]; f++) {
			l1 = f / 1000000L;
			l2 = (f / 1000L) % 1000L;
			l3 = f % 1000L;
			path = new File("motion",Configuration.getCameraName(camIndex) + "/" + l1 + "/" + l2 + "/" + l3 + ".jpg");
			// Index gaps left by deleted frames are skipped without touching fTime, so the next
			// existing frame is compared with the last one found.
			if (!path.isFile()) continue;
			t = path.lastModified();
			if ((Math.abs(t - fTime) > gap) || ((t - evTime) > (15 * 60000))) {
				camerasMotionMarkers.get(camIndex).add(new MotionMarker(f,t));
				evTime = t;
			}
			fTime = t;
		}
	}

	/**
	 * Returns the wall-clock millisecond times 1000, adding a counter for repeated calls within
	 * one millisecond so the stamps differ. Three calls in millisecond 5,000 give 5,000,000,
	 * 5,000,001 and 5,000,002, and the next millisecond starts again at 5,001,000. The method is
	 * synchronized so the counter and the remembered millisecond change together.
	 */
	public static synchronized long currentTimeUnique() {
		long currentTimeMillis = System.currentTimeMillis();
		if (currentTimeMillis == lastCurrentTimeMillis) {
			currentTimeUniqueIncrement++;
			return (currentTimeMillis*1000)+currentTimeUniqueIncrement;
		}
		else {
			currentTimeUniqueIncrement = 0;
			lastCurrentTimeMillis = currentTimeMillis;
			return currentTimeMillis*1000;
		}
	}
	
	/**
	 * Stores the active flag of one slot; the slot must exist, and haInitialize only creates slots
	 * when haMode is not 0.
	 */
	public static void haActiveStateSet(int index, boolean active) {
		haActiveState.set(index, Boolean.valueOf(active));
	}
	
	/**
	 * With haMode 0 every server counts as active; otherwise the slot's flag, or false for a slot
	 * haInitialize did not create.
	 */
	public static boolean haActiveStateGet(int index) {
		try { if (Configuration.haMode == 0) return true;
			  return haActiveState.elementAt(index).booleanValue(); }
		catch (Exception e) { return false; }
	}
	
	/**
	 * Reports whether bus command events are suppressed: never with haMode 0, otherwise when
	 * haDisableCommandEvents is set and the relevant slot is inactive. Without a master beacon the
	 * shared slot 0 decides; with one, the server's own slot does. A missing slot gives false.
	 */
	public static boolean haEventCommandsDisabled(int index) {
		try { if (Configuration.haMode == 0) return false;
			  if (Configuration.haMasterBeacon == null)
			  	{ if (Configuration.haDisableCommandEvents && !haActiveState.elementAt(0).booleanValue()) return true;
				  else return false; }
			  else
			  	{ if (Configuration.haDisableCommandEvents && !haActiveState.elementAt(index).booleanValue()) return true;
				  else return false; } }
		catch (Exception e) { return false; }
	}
	
	/**
	 * Records now as the slot's last beacon time; the slot must exist.
	 */
	public static void haBeaconTimeSet(int index) {
		haBeaconTime.set(index, System.currentTimeMillis());
	}
	
	/**
	 * Returns -1 when the slot does not exist.
	 */
	public static long haBeaconTimeGet(int index) {
		try { return haBeaconTime.elementAt(index).longValue(); }
		catch (Exception e) { return -1; }
	}
	
	/**
	 * Only in haMode 1, sends one UDP datagram with a fixed text to haSlaveIP on SysLogServerPort;
	 * send errors are ignored. userTimerStoreAll calls it after rewriting timers.data.
	 */
	public static void haFilesChangeNotify() {
		if (Configuration.haMode == 1) {
			try {
				byte message[] = "HA MASTER FILESCHANGED".getBytes();
				DatagramSocket dsocket = new DatagramSocket();
				DatagramPacket packet = new DatagramPacket(message, message.length, Configuration.haSlaveIP, Configuration.SysLogServerPort);
				dsocket.send(packet);
				dsocket.close();
			} catch (Exception e) {}
		}
	}
	
	/**
	 * Recursively lists entries under root into three parallel vectors: folder flag, path relative
	 * to root and modification time. Names starting with a dot are skipped, and at the top level
	 * so are logs and motion. With root "." the file ./www/a.txt is listed as www/a.txt, since
	 * rootskip drops the root and one separator. A null root is taken from the first file passed
	 * in.
	 */
	public static void haFiles(int recursionlevel, String root, File file, Vector<Boolean> dir, Vector<String> name, Vector<Long> timestamp) {
		if (root == null) root = file.getPath();
		int rootskip = root.length() + 1;
		try {
			if (file.isDirectory()) {
				File[] fa = file.listFiles();
				// A folder is listed only when it has entries and is not root itself, so the sync
				// neither creates nor deletes empty folders.
				if (fa.length > 0 && !file.getPath().equals(root)) {
					dir.add(Boolean.valueOf(true));
					name.add(file.getPath().substring(rootskip));
					timestamp.add(Long.valueOf(file.lastModified()));
				}
				for (int i=0; i<fa.length; i++) {
					String n = fa[i].getName();
					if (n.startsWith(".")) continue;
					if (recursionlevel == 0 && (n.equals("logs") || n.equals("motion"))) continue;
					haFiles(recursionlevel+1, root, fa[i], dir, name, timestamp); }
				return; }
			if (file.isFile()) {
				String fname = file.getName();
				if (fname.startsWith(".")) return;
				dir.add(Boolean.valueOf(false));
				name.add(file.getPath().substring(rootskip));
				timestamp.add(Long.valueOf(file.lastModified())); }
		} catch (Exception e) { }
	}
	
	/**
	 * Runs only in haMode -1, at most once per 300,000 ms unless forced, and under haSyncMonitor.
	 * It fetches the master's file list, creates folders and loads files that are new or newer
	 * there, and deletes local entries the master did not list. Nothing changes unless the list
	 * ended with the end marker, so a cut-off reply leaves the local files as they are.
	 */
	public static void haFilesSync(boolean force) {
		if (Configuration.haMode != -1) return;
		long t = System.currentTimeMillis();
		// The time is taken before the attempt, so a failed sync also waits the full interval
		// unless forced.
		if (!force && (t < (haFilesSyncTime+300000))) return;		
		haFilesSyncTime = t;
		boolean changed = false;
		BufferedReader reader = null;
		Vector<Boolean> dirLocal = new Vector<Boolean>();
		Vector<String> nameLocal = new Vector<String>();
		Vector<Long> timestampLocal = new Vector<Long>();
		Vector<Boolean> dirRemote = new Vector<Boolean>();
		Vector<String> nameRemote = new Vector<String>();
		Vector<Long> timestampRemote = new Vector<Long>();
		synchronized (haSyncMonitor) {
		try {
			// The local list is taken before the request; entries matched against the remote list
			// are removed from it below, and whatever is left at the end is deleted.
			haFiles(0, null, new File("."), dirLocal, nameLocal, timestampLocal);
			URL hafileslist = new URL("http", Configuration.haMasterIP.getHostAddress(), Configuration.HTTPServerPort, "/x/hafileslist");
			URLConnection uc = hafileslist.openConnection();
			uc.setConnectTimeout(3000);
			uc.setReadTimeout(3000);
			reader = new BufferedReader(new InputStreamReader(uc.getInputStream()));
			// Reply format: the master's run timestamp on the first line, then one line per entry
			// made of a type letter (D for folder, anything else a file), the time, a space and
			// the relative path, so "D123 www/img" is folder www/img with time 123. Reading stops
			// at the first empty line or the end of the stream.
			long remoteRunTs = Long.parseLong(reader.readLine());
			String line;
			Boolean commit = false;
			line = reader.readLine();
			while (line != null && line.length() > 0) {
				// The end marker only sets commit; any lines after it are still read and parsed.
				if (line.equals("*0 ***END***")) { commit = true; }
				else {
					int i = line.indexOf(' ');
					dirRemote.add(Boolean.valueOf(line.charAt(0) == 'D'));
					timestampRemote.add(Long.valueOf(Long.parseLong(line.substring(1,i))));
					nameRemote.add(line.substring(i+1)); }
				line = reader.readLine();
			}
			reader.close();
			if (commit) {
				for (int i=0; i<nameRemote.size(); i++) {
					String name = nameRemote.elementAt(i);
					// Remote names that resolve outside the working directory are skipped.
					if (!isWithinBaseDir(name)) continue;
					long ts = timestampRemote.elementAt(i).longValue();
					int li = nameLocal.indexOf(name);
					if (li == -1) {
						// New file or directory
						if (dirRemote.elementAt(i).booleanValue()) {
							// Create directory
							int psep = name.lastIndexOf(File.pathSeparator);
							if (psep != -1) name = name.substring(psep+1);
							File dir = new File(name);
							dir.mkdir();
							changed = true;
						}
						else {
							// Load unless it is an auto kill file changed after the master's run start
							if ((remoteRunTs > ts) || Configuration.AutoKillFiles.indexOf(name) == -1) {
								// haRemoteFileLoadUpdate decides per name whether a file is
								// written. With remoteRunTs 1,000 an AutoKillFiles entry stamped
								// 900 is loaded, while one stamped 1,000 or later is not.
								if (haRemoteFileLoadUpdate(name,ts)) changed = true;
							}
						}
					}
					else {
						// Lookup on local files matched
						if (ts > timestampLocal.elementAt(li).longValue() && !dirLocal.elementAt(li).booleanValue()) {
							// Update file if remote is newer, unless it is an auto kill file changed after the master's run start
							if ((remoteRunTs > ts) || Configuration.AutoKillFiles.indexOf(name) == -1) {
								if (haRemoteFileLoadUpdate(name,ts)) changed = true;
							}
						}
						// Drop matched entry; what remains exists only locally
						dirLocal.remove(li);
						nameLocal.remove(li);
						timestampLocal.remove(li);
					}
				}
				// Delete any local names that werent matched
				for (int i=nameLocal.size()-1; i>=0; i--) {
					String name = nameLocal.elementAt(i);
					raldabex.messageLog("haFilesSync - delete [" + name + "]");
					// Deletion runs from the end of the list backwards; the result of File.delete
					// is not checked, so changed is set either way.
					File f = new File(name);
					f.delete();
					changed = true;
				}
				if (changed) {
					raldabex.messageLog("haFilesSync - files synchronized from master");
				}
			}
		} catch (Exception e) {
			// On any error the reader is closed and the sync ends; entries already applied stay
			// applied.
			try { if (reader != null) reader.close(); } catch (Exception e1) {}
		}
		} // synchronized
	}
	
	/**
	 * Compares canonical paths after giving the base a trailing separator, so with base /opt/x/ a
	 * name resolving to /opt/x2/a is rejected while /opt/x/a is accepted; .. segments are resolved
	 * before the check. Any error counts as outside.
	 */
	private static boolean isWithinBaseDir(String name) {
		try {
			String base = new File(".").getCanonicalPath();
			if (!base.endsWith(File.separator)) base = base + File.separator;
			return new File(name).getCanonicalPath().startsWith(base);
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Downloads one file from the master's /x/hafile/ path and writes it locally with the master's
	 * time, so the next comparison sees equal times. Names without File.pathSeparator get special
	 * handling first: a fixed set is never copied, access.ini triggers Access.accessFileCheckLoad
	 * after writing, and timers.data is applied to the user timers instead of being written as
	 * received. Returns true only when something was applied.
	 */
	private static boolean haRemoteFileLoadUpdate(String name, long timestamp) {
		boolean authfile = false;
		try {
			if (name.indexOf(File.pathSeparator) == -1) {
				// Top level files
				if (name.equals("raldabex.ini"))
					return false;
				else if (name.equals("console.log"))
					return false;
				else if (name.equals("raldabex.keys"))
					return false;
				else if (name.equals("keys.data"))
					return false;
				else if (name.equals("license.txt"))
					return false;
				else if (name.equals("access.ini"))
					authfile = true;
				else if (name.equals("timers.data")) {
					// timers.data is read as properties whose values hold mode, hour, minute, a
					// value d and day digits separated by spaces, commas or semicolons; "1 7 30 60
					// 135" sets hour 7, minute 30, d 60 and days 1, 3 and 5, then mode on. Each
					// named timer must already exist for userTimerSet to apply it.
					raldabex.messageLog("haRemoteFileLoadUpdate - Loading file from master [" + name + "]");
					URL hafileslist = new URL("http", Configuration.haMasterIP.getHostAddress(), Configuration.HTTPServerPort, "/x/hafile/" + "timers.data");
					URLConnection uc = hafileslist.openConnection();
					uc.setConnectTimeout(3000);
					uc.setReadTimeout(3000);
					Properties p = new Properties();
					p.load(uc.getInputStream());
					String sap[];
					Enumeration<?> e = p.propertyNames();
					while (e.hasMoreElements()) {
						String key = e.nextElement().toString();
						sap = p.getProperty(key,"").split("[ ,;]+");
						userTimerSet(key, Integer.parseInt(sap[1]), Integer.parseInt(sap[2]), Integer.parseInt(sap[3]), sap[4]);
						userTimerSetMode(key, (Integer.parseInt(sap[0]) == 1));
						// userTimerSet rewrites timers.data through userTimerStoreAll, so the file
						// time is put back to the master's after each timer and the next sync
						// compares equal times.
						File f = new File("timers.data");
						f.setLastModified(timestamp);
					}
					return true;
				}
			}
			raldabex.messageLog("haRemoteFileLoadUpdate - Loading file from master [" + name + "]");
			URL hafileslist = new URL("http", Configuration.haMasterIP.getHostAddress(), Configuration.HTTPServerPort, "/x/hafile/" + name);
			URLConnection uc = hafileslist.openConnection();
			uc.setConnectTimeout(3000);
			uc.setReadTimeout(3000);
			// A reply without a positive Content-Length counts as a failure, so an empty file on
			// the master is never copied.
			int contentLength = uc.getContentLength();
			if (contentLength > 0) {
				InputStream bin = new BufferedInputStream(uc.getInputStream(), contentLength);			
				byte[] data = new byte[contentLength];
				// Read the file in a loop until all data has been received or an exception is thrown
				int off = 0, r;
				// read may return fewer bytes than asked, so the loop continues until
				// contentLength bytes are in; end of stream before that returns false without
				// touching the local file.
				while (off < contentLength) {
					r = bin.read(data, off, data.length - off);
					if (r == -1) {
						bin.close();
						return false;
					}
					off += r;
				}
				bin.close();
				if (off == contentLength) {
					// File is LOADED
					File f = new File(name);
					FileOutputStream fo = new FileOutputStream(f);
					fo.write(data);
					fo.close();
					// The copy takes the master's time so the next sync sees it as current and
					// skips it.
					f.setLastModified(timestamp);
					// Reload auth file data if an auth file changed
					if (authfile) Access.accessFileCheckLoad();
					// UPDATED
					return true;
				}
				raldabex.errorLog("haRemoteFileLoadUpdate - Error reading file from master [" + name + "]");
				return false;
			}
			raldabex.errorLog("haRemoteFileLoadUpdate - Error reading file from master [" + name + "]");
			return false;
		} catch (Exception e) {}
		// Every exception, including those from the timers.data path, ends here with a logged
		// error and false.
		raldabex.errorLog("haRemoteFileLoadUpdate - Exception reading file from master [" + name + "]");
		return false;
	}
	
	/**
	 * The first call only records day or night; later calls fire user.DaylightEvent and then a DAY
	 * or NIGHT event, on the pool, only when the value changes. Repeating the current value does
	 * nothing.
	 */
	public static void daylightSet(boolean day) {
		if (daylight == -1) { daylight = (day) ? 1 : 0; }
		else if (day) {
			// Day present, generate daylight event if daylight was false
			if (daylight != 1) {
				daylight = 1;
				final Runnable task = new Runnable() {
					public void run() {
						try { user.DaylightEvent(true); } catch (Exception e) { raldabex.errorLog("Exception in user event call: DaylightEvent(true) - " + e); }
						events.eventsExec("DAY", 0, 0, null);
					}
				};
				exec.execute(task);
				return;
			}			
		} else {
			// Day false, generate daylight event if daylight was true
			if (daylight != 0) {
				daylight = 0;
				final Runnable task = new Runnable() {
					public void run() {
						try { user.DaylightEvent(false); } catch (Exception e) { raldabex.errorLog("Exception in user event call: DaylightEvent(false) - " + e); }
						events.eventsExec("NIGHT", 0, 0, null);
					}
				};
				exec.execute(task);
				return;
			}			
		}
	}
	
	public static int daylightGet() {
		return daylight;
	}
	
	public static void runTimeStampSet(long ts) {
		runTimeStamp = ts;
	}

	public static long runTimeStampGet() {
		return runTimeStamp;
	}

	/**
	 * Maps a bus address to its slot, 256 slots per bus. In the plain scheme the last two digits
	 * are the device and the rest the bus, so 1234 becomes 12 * 256 + 34 = 3106. In the advanced
	 * scheme the part above 10000 is the bus and the lower four digits split into hundreds (times
	 * 16) and units, so 20315 becomes 2 * 256 + 3 * 16 + 15 = 575.
	 */
	private static int deviceToArrayIndex(int device) { 
		if (Configuration.openServersAddressAdvanced) {
			int apl = device % 10000;
			return (device / 10000) * 256 + (apl / 100) * 16 + apl % 100;
		}
		else {
			return (device / 100) * 256 + device % 100;
		}
	}
	
	/**
	 * Inverse of deviceToArrayIndex: slot 3106 gives 12 * 100 + 34 = 1234, and in the advanced
	 * scheme 575 gives 2 * 10000 + 3 * 100 + 15 = 20315.
	 */
	private static int deviceFromArrayIndex(int index) { 
		if (Configuration.openServersAddressAdvanced) {
			int apl = index % 256;
			return (index / 256) * 10000 + (apl / 16) * 100 + apl % 16;
		}
		else {
			return (index / 256) * 100 + index % 256;
		}
	}
	
	/**
	 * Aux addresses: the plain scheme takes the last digit as the slot within the server, so 23
	 * becomes 2 * 256 + 3 = 515; the advanced one takes the last four digits, so 10005 becomes 256
	 * + 5 = 261. deviceSet and deviceGet also pass negative group numbers here and negate the
	 * result: with Java's truncating division -12 gives -1 * 256 - 2 = -258, used as slot 258.
	 */
	private static int auxToArrayIndex(int aux) { 
		if (Configuration.openServersAddressAdvanced) {
			return (aux / 10000) * 256 + aux % 10000;
		}
		else {
			return (aux / 10) * 256 + aux % 10;
		}
	}
	
	/**
	 * Inverse of auxToArrayIndex, used to label group and aux slots in JSONStateGet: slot 515
	 * gives 2 * 10 + 3 = 23 in the plain scheme.
	 */
	private static int auxFromArrayIndex(int index) { 
		if (Configuration.openServersAddressAdvanced) {
			return (index / 256) * 10000 + index % 256;
		}
		else {
			return (index / 256) * 10 + index % 256;
		}
	}
	
	/**
	 * Zone addresses: the plain scheme uses the last two digits as the zone within the server, so
	 * zone 105 is slot 256 + 5 = 261; the advanced one uses the last four, so 10005 is also 261.
	 * Zone 0 of each server, slot serverIndex * 256, is the central unit's slot.
	 */
	private static int tempToArrayIndex(int zone) { 
		if (Configuration.openServersAddressAdvanced) {
			return (zone / 10000) * 256 + zone % 10000;
		}
		else {
			return (zone / 100) * 256 + zone % 100;
		}
	}
	
	/**
	 * Inverse mapping used to name temperature entries in the initial state: slot 261 gives 105 in
	 * the plain scheme or 10005 in the advanced one.
	 */
	private static int tempFromArrayIndex(int index) { 
		if (Configuration.openServersAddressAdvanced) {
			return (index / 256) * 10000 + index % 256;
		}
		else {
			return (index / 256) * 100 + index % 256;
		}
	}
	
	/**
	 * Builds the event key from the function and the sign of the address, LIGHT12 or AUTOM12 for
	 * device 12 and LIGHTGROUP3 for group -3, and runs events.eventsExec on the pool with the new
	 * and old states; other functions give an empty key.
	 */
	private static void deviceEventsExec(int function, final int device, int state1, int state2) {
		StringBuffer sb = new StringBuffer();
		if (function == 1) {
			if (device > 0) { sb.append("LIGHT"); sb.append(device); }
			else { sb.append("LIGHTGROUP"); sb.append(-device); }
		}
		else if (function == 2) {
			if (device > 0) { sb.append("AUTOM"); sb.append(device); }
			else { sb.append("AUTOMGROUP"); sb.append(-device); }
		}
		final String event = sb.toString();
		final int s1 = state1;
		final int s2 = state2;
		final Runnable task = new Runnable() {
			public void run() {
				try { events.eventsExec(event, s1, s2, null); } catch (Exception e) {}
			}
		};
		exec.execute(task);
	}
	
	/**
	 * Records a new state for a device (positive address) or group (negative address); only if it
	 * differs does it stamp the slot, adjust the off timer and scenes, wake pollers and, after the
	 * lock is released, fire the user callback and events. check marks the device for
	 * deviceInitCrossCheck, and any later update without check clears the mark. function -1 keeps
	 * the stored function and fires neither callback nor events.
	 */
	public static void deviceSet(boolean check, final int function, final int device, final int state) { 
		int addr, oldstate = -1, i;
		boolean changed = false;
		// now is in currentTimeUnique units (milliseconds times 1000), matching the scene stamps
		// it is compared with below.
		long now = System.currentTimeMillis() * 1000;
		synchronized (timeStampMonitor) {
			timeStamp = SystemState.currentTimeUnique();
			if (device > 0) { 
				addr = deviceToArrayIndex(device);
				if (function != -1) myhomeDeviceFunction[addr] = function;
				if (check) {
					myhomeDeviceCrossCheck[addr] = true;
				}
				else if (myhomeDeviceCrossCheck[addr]) {
					// A cross check done previously is obsoleted by the new state
					myhomeDeviceCrossCheck[addr] = false;
				}
				if (myhomeDevice[addr] != state) { 
					oldstate = myhomeDevice[addr];
					myhomeDevice[addr] = state;
					myhomeDeviceTime[addr] = timeStamp;
					changed = true;
					// Invalidate device timer
					if (myhomeDeviceOffTimer[addr] > 0) {
						// A change while a timer runs cancels it whatever the new state is: the
						// slot is zeroed and the device taken out of timerList.
						synchronized (timerList) {
							myhomeDeviceOffTimer[addr] = 0;
							for (i=0; i<timerList.size(); i++) {
								if (timerList.get(i).intValue() == device) { timerList.remove(i); }
							}
						}
					}
					else if (myhomeDeviceOffTimer[addr] < 0) {
						// Timer is preset: start it now that the device is on
						if (state > 0) {
							synchronized (timerList) {
								timerList.add(Integer.valueOf(device));
								// The stored value is the negated delay, so subtracting it times
								// 1000 adds the delay: a 30 s preset stored as -30 becomes now +
								// 30,000 ms.
								myhomeDeviceOffTimer[addr] = System.currentTimeMillis() - ((myhomeDeviceOffTimer[addr]) * 1000);
							}
						}
					}
				}
			}
			else if (device < 0) {
				// Groups go through the aux mapping and the negative result is negated into a
				// slot, so group -5 lands in slot 5.
				addr = auxToArrayIndex(device); 
				if (myhomeGroup[-addr] != state) { 
					oldstate = myhomeGroup[-addr];
					myhomeGroup[-addr] = state; 
					myhomeGroupTime[-addr] = timeStamp;
					changed = true;
				}
			}
			// Only after a real change, and only while some scene may be active, scenes holding 1
			// that are older than 50,000,000 stamp units (50 s) are reset to -1 with a fresh
			// stamp; activeScenes stays true only if an active scene remains.
			if (changed && activeScenes) {
				boolean b = false;
				String k;
				for (Enumeration<String> e = myhomeScene.keys(); e.hasMoreElements();) {
					k = e.nextElement();
					if (myhomeScene.get(k).intValue() == 1) {
						if (myhomeSceneTime.get(k).longValue() < (now - 50000000)) {
							// Scene has timed out - reset
							myhomeScene.put(k, Integer.valueOf(-1));
							myhomeSceneTime.put(k, Long.valueOf(timeStamp));
						}
						else b = true;
					}
				}
				activeScenes = b;
			}
			// An unchanged state has still advanced timeStamp at the top, but wakes nobody.
			if (changed) timeStampMonitor.notifyAll();
		}
		// Callbacks run on the pool after the lock is released, so a slow user handler does not
		// hold up other setters; function 1 goes to OpenEventLight and 2 to OpenEventAutom.
		if (changed) { 
			if (function == 1) { 
				final int d = device;
				final int a = state;
				final Runnable task = new Runnable() {
					public void run() {
						try { user.OpenEventLight(d,a); } catch (Exception e) { raldabex.errorLog("deviceSet - Exception in user event call: OpenEventLight(" + d + ", " + a + ") - " + e); }
					}
				};
				exec.execute(task);
			}
			else if (function == 2) { 
				final int d = device;
				final int a = state;
				final Runnable task = new Runnable() {
					public void run() {
						try { user.OpenEventAutom(d,a); } catch (Exception e) { raldabex.errorLog("deviceSet - Exception in user event call: OpenEventAutom(" + d + ", " + a + ") - " + e); }
					}
				};
				exec.execute(task);
			}
			if (function != -1) deviceEventsExec(function, device, state, oldstate);
		} 
	} 
	
	/**
	 * Starts an off timer of seconds from now only when none is set or preset; an existing timer
	 * is left unchanged and non-positive addresses are ignored. The deadline is in wall-clock
	 * milliseconds and is checked by deviceOffTimerDue.
	 */
	public static void deviceOffTimerSet(int device, int seconds) {
		if (device > 0) {
			int addr = deviceToArrayIndex(device);
			synchronized(timerList) {
				if (myhomeDeviceOffTimer[addr] == 0) {
					myhomeDeviceOffTimer[addr] = System.currentTimeMillis() + (seconds * 1000);
					timerList.add(Integer.valueOf(device));
				}
			}
		}
	}
	
	/**
	 * Stores the delay as -seconds without starting it; deviceSet turns it into a running deadline
	 * when the device next changes to a positive state. Does nothing when a timer is already set
	 * or preset.
	 */
	public static void deviceOffTimerPreset(int device, int seconds) {
		if (device > 0) {
			int addr = deviceToArrayIndex(device);
			synchronized(timerList) {
				if (myhomeDeviceOffTimer[addr] == 0) { myhomeDeviceOffTimer[addr] = -seconds; }
			}
		}
	}

    // Schedule an offTimer to turn off a device after 'seconds' seconds
	public static void deviceOffTimerReset(int device, int seconds) {

		// Replaces any timer: the device is taken out of timerList, then a fresh deadline starts
		// if the device is on, or the delay is kept as -seconds for deviceSet to start later. A
		// non-positive address changes nothing.
		int addr = deviceToArrayIndex(device);
		synchronized (timerList) {
			if (device > 0) {
				if (myhomeDeviceOffTimer[addr] != 0) {
					for (int i = 0; i < timerList.size(); i++) {
						if (timerList.get(i).intValue()==device) {
							timerList.remove(i);
						}
					}
				}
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

		// Cancels a running or preset timer and drops the device from timerList; the device state
		// is not touched.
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
		// Returns every device in timerList whose deadline has passed, or null. Due devices are
		// not removed here, so they come back on each call until the timer is cleared or reset or
		// deviceSet sees the device change; entries whose slot is not positive are skipped.
		synchronized (timerList) {
			int size = timerList.size();
			if (size > 0) {
				// Ok, there's something to do: check them all, via the unique timerList
				long now = System.currentTimeMillis();
				ArrayList<Integer> al = new ArrayList<Integer>();
				for (int i = 0; i < size; i++) {
					int device = timerList.get(i).intValue();
					int addr = deviceToArrayIndex(device);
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
					return null;
				}
			} else {
				return null;
			}
		}
	}
	

	/**
	 * Stores an aux value with a fresh stamp, then fires user.OpenEventAux and an event keyed AUX
	 * plus the address. Both run on every call, changed or not, and also for slot 0, which is
	 * never stored.
	 */
	public static void auxSet(final int d, final int s) {
		int addr = auxToArrayIndex(d);
		synchronized(timeStampMonitor) {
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

	/**
	 * Scene ids are device then action, each padded to two digits: device 3 with action 7 gives
	 * "0307", and 12 with 5 gives "1205". Every call stores the value, stamps it and sets
	 * activeScenes; only s == 1 fires user.OpenEventScene and the SCENE event keyed by device *
	 * 100 + action, such as SCENE1205.
	 */
	public static void sceneSet(final int d, final int a, int s) {

		StringBuffer sb = new StringBuffer();
		if (d < 10) sb.append("0");
		sb.append(d);
		if (a < 10) sb.append("0");
		sb.append(a);
		String sceneid = sb.toString();
		
		synchronized(timeStampMonitor) {
			timeStamp = currentTimeUnique();
			SystemState.myhomeScene.put(sceneid, s);
			SystemState.myhomeSceneTime.put(sceneid, SystemState.timeStamp);
			SystemState.activeScenes = true;
			SystemState.timeStampMonitor.notifyAll();
		}
		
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
						// The reset call stores -1 and wakes pollers but fires no events, since
						// its s is not 1.
						sceneSet(d, a, -1);
					}
				}
			};
			exec.execute(task2);

		}
	}

	/**
	 * Reads a device (positive) or group (negative) state through the same mappings as deviceSet;
	 * address 0 gives -1.
	 */
	public static int deviceGet(int device) {
		if (device > 0) {
			return myhomeDevice[deviceToArrayIndex(device)];
		}
		if (device < 0) {
			return myhomeGroup[-auxToArrayIndex(device)];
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
			return myhomeGroupTime[-auxToArrayIndex(device)];
		}
		return -1;
	}

	/**
	 * Looks through each bus listed for the server in openServersXs and returns the first device
	 * still marked by a check update, or -1 if none. Each bus is scanned over 255 slots from its
	 * base. An exception, such as a bad server index, gives 0.
	 */
	public static int deviceInitCrossCheck(int serverIndex) {
		try {
			Vector<Integer> vxs = Configuration.openServersXs.elementAt(serverIndex);
			// Scan the corresponding bus
			for (int x = 0; x < vxs.size(); x++) {
				int addrx = 256*(int)vxs.elementAt(x);
				for (int d = addrx; d < addrx+255; d++) {
					if (myhomeDeviceCrossCheck[d]) {
						return deviceFromArrayIndex(d);
					}
				}
			}
		} catch (Exception e) {
			return 0;
		}
		return -1;
	}
	
	
	/**
	 * Lists the address of every device slot whose state is known (not -1), in slot order; returns
	 * null if the arrays are not allocated.
	 */
	public static int[] deviceListDetected() {
		Vector<Integer> v = new Vector<Integer>();
		try {
			for (int i = 0; i < myhomeDevice.length; i++) {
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
	
	/**
	 * Aux reads take positive addresses only; anything else gives -1.
	 */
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
	

	/**
	 * Returns -1 for a scene id that was never set.
	 */
	public static long sceneTimeGet(String sceneid) {
		Long t = myhomeSceneTime.get(sceneid);
		if (t == null) return -1;
		return t.longValue();
	}
	
	/**
	 * Routes a security report to the server's RaldabexSecurity object by event code: 0 status, 1
	 * mode, 2 battery, 3 power, 11 zone, and 12, 15, 16 and 17 alarms of types 3, 0, 1 and 2. That
	 * object reports whether anything changed, and only then are pollers woken and
	 * user.OpenEventSecurity called. Other codes change nothing.
	 */
	public static void securitySet(final int serverIndex, final int zone, final int event, final int value) {
		
		boolean changed = false;
		synchronized(timeStampMonitor) {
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
			// An event 12 report with a value other than 1 still reaches the user callback but
			// raises no SECURITY event; server 0 uses the key SECURITY and server n uses
			// SECURITYn.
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

	/**
	 * Reads the same fields by event code. For the alarm codes, a zone of 0 or less sums up all
	 * zones: 1 if any zone of that alarm type is positive, else 0. Other codes give 0.
	 */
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
		return 0;
	}

	// Set the central unit mode and settings of a server
	public static boolean tempCentralUnitSetMode(final int serverIndex, final int mode, final int settings) {
		// Stores the mode and settings of a server's central unit in slot serverIndex * 256 and,
		// if either changed, fires user.OpenEventTempCentralUnit and a TEMP event keyed by the
		// central unit's zone number, server 2 being TEMP200 in the plain scheme or TEMP20000 in
		// the advanced one. Returns whether anything changed.
		boolean changed = false;
		int winterSummerChange = 0;
		int i = serverIndex*256;
		synchronized(timeStampMonitor) {
			timeStamp = currentTimeUnique();
			if (myhomeZoneTemp[i][3] != mode || myhomeZoneTemp[i][4] != settings) {
				// Handle common summer/winter management
				if ((myhomeZoneTemp[i][3] > 0) ^ (mode > 0)) {
					// The sign of the mode decides the season: moving from a non-positive to a
					// positive mode gives +1, the reverse -1, and a second TEMP event then carries
					// WINTER or SUMMER. An old mode of -1 (unknown) followed by mode 1 counts as a
					// crossing to WINTER.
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
			
			final int ucuid = serverIndex*(Configuration.openServersAddressAdvanced?10000:100);
			final int umode = mode;
			final int usettings = settings;
			final int uwinsumchg = winterSummerChange;
			// Check for events
			Runnable task2 = new Runnable() {
				@Override
				public void run() {
					events.eventsExec("TEMP"+ucuid, umode, usettings, null);
					if (uwinsumchg != 0) {
						events.eventsExec("TEMP"+ucuid, 0, 0, (uwinsumchg > 0 ? "WINTER" : "SUMMER"));
					}
				}
			};
			exec.execute(task2);
			
		}
		
		return changed;
	}
	
	/**
	 * Central unit mode and settings are read from slot serverIndex * 256.
	 */
	public static int tempCentralUnitGetMode(int serverIndex) {
		return myhomeZoneTemp[serverIndex*256][3];
	}

	public static int tempCentralUnitGetSettings(int serverIndex) {
		return myhomeZoneTemp[serverIndex*256][4];
	}
	
	/**
	 * Stores a zone temperature and, only when it changed, fires user.OpenEventTemp and a TEMP
	 * event keyed by the zone number with the temperature as first value.
	 */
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
	 * Stores the offset in index 1 and derives the setpoint in index 2 from the zone's settings in
	 * index 4: settings 0 copy the offset, 1 to 3 subtract 10 per step and 11 to 13 add 10 per
	 * step. Offset 210 with settings 2 gives 190, and with settings 12 gives 230; any other
	 * settings leave the setpoint as it was. No events are fired.
	 */
	public static void tempZoneSetSetpointOffset(final int zone, int setpointoff) {
		
		int idx = tempToArrayIndex(zone);
		synchronized(timeStampMonitor) {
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
	
	/**
	 * The direct setpoint, mode and settings setters share one pattern: store only on change,
	 * stamp the slot, wake pollers, and fire no events.
	 */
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
		// user.PowerEvent runs on the calling thread before the lock is taken; a value is stored,
		// and a POWER event fired, only when the result differs from the stored one.
		int userP = user.PowerEvent(serverIndex, p);
		int newP = (userP < 0 ? p : userP);
		boolean change = false;
		synchronized (timeStampMonitor) {
			if (newP != power[serverIndex]) {
				change = true;
				SystemState.power[serverIndex] = newP;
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
					if (index > 0) {
						// Server 0 raises POWER and server n raises POWERn, with the power as
						// first value.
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
		
		// Opens a TCP connection to the server's configured address, sends one command byte and
		// reads 513 level bytes, then sends another and reads 513 status bytes. Byte 0 of each
		// block is not used; bytes 1 to 512 are channels 1 to 512 and land in slots 1000 *
		// dmxIndex + 1 onward. Any failure returns false and leaves the stored channels unchanged.
		Socket kissSocket = null;
		InetSocketAddress kissInetAddress = null;
		
		byte[] data = new byte[513];
		byte[] status  = new byte[513];
		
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
			// Connecting gives up after 3 s and each read after 10 s, so a silent server makes the
			// call fail rather than block.
			kissSocket.setSoTimeout(10000);
			OutputStream out = kissSocket.getOutputStream();
			BufferedInputStream bin = new BufferedInputStream(kissSocket.getInputStream());

			// Retrieve levels
			out.write(0xAC);
			// Get levels
			for (int off = 0, r; off < data.length; off+=r) {
				// The loop keeps reading until all 513 bytes are in, since one read may return
				// only part of them.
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

			// Filter the levels before taking the lock
			int[] values = new int[513];
			// Each raw level, 0 to 255 after masking the signed byte, passes through
			// user.DmxFilter with the global channel number, and the filtered value is what gets
			// stored.
			for (int i = 1; i <= 512; i++)
				values[i] = user.DmxFilter(i+offset, (data[i]&0xFF), true);
			// Update DMX states
			synchronized(timeStampMonitor) {
				timeStamp = currentTimeUnique();
				dmxStamp = timeStamp;
			// Mem the status
			for (int i = 1, c; i <=512; i++) {
				c = i+offset;
				int value = values[i];
				dmxDevice[c] = value;
				// A read level of 0 is remembered as 0xFF (255, the top of the masked range) and
				// any other level as itself; a status byte of 1 sets merged mode -3 and anything
				// else normal mode 0.
				dmxDeviceMem[c] = (value==0?0xFF:value);
				dmxDeviceMode[c] = (status[i]==0x1?-3:0);
				dmxDeviceTime[c] = SystemState.timeStamp;
			}
			}
			
			bin.close();
			
		} catch (Exception e) {
			raldabex.errorLog("dmxBusStatus - Generic exception - "+e.getLocalizedMessage());		
			try { if (kissSocket != null) kissSocket.close(); } catch (Exception e1) { }
			return false;
		}

		return true;
	}

    // BEGIN DMX OUTPUT FUNCTIONS

    /**
     * Sets a direct dmx channel. <br><br>
     *
     * @param device - the channel to set (1..512 or serverId*1000 + 1..512 )
     * @param state  - the channel state: -1 = force off, 0 = off, >0 = on, -9999 = leave state unchanged
     */
    public static void dmxSet(int device, int state) {
        // Acts only on channels in normal mode 0. A non-negative state sets memory and, if
        // different, the level, firing user.DmxEvent and a DMX event carrying the old level. State
        // -1 forces a channel that is on to 0 and keeps its old level in memory. Other negative
        // states such as -9999 change nothing, and merged or merging channels are left to
        // dmxSetWhenMerged and the merge calls.
        synchronized (timeStampMonitor) {
            if (dmxDeviceMode[device] == 0) { // normal
                if ((dmxDevice[device] >= 0) && (state >= 0)) {
                    // Memory follows every non-negative request, even when the level already
                    // matches.
                    if (dmxDeviceMem[device] != state) {
                        dmxDeviceMem[device] = state;
                    }
                    if (dmxDevice[device] != state) {
                        final int oldstate = dmxDevice[device];
                        timeStamp = currentTimeUnique();
                        dmxDevice[device] = state;
                        dmxDeviceMode[device] = 0;
                        dmxStamp = timeStamp;
                        dmxDeviceTime[device] = timeStamp;
                        final int c = device;
                        final int s = state;
                        final Runnable tasku = new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    user.DmxEvent(c, s);
                                } catch (Exception e) {
                                    raldabex.errorLog("Exception in user event call: dmxSet(channel, state) - " + e);
                                }
                            }
                        };
                        final Runnable taske = new Runnable() {
                            @Override
                            public void run() {
                                events.eventsExec("DMX" + c, s, oldstate, null);
                            }
                        };
                        // Off timers follow the bus rules: a running timer is cancelled by any
                        // level change, and a preset one starts when the new level is positive.
                        if (dmxDeviceOffTimer[device] > 0) { // We have an active timer
                            synchronized (timerDmxList) {
                                dmxDeviceOffTimer[device] = 0; // disable the currently active timer
                                for (int i = 0; i < timerDmxList.size(); i++) {
                                    if (timerDmxList.get(i) == device) {
                                        timerDmxList.remove(i);
                                    }
                                }
                            }
                        } else if (dmxDeviceOffTimer[device] < 0) { // We have a preset timer - hence, negative
                            if (state > 0) { // activate it only if we turn the light on:
                                synchronized (timerDmxList) {
                                    timerDmxList.add(device);
                                    // The raw preset has been set (with a preset() or reset() call) - apply it
                                    // to curr. system time:
                                    dmxDeviceOffTimer[device] = System.currentTimeMillis() - (dmxDeviceOffTimer[device] * 1000);
                                }
                            } // else keep it preset.
                        }
                        // Both tasks go to the pool, which may run the user callback and the event
                        // in either order.
                        exec.execute(tasku);
                        exec.execute(taske);
                        timeStampMonitor.notifyAll();
                    }
                } else if (dmxDevice[device] > 0 && state == -1) { // ensure channel is on before turning off - a force off
                    final int currentstate = dmxDevice[device];
                    if (currentstate != 0) {
                        timeStamp = currentTimeUnique();
                        dmxDevice[device] = 0;
                        dmxDeviceMode[device] = 0;
                        // The level being switched off becomes the memory, so dmxMemGet returns it
                        // afterwards.
                        dmxDeviceMem[device] = currentstate;
                        dmxStamp = timeStamp;
                        dmxDeviceTime[device] = timeStamp;
                        if (dmxDeviceOffTimer[device] > 0) { // We have an active timer
                            synchronized (timerDmxList) {
                                dmxDeviceOffTimer[device] = 0; // disable the currently active timer
                                for (int i = 0; i < timerDmxList.size(); i++) {
                                    if (timerDmxList.get(i) == device) {
                                        timerDmxList.remove(i);
                                    }
                                }
                            }
                        }
                        timeStampMonitor.notifyAll();
                        final int c = device;
                        final Runnable tasku = new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    user.DmxEvent(c, 0);
                                } catch (Exception e) {
                                    raldabex.errorLog("Exception in user event call: DmxEvent(channel, 0) - " + e);
                                }
                            }
                        };
                        exec.execute(tasku);
                        final Runnable taske = new Runnable() {
                            @Override
                            public void run() {
                                events.eventsExec("DMX" + c, 0, currentstate, null);
                            }
                        };
                        exec.execute(taske);
                    }
                }
            }
        }
    }

    /**
     * Sets a direct dmx channel, only if the channel is merged. <br><br>
     *
     * @param device - the channel to set (1..512 or serverId*1000 + 1..512 )
     * @param state  - the channel state: 0 = off, >0 = on
     */
    public static void dmxSetWhenMerged(int device, int state) {
        // Same level, memory and timer handling as dmxSet, but only for channels in merged mode -3
        // and without the force-off path; the mode stays -3.
        synchronized (timeStampMonitor) {
            if ((dmxDeviceMode[device] == -3) && (dmxDevice[device] >= 0) && (state >= 0)) {
                if (dmxDeviceMem[device] != state) {
                    dmxDeviceMem[device] = state;
                }
                if (dmxDevice[device] != state) {
                    final int oldstate = dmxDevice[device];
                    timeStamp = currentTimeUnique();
                    dmxDevice[device] = state;
                    dmxStamp = timeStamp;
                    dmxDeviceTime[device] = timeStamp;
                    final int c = device;
                    final int s = state;
                    final Runnable tasku = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                user.DmxEvent(c, s);
                            } catch (Exception e) {
                                raldabex.errorLog("Exception in user event call: dmxSet(channel, state) - " + e);
                            }
                        }
                    };
                    exec.execute(tasku);
                    final Runnable taske = new Runnable() {
                        @Override
                        public void run() {
                            events.eventsExec("DMX" + c, s, oldstate, null);
                        }
                    };
                    exec.execute(taske);
                    if (dmxDeviceOffTimer[device] > 0) { // We have an active timer
                        synchronized (timerDmxList) {
                            dmxDeviceOffTimer[device] = 0; // disable the currently active timer
                            for (int i = 0; i < timerDmxList.size(); i++) {
                                if (timerDmxList.get(i) == device) {
                                    timerDmxList.remove(i);
                                }
                            }
                        }
                    } else if (dmxDeviceOffTimer[device] < 0) { // We have a preset timer - hence, negative
                        if (state > 0) { // activate it only if we turn the light on:
                            synchronized (timerDmxList) {
                                timerDmxList.add(device);
                                // The raw preset has been set (with a preset() or reset() call) - apply it
                                // to curr. system time:
                                dmxDeviceOffTimer[device] = System.currentTimeMillis() - (dmxDeviceOffTimer[device] * 1000);
                            }
                        } // else keep it preset.
                    }
                    timeStampMonitor.notifyAll();
                }
            }
        }
    }

    /**
     * Sets a direct dmx channel array. <br><br>
     *
     * @param device - the channel array to set (1..512 or serverId*1000 + 1..512 )
     * @param states - the channels' states: -1 = force off, 0 = off, >0 = on, -9999 = leave state unchanged
     */
    public static void dmxSet(int device[], int states[]) {
        // Applies dmxSet's rules to several channels under one lock and one stamp, so all changed
        // channels share a time. Callbacks are queued after the whole batch, one user.DmxEvent and
        // one DMX event per changed channel with the level now stored and the old level. states[i]
        // belongs to device[i], so states must be at least as long as device.
        boolean changed = false;
        int oldstate[] = new int[device.length];
        boolean chg[] = new boolean[device.length];
        synchronized (timeStampMonitor) {
            timeStamp = currentTimeUnique();
            for (int i = 0; i < device.length; i++) {
                if (dmxDeviceMode[device[i]] == 0) { // normal
                    if ((dmxDevice[device[i]] >= 0) && (states[i] >= 0)) {
                        if (dmxDeviceMem[device[i]] != states[i]) {
                            dmxDeviceMem[device[i]] = states[i];
                        }
                        if (dmxDevice[device[i]] != states[i]) {
                            oldstate[i] = dmxDevice[device[i]];
                            changed = chg[i] = true;
                            dmxDevice[device[i]] = states[i];
                            dmxDeviceMode[device[i]] = 0;
                            dmxStamp = timeStamp;
                            dmxDeviceTime[device[i]] = timeStamp;
                            if (dmxDeviceOffTimer[device[i]] > 0) { // We have an active timer
                                synchronized (timerDmxList) {
                                    dmxDeviceOffTimer[device[i]] = 0; // disable the currently active timer
                                    for (int j = 0; j < timerDmxList.size(); j++) {
                                        if (timerDmxList.get(j) == device[i]) {
                                            timerDmxList.remove(j);
                                        }
                                    }
                                }
                            } else if (dmxDeviceOffTimer[device[i]] < 0) { // We have a preset timer - hence, negative
                                if (states[i] > 0) { // activate it only if we turn the light on:
                                    synchronized (timerDmxList) {
                                        timerDmxList.add(device[i]);
                                        // The raw preset has been set (with a preset() or reset() call) - apply it
                                        // to curr. system time:
                                        dmxDeviceOffTimer[device[i]] = System.currentTimeMillis() - (dmxDeviceOffTimer[device[i]] * 1000);
                                    }
                                } // else keep it preset.
                            }
                        }
                    } else if (dmxDevice[device[i]] > 0 && states[i] == -1) { // ensure channel is on before turning off - a force off
                        int currentstate = dmxDevice[device[i]];
                        if (currentstate != 0) {
                            oldstate[i] = currentstate;
                            changed = chg[i] = true;
                            dmxDevice[device[i]] = 0;
                            dmxDeviceMode[device[i]] = 0;
                            dmxDeviceMem[device[i]] = currentstate;
                            dmxStamp = timeStamp;
                            dmxDeviceTime[device[i]] = timeStamp;
                            if (dmxDeviceOffTimer[device[i]] > 0) { // We have an active timer
                                synchronized (timerDmxList) {
                                    dmxDeviceOffTimer[device[i]] = 0; // disable the currently active timer
                                    for (int j = 0; j < timerDmxList.size(); j++) {
                                        if (timerDmxList.get(j) == device[i]) {
                                            timerDmxList.remove(j);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            if (changed) {
                timeStampMonitor.notifyAll();
                for (int i = 0; i < device.length; i++) {
                    if (!chg[i]) continue;
                    final int c = device[i];
                    final int s = dmxDevice[device[i]];
                    final int o = oldstate[i];
                    final Runnable tasku = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                user.DmxEvent(c, s);
                            } catch (Exception e) {
                                raldabex.errorLog("Exception in user event call: dmxSet(channel, state) - " + e);
                            }
                        }
                    };
                    exec.execute(tasku);
                    final Runnable taske = new Runnable() {
                        @Override
                        public void run() {
                            events.eventsExec("DMX" + c, s, o, null);
                        }
                    };
                    exec.execute(taske);
                }
            }
        }
    }

    /**
     * Merges a direct dmx channel. <br><br>
     *
     * @param device - the channel to merge (1..512, arr.ch.number, serverId*1000 + 1..512, or arr.ch.number + serverId*1000)
     * @param merge  - the channel state to merge to (true/false)
     */
    public static void dmxMerge(int device, boolean merge) {
        // Puts a channel into mode -2 (merge) or -4 (unmerge), stamps it and cancels a running off
        // timer; the level is not touched.
        synchronized (timeStampMonitor) {
            timeStamp = currentTimeUnique();
            dmxDeviceMode[device] = (merge) ? -2 : -4;
            dmxStamp = timeStamp;
            dmxDeviceTime[device] = timeStamp;
            if (dmxDeviceOffTimer[device] > 0) { // We have an active timer
                synchronized (timerDmxList) {
                    dmxDeviceOffTimer[device] = 0; // disable the currently active timer
                    for (int j = 0; j < timerDmxList.size(); j++) {
                        if (timerDmxList.get(j) == device) {
                            timerDmxList.remove(j);
                        }
                    }
                }
            }
            timeStampMonitor.notifyAll();
        }
    }

    /**
     * Merges a range of direct dmx channels. Passes the parameters down the line. <br><br>
     *
     * @param dmxChanFrom - the first channel to merge (1..512, arr.ch.number, serverId*1000 + 1..512, or arr.ch.number + serverId*1000)
     * @param dmxChanTo   - the last channel to merge (1..512, arr.ch.number, serverId*1000 + 1..512, or arr.ch.number + serverId*1000)
     * @param merge       - the channel state to merge to (true/false)
     */
    public static void dmxMerge(int dmxChanFrom, int dmxChanTo, boolean merge) {
        // Expands an inclusive range into an array for dmxMerge(int[], boolean), so 10 to 12 gives
        // channels 10, 11 and 12; a reversed range does nothing and errors are ignored.
        try {
            if (dmxChanTo >= dmxChanFrom) {
                int[] device = new int[(dmxChanTo - dmxChanFrom) + 1];
                for (int i = dmxChanFrom; i <= dmxChanTo; i++) {
                    device[i - dmxChanFrom] = i;
                }
                dmxMerge(device, merge);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Merges a direct dmx channel array. <br><br>
     *
     * @param device - the channel array to merge (1..512, arr.ch.number, serverId*1000 + 1..512, or arr.ch.number + serverId*1000)
     * @param merge  - the channel state to merge to (true/false), applied uniformly to the entire channel array
     */
    public static void dmxMerge(int device[], boolean merge) {
        // Only entries whose number modulo 1000 lies in 1 to 512 are changed, so 2005 (server 2,
        // channel 5) is accepted and 1600 is skipped. All accepted channels share one stamp.
        synchronized (timeStampMonitor) {
            timeStamp = currentTimeUnique();
            for (int i = 0; i < device.length; i++) {
                final int c = device[i];
                final int cbus = c % 1000;
                if (cbus >= 1 && cbus <= 512) {
                    dmxDeviceMode[c] = (merge) ? -2 : -4;
                    dmxStamp = timeStamp;
                    dmxDeviceTime[c] = timeStamp;
                    if (dmxDeviceOffTimer[c] > 0) { // We have an active timer
                        synchronized (timerDmxList) {
                            dmxDeviceOffTimer[c] = 0; // disable the currently active timer
                            for (int j = 0; j < timerDmxList.size(); j++) {
                                if (timerDmxList.get(j) == device[i]) {
                                    timerDmxList.remove(j);
                                }
                            }
                        }
                    }
                }
            }
            timeStampMonitor.notifyAll();
        }
    }

    /**
     * Sets a direct dmx channel memory status. <br><br>
     *
     * @param device - the channel memory to set (1..512 or serverId*1000 + 1..512)
     * @param state  - the channel state 0 = off, >0 = on (or intensity)
     */
    public static void dmxMemSet(int device, int state) {
        // Stores the remembered level and advances timeStamp, but leaves dmxStamp and the channel
        // time alone, so neither dmxDispatchWait nor JSONStateGet sees the change.
        synchronized (timeStampMonitor) {
            timeStamp = currentTimeUnique();
            if (dmxDeviceMem[device] != state) {
                dmxDeviceMem[device] = state;
            }
            timeStampMonitor.notifyAll();
        }
    }

    /**
     * Sets a direct dmx channel mode (merge status). <br><br>
     *
     * @param device - the channel to set the mode for (1..512)
     * @param mode   - the mode: 0 = normal, >0 = filter, -2 = may merge, -3 = is merged
     */
    public static void dmxSetMode(int device, int mode) {
        // Sets the mode directly, with no range or timer handling; dmxStamp moves but the channel
        // time does not.
        synchronized (timeStampMonitor) {
            timeStamp = currentTimeUnique();
            dmxDeviceMode[device] = mode;
            dmxStamp = timeStamp;
            timeStampMonitor.notifyAll();
        }
    }

    /**
     * Turns every merged channel (-3) on every server back into merge-ready (-2), then stamps
     * once; channel times are not updated.
     */
    public static void dmxResetMerge() {
        synchronized (timeStampMonitor) {
            for (int i = 0; i < dmxDeviceMode.length; i++) {
                if (dmxDeviceMode[i] == -3) {
                    dmxDeviceMode[i] = -2;
                }
            }
            timeStamp = currentTimeUnique();
            dmxStamp = timeStamp;
            timeStampMonitor.notifyAll();
        }
    }

    /**
     * Removes the merge status from direct dmx channel mode. <br><br>
     *
     * @param dmxChanFrom - the first channel to reset
     * @param dmxChanTo   - the last channel to reset
     */
    public static void dmxClearMergeStatus(int dmxChanFrom, int dmxChanTo) {
        // Sets an inclusive range of slots back to normal mode 0; an index past the array end
        // stops the loop through the caught exception, with the earlier slots already changed.
        try {
            if (dmxChanTo >= dmxChanFrom) {
                synchronized (timeStampMonitor) {
                    for (int i = dmxChanFrom; i <= dmxChanTo; i++) {
                        dmxDeviceMode[i] = 0;
                    }
                    timeStamp = currentTimeUnique();
                    dmxStamp = timeStamp;
                    timeStampMonitor.notifyAll();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * get a direct dmx output channel status
     *
     * @param device - the channel to get the status for (1..512, arr.ch.number, serverId*1000 + 1..512, or arr.ch.number + serverId*1000)
     */
    public static int dmxGet(int device) {
        // The getters index the slot arrays directly, so the argument must already be server *
        // 1000 + channel.
        return dmxDevice[device];
    }

    /**
     * get a direct dmx channel mode
     *
     * @param device - the channel to get the mode for (1..512)
     */
    public static int dmxGetMode(int device) {
        return dmxDeviceMode[device];
    }

    /**
     * get a direct dmx channel memory status
     *
     * @param device - the channel to get the status for (1..512 or serverId*1000 + 1..512)
     */
    public static int dmxMemGet(int device) {
        return dmxDeviceMem[device];
    }

    /**
     * get a direct dmx channel last change time
     *
     * @param device - the channel to get the last change time for (1..512, arr.ch.number, serverId*1000 + 1..512, or arr.ch.number + serverId*1000)
     * @return long time
     */
    public static long dmxTimeGet(int device) {
        return dmxDeviceTime[device];
    }

    /**
     * Set an off timer for dmx channel
     *
     * @param device  - the dmx channel to set the off timer
     * @param seconds - off time in seconds
     */
    public static void dmxOffTimerSet(int device, int seconds) {
        // Starts a deadline seconds from now only for a positive channel in normal mode with no
        // timer set or preset; dmxOffTimerDue reports it once it passes.
        synchronized (timerDmxList) { // there might be dmxSet() call that happens the same time
            if ((device > 0) && (dmxDeviceMode[device] == 0) && (dmxDeviceOffTimer[device] == 0)) {
                dmxDeviceOffTimer[device] = System.currentTimeMillis() + (seconds * 1000);
                timerDmxList.add(device);
            }
        }
    }

    /**
     * Preset an off timer for dmx channel without turning it on
     *
     * @param device  - the dmx channel to set the off timer
     * @param seconds - off time in seconds
     */
    public static void dmxOffTimerPreset(int device, int seconds) {
        synchronized (timerDmxList) { // there might be dmxSet() call that happens the same time
            // Stores -seconds for dmxSet to start when the channel next turns on; same conditions
            // as dmxOffTimerSet.
            if ((device > 0) && (dmxDeviceMode[device] == 0) && (dmxDeviceOffTimer[device] == 0)) {
                dmxDeviceOffTimer[device] = -seconds;
            }
        }
    }

    /**
     * Reset an off timer for dmx channel
     *
     * @param device  - the dmx channel to reset the off timer
     * @param seconds - the new off time in seconds
     */
    public static void dmxOffTimerReset(int device, int seconds) {
        // Replaces any timer on a normal-mode channel: it is taken out of the list, then a new
        // deadline starts if the level is positive, or the delay stays preset otherwise.
        synchronized (timerDmxList) { // there might be dmxSet() call that happens the same time
            if ((device > 0) && (dmxDeviceMode[device] == 0)) {
                if (dmxDeviceOffTimer[device] != 0) {
                    for (int i = 0; i < timerDmxList.size(); i++) {
                        if (timerDmxList.get(i) == device) {
                            timerDmxList.remove(i);
                        }
                    }
                }
                if (dmxDevice[device] > 0) {
                    dmxDeviceOffTimer[device] = System.currentTimeMillis() + (seconds * 1000);
                    timerDmxList.add(device);
                } else { // keep it preset until the channel is turned on
                    dmxDeviceOffTimer[device] = -seconds;
                }
            }
        }
    }

    /**
     * Disable an off timer for dmx channel
     *
     * @param device - the dmx channel to reset the off timer
     */
    public static void dmxOffTimerClear(int device) {
        // Clears with no mode or sign checks; the channel level is not changed.
        synchronized (timerDmxList) { // there might be dmxSet() call that happens the same time
            dmxDeviceOffTimer[device] = 0;
            for (int i = 0; i < timerDmxList.size(); i++) {
                if (timerDmxList.get(i) == device) {
                    timerDmxList.remove(i);
                }
            }
        }
    }

    /**
     * Get active off timers over dmx channels. Used to apply a time-out to the channel state.
     *
     * @return an array of the dmx channels that have gotten their timer expired, or null if none
     */
    public static int[] dmxOffTimerDue() {
        // Same reporting rule as deviceOffTimerDue: channels with a positive deadline at or before
        // now, left in the list.
        synchronized (timerDmxList) {
            int size = timerDmxList.size();
            if (size > 0) {
                final long now = System.currentTimeMillis();
                ArrayList<Integer> al = new ArrayList<>();
                for (int i = 0; i < size; i++) {
                    final int device = timerDmxList.get(i);
                    if (dmxDeviceOffTimer[device] > 0 && dmxDeviceOffTimer[device] <= now) {
                        al.add(device);
                    }
                }
                if (al.size() > 0) {
                    int[] ra = new int[al.size()];
                    for (int i = 0; i < ra.length; i++) {
                        ra[i] = al.get(i);
                    }
                    return ra;
                } else {
                    return null;
                }
            } else {
                return null;
            }
        }
    }

    /**
     * Waits while there have been no new changes to the dmx channels storage, up to millis milliseconds
     *
     * @param timestamp - the timestamp to compare dmxStamp with
     * @param millis    - maximum time to hold in milliseconds
     * @return the current dmxStamp
     */
    public static long dmxDispatchWait(long timestamp, int millis) {
        // Blocks until dmxStamp moves past the given stamp or the time is up, and returns dmxStamp
        // either way, so a caller can pass the returned value back in to wait for the next change.
        // Notifications from non-DMX setters wake it too, and the loop goes back to waiting while
        // dmxStamp has not moved.
        long start = System.currentTimeMillis();
        synchronized (timeStampMonitor) {
            while (dmxStamp <= timestamp && (start + millis) > System.currentTimeMillis()) {
                try {
                    timeStampMonitor.wait(millis);
                } catch (InterruptedException e) {
                }
            }
        }
        return dmxStamp;
    }

    // END DMX OUTPUT FUNCTIONS
    // -----------------------------------------------------------
    // BEGIN IO FUNCTIONS

    public static void ioWrite(String name, String value) {
        // Stores a value read from an IO item, or removes it for null. A new or different value
        // fires user.IOEvent and an event keyed IO plus the name with the value as text. The time
        // stored is the current timeStamp as it is; it is not advanced and no waiter is woken.
        synchronized (timeStampMonitor) {
            if (value == null) {
                ioDevice.remove(name);
                ioDeviceTime.remove(name);
            } else {
                String current = ioDevice.get(name);
                if (current == null || !current.equals(value)) {
                    ioDevice.put(name, value);
                    ioDeviceTime.put(name, timeStamp);
                    final String n = new String(name);
                    final String v = new String(value);
                    final Runnable tasku = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                user.IOEvent(n, v);
                            } catch (Exception e) {
                                raldabex.errorLog("Exception in user event call: IOEvent(name, value) - " + e);
                            }
                        }
                    };
                    exec.execute(tasku);
                    final Runnable taske = new Runnable() {
                        @Override
                        public void run() {
                            events.eventsExec("IO" + n, 0, 0, v);
                        }
                    };
                    exec.execute(taske);
                }
            }
        }
    }

    /**
     * Same storage rule as ioWrite with no callbacks or events.
     */
    public static void ioWriteNoEvents(String name, String value) {
        synchronized (timeStampMonitor) {
            if (value == null) {
                ioDevice.remove(name);
                ioDeviceTime.remove(name);
            } else {
                String current = ioDevice.get(name);
                if (current == null || !current.equals(value)) {
                    ioDevice.put(name, value);
                    ioDeviceTime.put(name, timeStamp);
                }
            }
        }
    }

    /**
     * Stores and fires the callbacks even when the value is unchanged.
     */
    public static void ioWriteForced(String name, String value) {
        synchronized (timeStampMonitor) {
            if (value == null) {
                ioDevice.remove(name);
                ioDeviceTime.remove(name);
            } else {
                ioDevice.put(name, value);
                ioDeviceTime.put(name, timeStamp);
                final String n = new String(name);
                final String v = new String(value);
                final Runnable tasku = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            user.IOEvent(n, v);
                        } catch (Exception e) {
                            raldabex.errorLog("Exception in user event call: IOEvent(name, value) - " + e);
                        }
                    }
                };
                exec.execute(tasku);
                final Runnable taske = new Runnable() {
                    @Override
                    public void run() {
                        events.eventsExec("IO" + n, 0, 0, v);
                    }
                };
                exec.execute(taske);
            }
        }
    }

    /**
     * Routes a command for an item named server.item. With a transmit queue for that server the
     * text item=value is queued, so "srv.lamp" with "on" gives "lamp=on", and it is dropped if the
     * queue is full. Without a queue the full name and value go into ioDeviceDispatch and the
     * server's monitor is notified. A name without a dot or with an unknown server is logged.
     */
    public static void ioSet(String name, String value) {
        try {
            int namesep = name.indexOf('.');
            String servername = name.substring(0, namesep);
            int serverindex = Configuration.ioServersIndex.get(servername);
            ArrayBlockingQueue<String> ioqtx = Configuration.ioQueueTx.elementAt(serverindex);
            Object monitor = ioServersMonitor[serverindex];
            if (ioqtx != null) {
                synchronized (ioqtx) {
                    if (ioqtx.remainingCapacity() > 0) {
                        ioqtx.add(name.substring(namesep + 1) + "=" + value);
                    } // ignore the io command if the queue is full
                }
            } else { // is internal to raldabex
                synchronized (monitor) {
                    ioDeviceDispatch.put(name, value);
                    monitor.notifyAll();
                }
            }
        } catch (Exception e) {
            raldabex.errorLog("Exception: ioSet(" + name + ", " + value + ") - " + e);
        }
    }

    public static String ioGet(String name) {
        return ioDevice.get(name);
    }

    public static long ioTimeGet(String name) {
        return ioDeviceTime.get(name);
    }

    public static void ioServersInitializedSet(int index, boolean initialized) {
        synchronized (ioServersMonitor[index]) {
            ioServersInitialized[index] = initialized;
        }
    }

    public static boolean ioServersInitializedGet(int index) {
        synchronized (ioServersMonitor[index]) {
            return ioServersInitialized[index];
        }
    }

    /**
     * A pending ioSet value wins over the last value read; the dispatch entry is not removed here.
     */
    public static String ioDispatchGet(String name) {
        String v = ioDeviceDispatch.get(name);
        return (v != null) ? v : ioDevice.get(name);
    }

    /**
     * Sets the server's refresh flag and wakes its waiter; ioDispatchWait returns true only after
     * this.
     */
    public static void ioDispatchRefresh(int index) {
        Object monitor = ioServersMonitor[index];
        synchronized (monitor) {
            try {
                ioServersRefresh[index] = true;
                monitor.notifyAll();
            } catch (Exception e) { // IllegalMonitorStateException - should not happen
            }
        }
    }

    /**
     * Waits up to millis on the server's monitor and returns true only if ioDispatchRefresh set
     * the flag, clearing it. A wake-up from ioSet alone, a timeout or an interrupt returns false.
     * A refresh made while nobody waits keeps the flag set, so the next call returns true once its
     * wait ends.
     */
    public static boolean ioDispatchWait(int index, int millis) {
        Object monitor = ioServersMonitor[index];
        synchronized (monitor) { // we need some monitor for the wait() & notifyAll() calls
            try {
                monitor.wait(millis);
            } catch (Exception e) {
            }
            if (ioServersRefresh[index]) {
                ioServersRefresh[index] = false;
            } else {
                return false;
            }
            return true; // return true if notified with ioDispatchRefresh()
        }
    }

    // END IO FUNCTIONS
    // -----------------------------------------------------------
    // BEGIN CAMERA CAPTURE AND RECORD FUNCTIONS

    /**
     * Configures the capture frame size for a camera; values not greater than 0 are ignored<br><br>
     *
     * @param camera       - number of the camera
     * @param cameraWidth  - capture frame width
     * @param cameraHeight - capture frame height
     * @param thumbWidth   - width of the generated thumbnail
     * @param thumbHeight  - height of the generated thumbnail
     */
    public static void cameraSetFramesSize(int camera, int cameraWidth, int cameraHeight, int thumbWidth, int thumbHeight) {
        // These sizes decide frame or thumbnail choice in cameraGet, cameraGridGet and
        // cameraRecGet, and JSONConfigGet reports the frame sizes.
        if (cameraWidth > 0) {
            camerasDataWidth[camera] = cameraWidth;
        }
        if (cameraHeight > 0) {
            camerasDataHeight[camera] = cameraHeight;
        }
        if (thumbWidth > 0) {
            thumbsDataWidth[camera] = thumbWidth;
        }
        if (thumbHeight > 0) {
            thumbsDataHeight[camera] = thumbHeight;
        }
    }

    /**
     * With check it measures usable space on the motion folder and reports false at or below the
     * higher threshold L1; without check it reuses the last measurement against the lower
     * threshold L2. cameraFlushAgedFrames measures with check and starts early deletion at L1,
     * while cameraRecSet only refuses to write at L2, so deletion begins before recording stops. A
     * missing folder or an unknown measurement counts as enough space.
     */
    public static boolean cameraAvailableSpace(boolean check) {
        if (check) { // measure the free space now
            try {
                File motionpath = new File("motion");
                if (!motionpath.exists()) {
                    return true;
                }
                camerasFreeSpace = motionpath.getUsableSpace();
                if (camerasFreeSpace <= camerasMinFreeSpaceL1) {
                    return false;
                }
                return true;
            } catch (Exception e) {
                camerasFreeSpace = -1;
                raldabex.errorLog("cameraAvailableSpace - Generic exception - " + e.getLocalizedMessage());
                return true;
            }
        } // else use the last measured value
        if (camerasFreeSpace != -1 && camerasFreeSpace <= camerasMinFreeSpaceL2) { // -1 = unknown
            return false;
        }
        return true;
    }

	// Set or replace actual camera frame and timestamp
	public static void cameraSet(byte[] data, String contentType, int camera) {
		// Stores a live frame with now as its time only while the camera is enabled; the array is
		// kept by reference and readers clone it under the same lock.
		synchronized (camerasData) {
			if(camerasEnabled[camera]) {
				camerasData[camera] =  data;
				camerasDataTime[camera] = System.currentTimeMillis();
				camerasContentType[camera] = contentType;
			}
		}
	}
	
	// Discard actual stored frame
	public static void cameraScratch(int camera) {
		// A zero time is what cameraGet and cameraGridGet treat as no frame.
		synchronized (camerasData) {
			camerasData[camera] = null;
			camerasDataTime[camera] = 0;
		}
	}

	// Set or replace text associated with frame
	public static void cameraReportSet(String data, int camera) {
		// The report is appended after the date in cameraGet's caption; cameraInitialize starts it
		// as an empty string.
		synchronized (camerasData) {
			camerasReport[camera] = data;
		}
	}
	// Read text associated with frame
	public static String cameraReportGet(int camera) {
		synchronized (camerasData) {
			return camerasReport[camera];
		}
	}

	
	// Set or replace actual camera thumbnail and timestamp
	public static void thumbSet(byte[] data, String contentType, int camera) {
		synchronized (thumbsData) {
			if(camerasEnabled[camera]) {
				thumbsData[camera] = data;
				thumbsDataTime[camera] = System.currentTimeMillis();
				thumbsContentType[camera] = contentType;
			}
		}
	}
	
	// Discard actual stored thumbnail
	public static void thumbScratch(int camera) {
		synchronized (thumbsData) {
			thumbsData[camera] = null;
			thumbsDataTime[camera] = 0;
		}
	}

			
	// Read a camera image; return null on error from camera
	public static CameraFrame cameraGet(int camera, int width, int height) {
		
		// Returns the live frame of a camera, reduced, rotated or cropped as needed, with a
		// caption of its date and report. It picks a source first: the full frame for virtual PTZ
		// or width 0, otherwise whichever of frame and thumbnail is closer in width. The stored
		// bytes are returned as they are when no rotation, subsampling or crop is needed;
		// otherwise the JPEG is decoded, transformed and re-encoded at CamerasResizedQuality. With
		// no stored frame it returns a black image of the requested size, and it returns null on
		// any image error.
		byte[] data;
		long frametime = 0;
		
		// Get requested frame size and automatically define a subsample value
		CAMObject camo = camoGet(camera);
		boolean source; 
		int subsample,sourcewitdth;
		boolean vptz;
		// A zoom above 1 means virtual PTZ: the full frame is read without subsampling so the crop
		// rectangle from the CAMObject stays in full-frame coordinates.
		if (camo.s_zoom>1) {
			// If using virtual PTZ test force the use of the highest resolution frame
			source = false;
			sourcewitdth = camerasDataWidth[camera];
			subsample = 1;
			vptz = true;
		} else {
			// Normal and no-zoom case
			vptz = false;
			// Means use API frame (source image) at original size and original resolution
			if(width==0) {
				source = false;
				sourcewitdth = camerasDataWidth[camera];
				subsample = 1;
			} else {
				// Use the thumbnail if it exists and its width is closer to the requested one
				if (thumbsDataWidth[camera]==0) source=false;
				else {
					// Ties go to the thumbnail: for width 320 with a 1920 frame and a 320
					// thumbnail, the thumbnail wins with a difference of 0 against 1600.
					int deltaframe = Math.abs(width-camerasDataWidth[camera]);
					int deltathumb = Math.abs(width-thumbsDataWidth[camera]);
					source = deltathumb<=deltaframe;
				}
				sourcewitdth = source? thumbsDataWidth[camera]:camerasDataWidth[camera];
				// Subsampling is used only when the source is more than 2.5 times wider than
				// asked: a 1920 source for width 640 gives round(1920 / 640) = 3, while width 800
				// (2,000 is not below 1,920) keeps 1.
				if(width*2.5<sourcewitdth) subsample = (int)Math.round((double)sourcewitdth/(double)width);
				else subsample = 1;
			}
		}
		boolean rotate = camerasRotateRadians[camera]!=0;

		if(source) {
			synchronized (thumbsData) {
				frametime =  thumbsDataTime[camera];
				// The bytes are cloned under the lock so decoding works on a copy that cameraSet
				// cannot replace midway. The get time is updated either way, which keeps
				// cameraSkip and thumbSkip from pausing a camera being watched.
				if (frametime>0) data = thumbsData[camera].clone();
				else data = null;
			}
			thumbsGetTime[camera] = System.currentTimeMillis();
		} else {
			synchronized (camerasData) {
				frametime =  camerasDataTime[camera];
				if (frametime>0) data = camerasData[camera].clone();
				else data = null;
			}
			camerasGetTime[camera] = System.currentTimeMillis();
		}
		
		if(data!=null) {
			
			String mod;
			// The caption is the frame's capture time, followed by the report when one is set.
			if(camerasReport[camera].length()>0) mod = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date(frametime)) + " " + camerasReport[camera]; 
			else mod = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date(frametime));
			
			// Analyze whether to perform manipulations and scaling on frame
			if(!rotate && subsample<=1 && !vptz) return new CameraFrame(data,mod,camerasContentType[camera]);
			else {
				// Timestamp and requested a MODIFY FRAME ACTION
				try {
					// Read, manipulate and output sub-sampled image
					ImageReader reader = ImageIO.getImageReadersByFormatName("jpg").next();
					ImageInputStream iis = ImageIO.createImageInputStream(new ByteArrayInputStream(data));
					reader.setInput(iis, true);
					ImageReadParam readp = reader.getDefaultReadParam();
					if(subsample>1) readp.setSourceSubsampling(subsample,subsample,0,0);
					BufferedImage image;
					BufferedImage source1 = reader.read(0,readp);
					if(rotate) {
						// For PTZ the rotated canvas keeps the full frame size so the crop
						// coordinates still match it, as does a request for the original size (width
						// 0). Otherwise it is the requested size.
						int w = (vptz || width==0)?camerasDataWidth[camera]:width, h = (vptz || width==0)?camerasDataHeight[camera]:height;
						BufferedImage rotated = new BufferedImage(w,h,BufferedImage.TYPE_INT_RGB);
						Graphics2D gr = rotated.createGraphics();
						gr.setRenderingHint(RenderingHints.KEY_INTERPOLATION,RenderingHints.VALUE_INTERPOLATION_BICUBIC);
						// The canvas is turned about its center and the source is drawn scaled
						// over the whole canvas, so a subsampled source is stretched back to w by
						// h.
						gr.rotate(camerasRotateRadians[camera],w/2,h/2);
						gr.drawImage(source1,0,0,w,h,null);
						image = rotated;
					} else image = source1;

					if(vptz) {
						if(width==0) { width = camerasDataWidth[camera]; height = camerasDataHeight[camera]; }
						BufferedImage ptz = new BufferedImage(width,height,BufferedImage.TYPE_INT_RGB);
						Graphics2D gr = ptz.createGraphics();
						gr.setRenderingHint(RenderingHints.KEY_INTERPOLATION,RenderingHints.VALUE_INTERPOLATION_BICUBIC);
						// Copies the crop rectangle from vptz_sx1, vptz_sy1 to vptz_sx2, vptz_sy2
						// of the (possibly rotated) full frame onto the output, scaled to width by
						// height; width 0 means the full frame size.
						gr.drawImage(image, 0, 0, width-1, height-1, camo.vptz_sx1,  camo.vptz_sy1, camo.vptz_sx2, camo.vptz_sy2, null);
						image = ptz;
					}
					ImageWriter writer = ImageIO.getImageWritersByFormatName("jpg").next(); 
					ByteArrayOutputStream imgout = new ByteArrayOutputStream();
					ImageOutputStream ios = ImageIO.createImageOutputStream(imgout);
					writer.setOutput(ios);
					ImageWriteParam writep = writer.getDefaultWriteParam();
					writep.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
					writep.setCompressionQuality(Configuration.CamerasResizedQuality);
					writer.write(null,new IIOImage(image,null,null),writep);
					iis.close();
					ios.close();
					return new CameraFrame(imgout.toByteArray(),mod,camerasContentType[camera]);
				} catch(Exception e) {				}
			}
		} else {
			try { 
				// Placeholder when no frame is stored: a black JPEG of the requested size with an
				// empty caption. A width or height of 0 makes the image constructor throw, and the
				// method then returns null.
				BufferedImage image = new BufferedImage(width,height,BufferedImage.TYPE_INT_RGB);
				ImageWriter writer = ImageIO.getImageWritersByFormatName("jpg").next(); 
				ByteArrayOutputStream imgout = new ByteArrayOutputStream();
				ImageOutputStream ios = ImageIO.createImageOutputStream(imgout);
				writer.setOutput(ios);
				writer.write(image);
				ios.close();
				return new CameraFrame(imgout.toByteArray(),"","image/jpeg");

			} catch(Exception e) { }
		}
		
		return null;
		
	}
	
	// Return a camera mosaic
	public static CameraFrame cameraGridGet(int gridIndex, int width, int height) {
		
		// Builds a JPEG mosaic of the cameras laid out in Configuration.CameraGrid[gridIndex],
		// each row a list of camera numbers where a negative number leaves its tile black. The
		// size is capped by the grid's configured resolution, and results are shared through
		// camerasCache under id -(gridIndex + 1), so grid 0 at 640 by 480 uses key "-1:640x480". A
		// null cache result means this caller holds the placeholder and must build and store the
		// mosaic. Returns null for an undefined grid or on error.
		byte[] data;
		String mod = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
		
		try {
			
			if(Configuration.CameraGrid[gridIndex]==null) return null;

			// A configured resolution only lowers the requested size: with CameraGridResolutionX
			// 640 a request for 1024 becomes 640, while a request for 320 stays 320.
			if(Configuration.CameraGridResolutionX[gridIndex]>0 && Configuration.CameraGridResolutionX[gridIndex]<width) width = Configuration.CameraGridResolutionX[gridIndex];
			if(Configuration.CameraGridResolutionY[gridIndex]>0 && Configuration.CameraGridResolutionY[gridIndex]<height) height = Configuration.CameraGridResolutionY[gridIndex];

			// Try to read image from cache
			if((data=cameraCacheGetAndPreset(-(gridIndex+1),width,height))!=null) return new CameraFrame(data,mod,"image/jpeg");

			// Build a new image
			int framewidth = width/Configuration.CameraGrid[gridIndex][0].length;
			// Tile size comes from the first row's column count and the row count, so 640 by 480
			// with 2 columns and 2 rows gives 320 by 240 tiles; pixels left over by the integer
			// division stay black.
			int frameheight = height/Configuration.CameraGrid[gridIndex].length;
			BufferedImage gridImage = new BufferedImage(width,height,BufferedImage.TYPE_INT_RGB);
			Graphics2D grid = gridImage.createGraphics();
			grid.setRenderingHint(RenderingHints.KEY_INTERPOLATION,RenderingHints.VALUE_INTERPOLATION_BICUBIC);
			for(int r=0 ; r<Configuration.CameraGrid[gridIndex].length ; r++ ) {
				for(int c=0 ; c<Configuration.CameraGrid[gridIndex][r].length ; c++ ) {
					int cami = Configuration.CameraGrid[gridIndex][r][c];
					if(cami>=0) {
						boolean source; 
						int subsample,sourcewitdth;
						// Source and subsampling are chosen per tile as in cameraGet, but against
						// the tile width instead of the request.
						if (thumbsDataWidth[cami]==0) source=false;
						else {
							int deltaframe = Math.abs(framewidth-camerasDataWidth[cami]);
							int deltathumb = Math.abs(framewidth-thumbsDataWidth[cami]);
							source = deltathumb<=deltaframe;
						}
						sourcewitdth = source?thumbsDataWidth[cami]:camerasDataWidth[cami];
						if(framewidth*2.5<sourcewitdth) subsample = (int)Math.round((double)sourcewitdth/(double)framewidth);
						else subsample = 1;

						boolean rotate = camerasRotateRadians[cami]!=0;

						// Read the image
						if(source) {
							synchronized (thumbsData) {
								if (thumbsDataTime[cami]>0) data = thumbsData[cami].clone();
								else data = null;
							}
							thumbsGetTime[cami] = System.currentTimeMillis();
						} else {
							synchronized (camerasData) {
								if (camerasDataTime[cami]>0) data = camerasData[cami].clone();
								else data = null;
							}
							camerasGetTime[cami] = System.currentTimeMillis();
						}
						
						// A tile with no stored frame, or one that fails to decode, stays black
						// while the rest of the mosaic is drawn.
						if(data!=null) {
							try {
								ImageReader reader = ImageIO.getImageReadersByFormatName("jpg").next();
								ImageInputStream iis = ImageIO.createImageInputStream(new ByteArrayInputStream(data));
								reader.setInput(iis, true);
								ImageReadParam readp = reader.getDefaultReadParam();
								if(subsample>1) readp.setSourceSubsampling(subsample,subsample,0,0);
								BufferedImage frame = reader.read(0,readp);
								AffineTransform at;
								// The transform translates to the tile, scales the decoded frame
								// to tile size and rotates about the frame's center; the clip
								// keeps a rotated frame from drawing over its neighbours.
								if(rotate) {
									double w = frame.getWidth();
									double h = frame.getHeight();
									at = new AffineTransform();
									at.setToTranslation(c*framewidth,r*frameheight);
									at.scale(framewidth/w,frameheight/h);
									at.rotate(camerasRotateRadians[cami],w/2,h/2);
									grid.setClip(c*framewidth,r*frameheight,framewidth,frameheight);
									grid.drawImage(frame,at,null);
								} else {
									grid.setClip(c*framewidth,r*frameheight,framewidth,frameheight);
									grid.drawImage(frame, c*framewidth,r*frameheight,framewidth,frameheight,null);
								}
								iis.close();
							} catch(Exception e1) { }
						}
					}
				}
			}
			
			ImageWriter writer = ImageIO.getImageWritersByFormatName("jpg").next(); 
			ByteArrayOutputStream imgout = new ByteArrayOutputStream();
			ImageOutputStream ios = ImageIO.createImageOutputStream(imgout);
			writer.setOutput(ios);
			ImageWriteParam writep = writer.getDefaultWriteParam();
			writep.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
			writep.setCompressionQuality(Configuration.CamerasResizedQuality);
			writer.write(null,new IIOImage(gridImage,null,null),writep);
			ios.close();
			// Cache the new image and return file
			return new CameraFrame(cameraCacheSet(-(gridIndex+1),width,height,imgout.toByteArray()),mod,"image/jpeg");

		} catch(Exception e) {}		
		
		return null;
	}

	/**
	 * Cache lookup that also claims the build. With no entry, a new CameraCache is stored as a
	 * placeholder and null returned, so this caller builds. An entry whose preset is newer than
	 * its timestamp and under 10 s old counts as another caller's build in progress: this caller
	 * waits on camerasCache for up to 10 s and looks again. After such a wait a finished entry's
	 * data is returned; any other case, a finished entry found without waiting included, gets a
	 * new placeholder and null.
	 */
	private static byte[] cameraCacheGetAndPreset(int cameraid, int width, int height) {
		String k = cameraid+":"+width+"x"+height;
		boolean wait = false;
		try {
			while(true) { 
				synchronized(camerasCache) {
					long t = System.currentTimeMillis();
					CameraCache frame = camerasCache.get(k);
					if(frame==null) {
						camerasCache.put(k,new CameraCache());
						return null;
					} else if(frame.preset>frame.timestamp && frame.preset>t-10000) {
						wait = true;
						camerasCache.wait(10000);
					} else if(wait && frame.preset<frame.timestamp) {
						return frame.data;
					} else {
						camerasCache.put(k,new CameraCache());
						return null;
					}
				}	
			} 
		} catch(Exception e) { }
		return null;
	}
	
	/**
	 * Stores the finished image and wakes callers waiting in cameraCacheGetAndPreset; returns the
	 * same bytes so the builder can pass them on.
	 */
	private static byte[] cameraCacheSet(int cameraid, int width, int height, byte[] data) {
		String k = cameraid+":"+width+"x"+height;
		try {
			synchronized(camerasCache) {
				camerasCache.put(k,new CameraCache(data));
				camerasCache.notifyAll();
			}
			return data;
		} catch(Exception e) { }
		return null;
	}

	// Clean up old images from cache
	public static void cameraCacheClean() {
		// Removes cache entries whose timestamp is older than one camera refresh period.
		long t = System.currentTimeMillis()-Configuration.CamerasRefreshMillis;
		String k;
		for(Enumeration<String> e=camerasCache.keys();e.hasMoreElements();) {
			k = e.nextElement();
			if(camerasCache.get(k).timestamp < t) {
				try {
					synchronized (camerasCache) { camerasCache.remove(k); }
				} catch(Exception e1) {}
			}
		}
	}
	
	
	// Skip camera update based on lack of client-data fetch requests
	public static boolean cameraSkip(int camera) {
		// True when no client has read this camera's live frame for more than 60 s, or at all
		// since start-up, as camerasGetTime starts at 0.
		synchronized (camerasData) {
			return System.currentTimeMillis()-camerasGetTime[camera]>60*1000;
		}
	}
	
	public static boolean thumbSkip(int camera) {
		synchronized (thumbsData) { 
			return System.currentTimeMillis()-thumbsGetTime[camera]>60*1000;
		}
	}

	
	// Return the actual state of the camera triggers
	public static boolean cameraRecStatus(long time, int camera) {
		// Answers whether frames taken at time should still be recorded. A duration of 0 or -1
		// (idle or disabled) gives false. Otherwise recording lasts the trigger duration plus
		// CamerasMotionBuffer frames of one refresh period each: a 10,000 ms trigger with a buffer
		// of 5 frames at 200 ms records until 11,000 ms after the trigger. Past that the duration
		// is reset to 0, so later calls stop at the first test. A time of 0 or less gives false.
		if(time>0) {
			synchronized(camerasData) {
				if(camerasMotionTriggerDuration[camera]<=0) return false;
				else { 
					long camBufferTimeframe = Configuration.CamerasMotionBuffer.elementAt(camera)*Configuration.CamerasRefreshMillis;
					// Still recording while within trigger duration plus buffer timeframe
					if(time-camerasMotionTriggerTime[camera] < camerasMotionTriggerDuration[camera]+camBufferTimeframe) return true;
					else {
						// Stop recording automatically
						camerasMotionTriggerDuration[camera] = 0;
						return false;
					}
				}
			}
		}
		return false;
	}
	
	// Return the camera status  
	public static boolean cameraStatus(int camera) {
		synchronized(camerasData) {
			return camerasEnabled[camera];
		}
	}
	
	// Start (seconds > 0) or stop camera recording and fire the camera motion event
	public static void cameraRecTrigger(String cameraName,String zoneName,int camera,String source,int seconds,boolean full) {

		// Require to ignore early calls, before cameras initialization
		if(!camerasMotionMarkersInitialized) return;
		
		// Starts (seconds above 0) or stops a camera's recording, logs the request and fires
		// user.CameraMotionEvent and a CAMERA event named after the camera, or camera:zone when a
		// zone is given. Calls before the marker restore finished return at once. A disabled
		// camera (duration -1) is only logged with (DISABLED) and keeps its state, but the events
		// still fire.
		String mode;
		long now = System.currentTimeMillis();
		
		// Ignore dropped frames during the triggered recording time
		if(full) Configuration.CamerasRecordingDroppedFramesIgnoreTime.set(camera,now+seconds*1000);
		
		synchronized(camerasData) {
			if(camerasMotionTriggerDuration[camera]==-1) mode = " (DISABLED)";
			else {
				if(seconds>0) {
					camerasMotionTriggerTime[camera] = now;
					camerasMotionTriggerDuration[camera] = seconds*1000;
					mode = "";
				} else {
					camerasMotionTriggerTime[camera] = now;
					camerasMotionTriggerDuration[camera] = 0;
					mode = " (STOP)";
				}
			}
		}
		
		if(zoneName==null) raldabex.messageLog("SYSTEM STATE: CAMERA ["+camera+"] RECORDING TRIGGER"+mode+": ["+source+"]");
		else raldabex.messageLog("SYSTEM STATE: CAMERA ["+camera+"] ZONE ["+zoneName+"] RECORDING TRIGGER"+mode+": ["+source+"]");

		// Fire a thread to make the user to call asynchronously 
		final String name = zoneName==null?cameraName:cameraName+":"+zoneName;
		final long rt = now;
		Runnable task = new Runnable() {
			public void run() {
				try { user.CameraMotionEvent(name,rt); }
				catch (Exception e) { raldabex.errorLog("Exception in user event call: CameraMotionEvent()"+e); }
				events.eventsExec("CAMERA"+name,0,0,null);
			}
		};
		exec.execute(task);
		
	}
	
	
	// Start/stop camera recording
	public static void cameraRecTrigger(String cameraName,String source,int seconds,boolean full) {
		// Looks the camera up by name and forwards without a zone; the camera lock is taken again
		// inside, which Java monitors allow on the same thread. An unknown name is logged.
		synchronized(camerasData) {
			try { cameraRecTrigger(cameraName,null,Configuration.getCameraIndex(cameraName),source,seconds,full); }
			catch(Exception e) { raldabex.errorLog("cameraMotionTrigger - Camera name error: ["+cameraName+"]"); }
		}
	}
	
	// Set camera recording mode, "true" enabling/reset recording from "disabled" state
	public static void cameraRecMode(String cameraName,boolean enabled) {
		// Enabling resets the trigger to idle (duration 0), which also ends a disabled state;
		// disabling sets duration -1, which cameraRecTrigger and cameraRecStatus respect until
		// recording is enabled again.
		synchronized(camerasData) {
			try {
				int camera = Configuration.getCameraIndex(cameraName);
				if(enabled) {
					camerasMotionTriggerTime[camera] = 0;
					camerasMotionTriggerDuration[camera] = 0;
				} else {
					camerasMotionTriggerTime[camera] = 0;
					camerasMotionTriggerDuration[camera] = -1;
				}
			}
			catch(Exception e) { raldabex.errorLog("cameraRecMode - Camera name error: ["+cameraName+"]"); }
		}
	}

	// Enable/disable camera
	public static void cameraMode(String cameraName,boolean on) {
		// Turning a camera off also zeroes its frame time, so readers see no frame; frames sent
		// while it is off are dropped by cameraSet.
		synchronized(camerasData) {
			try {
				int camera = Configuration.getCameraIndex(cameraName);
				camerasEnabled[camera] = on;
				if(!on) camerasDataTime[camera] = 0;
			}
			catch(Exception e) { raldabex.errorLog("cameraMode - Camera name error: ["+cameraName+"]"); }
		}
	}
	
	// Set or replace actual camera motion frame for a trigger and timestamp
	public static boolean cameraRecSet(byte[] data, long timestamp, int camera) {

		// Writes one recorded frame as the next index under motion, creating folders as needed,
		// and gives the file the capture timestamp. It may add a motion marker, then under
		// timeStampMonitor moves the end index (and the begin index on the first frame) and stamps
		// the camera for pollers. Returns false when space is short or any write fails, and the
		// end index then stays where it was.
		try {

			// No save if disk full
			if (!cameraAvailableSpace(false)) {
				raldabex.errorLog("cameraRecSet - Camera recording skipped - Disk full");
				return false;
			}

			// Time gap after which a new motion marker is added
			String cameraName = Configuration.Cameras.elementAt(camera);
			// Gap after which a frame starts a new marker, 25 refresh periods scaled by the
			// dropped-frame setting: 200 ms with 1 dropped frame gives 25 * 200 * 2 = 10,000 ms.
			long gap = 25*Configuration.CamerasRefreshMillis*(Configuration.CamerasRecordingDroppedFrames.elementAt(camera)+1);

			// The camera's motion monitor keeps index allocation and marker changes in step with
			// CameraEvents and cameraFlushAgedFrames.
			synchronized(camerasMotionMonitor[camera]) {

				// Compute new file index
				long newIndex = camerasMotionEndIndex[camera]+1;
				// Index 1,234,567 is written as folder 1, subfolder 234, file 567.jpg.
				long l1 = newIndex/1000000;
				long l2 = (newIndex/1000)%1000; 
				long l3 = newIndex%1000;

				// Update directory tree and write file
				File proot = new File("motion");
				// New folders and the frame file are made writable for all users.
				if(!proot.isDirectory()) { proot.mkdir(); proot.setWritable(true,false); }
				File pcam = new File(proot,cameraName);
				if(!pcam.isDirectory()) { pcam.mkdir(); pcam.setWritable(true,false); }
				File pl1 = new File(pcam,Long.toString(l1));
				if(!pl1.isDirectory()) { pl1.mkdir(); pl1.setWritable(true,false); }
				File pl2 = new File(pl1,Long.toString(l2));
				if(!pl2.isDirectory()) { pl2.mkdir(); pl2.setWritable(true,false); }
				File pathname = new File(pl2,l3+".jpg");
				FileOutputStream fos = new FileOutputStream(pathname);
				fos.write(data);
				fos.close();
				pathname.setWritable(true,false);
				pathname.setLastModified(timestamp);

				// Update motion markers buffer
				if((timestamp-camerasMotionTime[camera]/1000) > gap || (timestamp-camerasMotionMarkTime[camera] )>900000) {
					// camerasMotionTime is a currentTimeUnique stamp, so dividing by 1000 gives
					// milliseconds to compare with timestamp; a marker is added after a pause
					// longer than gap, or every 900,000 ms (15 minutes) of continuous recording.
					camerasMotionMarkers.get(camera).add(new MotionMarker(newIndex,timestamp));
					camerasMotionMarkTime[camera] = timestamp; 
				}

				// Update recording status
				synchronized(timeStampMonitor) {
					timeStamp = currentTimeUnique();
					if(camerasMotionBeginIndex[camera]==0) camerasMotionBeginIndex[camera] = newIndex;
					camerasMotionEndIndex[camera] = newIndex;
					camerasMotionTime[camera] = timeStamp;
					camerasTime[camera] = timeStamp;
					timeStampMonitor.notifyAll();
				}

			}
		} catch (Exception e) {	return false; }
		
		return true;
		
	}

	// CAMERAS MONITOR LOGIC
	// Camera frames
	//
	public static CameraFrame cameraRecGet(int camera, long frame, int width, int height) {
		// Reads a recorded frame from disk and returns it as it is, or subsampled and rotated when
		// needed. The caption is the file's modification time, which cameraRecSet set to the
		// capture time. Returns null when the file is missing or cannot be read.
		BufferedImage image = null;
		// Compute resize factor
		int factor = 1;
		if (width == 0) {
			factor = 1;
		}
		else if (width*1.5 < camerasDataWidth[camera]) {
			// Subsampling starts when the stored width exceeds 1.5 times the request: a 1280 frame
			// for width 400 gives round(1280 / 400) = 3; width 0 uses the frame at full size.
			factor = (int)Math.round((double)camerasDataWidth[camera]/(double)width);
		}
		// Compute rotate
		boolean rotate = (camerasRotateRadians[camera]==0) ? false : true;
		try {
			long dir1 = frame/1000000;
			long dir2 = (frame/1000)%1000;
			long dir3 = frame%1000;
			File f = new File("motion",Configuration.getCameraName(camera)+"/"+dir1+"/"+dir2+"/"+dir3+".jpg");
			if (f.isFile()) {
				// Read frame file and get date of frame
				DataInputStream fis = new DataInputStream(new BufferedInputStream(new FileInputStream(f)));
				byte[] dataRec = new byte[(int)f.length()];
				fis.readFully(dataRec);
				fis.close();
				String date = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date(f.lastModified()));
				// Image resize or rotate needed?
				if (rotate || factor > 1) {
					// Read image
					ImageReader reader = ImageIO.getImageReadersByFormatName("jpg").next();
					ImageInputStream iis = ImageIO.createImageInputStream(new ByteArrayInputStream(dataRec));
					reader.setInput(iis, true);
					ImageReadParam param = reader.getDefaultReadParam();
					// Resize?
					if (factor > 1) {
						param.setSourceSubsampling(factor, factor, 0, 0);
					}
					image = reader.read(0, param);
					// Rotate?
					if (rotate) {
						// The rotated output uses the caller's width and height (the frame's own
						// size for width 0), and the subsampled image is scaled to fill it.
						if (width == 0) { width = image.getWidth(); height = image.getHeight(); }
						BufferedImage rotated = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
						Graphics2D gr = rotated.createGraphics();    
						gr.setRenderingHint(RenderingHints.KEY_INTERPOLATION,RenderingHints.VALUE_INTERPOLATION_BICUBIC);
						// Rotates around the image center
						gr.rotate(camerasRotateRadians[camera], width/2, height/2);
						gr.drawImage(image, 0, 0, width, height, null);
						image = rotated;
					}
					// Re-encode the resulting image as JPEG
					ImageWriter writer = ImageIO.getImageWritersByFormatName("jpg").next();
					ByteArrayOutputStream imgout = new ByteArrayOutputStream();
					ImageOutputStream ios = ImageIO.createImageOutputStream(imgout);
					writer.setOutput(ios);
					ImageWriteParam iwp  = writer.getDefaultWriteParam();
					iwp.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
					iwp.setCompressionQuality(Configuration.CamerasResizedQuality);
					writer.write(null, new IIOImage(image, null, null), iwp);
					iis.close();
					ios.close();
					return new CameraFrame(imgout.toByteArray(), date, "image/jpeg");
				}
				// Return full frame
				return new CameraFrame(dataRec, date, "image/jpeg");
			}
		}
		catch (Exception e) {
		}
		return null;
	}

	/**
	 * Converts seconds back from the newest frame into a frame index, counting one frame per
	 * refresh period times (dropped frames + 1): t = 60 with 500 ms and 1 dropped frame gives
	 * round(60,000 / 1,000) = 60, so the index 60 below the end.
	 */
	public static long cameraRecGetIndex(int camera, int t) {
		// Compute the index of what is being shown at an arbitrary time ago the last frame
		long deltaIndex = Math.round(((double)t*1000) / (Configuration.CamerasRefreshMillis*(Configuration.CamerasRecordingDroppedFrames.elementAt(camera)+1)));
		// Return new index
		return camerasMotionEndIndex[camera]-deltaIndex;
	}
	
	/**
	 * Returns JSON with the camera's marker count and, newest first, the frame indexes and times
	 * of its markers, skipping the seq newest and returning at most maxa of them (0 for no limit).
	 * With 10 markers, seq 2 and maxa 3 it lists markers 7, 6 and 5. Times are formatted
	 * yyyyMMddHHmmss in single quotes, and empty lists are written as null.
	 */
	public static String CameraEvents(int camera, int seq, int maxa) {
		StringBuffer json = new StringBuffer("\r\n{\"size\":");
		StringBuffer time = new StringBuffer();
		StringBuffer frame = new StringBuffer();
		synchronized(camerasMotionMonitor[camera]) {
			LinkedList<MotionMarker> mml = camerasMotionMarkers.get(camera);
			int size = mml.size();
			int top = size-1;
			json.append(size);
			json.append(",\r\n");
			for (int i=top-seq; i>=0; i--) {
				// The loop breaks once i reaches top - seq - maxa, which leaves exactly maxa
				// entries.
				if ((maxa == 0) ? false : (i<=top-seq-maxa)) {
					break;
				}
				MotionMarker m = mml.get(i);
				frame.append(m.frame);
				frame.append(',');
				time.append('\'');
				time.append(new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(m.time)));
				time.append("',");
			}
		}
		if (frame.length() > 0) {
			frame.deleteCharAt(frame.length()-1);
			json.append("\"frame\":[");
			json.append(frame);
			json.append(']');
		}
		else {
			json.append("\"frame\":null");
		}
		if (time.length() > 0) {
			time.deleteCharAt(time.length()-1);
			json.append(",\r\n\"time\":[");
			json.append(time);
			json.append(']');
		}
		else {
			json.append(",\r\n\"time\":null");
		}
		json.append("\r\n}");
		return json.toString();
	}
	
	/**
	 * For each camera, deletes recorded frames from the begin index up to the last expired one.
	 * Normally a frame expires when its file time is older than CamerasMaxAge seconds; with too
	 * little space the first tenth of the range goes regardless of age. The begin index moves
	 * first and markers before it are dropped, then the files and emptied folders are deleted.
	 */
	public static void cameraFlushAgedFrames() {
		boolean spaceOK = cameraAvailableSpace(true);
		for (int c=0; c<Configuration.Cameras.size(); c++) {
			long expindex = camerasMotionEndIndex[c];
			long begindex = camerasMotionBeginIndex[c];
			long exp = System.currentTimeMillis()-(1000*(long)Configuration.CamerasMaxAge.elementAt(c));
			if (begindex > 0 && begindex <= expindex) {
				if (spaceOK) {
					// Skip exactly in which frame we have aged frames in this files directory
					for (long i=begindex; i<=expindex; i++) {
						long dir1 = i/1000000;
						long dir2 = (i/1000)%1000;
						long dir3 = i%1000;
						File f = new File("motion",Configuration.getCameraName(c)+"/"+dir1+"/"+dir2+"/"+dir3+".jpg");
						// Frames are written in time order, so the first frame younger than exp
						// ends the search and everything before it is expired; if none is younger
						// the whole range goes. A missing file has lastModified 0 and counts as
						// expired.
						if (f.lastModified() > exp) {
							expindex = i-1;
							break;
						}
					}
				}
				else {
					// Is ok to flush frames not too old if the disk is full
					// We will release the first 10%
					expindex = begindex+((expindex-begindex)/10);
					// Early deletion trace: begin 1,000 and end 2,000 give an expiry index of
					// 1,000 + 1,000 / 10 = 1,100.
					raldabex.errorLog("cameraFlushAgedFrames -  Early delete ["+Configuration.getCameraName(c)+"] frames - Disk full");
				}
				// Notify queue in case something has changed
				if (expindex > 0 && begindex != expindex+1) {
					// The begin index moves only when something expired; begindex == expindex + 1
					// means the first frame was already young.
					synchronized(timeStampMonitor) {
						timeStamp = SystemState.currentTimeUnique();
						camerasMotionBeginIndex[c] = expindex+1;
						camerasTime[c] = timeStamp;
						timeStampMonitor.notifyAll();
					}
				}
				// Flush from motion alerts to avoid  to give pointers to deleted frames
				synchronized(camerasMotionMonitor[c]) {
					try {
						while (camerasMotionMarkers.get(c).getFirst().frame < camerasMotionBeginIndex[c]) {
							camerasMotionMarkers.get(c).removeFirst();
						}
					}
					catch (Exception e) {
						// The list may be empty
					}
				}
				// Now really delete files
				for (long i=begindex; i<=expindex; i++) {
					long dir1 = i/1000000;
					long dir2 = (i/1000)%1000;
					long dir3 = i%1000;
					File f = new File("motion",Configuration.getCameraName(c)+"/"+dir1+"/"+dir2+"/"+dir3+".jpg");
					try {
						boolean ret = f.delete();
						if (Configuration.verboseLog) {
							raldabex.messageLog("cameraFlushAgedFrames -  Delete file: "+f.getPath()+((ret)?" [OK]":" [ERROR]"));
						}
						// Delete the directories once their last frame is gone
						if (dir3 == 999) {
							// Frame 999 is the last one of a folder, so reaching it means the
							// folder is empty: frame 1,234,999 removes folder 1/234, and frame
							// 1,999,999 also removes folder 1.
							f = new File("motion",Configuration.getCameraName(c)+"/"+dir1+"/"+dir2);
							ret = f.delete();
							if (Configuration.verboseLog) {
								raldabex.messageLog("cameraFlushAgedFrames -  Delete file: "+f.getPath()+((ret)?" [OK]":" [ERROR]"));
							}
							if (dir2 == 999) {
								f = new File("motion",Configuration.getCameraName(c)+"/"+dir1);
								ret = f.delete();
								if (Configuration.verboseLog) {
									raldabex.messageLog("cameraFlushAgedFrames -  Delete file: "+f.getPath()+((ret)?" [OK]":" [ERROR]"));
								}
							}
						}
					}
					catch (Exception e) {}
				}
			}
		}
	}

	/**
	 * Registers a timer by name with its device strings, replacing any timer of the same name.
	 */
	public static void userTimerAdd(String name, String[] devices) {
		RaldabexTimer t = new RaldabexTimer(name,devices);
		userTimers.put(name, t);
	}
	/**
	 * Writes each user timer as a property named after it, valued by its toString form, to
	 * timers.data, then calls haFilesChangeNotify. Write errors propagate to the caller.
	 */
	public static void userTimerStoreAll() throws Exception {
		Properties p = new Properties();
		Enumeration<RaldabexTimer> e = userTimers.elements();
		while (e.hasMoreElements()) {
			RaldabexTimer ht = e.nextElement();
			p.setProperty(ht.getName(), ht.toString());
		}
		try (FileOutputStream out = new FileOutputStream("timers.data")) {
			p.store(out, "Generated by RALDABEX 2.10.0 Build 0069");
		}
		haFilesChangeNotify();
	}
	
	/**
	 * Sets an existing timer's hour, minute, d and days, enables it, saves all timers and wakes
	 * pollers. Day digits 1 to 7 in curStringBoolFormat enable the matching day, digit 1 being
	 * index 0, so "135" keeps days 1, 3 and 5 and turns the rest off, while "0000000" keeps all
	 * seven on. Returns 1 on success and 0 on any error, an unknown name included.
	 */
	public static int userTimerSet(String name, int h, int m, int d, String curStringBoolFormat) {
		boolean[] da = {true,true,true,true,true,true,true};
		try {
			synchronized(timeStampMonitor) {
				timeStamp = SystemState.currentTimeUnique();
				RaldabexTimer ht = userTimers.get(name);
				// Translate day array
				if (!curStringBoolFormat.equals("0000000")) {
					for (int i=0; i<7; i++)
						if (curStringBoolFormat.indexOf(Integer.toString(i+1)) == -1)
							 da[i] = false;
				}
				// Set properties and enable timer mode
				ht.RaldabexTimerSet(h, m, d, da, timeStamp);
				ht.RaldabexTimerSetMode(true, timeStamp);
				userTimers.put(name, ht);
				userTimerStoreAll();
				timeStampMonitor.notifyAll();
			}
			return 1;
		}
		catch (Exception e) {
			// Safeguard - not expected to happen
			raldabex.errorLog("userTimerSet - Generic exception ["+name+"] - "+e.getLocalizedMessage());
			return 0;
		}
	}
	
	/**
	 * Sets a timer's mode and saves all timers afterwards. Disabling a timer that is currently
	 * active first switches its state off, calls user.UserTimerEvent(name, false) on this thread,
	 * sends the reset commands and queues the TIMER event, so devices are sent back to idle before
	 * the mode flips. A reset failure is logged without stopping the change. Returns 0 on error.
	 */
	public static int userTimerSetMode(String name, boolean mode) {
		try {
			synchronized(timeStampMonitor) {
				RaldabexTimer ht = userTimers.get(name);
				timeStamp = SystemState.currentTimeUnique();
				if (mode==false && ht.getState()) {
					// Set timer state to false (event raised before mode becames false)
					ht.RaldabexTimerSetState(false, timeStamp);
					// Notify an event only for user but not state change
					user.UserTimerEvent(name,false);
					// Force all devices associated to default 'idle' state and manage event
					if (userTimersDevReset(ht)==0) {
						// Raise events anyway
						raldabex.errorLog("userTimerSetMode - Timer reset commands error ["+name+"]");
					}
					// New event mechanics
					final String s = new String(name);
					Runnable task = new Runnable() {
						public void run() {
							events.eventsExec("TIMER"+s, 0, 0, null);
						}
					};
					exec.execute(task);
				}
				ht.RaldabexTimerSetMode(mode, timeStamp);
				userTimers.put(name, ht);
				userTimerStoreAll();
				timeStampMonitor.notifyAll();
			}
			return 1;
		}
		catch (Exception e) {
			// Safeguard - not expected to happen
			raldabex.errorLog("userTimerSetMode - Generic exception ["+name+"] - "+e.getLocalizedMessage());
			return 0;
		}
	}
	
	/**
	 * Sends the activation or reset commands for the timer's devices first and changes the stored
	 * state only if all of them succeed; a failed command, or an unknown name, returns 0 and
	 * leaves the state as it was.
	 */
	public static int userTimerSetState(String name, boolean state) {
		RaldabexTimer ht = userTimers.get(name); 
		if (state) {
			// Based on what's associated to the timer, send out activation commands
			if (userTimersDevActivation(ht)==0) {
				// Stop, things are not going well ...
				raldabex.errorLog("userTimerSetState - Timer activation commands error ["+name+"]");
				return 0;
			}
		}
		else {
			// Force all devices associated to default 'idle' state
			if (userTimersDevReset(ht)==0) {
				// Stop, things are not going well ...
				raldabex.errorLog("userTimerSetState - Timer reset commands error ["+name+"]");
				return 0;
			}
		}
		try {
			synchronized(timeStampMonitor) {
				timeStamp = SystemState.currentTimeUnique();
				ht.RaldabexTimerSetState(state, timeStamp);
				userTimers.put(name, ht);
				timeStampMonitor.notifyAll();
			}
			return 1;
		}
		catch (Exception e) {
			// Safeguard - not expected to happen
			raldabex.errorLog("userTimerSetState - Generic exception ["+name+"] - "+e.getLocalizedMessage());
			return 0;
		}
	}
	
	public static boolean userTimerGetState(String name) {
		try {
			return userTimers.get(name).getState();
		}
		catch (Exception e) {
			// Safeguard - not expected to happen
			return false;
		}
	}
	
	/**
	 * Returns the timer's device strings, or null for an unknown name.
	 */
	public static String[] userTimerGetDevices(String name) {
		try {
			synchronized(timeStampMonitor) {
				return userTimers.get(name).getDevices();
			}
		}
		catch (Exception e) {
			// Safeguard - not expected to happen
			raldabex.errorLog("userTimerGetDevices - Generic exception ["+name+"] - "+e.getLocalizedMessage());
			return null;
		}
	}
	
	/**
	 * Lists the enabled but inactive timers whose day matches and whose minute window contains
	 * h:m, or null if none. The window runs from start minute t1 for the timer's duration, wrapped
	 * at 1,440: 23:30 with 60 minutes gives t1 1,410 and t2 30, so the timer is due from 23:30 up
	 * to 00:30. A duration that makes t1 equal t2, such as 0 or 1,440, never makes a timer due.
	 */
	public static Vector<String> userTimersDue(int dow, int h, int m) {
		Vector<String> dueTimers = null;
		try {
			Enumeration<RaldabexTimer> e = userTimers.elements();
			while (e.hasMoreElements()) {
				RaldabexTimer ht = e.nextElement();
				// Timers must be active to trigger anything
				if (ht.getMode() && !ht.getState()) {
					// Correct day of the week?
					boolean good = false;
					boolean[] da = ht.getDays();
					// Calendar numbers days from Sunday, while the day array starts on Monday:
					// index 0 is Monday and index 6 Sunday.
					switch (dow) {
						case Calendar.SUNDAY :
							good = da[6]; break;
						case Calendar.MONDAY :
							good = da[0]; break;
						case Calendar.TUESDAY :
							good = da[1]; break;
						case Calendar.WEDNESDAY :
							good = da[2]; break;
						case Calendar.THURSDAY :
							good = da[3]; break;
						case Calendar.FRIDAY :
							good = da[4]; break;
						case Calendar.SATURDAY :
							good = da[5]; break;
					}
					if (good) {
						int t1 = (60 * ht.getHour()) + ht.getMin();
						int t2 = (t1 + ht.getDuration()) % 1440;
						int T = (60 * h) + m;
						// There is something that must start?
						if (t1 < t2) {
							// Probable, depends on execution time
							if (T>=t1 && T<t2) {
								// Yes
								if (dueTimers==null) {
									dueTimers = new Vector<String>();
								}
								dueTimers.add(ht.getName());
							}
						}
						else if (t1 > t2) {
							// Probable, depends on execution time
							if (T<t2 || T>=t1) {
								// Yes
								if (dueTimers==null) {
									dueTimers = new Vector<String>();
								}
								dueTimers.add(ht.getName());
							}
						}
					}
				}
			}
		}
		catch (Exception e) {
			// safeguard
			dueTimers = null;
		}
		return dueTimers;
	}
	
	/**
	 * Lists active timers whose window no longer contains h:m, the complement of the userTimersDue
	 * test, or null if none. Timers whose t1 equals t2 are not listed.
	 */
	public static Vector<String> userTimersPastDue(int h, int m) {
		Vector<String> dueTimers = null;
		try {
			Enumeration<RaldabexTimer> e = userTimers.elements();
			while (e.hasMoreElements()) {
				RaldabexTimer ht = e.nextElement();
				// Only timers currently in active state
				if (ht.getState()) {
					// There is something that must be stopped?
					// Probable, depends on execution time
					int t1 = (60 * ht.getHour()) + ht.getMin();
					int t2 = (t1 + ht.getDuration()) % 1440;
					int T = (60 * h) + m;
					if (t1 < t2) {
						if (T<t1 || T>=t2) {
							// Yes
							if (dueTimers==null) {
								dueTimers = new Vector<String>();
							}
							dueTimers.add(ht.getName());
						}
					}
					else if (t1 > t2) {
						if (T>=t2 && T<t1) {
							// Yes
							if (dueTimers==null) {
								dueTimers = new Vector<String>();
							}
							dueTimers.add(ht.getName());
						}
					}
				}
			}
		}
		catch (Exception e) {
			// safeguard
			dueTimers = null;
		}
		return dueTimers;
	}
		
	/**
	 * Sends an activation command per device string and stops with 0 at the first failure, unknown
	 * format or parse error. "d12" sends openCommand(1, 1, 12, true); "d12.2" sends openCommand(2,
	 * 2, 12, true), with only .1 and .2 accepted; "mp3" sends the power-on, now-playing and play
	 * sequence to player 3 through slimButton. A timer without devices gives 1.
	 */
	private static int userTimersDevActivation(RaldabexTimer t) {
		try {
			String[] da = t.getDevices();
			if (da != null && da.length > 0) {
				for (int i=0; i<da.length; i++) {
					// Abrupt (and easy) automation format => "d#" (direct device activation)
					if (da[i].startsWith("d")) {
						// Send backdoor signal, if Nak received do not retry
						int sIdx = da[i].indexOf('.');
						if (sIdx == -1) {
							if (raldabex.openCommand(1, 1, Integer.parseInt(da[i].substring(1)), true)==0) {
								return 0;
							}
						}
						else {
							int state;
							switch (Integer.parseInt(da[i].substring(sIdx+1))) {
								case 1 : { state = 1; break; }
								case 2 : { state = 2; break; }
								default : return 0;
							}
							// Send backdoor signal, if Nak received do not retry
							if (raldabex.openCommand(2, state, Integer.parseInt(da[i].substring(1, sIdx)), true)==0) {
								return 0;
							}
						}
					}
					// Sbrupt (and easy) automation format => "mp#"
					else if (da[i].startsWith("mp")) {
						// Send backdoor command, if slimhandler returns any error do not retry
						if (raldabex.slimButton(Integer.parseInt(da[i].substring(2)), "x_poweron;now_playing;play")==0) {
							return 0;
						}
					}
					// Unknown device format
					else {
						return 0;
					}
				}
			}
			return 1;
		}
		catch (Exception e) {
			// safeguard - not expected to happen
			return 0;
		}
	}

	/**
	 * Reset counterpart: "d12" sends openCommand(1, 0, 12, true), "d12.x" sends openCommand(2, 0,
	 * 12, true) whatever x is, and "mpN" sends x_poweroff to player N. Stops with 0 at the first
	 * failure.
	 */
	private static int userTimersDevReset(RaldabexTimer t) {
		try {
			String[] da = t.getDevices();
			if (da != null && da.length > 0) {
				for (int i=0; i<da.length; i++) {
					// Abrupt (and easy) automation format => "d#" (direct device reset)
					if (da[i].startsWith("d")) {
						int sIdx = da[i].indexOf('.');
						// Send backdoor signal, if Nak received do not retry
						if (sIdx == -1) {
							if (raldabex.openCommand(1, 0, Integer.parseInt(da[i].substring(1)), true)==0) {
								return 0;
							}
						}
						else {
							if (raldabex.openCommand(2, 0, Integer.parseInt(da[i].substring(1, sIdx)), true)==0) {
								return 0;
							}
						}
					}
					// Sbrupt (and easy) automation format => "mp#"
					else if (da[i].startsWith("mp")) {
						// Send backdoor command, if slimhandler returns any error do not retry
						if (raldabex.slimButton(Integer.parseInt(da[i].substring(2)), "x_poweroff")==0) {
							return 0;
						}
					}
					// Unknown device format
					else {
						return 0;
					}
				}
			}
			return 1;
		}
		catch (Exception e) {
			// safeguard - not expected to happen
			return 0;
		}
	}
	
	// LOCATION MONITOR LOGIC
	
	public static void locationClientSetZone(long clientMAC, int zone, boolean associated) {
		// Updates a client's zone by MAC address. An association sets the zone; a disassociation
		// clears it to -1 only if it names the zone the client is in, so a leave report for
		// another zone changes nothing. A change is logged and fires user.LocationEvent and a
		// LOCATION event only when the client's IP is known, and only then is its zone time
		// stamped. An unknown MAC is added with its zone and no IP.
		boolean updateTime = false;
		synchronized(timeStampMonitor) {
			int e = locationMAC.indexOf((Long)clientMAC);
			if (e >= 0) {
				int z = locationZoneId.elementAt(e);
				// Update client zone only if new zone declaration or if the same zone declaration comes 
				if (associated || z==zone) {
					if (z != (associated?zone:-1)) {
						locationZoneId.setElementAt((associated)?zone:-1, e);
						InetAddress ip = locationIP.elementAt(e);
						if (ip != null) {
							updateTime = true;
							// Fire location event (user)
							final long mac = clientMAC;
							final String macstring = util.printMacAddress(clientMAC);
							final int zoneId = (associated?zone:-1);
							// The zone name is looked up from the reported zone even for a
							// disassociation; the event uses it only when the client has a zone.
							final String zoneName = Configuration.getLocationName(zone);
							if (associated) {
								raldabex.messageLog("LOCATION: "+macstring+" LOCATED AT "+Configuration.getLocationName(zone));
							}
							else {
								raldabex.messageLog("LOCATION: "+macstring+" POSITION UNKNOWN");
							}
							Runnable task = new Runnable() {
								public void run() {
									try {
										user.LocationEvent(mac, ip, zoneId);
										if (zoneId == -1) {
											// Leaving raises LOCATION plus the MAC text with value
											// 0; arriving raises it with value 1 and the zone
											// name.
											events.eventsExec("LOCATION"+macstring, 0, 0, null);
										}
										else {
											events.eventsExec("LOCATION"+macstring, 1, 0, zoneName);
										}
									} 
									catch (Exception e) {
										raldabex.errorLog("Exception in user event call: LocationEvent()"+e);
									}						     
								}
							};
							exec.execute(task);
						}
					}
				}
			}
			else {
				locationMAC.add((Long)clientMAC);
				locationIP.add(null);
				locationZoneId.add((associated ? zone : -1));
				locationZoneTime.add((long)0);
			}
			// Log timestamp only if zone has been really updated against a known IP
			if (updateTime) {
				timeStamp = SystemState.currentTimeUnique();
				locationZoneTime.setElementAt(timeStamp, e);
				timeStampMonitor.notifyAll();
			}
		}
	}
	
	public static void locationClientSetIP(InetAddress IP) {
		// Records which IP a client uses, only when locations are configured and
		// Access.checkTrustedIP returns 0. The MAC comes from util.getClientMacAddress, and a
		// negative result ends the call. For a known MAC seen with a new IP, a known zone is
		// replayed through locationClientSetZone so the location event fires with the new IP.
		int zone = -1;
		// Do not process signals if no location is defined, anyway
		if (Configuration.Locations.size() == 0) {
			return;
		}
		// Check trusted IP
		long clientTrustedIp = Access.checkTrustedIP(IP);
		if (clientTrustedIp == 0) {
			// Check clientMAC
			long clientMAC = util.getClientMacAddress(IP);
			if (clientMAC >= 0) {
				synchronized(timeStampMonitor) {
					int e = locationMAC.indexOf((Long)clientMAC);
					if (e >= 0) {
						InetAddress ip = locationIP.elementAt(e);
						if (!IP.equals(ip)) {
							locationIP.setElementAt(IP, e);
							// IP has been updated, time stamp to be updated only if zone is known
							zone = locationZoneId.elementAt(e);
							// Make time stamp update to skip as function allready implements it
							if (zone >= 0) {
								// Zone is set as known because we already have positive indication at least once 
								// Cleared first so that the zone call sees a change and fires the event
								locationZoneId.setElementAt(-1, e);
								// The nested call takes timeStampMonitor again on the same thread,
								// which Java allows, and stamps the zone time itself.
								SystemState.locationClientSetZone(clientMAC, zone, true);
							}
						}
					}
					else {
						locationMAC.add((Long)clientMAC);
						locationIP.add(IP);
						locationZoneId.add(-1);
						locationZoneTime.add((long)0);
					}
				}
			}
		}
	}

/*
 * 
 * RALDABEX MOBILE PHONE CLIENT ARCHITECTURE METHODS (raldabex-phone)
 * 	
 */
	public static int locationClientGetZone(String mac)
	{
		// Finds a client's zone by MAC text; -1 for an unknown client or a parse error.
		try
		{
			int i;
			i = locationMAC.indexOf(Long.valueOf(util.parseMacAddress(mac)));
			if (i < 0)
				return -1;
			else
				return locationZoneId.elementAt(i).intValue();
		}
		catch (Exception e)
		{
			return -1;
		}
	}

	/**
	 * Maps a client IP to its zone name, or null when the IP is unknown or its zone is -1.
	 */
	public static String locationClientGetZoneId(InetAddress IP)
	{
		try
		{
			int ci;
			ci = locationIP.indexOf(IP);
			if (ci < 0)
				return null;
			else
			{
				int z = locationZoneId.elementAt(ci).intValue();
				if (z < 0)
					return null;
				else
					return Configuration.getLocationName(z);
			}
		}
		catch (Exception e)
		{
			return null;
		}
	}

/*
 *
 * RALDABEX PBX ARCHITECTURE METHODS (raldabex-phone)
 *	
 */

	// Register a PBX call data event
	public static boolean pbxCallSet(String id, String host, String caller, String called)
	{
		// Collects PBX call reports that may carry only the caller or only the called party of a
		// line id. When both are present, user.PBXCallEvent and an event keyed PBX plus the
		// caller, with the called number as text, run on the pool and true is returned. A half
		// report for a known line is joined with the stored other half through a recursive call,
		// while a report of the half a row already holds returns false. A half report for a new
		// line fills the next ring row.
		int foundindex = -1;
		boolean settingcaller = false;

		synchronized (pbxSyncMonitor)
		{
			try
			{
				// If caller and called are both passed on, 
				// simply execute event procedures and return
				if (caller != null &&
					caller.length() > 0 &&
					called != null &&
					called.length() > 0)
				{
					// In order to avoid synch problems user code (and the events routine that calls it)
					// is run on a new thread
					final String h = new String(host);
					final String cr = new String(caller);
					final String cd = new String(called);
					
					Runnable task = 
						new Runnable()
						{
							public void run()
							{
								try
								{
									boolean ret = user.PBXCallEvent(h, cr, cd);
									raldabex.messageLog("PBX CALL [" + h + "]: FROM: " + cr + " TO: " + cd + (ret?" [OK]":" [ERROR]"));
									events.eventsExec(("PBX" + cr), 0, 0, cd);
								}
								catch (Exception e)
								{
									raldabex.errorLog("Exception in user event call: PBXCallEvent()" + e);
								}
							}
						};

					exec.execute(task);
					return true;
				}

				// Determine if caller or called is being set
				if (caller != null && caller.length() > 0)
					settingcaller = true;

				else if (called != null && called.length() > 0)
					settingcaller = false;

				// See if line ID already exists
				for (int i = 0; i < pbxCallData.length; i++)
				{
					if (id.equals(pbxCallData[i][0]))
					{
						foundindex = i;
						break;
					}
				}

				// If ID already exists, recurse into method to set old field
				if (foundindex >= 0 && settingcaller)
				{
					// Sanity check for caller not including a called field
					if (pbxCallData[foundindex][3] != null)
						return pbxCallSet(id, host, caller, pbxCallData[foundindex][3]);
					else
						return false;
				}
				else if (foundindex >= 0 && !settingcaller)
				{
					// Sanity check for called not including a caller field
					if (pbxCallData[foundindex][2] != null)
						return pbxCallSet(id, host, pbxCallData[foundindex][2], called);
					else
						return false;
				}

				// Else create a new line entry
				else if (foundindex == -1)
				{
					pbxCallData[pbxCallIndex][0] = new String(id);
					pbxCallData[pbxCallIndex][1] = new String(host);
					pbxCallData[pbxCallIndex][2] = (!settingcaller)?null:new String(caller);
					pbxCallData[pbxCallIndex][3] = (settingcaller)?null:new String(called);
					// The ring index wraps from 9 to 0, so the eleventh new line overwrites the
					// row of the first.
					pbxCallIndex = (pbxCallIndex < (pbxCallData.length - 1))?(pbxCallIndex + 1):0;
					return true;
				}
				else 
					return false;
			}
			catch (Exception e)
			{
				return false;
			}
		}		
	}

/*
 *
 * RALDABEX EVENTS ARCHITECTURE METHODS (raldabex-events-kernel)
 *	
 */

	// Set a UI object
	public static boolean uiSet(String id, String attr, String value)
	{
		// Check for empty id/attribute
		try
		{
			// Stores a UI attribute under "id.attr" with a fresh stamp, updating an existing
			// object in place, and wakes pollers; JSONStateGet sends it URL-encoded. An empty or
			// null id or attr returns false.
			if (id.length() < 1 || attr.length() < 1)
				return false;
		}
		catch (Exception e1)
		{
			return false;
		}

		synchronized (timeStampMonitor)
		{
			try
			{
				String key = id + "." + attr;
				timeStamp = currentTimeUnique();
				if (uiObjects.containsKey(key))
				{
					UIObject o = uiObjects.get(key);
					o.value = new String(value);
					o.time = timeStamp;
				}
				else
					uiObjects.put(key, new UIObject(value, timeStamp));
				timeStampMonitor.notifyAll();
				return true;
			}
			catch (Exception e)
			{
				return false;
			}
		}
	}

	// Get a UI object
	public static String uiGet(String id, String attr)
	{
		// Returns null for an unknown object.
		try
		{
			UIObject o = uiObjects.get(id + "." + attr);
			return o.value;
		}
		catch (Exception e)
		{
			return null;
		}
	}

	// Set a superglobal variable - low-level internal interface: no locks are acquired!
	private static void varSetInternal(String name, String value, boolean insert)
	{
		// Stores the variable, queues an event keyed by its name with the value as text, and
		// writes names ending in ! through to the database, inserting when insert is true and
		// updating otherwise. Callers hold variablesSyncMonitor and pass an upper-case name.
		try
		{
			// Superglobal collection updated regardless of whether name ends in '!'
			variables.put(name, value);

			// Trigger any events that have been defined
			final String n = name, v = value;
			Runnable task = 
				new Runnable() {
					public void run() {
						events.eventsExec(n, 0, 0, v);
					}
				};
			exec.execute(task);
			
			// Set superglobal variable in persistent table if name ends in '!'
			if (name.endsWith("!"))
				varSetPersistent(name, value, insert);
		}
		catch (Exception e)
		{
		}
	}
	
	// Set a superglobal variable
	public static void varSet(String name, String value)
	{
		// Sets a variable only when the value differs from what varGet returns; the name is stored
		// upper-case, and insert is true when varGet found nothing. For a name ending in ! that is
		// not in memory, varGet reaches varGetPersistent, which is where the database statements
		// get prepared before varSetInternal uses them.
		synchronized (variablesSyncMonitor)
		{
			try
			{
				// Check if value is already the same
				String oldvalue = varGet(name);
				if (oldvalue == null || !oldvalue.equals(value))
					varSetInternal(name.toUpperCase(), value, (oldvalue == null)?true:false);
			}
			catch (Exception e)
			{
			}
		}
	}
	
	// Perform an operation on a superglobal variable
	public static void varSet(String name, String operand, String operator)
	{
		// Applies operator to the current value and operand. When both parse as numbers the result
		// is numeric: "5" + "3" gives 8.0, stored as "8" once the trailing .0 is cut, and "7" /
		// "2" gives "3.5". Otherwise + and . append the operand as text, "abc" + "3" giving
		// "abc3", and any other operator keeps the old value. A missing variable counts as 0 for
		// numbers or as empty text.
		synchronized (variablesSyncMonitor)
		{
			try
			{
				// Get old value
				String oldvalue = varGet(name);

				// Use 'operand' to compute a new value using the old value as base value
				// If parsing either operand or base value fails, use string addition as operation
				Double doperand;
				String basevalue;
				try
				{
					doperand = Double.parseDouble(operand);
					basevalue = (oldvalue == null)?"0":oldvalue;
				}
				catch (Exception e)
				{
					doperand = null;
					basevalue = (oldvalue == null)?"":oldvalue;
				}

				Double dbase;
				try
				{
					dbase = Double.parseDouble(basevalue);
				}
				catch (Exception e)
				{
					dbase = null;
				}
				String newvalue;

				if (doperand != null && dbase != null)
				{
					switch (operator.charAt(0))
					{
					case '+': dbase += doperand;
						break;
					case '-': dbase -= doperand;
						break;
					case '/': dbase /= doperand;
						break;
					case '*': dbase *= doperand;
						break;
					case '%': dbase %= doperand;
						break;
					}
					// Double.toString can also give forms such as 1.0E10, or Infinity after
					// division by 0, and those are stored as they are.
					newvalue = Double.toString(dbase);
					if (newvalue.endsWith(".0"))
						newvalue = newvalue.substring(0, newvalue.length() - 2); 
				}
				else
				{
					switch (operator.charAt(0))
					{
					case '+':
					case '.':
						newvalue = basevalue + operand;
						break;
					default:
						newvalue = basevalue;
					}
				}
					
				// If the value has changed, set it
				if (oldvalue == null || !oldvalue.equals(newvalue))
					varSetInternal(name.toUpperCase(), newvalue, (oldvalue == null)?true:false);
			}
			catch (Exception e)
			{
			}
		}
	}
	
	// Get a superglobal variable
	public static String varGet(String id)
	{
		// Resolves three kinds of names, compared upper-case: names ending in ! are looked up in
		// memory, then in the database, caching a hit; names ending in $ are computed on each call
		// ($TIME, $DATE, $SUNSET$ and $SUNRISE$ as next event in seconds, $POWER$ as server 0's
		// power); other names are read from memory only. Returns null when nothing matches or on
		// error.
		synchronized (variablesSyncMonitor)
		{
			try
			{
				if (id.endsWith("!"))
				{
					String ID = id.toUpperCase();
			
					// Search superglobal variables collection first
					String value = variables.get(ID);
					if (value != null)
						return value;
			
					// Failing that, search persistent variables database
					value = varGetPersistent(ID);
					if (value != null)
						variables.put(ID, value);  // Save value for future searches
					return value;
				}
				else if (id.endsWith("$"))
				{
					// Dynamic superglobal
					String ID = id.toUpperCase();
					// $TIME$ gives seconds since the epoch; $TIME:fmt$ expands h, m and s to
					// two-digit hour, minute and second and copies other characters, so $TIME:h.m$
					// at 14:05 gives "14.05". The letters are read from the name as passed, so
					// only lower-case ones expand.
					if (ID.startsWith("$TIME"))
					{
						if (ID.equals("$TIME$"))
							return Long.toString(System.currentTimeMillis() / 1000);
						else if (id.charAt(5) == ':' && id.length() > 7)
						{
							Calendar cal = Calendar.getInstance();
							StringBuffer sb = new StringBuffer();

							// Decode time format
							for (int i=6; i < (id.length() - 1); i++)
							{
								int field, c;
								switch(c = id.charAt(i))
								{
									case 'h': 
										field = cal.get(Calendar.HOUR_OF_DAY);
										if (field < 10)
											sb.append('0');
										sb.append(field);
										break;
									case 'm': 
										field = cal.get(Calendar.MINUTE);
										if (field < 10)
											sb.append('0');
										sb.append(field);
										break;
									case 's': 
										field = cal.get(Calendar.SECOND);
										if (field < 10)
											sb.append('0');
										sb.append(field);
										break;
									default : sb.append((char)c);
								}
							}
							return sb.toString();
						}
					}
					else if (ID.startsWith("$DATE:"))
					{
						// $DATE:fmt$ expands d and m to two-digit day and month and y to the full
						// year, copying other characters.
						if (id.length() > 7)
						{
							Calendar cal = Calendar.getInstance();
							StringBuffer sb = new StringBuffer();

							// Decode date format
							for (int i=6; i < (id.length() - 1); i++)
							{
								int field, c;
								switch(c = id.charAt(i))
								{
									case 'd': 
										field = cal.get(Calendar.DAY_OF_MONTH);
										if (field < 10)
											sb.append('0');
										sb.append(field);
										break;
									case 'm': 
										field = cal.get(Calendar.MONTH) + 1;
										if (field < 10)
											sb.append('0');
										sb.append(field);
										break;
									case 'y': 
										sb.append(cal.get(Calendar.YEAR));
										break;
									default: sb.append((char)c);
								}
							}
							return sb.toString();
						}
					}
					else if (ID.equals("$SUNSET$"))
						return Long.toString(util.getNextSunset(System.currentTimeMillis(), false) / 1000);
					else if (ID.equals("$SUNRISE$"))
						return Long.toString(util.getNextSunrise(System.currentTimeMillis(), false) / 1000);
					else if (ID.equals("$POWER$"))
						return Long.toString(powerGet(0));		
					else
						return null;
					// Reached when a $TIME: or $DATE: name has nothing between the colon and the
					// closing $.
					return null;
				}
				else
					return variables.get(id.toUpperCase());
			}
			catch (Exception e)
			{
				return null;
			}
		}
	}

	// Private method to get superglobals from persistent table
	private static String varGetPersistent(String id)
	{
		// Opens the shared connection if needed and, the first time, creates the variables table
		// (an error meaning it already exists is ignored) and prepares the select, insert and
		// update statements. A connection or prepare error resets the connection and returns null,
		// so the next call tries again. Returns the stored value, or null when there is no row.
		synchronized (variablesPersistentSyncMonitor)
		{

			// Create HSQLDB connection if it doesn't exist
			synchronized (raldabexDatabaseSyncMonitor)
			{
				try
				{
					if (raldabexDatabaseConnection == null)
					{
						raldabexDatabaseConnection = DriverManager.getConnection("jdbc:hsqldb:file:data/raldabex;hsqldb.write_delay_millis=100", "raldabex", "DB_PASSWORD");
						raldabexDatabaseConnection.setAutoCommit(true);
					}
				}
				catch (Exception e)
				{
					raldabexDatabaseConnection = null;
					return null;
				}
			}

			// Create variables table in HSQLDB database if it doesn't exist
			if (!variablesTableInitialized)
			{
				try
				{
					// Attempt to create variables table
					// (throws an exception if it already exists)
					raldabexDatabaseConnection.createStatement().execute("create cached table variables (id varchar(255) not null unique, value varchar(65536))");
				}
				catch (Exception e)
				{
				}

				try
				{
					// Create select, insert and update prepared statements
					variablesSelectStatement = raldabexDatabaseConnection.prepareStatement("select value from variables where id = ?");
					variablesInsertStatement = raldabexDatabaseConnection.prepareStatement("insert into variables values (?, ?)");
					variablesUpdateStatement = raldabexDatabaseConnection.prepareStatement("update variables set value=? where id=?");
					variablesTableInitialized = true;
				}
				catch (Exception e)
				{
					raldabexDatabaseConnection = null;
					return null;
				}
			}

			// Lookup requested value
			try
			{
				variablesSelectStatement.setString(1, id);
				ResultSet rs = variablesSelectStatement.executeQuery();
				if (!rs.next())
					return null;
				String value = rs.getString(1);
				rs.close();
				return value;
			}
			catch (Exception e)
			{
			}
			return null;
		}
	}
	
	// Private method to add/update superglobal to persistent table 
	private static void varSetPersistent(String id, String value, boolean insert)
	{
		// Uses the statements prepared by varGetPersistent: insert adds a row, otherwise the row
		// with this id is updated. Errors, including statements not yet prepared, are ignored.
		synchronized (variablesPersistentSyncMonitor)
		{
			try
			{
				if (insert)
				{
					variablesInsertStatement.setString(1, id);
					variablesInsertStatement.setString(2, value);
					variablesInsertStatement.execute();
				}
				else
				{
					// The update statement takes the value first and the id second, the reverse of
					// the insert.
					variablesUpdateStatement.setString(2, id);
					variablesUpdateStatement.setString(1, value);
					variablesUpdateStatement.execute();
				}
			}
			catch (Exception e)
			{
			}
		}
	}

	// Set a program timer on the program timer list
	public static void programTimerSet(String name, int seconds)
	{
		// Schedules a one-shot timer seconds from now unless the name already has one; names are
		// stored upper-case, and negative seconds or a null name are ignored.
		if (seconds < 0 || name == null)
			return;
		String key = name.toUpperCase();
		synchronized (programTimerList)
		{
			if (!programTimerList.containsKey(key))
				programTimerList.put(key, System.currentTimeMillis() + (seconds * 1000L));
		}
	}
	
	// Clear a program timer on the program timer list
	public static void programTimerClear(String name)
	{
		if (name == null)
			return;
		// Removes both the due time and any repeat period.
		String key = name.toUpperCase();
		synchronized (programTimerList)
		{
			programTimerList.remove(key);
			programTimerRepeat.remove(key);
		}
	}
	
	// Reset a program timer on the program timer list
	public static void programTimerReset(String name, int seconds)
	{
		// Reschedules from now, replacing any earlier due time but keeping a repeat period.
		if (seconds < 0 || name == null)
			return;
		String key = name.toUpperCase();
		synchronized (programTimerList)
		{
			programTimerList.put(key, System.currentTimeMillis() + (seconds * 1000L));
		}
	}
	
	// Set a repeatable program timer on the program timer list
	public static void programTimerRepeat(String name, int seconds)
	{
		// Schedules seconds from now and records seconds as the repeat period.
		if (seconds < 0 || name == null)
			return;
		String key = name.toUpperCase();
		synchronized (programTimerList)
		{
			programTimerList.put(key, System.currentTimeMillis() + (seconds * 1000L));
			programTimerRepeat.put(key, Integer.valueOf(seconds));
		}
	}
	
	// Retrieve program timers that are due
	// Timers that have expired are deleted (unless they are repeatable)
	public static String [] programTimerDue()
	{
		// Returns the names whose due time has passed, or null. A repeating timer moves forward
		// from its own due time, not from now: due at 10,000 with a 5 s period, it is next due at
		// 15,000 even when checked at 12,000. If checks fall several periods behind, it is
		// reported once per call until it catches up.
		synchronized (programTimerList)
		{
			int size = programTimerList.size();
			if (size > 0)
			{
				long now = System.currentTimeMillis();
				ArrayList<String> al = new ArrayList<String>();
				Enumeration<String> names = programTimerList.keys();
				while (names.hasMoreElements())
				{
					String key = names.nextElement();
					long duetime = programTimerList.get(key).longValue();

					if (duetime <= now)
					{
						al.add(key);
						// Reset repeatable timer; otherwise delete it
						Integer repeat = programTimerRepeat.get(key);
						if (repeat != null)
							programTimerList.put(key, duetime + (repeat.intValue() * 1000L));
						else
							programTimerList.remove(key);
					}
				}
				if (al.size() > 0)
				{
					String [] ra = new String [al.size()];
					for (int i=0; i < ra.length; i++)
						ra[i] = al.get(i);
					return ra;
				}
			}
			return null;
		}
	}
	
	// Get an instance of the status of an CAM Object
	public static CAMObject camoGet(int camid)
	{
		// Returns null for an index outside the array or before cameraInitialize has run.
		try
		{
			return camerasStatus[camid]; 
		}
		catch(Exception e)
		{
			return null;
		}
	}

/*
 * Update music player status fields
 *
 * status =			-2 to keep the current status
 * album =			null clears the field, an empty string keeps the current value
 * display =		null clears the field, an empty string keeps the current value
 * sync	=			IDs of synchronized players, ;-separated
 *					(null clears the field, an empty string keeps the current value)
 *
 * When any field changes, timeStamp and musicPlayerTime are updated
 * and threads waiting on timeStampMonitor are notified.
 */
	public static void musicPlayerSet(int playerindex, int status, String album, String display, int sleep, int shuffle, int repeat, int volume, String sync)
	{
		// sleep, shuffle, repeat and volume are compared as given, with no keep value. All changes
		// are gathered in one flag so a single stamp and notify cover them, and the status task
		// fires only when status itself changed.
		boolean changed = false;

		synchronized (timeStampMonitor)
		{
			if (status != -2 && status != musicPlayerStatus[playerindex]) 
			{
				int prevStatus = musicPlayerStatus[playerindex];
				musicPlayerStatus[playerindex] = status;
				changed = true;
				
				// Fire the status events unless the previous status was -1
				if (prevStatus != -1)
				{
					final int s = status;
					final int pi = playerindex;
					Runnable task =
						new Runnable()
						{
							public void run()
							{
								try
								{
									user.SlimStatusEvent(pi, s);
								}
								catch (Exception e) 
								{
									raldabex.errorLog("Exception in user event call: SlimStatusEvent()" + e);
								}
								events.eventsExec(("MUSIC" + pi), s, 0, null);
							}
						};
				
					exec.execute(task);
				}
			}
			
			if (album == null)
			{
				if (musicPlayerAlbum[playerindex] != null)
				{
					musicPlayerAlbum[playerindex] = null;
					changed = true;
				}
			}
			else if (album.length() > 0 && !album.equals(musicPlayerAlbum[playerindex]))
			{ 
				musicPlayerAlbum[playerindex] = album;
				changed = true;
			}
			
			if (display == null)
			{
				if (musicPlayerDisplay[playerindex] != null) 
				{
					musicPlayerDisplay[playerindex] = null;
					changed = true;
				}
			}
			else if (display.length() > 0 && !display.equals(musicPlayerDisplay[playerindex]))
			{
				musicPlayerDisplay[playerindex] = display;
				changed = true;
			}
			
			if (sleep != musicPlayerSleep[playerindex])
			{
				musicPlayerSleep[playerindex] = sleep;
				changed = true;
			}
			
			if (shuffle != musicPlayerShuffle[playerindex])
			{
				musicPlayerShuffle[playerindex] = shuffle;
				changed = true;
			}
			
			if (repeat != musicPlayerRepeat[playerindex])
			{
				musicPlayerRepeat[playerindex] = repeat;
				changed = true;
			}
			
			if (volume != musicPlayerVolume[playerindex])
			{
				musicPlayerVolume[playerindex] = volume;
				changed = true;
			}
			
			if (sync == null)
			{
				if (musicPlayerSync[playerindex] != null)
				{
					musicPlayerSync[playerindex] = null;
					changed = true;
				}
			}
			else if (sync.length() > 0 && !sync.equals(musicPlayerSync[playerindex]))
			{
				musicPlayerSync[playerindex] = sync;
				changed = true;
			}
			
			if (changed)
			{
				timeStamp = currentTimeUnique();
				musicPlayerTime[playerindex] = timeStamp;
				timeStampMonitor.notifyAll();
			}
		}
	}

	// Commit the current time to the last command time array
	public static void musicPlayerSetCommandTime(int playerindex)
	{
		synchronized (timeStampMonitor)
		{
			// Stores now as a positive command time, which musicPlayerRefreshList reports on its
			// next call.
			musicPlayerLastCommandTime[playerindex] = System.currentTimeMillis();
		}
	}

	// Mark the last command time by storing it as a negative value
	// (marked players are checked for the screen-saver time)
	public static void musicPlayerMarkCommandTime(int playerindex)
	{
		synchronized (timeStampMonitor)
		{
			musicPlayerLastCommandTime[playerindex] = -Math.abs(musicPlayerLastCommandTime[playerindex]);
		}
	}
	
	// Reset command time 
	public static void musicPlayerResetCommandTime(int playerindex)
	{
		synchronized (timeStampMonitor)
		{
			musicPlayerLastCommandTime[playerindex] = 0;
		}
	}

	// Get music player status
	public static int musicPlayerGetStatus(int playerindex)
	{
		synchronized (timeStampMonitor)
		{
			return musicPlayerStatus[playerindex];
		}
	}
	
	// Get synch'ed players (if any) for given player index
	// May return null
	public static Vector<Integer> musicPlayerGetSync(int playerindex)
	{
		// Parses the ;-separated player ids, "2;5" giving [2, 5]; returns null when none are
		// stored or an id is not a number.
		synchronized (timeStampMonitor) 
		{
			try
			{
				String sync = musicPlayerSync[playerindex];
				if (sync == null)
					return null;
	
				String [] sa = sync.split(";");
				Vector<Integer> ids = new Vector<Integer>();
				for (int i=0; i < sa.length; i++)
					ids.add(Integer.parseInt(sa[i]));
				return ids;
			}
			catch (Exception e) 
			{
				return null;
			}
		}
	}

	// Make a list of players to refresh from the stored last command times
	// A positive command time in the past adds the player index to the list
	// A negative (marked) command time adds -(player index + 1) once the screen-saver time has elapsed
	public static Vector<Integer> musicPlayerRefreshList()
	{
		Vector<Integer> rv = new Vector<Integer>();
		long now = System.currentTimeMillis();

		synchronized (timeStampMonitor)
		{
			for (int i=0; i < musicPlayerLastCommandTime.length; i++)
			{
				long time;
				// A positive time lies in the past, so such a player is listed on each call until
				// its time is marked or reset.
				if ((time = musicPlayerLastCommandTime[i]) > 0 &&
					 time < now)
				{
					rv.add(i);
				}
				else if (time < 0)
				{
					// Check screen-saver time
					long sst = Configuration.getSlimPlayerScreenSaverTime(i);
					// A marked time is stored negated, so subtracting it adds the mark's age back.
					// With a mark of 1,000,000 ms and a screen-saver time of 30, the player is
					// listed as -(i + 1) once now passes 31,000 + 1,000,000 = 1,031,000.
					if (sst > 0 && ((1000 * (1 + Configuration.getSlimPlayerScreenSaverTime(i))) - time) < now)
						rv.add(-i - 1);
				}
			}
		}
		return rv;
	}
	
/* 
 * 
 * Initialize a data logger object
 * 
 * Returns:		true on success, false on failure
 * 
 */
	public static boolean dataLoggerInit(String type, String name, double counterUpperLimit, int decimals, int hourInterval)
	{
		// The data logger wrappers turn any exception from DataLogger into false.
		try
		{
			DataLogger.init(type, name, counterUpperLimit, decimals, hourInterval);
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

/* 
 * 
 * Refresh a data logger entry
 * 
 * Returns:		true on success, false on failure
 * 
 */
	public static boolean dataLoggerRefresh(String name)
	{
		try
		{
			DataLogger.refresh(name);
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}	
	
/* 
 * 
 * Update a data logger entry
 * 
 * Returns:		true on success, false on failure
 * 
 */
	public static boolean dataLoggerUpdate(String name, double value)
	{
		try
		{
			DataLogger.update(name, value);
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}
	
/* 
 * 
 * Clear a data logger entry
 * 
 * Returns:		true on success, false on failure
 * 
 */
	public static boolean dataLoggerClear(String name)
	{
		try
		{
			DataLogger.clear(name);
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

/* 
 * 
 * Save specified data logger objects as a log ("log") or as statistics ("stat")
 * 
 * Returns:		true on success, false on failure or unknown type
 * 
 */
	public static boolean dataLoggerSave(String type, String [] names, String path, boolean timestamp)
	{
		try
		{
			// The type is matched without regard to case; only "log" passes the timestamp flag on.
			if (type.equalsIgnoreCase("log"))
			{
				DataLogger.saveLog(names, path, timestamp);
				return true;
			}
			else if (type.equalsIgnoreCase("stat"))
			{
				DataLogger.saveStat(names, path);
				return true;
			}
			else
				return false;
		}
		catch (Exception e)
		{
			return false;
		}
	}

    /**
     * @return JSON object with info on Version/Cameras/etc. about the server
     */
    public static String JSONConfigGet(){
        // Builds the configuration reply: user version, Access.urlKey, camera refresh period,
        // camera grids as nested arrays of camera numbers, one feature label per configured PTZ
        // type, camera names and full frame sizes. Frame sizes stay 0 until cameraSetFramesSize
        // has run.
        StringBuffer retJSON = new StringBuffer() ;
         
        // Build JSON string
        boolean rsep=false, csep=false;
        retJSON.append ("\r\n{\"hsycoconfig\":{");                   // Open root object
        retJSON.append ("\r\n\"version\":\"2.10.0 Build 0069\",");
        retJSON.append ("\r\n\"userversion\":\""+user.getUserVersion() +"\",");
        retJSON.append ("\r\n\"urlkey\":\""+Access.urlKey +"\",");
        retJSON.append ("\r\n\"camerasrefreshmillis\":"+Configuration.CamerasRefreshMillis);

        // Write camera grids
        if (Configuration.CameraGrid!=null){                                                    // Grid Prepared
            retJSON.append (",\r\n\"cameragrids\":[");                                          // Create Object
            // rsep and csep place commas: rsep is set after each closed row or grid, so the next
            // row or grid gets a leading comma and the flag is cleared, while csep separates
            // cameras within a row. Two grids of one row each give [[[0,1]],[[2]]].
            for (int g=0; g<Configuration.CameraGrid.length; g++) {                             // For all prepared grids in a page
                if (Configuration.CameraGrid[g]!=null){                                         // If not empty
                    if (rsep){ retJSON.append(","); rsep=false;}                                // Page Separator
                    retJSON.append("[");                                                        // One Page of grids
                    for (int r=0; r<Configuration.CameraGrid[g].length; r++){                   // for each row
                        if (Configuration.CameraGrid[g][r]!=null){                              // If not empty
                            if (rsep){ retJSON.append(","); rsep=false;}                        // Row Separator
                            retJSON.append("[");                                                //create row
                            for (int c=0; c<Configuration.CameraGrid[g][r].length; c++){        // for a camera in the row
                                if (csep) retJSON.append(","); else csep=true;                  // Col separator
                                retJSON.append(Configuration.CameraGrid[g][r][c]);      
                            }
                            retJSON.append("]"); csep=false; rsep=true;                         // Close the row
                        }
                    }
                    retJSON.append("]"); csep=false; rsep=true;                                 // Close One Page of grids
                }
            }
            retJSON.append("]");                                                                // Close Object
        }
        
        // Write CamerasPTZ (camera capabilities): "ptz", "vptz", "rovio" or "null"
        csep=false;
        // Each configured PTZ type maps to one of a few fixed labels, and an unrecognized type to
        // the quoted text null.
        retJSON.append (",\r\n\"camerafeatures\":[");                       // Create Object
            for(int g=0;g<Configuration.CamerasPTZ.size();g++) {
                if (csep) retJSON.append(","); else csep=true;
                    String ptz= Configuration.CamerasPTZ.elementAt(g);
                    if (ptz.equalsIgnoreCase("axis")) retJSON.append ("\"ptz\"");
                    else if (ptz.equalsIgnoreCase("axis-vptz")) retJSON.append ("\"vptz\"");
                    else if (ptz.equalsIgnoreCase("vptz")) retJSON.append ("\"vptz\"");
                    else if (ptz.equalsIgnoreCase("panasonic")) retJSON.append ("\"ptz\"");
                    else if (ptz.equalsIgnoreCase("mobotix")) retJSON.append ("\"ptz\"");
                    else if (ptz.equalsIgnoreCase("panasonic-wv")) retJSON.append ("\"ptz\"");
                    else if (ptz.equalsIgnoreCase("user")) retJSON.append ("\"ptz\"");
                    else if (ptz.equalsIgnoreCase("rovio")) retJSON.append ("\"rovio\"");
                    else if (ptz.startsWith("samsung")) retJSON.append ("\"ptz\"");
                    else retJSON.append ("\"null\"");
            }
        retJSON.append("]");                                              // Close Object

        // Write camera ids
        csep=false;
        retJSON.append (",\r\n\"cameraids\":[");                      // Create Object
        for(int g=0;g<Configuration.Cameras.size();g++){         // For each cams
            if (csep) retJSON.append(","); else csep=true;         // Col Separator
            retJSON.append('"');
            retJSON.append (Configuration.Cameras.elementAt(g));
            retJSON.append('"');
        }
        retJSON.append("]");                                              // Close Object
        
        // Write Camera sizes
        csep=false;
        retJSON.append (",\r\n\"camerasizes\":[");                      // Create Object
        for(int g=0;g<Configuration.Cameras.size();g++){         // For each cams
            if (csep) retJSON.append(","); else csep=true;         // Col Separator
            retJSON.append('[');
            retJSON.append (camerasDataWidth[g]);
            retJSON.append(',');
            retJSON.append (camerasDataHeight[g]);
            retJSON.append(']');
        }
        retJSON.append("]");                                              // Close Object
        
        retJSON.append("\r\n}}");                                          // Close root object
        return retJSON.toString();
    }

    /**
     * Produces the state reply for a client. ts -1 gives a skeleton listing every device, group,
     * aux, camera, timer, temperature zone and player with unknown values; any other ts lists only
     * the items stamped after it, so ts 0 gives every known item. With wait set, ts above 0 and
     * nothing newer, it first waits up to 10 s on timeStampMonitor. The reply's timestamp is read
     * before building, so a change made during the build carries a later stamp and is sent again
     * on the next poll.
     */
    public static String JSONStateGet(long ts, InetAddress clientIP, boolean wait) {

        long initialTimeStamp;
        synchronized (timeStampMonitor) {
            if (ts > 0 && wait) {
                if (timeStamp <= ts) {
                    try {
                        timeStampMonitor.wait(10000);
                    } catch (InterruptedException ex) { }
                }
            }
            initialTimeStamp = timeStamp;
        }        
        
        StringBuffer retJSON = new StringBuffer("\r\n{\"hsycostate\":{\r\n\"timestamp\":"); // return buffer
        StringBuffer location = new StringBuffer(); // client location
        StringBuffer groups = new StringBuffer("\r\n\"groups\":{");     // groups states
        StringBuffer devices = new StringBuffer("\r\n\"devices\":{");   // devices states
        StringBuffer aux = new StringBuffer("\r\n\"aux\":{");           // aux states
        StringBuffer scenes = new StringBuffer("\r\n\"scenes\":{");     // scenes states
        StringBuffer dmx = new StringBuffer("\r\n\"dmx\":{");           // dmx  states
        StringBuffer music = new StringBuffer("\r\n\"music\":{");       // music  players state
        StringBuffer temp = new StringBuffer("\r\n\"temp\":{");         // temperatures state JSON format
        StringBuffer security = new StringBuffer("\r\n\"security\":{"); // security state JSON format
        StringBuffer cameras = new StringBuffer("\r\n\"cameras\":{");   // cameras state JSON format
        StringBuffer timers = new StringBuffer("\r\n\"timers\":{");     // timers state JSON format
        StringBuffer uiobjs = new StringBuffer("\r\n\"ui\":{");         // ui objects
        int i, j, k, z;
        int ci, bz, kz, zz;
        long t;
        
        if (ts > -1) {  // general query after a timestamp
            
            // myhome bus: simple device states
            for (i = 0; i < myhomeDevice.length; ++i) {
                // Unknown devices (-1) are left out even when their stamp is newer.
                if (myhomeDevice[i] != -1 && myhomeDeviceTime[i] > ts)
                    devices.append("d" + Integer.toString(deviceFromArrayIndex(i)) + ":" + Integer.toString(myhomeDevice[i]) + ",");
            }
            
            // myhome bus: simple group states
            for (i = 0; i < myhomeGroup.length; ++i) {
                if (myhomeGroup[i] != -1 && myhomeGroupTime[i] > ts)
                    groups.append("g" + Integer.toString(auxFromArrayIndex(i)) + ":" + Integer.toString(myhomeGroup[i]) + ",");
            }            

            // myhome bus: simple aux states
            for (i = 0; i < myhomeAux.length; ++i) {
                if (myhomeAux[i] != -1 && myhomeAuxTime[i] > ts)
                    aux.append("a" + Integer.toString(auxFromArrayIndex(i)) + ":" + Integer.toString(myhomeAux[i]) + ",");
            }
            
            // myhome bus: scenes
            Enumeration<String> e = myhomeScene.keys();
            while (e.hasMoreElements()) {
                String k2 = e.nextElement();
                if (myhomeSceneTime.get(k2) > ts)
                    scenes.append("s" + k2 + ":" + Integer.toString(myhomeScene.get(k2)) + ",");
            }  
            
            // myhome bus: security
            for (i = 0; i < myhomeSecurity.length; ++i) {
                if (myhomeSecurity[i].getTimestamp() > ts)
                    security.append("sec" + Integer.toString(i + 1) + ":[" + myhomeSecurity[i].toString() + "],");
            }
            
            // DMX: simple states
            for (i = 1; i < dmxDevice.length; ++i) {
                if (dmxDeviceTime[i] > ts) {
                    // Channels with a level and a mode other than normal 0 or unmerge -4 are sent
                    // as 1000 plus the level, so a merged channel at 128 is sent as 1128.
                    if (dmxDevice[i] != -1 && dmxDeviceMode[i] != 0 && dmxDeviceMode[i] != -4) {
                        // offset by 1000 so the client can tell it from a plain level
                        dmx.append("x" + Integer.toString(i) + ":" + Integer.toString(1000 + dmxDevice[i]) + ",");
                    } else {
                        // plain level
                        dmx.append("x" + Integer.toString(i) + ":" + Integer.toString(dmxDevice[i]) + ",");
                    }
                }
            }
            
            // cameras
            for (i = 0; i < Configuration.CamerasURL.size(); ++i) {
                if (camerasTime[i] > ts) {
                    cameras.append("cam" + (i + 1) + ":[");
                    // Each camera entry is [last motion stamp, begin index, end index].
                    cameras.append(Long.toString(camerasMotionTime[i]) + ",");
                    cameras.append(Long.toString(camerasMotionBeginIndex[i]) + ",");                
                    cameras.append(Long.toString(camerasMotionEndIndex[i]) + "],");                
                }
            }
            
            // ui objects
            Enumeration<String> e1 = uiObjects.keys();
            while (e1.hasMoreElements()) {
                String k3 = e1.nextElement();
                if (uiObjects.get(k3).time > ts) {
                    try {
                        // URLEncoder turns spaces into +, which are turned back into spaces; a
                        // literal + was already encoded as %2B, so it survives.
                        uiobjs.append("\"" + k3 + "\":\"" + URLEncoder.encode(uiObjects.get(k3).value, "UTF-8").replace('+', ' ') + "\",");
                    } catch (Exception ex) { }
                }
            }     
            
            // user timers
            Enumeration<RaldabexTimer> e2 = userTimers.elements();
            while (e2.hasMoreElements()) {
                RaldabexTimer ht = e2.nextElement();
                if (ht.getTimestamp() > ts) {
                    timers.append(ht.getName() + ":[");
                    timers.append(ht.getMode() ? "1," : "0,");
                    timers.append(ht.getState() ? "1," : "0,");
                    timers.append(Integer.toString(ht.getHour()) + ",");
                    timers.append(Integer.toString(ht.getMin()) + ",");
                    timers.append(Integer.toString(ht.getDuration()) + ",");
                    // Days are packed as decimal digits of their positions, so Monday and
                    // Wednesday enabled give 13.
                    boolean[] days = ht.getDays();
                    int d = 0;
                    for (int h = 0; h < days.length; ++h)
                        if (days[h])
                            d = d * 10 + (h + 1);
                    
                    timers.append(Integer.toString(d) + "],");
                }
            }
            
            // client location zone
            ci = locationIP.indexOf(clientIP);
            t = ci >= 0 ? locationZoneTime.elementAt(ci) : 0;
            // 36,000,000,000 stamp units are 36,000,000 ms, ten hours. The location is sent when
            // the client is known and its zone stamp is within ten hours before ts, or was never
            // set; otherwise the IP goes to locationClientSetIP to register or refresh it.
            if (ci >= 0 && (ts < (t + 36000000000L) || t == 0)) {
                int z2 = locationZoneId.elementAt(ci);
                if (z2 >= 0) {
                    location.append("\r\n\"location\":\"" + Configuration.Locations.elementAt(z2) + "\",");
                }
            } else {
                locationClientSetIP(clientIP);
            }
            
            // myhome temperature zones
            for (i = 0; i < Configuration.myhomeTempZones.size(); ++i) {
                // Slot i * 256 is server i's central unit, sent as zone i * 100 (or i * 10000)
                // when the server has configured zones; each zone bz then sits at slot k + bz and
                // is sent as z + bz, so zone 5 of server 1 is slot 261 with label 105.
                k = i * 256;
                z = i * (Configuration.openServersAddressAdvanced ? 10000 : 100); // zone numbering scheme depends of the bus numbering scheme in use
                if (Configuration.myhomeTempZones.elementAt(i).size() > 0) {
                    if (myhomeZoneTempTime[k] > ts) {
                        temp.append("t" + Integer.toString(z) + ":[");
                        temp.append(Integer.toString(myhomeZoneTemp[k][0]) + ",");
                        temp.append(Integer.toString(myhomeZoneTemp[k][1]) + ",");
                        temp.append(Integer.toString(myhomeZoneTemp[k][2]) + ",");
                        temp.append(Integer.toString(myhomeZoneTemp[k][3]) + ",");
                        temp.append(Integer.toString(myhomeZoneTemp[k][4]) + "],");
                    }
                }
                for (j = 0; j < Configuration.myhomeTempZones.elementAt(i).size(); ++j) {
                    bz = Configuration.myhomeTempZones.elementAt(i).elementAt(j);
                    kz = k + bz;
                    zz = z + bz; 
                    if (myhomeZoneTempTime[kz] > ts) {
                        temp.append("t" + Integer.toString(zz) + ":[");
                        temp.append(Integer.toString(myhomeZoneTemp[kz][0]) + ",");
                        temp.append(Integer.toString(myhomeZoneTemp[kz][1]) + ",");
                        temp.append(Integer.toString(myhomeZoneTemp[kz][2]) + ",");
                        temp.append(Integer.toString(myhomeZoneTemp[kz][3]) + ",");
                        temp.append(Integer.toString(myhomeZoneTemp[kz][4]) + "],");
                    }
                }
            }
            
            // music players
            if (musicPlayerStatus != null) {
                for (i = 0; i < musicPlayerStatus.length; ++i) {
                    if (musicPlayerTime[i] > ts) {
                        music.append("mp" + Integer.toString(i) + ":[");
                        music.append(Integer.toString(musicPlayerStatus[i]) + ",");
                        // Album and display text go through jsonEscape; the sync list is written
                        // as stored.
                        if (musicPlayerAlbum[i] == null)
                            music.append("null,");
                        else
                            music.append("\"" + jsonEscape(musicPlayerAlbum[i]) + "\",");
                        if (musicPlayerDisplay[i] == null)
                            music.append("null,");
                        else
                            music.append("\"" + jsonEscape(musicPlayerDisplay[i]) + "\",");
                        music.append(Integer.toString(musicPlayerVolume[i]) + ",");
                        music.append(Integer.toString(musicPlayerSleep[i]) + ",");
                        music.append(Integer.toString(musicPlayerShuffle[i]) + ",");
                        music.append(Integer.toString(musicPlayerRepeat[i]) + ",");
                        if (musicPlayerSync[i] == null)
                            music.append("null],");
                        else
                            music.append("\"" + musicPlayerSync[i] + "\"],");
                    }
                }
            }
            
        } else {
            
            // general query for an initial state update to the client JavaScript file
            for (i = 0; i < myhomeDevice.length; ++i) {
                // The skeleton lists every slot with -1, whether or not a device exists at that
                // address.
                devices.append("d" + Integer.toString(deviceFromArrayIndex(i)) + ":-1,");
            }
            for (i = 0; i < myhomeGroup.length; ++i) {
                groups.append("g" + Integer.toString(auxFromArrayIndex(i)) + ":-1,");
            }           
            for (i = 0; i < myhomeAux.length; ++i) {
                aux.append("a" + Integer.toString(auxFromArrayIndex(i)) + ":-1,");
            }
            for (i = 0; i < Configuration.CamerasURL.size(); ++i) {
                if (camerasTime[i] > ts)
                    cameras.append("cam" + (i + 1) + ":[0,0,0],");
            }
            Enumeration<RaldabexTimer> e = userTimers.elements();
            while (e.hasMoreElements()) {
                RaldabexTimer ht = e.nextElement();
                timers.append(ht.getName() + ":[0,0,0,0,0,0],");
            }
            for (i = 0; i < Configuration.myhomeTempZones.size(); ++i) {
                k = i * 256;
                temp.append("t" + Integer.toString(tempFromArrayIndex(k)) + ":[-1,-1,-1,-1,-1],");
                for (j = 0; j < Configuration.myhomeTempZones.elementAt(i).size(); ++j) {
                    k = i * 256 + Configuration.myhomeTempZones.elementAt(i).elementAt(j);
                    temp.append("t" + Integer.toString(tempFromArrayIndex(k)) + ":[-1,-1,-1,-1,-1],");
                }
            }
            if (musicPlayerStatus != null) {
                for (i = 0; i < musicPlayerStatus.length; ++i) {
                    music.append("mp" + Integer.toString(i) + ":[-1,null,null,-1,-1,-1,-1,null],");
                }   
            }    
        }
        
        // delete the last comma and close the {}
        
        if (devices.charAt(devices.length() - 1) == '{') {
            // A section with no entries still ends with its opening brace, which is replaced by
            // null to give "devices":null; a filled section instead has its trailing comma
            // replaced by the closing brace, as in each block below.
            devices.deleteCharAt(devices.length() - 1); 
            devices.append("null");
        } else {
            devices.deleteCharAt(devices.length() - 1); 
            devices.append("}");
        }
        
        if (groups.charAt(groups.length() - 1) == '{') {
            groups.deleteCharAt(groups.length() - 1); 
            groups.append("null");
        } else {
            groups.deleteCharAt(groups.length() - 1); 
            groups.append("}");
        }
        
        if (aux.charAt(aux.length() - 1) == '{') {
            aux.deleteCharAt(aux.length() - 1); 
            aux.append("null");
        } else {
            aux.deleteCharAt(aux.length() - 1); 
            aux.append("}");
        }
        
        if (scenes.charAt(scenes.length() - 1) == '{') {
            scenes.deleteCharAt(scenes.length() - 1); 
            scenes.append("null");
        } else {
            scenes.deleteCharAt(scenes.length() - 1); 
            scenes.append("}");
        }
        
        if (dmx.charAt(dmx.length() - 1) == '{') {
            dmx.deleteCharAt(dmx.length() - 1); 
            dmx.append("null");
        } else {
            dmx.deleteCharAt(dmx.length() - 1); 
            dmx.append("}");
        }
        
        if (cameras.charAt(cameras.length() - 1) == '{') {
            cameras.deleteCharAt(cameras.length() - 1); 
            cameras.append("null");
        } else {
            cameras.deleteCharAt(cameras.length() - 1); 
            cameras.append("}");
        }
        
        if (uiobjs.charAt(uiobjs.length() - 1) == '{') {
            uiobjs.deleteCharAt(uiobjs.length() - 1); 
            uiobjs.append("null");
        } else {
            uiobjs.deleteCharAt(uiobjs.length() - 1); 
            uiobjs.append("}");
        }
        
        if (timers.charAt(timers.length() - 1) == '{') {
            timers.deleteCharAt(timers.length() - 1); 
            timers.append("null");
        } else {
            timers.deleteCharAt(timers.length() - 1); 
            timers.append("}");
        }
        
        if (temp.charAt(temp.length() - 1) == '{') {
            temp.deleteCharAt(temp.length() - 1); 
            temp.append("null");
        } else {
            temp.deleteCharAt(temp.length() - 1); 
            temp.append("}");
        }
        
        if (security.charAt(security.length() - 1) == '{') {
            security.deleteCharAt(security.length() - 1); 
            security.append("null");
        } else {
            security.deleteCharAt(security.length() - 1); 
            security.append("}");
        }
        
        if (music.charAt(music.length() - 1) == '{') {
            music.deleteCharAt(music.length() - 1); 
            music.append("null");
        } else {
            music.deleteCharAt(music.length() - 1); 
            music.append("}");
        }
        
        // now assemble all chunks together
        
        retJSON.append(initialTimeStamp);
        retJSON.append(",");
        retJSON.append(location);
        
        // logicstates follows the timestamp and the optional location, which carries its own
        // trailing comma; the sections follow in a fixed order.
        retJSON.append("\r\n\"logicstates\":{\"runts\":");
        retJSON.append(Long.toString(runTimeStamp));
        
        retJSON.append(",\"hamode\":");
        retJSON.append(Integer.toString(Configuration.haMode));
        
        retJSON.append(",\"hastate\":[");            
        for (i = 0; i < Configuration.openServers.size(); ++i) {
            if (i > 0) 
                retJSON.append(",");   
            // One flag per open server; with haMode 0 every entry is true.
            retJSON.append(Boolean.toString(haActiveStateGet(i)));
        }
        retJSON.append("]");
        
        retJSON.append(",\"night\":");
        retJSON.append(Integer.toString(night));
        
        retJSON.append(",\"power\":[");
        long p = powerGet(0);
        // Negative power values are sent as 0.
        retJSON.append(Long.toString(p > 0 ? p : 0));
        for (i = 1; i < Configuration.openServers.size(); ++i) {
            p = powerGet(i);
            retJSON.append(",");   
            retJSON.append(Long.toString(p > 0 ? p : 0));
        }
        retJSON.append("]");
        
        retJSON.append(",\"daylight\":");
        retJSON.append(Integer.toString(daylight));
        
        retJSON.append("},");

        retJSON.append(groups);  
        retJSON.append(",");
        retJSON.append(aux);  
        retJSON.append(",");        
        retJSON.append(scenes);  
        retJSON.append(",");        
        retJSON.append(devices);  
        retJSON.append(",");
        retJSON.append(dmx);   
        retJSON.append(",");
        retJSON.append(cameras);
        retJSON.append(",");
        retJSON.append(uiobjs);
        retJSON.append(",");
        retJSON.append(timers);
        retJSON.append(",");
        retJSON.append(temp);
        retJSON.append(",");
        retJSON.append(security);
        retJSON.append(",");
        retJSON.append(music);
        retJSON.append("\r\n}}");
        
        return retJSON.toString();
    }
    
    // Escapes text for use inside a double-quoted string of the state reply
    private static String jsonEscape(String s) {
        StringBuilder sb = new StringBuilder();
        for (int n = 0; n < s.length(); n++) {
            char ch = s.charAt(n);
            if (ch == '"' || ch == '\\') sb.append('\\').append(ch);
            else if (ch < 0x20 || ch == 0x2028 || ch == 0x2029) sb.append(String.format("\\u%04x", (int) ch));
            else sb.append(ch);
        }
        return sb.toString();
    }
    
    // embed topology, state and configuration as JavaScript strings
    
    static String embedState() {
        // Wraps the topology, the skeleton state and the configuration as three JavaScript
        // variables holding single-quoted strings. Each JSON text is read line by line and joined
        // without line breaks so it stays on one line of script. Returns an empty string on any
        // error.
        try {
            StringBuffer so = new StringBuffer();
            so.append("var JSONTopoString = '");
            so.append(util.topoParser());
            so.append("';");
            so.append("\r\n");            
            
            // ts -1 takes the skeleton branch, so the null client address is never looked up.
            BufferedReader sis = new BufferedReader(new StringReader(SystemState.JSONStateGet(-1, null, false)));
            String line;
            so.append("var JSONStateString = '");
            while ((line = sis.readLine()) != null) {
                so.append(line);
            }
            so.append("';");
            so.append("\r\n");
            
            BufferedReader cis = new BufferedReader(new StringReader(SystemState.JSONConfigGet()));
            so.append("var JSONConfigString = '");
            while ((line = cis.readLine()) != null) {
                so.append(line);
            }
            so.append("';");
            so.append("\r\n");
            
            return so.toString();
        } catch (Exception e) { }
        return "";
    }    
    
    // index.hsm page scanner in jar or in www
    
    static void jarIndexFilesScanner() {       // scan the .jar to find and parse sub-sub-dir/index.hsm files      
        try (JarFile jar = new JarFile(new File("raldabex.jar"), false, JarFile.OPEN_READ)) {
            String entry;
            Enumeration<JarEntry> entries = jar.entries();
            while (entries.hasMoreElements()) {
                entry = entries.nextElement().getName();
                if (entry.endsWith("/index.hsm")) {
                    // substring(4, length - 10) strips the first four characters and the trailing
                    // "/index.hsm": "www/abc/index.hsm" gives "abc". raldabex.jar is resolved against
                    // the working directory; any error ends the scan silently.
                    util.pageParser(new RaldabexFile(new File(entry), null), entry.substring(4, entry.length() - 10), true, false);
                }
			}
        } catch (Exception e) { } 
    }
    
    /**
     * Reports whether the web pages need reloading: true as soon as systemtopo.txt shows a time
     * different from the one first seen, otherwise after a scan of www when the file count changed
     * or a file was new or modified. The first scan only records times and returns false.
     */
    static boolean wwwFilesCheck() {
        int lasttotal = wwwFilesTotal;
        File root = new File("www");
        File systemtopo = new File("systemtopo.txt");
        try {
            if (systemtopo.isFile()) {
                long t = systemtopo.lastModified();
                if (systemtopoTime <= 0)
                    systemtopoTime = t;
                else if (systemtopoTime != t) {
                    systemtopoTime = t;
                    return true;
                }
            }
        } catch (Exception ex) { }
        wwwScanFiles(root, null);
        if (lasttotal != 0 && (lasttotal != wwwFilesTotal || wwwFilesChanged))
            return true;
        return false;
    }
    
    /**
     * Recursively records the time of each file under www whose name does not start with a dot,
     * counting files and flagging changes; the call with file null starts a pass by resetting the
     * count and flag. A changed index.hsm is reparsed at once with a page name cut from its path,
     * www/abc/index.hsm giving abc. A deleted file keeps its old entry in wwwFilesTime and shows
     * up only as a lower count.
     */
    private static void wwwScanFiles(File root, File file) {           // scan the www directory to find sub-sub-dir/index.hsm file changes or deletions
        try {
            File[] fa;
            File f;
            String name;
            String path;
            int i;
            long t;
            if (file == null) {
                f = root;
                wwwFilesChanged = false; 
                wwwFilesTotal = 0;
            } else {
                f = file;
            }
            if (f.isDirectory()) {
                fa = f.listFiles();
                for (i = 0; i < fa.length; ++i) {
                    wwwScanFiles(root, fa[i]);
                }
            } else if (f.isFile()) {
                path = f.getPath();
                name = f.getName();
                if (!name.startsWith(".")) {
                    t = f.lastModified();
                    Long value = wwwFilesTime.get(path);
                    if (value == null || value != t) {
                        wwwFilesChanged = true;
                        wwwFilesTime.put(path, t);
                        if (name.equals("index.hsm"))
                            util.pageParser(new RaldabexFile(f, null), path.substring(4, path.length() - 10), true, false);
                    }
                    wwwFilesTotal++;
                }
            }
        } catch (Exception ex) { }
    }
    
    // accessor methods
    
    public static String getSkin(String path) {
        // Without a stored skin the path itself is returned.
        String skin = accessSkin.getProperty(path);
        return skin == null ? path : skin;
    }
    
    public static String getLanguage(String path) {
        // Defaults to en.
        String lang = accessLanguage.getProperty(path);
        return lang == null ? "en" : lang;
    }
    
    /**
     * Returns null when no size is stored.
     */
    public static int[] getSize(String path) {
        return accessSize.get(path);
    }
    
    public static void setSkin(String path, String skin) {
        accessSkin.setProperty(path, skin);
    }

    public static void setLanguage(String path, String language) {
        accessLanguage.setProperty(path, language);
    }
    
    public static void setSize(String path, int[] size) {
        accessSize.put(path, size);
    }
}
