package com.raldabex;
import java.io.File;
import java.net.InetAddress;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

class SystemState {
	public static final int NOCHANGE	= -2;
	public static final int UNKNOWN		= -1;
	public static final int OFF			=  0;
	public static final int ON			=  1;
	public static final int PAUSE		=  2;
	public static final int PLAY		=  3;
	/**
	 * These reuse the values 1 to 4 that ON, PAUSE and PLAY also use, so a value's meaning depends
	 * on which set it is compared with.
	 */
	public static final int GOING_UP	=  1;
	public static final int GOING_DOWN	=  2;
	public static final int STABLE_UP	=  3;
	public static final int STABLE_DOWN	=  4;
	
	public static final int DMX_OFF			= -1;
	public static final int DMX_MERGE		= -2;
	public static final int DMX_MERGED		= -3;
	public static final int DMX_UNMERGE 	= -4;

	public static int night = UNKNOWN;	
	private static final Executor exec = Executors.newCachedThreadPool();

	private static Object timeStampMonitor = new Object();
	/**
	 * Separate monitors let each area of state be locked without blocking the others.
	 */
	private static Object haSyncMonitor = new Object();
	private static Object pbxSyncMonitor = new Object();
	private static Object variablesSyncMonitor = new Object();
	private static Object variablesPersistentSyncMonitor = new Object();

	private static Connection raldabexDatabaseConnection = null;

	// Guards the opening and use of raldabexDatabaseConnection
	private static Object raldabexDatabaseSyncMonitor = new Object();

	private static boolean variablesTableInitialized = false;

	private static PreparedStatement variablesSelectStatement = null;
	private static PreparedStatement variablesUpdateStatement = null;
	private static PreparedStatement variablesInsertStatement = null;

	/**
	 * Changed under timeStampMonitor, with notifyAll after each change.
	 */
	public static long timeStamp = 0;
	private static long dmxStamp = 0;
	private static long lastCurrentTimeMillis = 0;
	private static long runTimeStamp = 0;
	private static int daylight = UNKNOWN;
	private static boolean activeScenes = false;
		
	private static int currentTimeUniqueIncrement = 0;
	
	private static int[] myhomeDevice;
	private static long[] myhomeDeviceTime;
	private static int[] myhomeDeviceFunction;
	private static boolean[] myhomeDeviceCrossCheck;
	private static int[] myhomeGroup;
	private static long[] myhomeGroupTime;
	private static int[] myhomeAux;
	private static long[] myhomeAuxTime;
	
	private static Hashtable<String, Integer> myhomeScene = new Hashtable<String, Integer>();
	private static Hashtable<String, Long> myhomeSceneTime = new Hashtable<String, Long>();	
	private static List<Integer> timerList = new LinkedList<Integer>();

	private static long[] myhomeDeviceOffTimer;
	
	private static int[][] myhomeZoneTemp;
	private static long[] myhomeZoneTempTime;
	
	private static RaldabexSecurity[] myhomeSecurity;
	
	private static int[] dmxDevice;
	private static int[] dmxDeviceMem;
	private static long[] dmxDeviceTime;
	private static int[] dmxDeviceMode;
	private static long[] dmxDeviceOffTimer;
	private static List<Integer> timerDmxList = new LinkedList<Integer>();

	public static Object[] ioServersMonitor;
	public static Socket[] ioServersSocket;
	private static boolean[] ioServersRefresh;
	private static boolean[] ioServersInitialized;
	private static Hashtable<String, String> ioDevice = new Hashtable<String, String>();
	private static Hashtable<String, String> ioDeviceDispatch = new Hashtable<String, String>();
	private static Hashtable<String, Long> ioDeviceTime = new Hashtable<String, Long>();

	/**
	 * -1 until cameraInitialize sets the thresholds; they stay -1 when no cameras are configured.
	 */
	private static long camerasMinFreeSpaceL1 = -1;
	private static long camerasMinFreeSpaceL2 = -1;
	private static long camerasFreeSpace = -1;
	private static byte[][] camerasData;
	private static long[] camerasDataTime;
	private static String[] camerasReport;
	private static String[] camerasContentType;
	private static int[] camerasDataWidth;
	private static int[] camerasDataHeight;
	private static double[] camerasRotateRadians;
	private static boolean[] camerasEnabled;
	private static Object[] camerasMotionMonitor;
	private static long[] camerasMotionBeginIndex;
	private static long[] camerasMotionEndIndex;
	private static long[] camerasMotionTime;
	private static long[] camerasMotionTriggerTime;
	private static long[] camerasMotionTriggerDuration;
	private static boolean camerasMotionMarkersInitialized = false;
	// Motion markers per camera; saved to the camerasmarkers table on exit and restored from it at start-up
	private static ArrayList<LinkedList<MotionMarker>> camerasMotionMarkers; 
	private static long[] camerasMotionMarkTime;
	private static long[] camerasGetTime;
	private static long[] camerasTime;
	private static CAMObject[] camerasStatus;
	private static byte[][] thumbsData;
	private static long[] thumbsDataTime;
	private static int[] thumbsDataWidth;
	private static int[] thumbsDataHeight;
	private static String[] thumbsContentType;
	private static long[] thumbsGetTime;
	private static Hashtable<String, CameraCache> camerasCache = new Hashtable<String, CameraCache>();

	private static Hashtable<String, UIObject> uiObjects = new Hashtable<String, UIObject>();
	private static Hashtable<String, String> variables = new Hashtable<String, String>();
	private static Hashtable<String, Long> programTimerList = new Hashtable<String, Long>();
	private static Hashtable<String, Integer> programTimerRepeat = new Hashtable<String, Integer>();

	private static Vector<Long> locationMAC = new Vector<Long>();
	private static Vector<InetAddress> locationIP = new Vector<InetAddress>();
	private static Vector<Integer> locationZoneId = new Vector<Integer>();
	private static Vector<Long> locationZoneTime = new Vector<Long>();

	private static String[][] pbxCallData = new String[10][4];
	private static int pbxCallIndex = 0;

	private static Hashtable<String, RaldabexTimer> userTimers = new Hashtable<String, RaldabexTimer>();
				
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

	private static int[] power;
	
	private static int sunAzimuth = UNKNOWN; 
	private static int sunElevation = UNKNOWN; 
	
	private static Hashtable<String, Long> wwwFilesTime = new Hashtable<String, Long>();
	private static int wwwFilesTotal = 0;
	private static boolean wwwFilesChanged;
	private static long systemtopoTime = 0;
	
	private static Properties accessSkin = new Properties();
	private static Properties accessLanguage = new Properties();
	private static Hashtable<String, int[]> accessSize = new Hashtable<String, int[]>();
	
	private static Vector<Long> haBeaconTime = new Vector<Long>();
	private static Vector<Boolean> haActiveState = new Vector<Boolean>();
	private static long haFilesSyncTime = 0;		

	public static void exit() {

		try {
			cameraExit();

			if (raldabexDatabaseConnection != null) {
				// cameraExit must run first: it writes the motion markers into the database, and
				// "shutdown compact" then closes HSQLDB and rewrites its files, so no statement
				// can run on the connection after this. Any failure is ignored so exit always
				// returns.
				raldabexDatabaseConnection.createStatement().execute("shutdown compact");
				raldabexDatabaseConnection.close();
			}
		} catch (Exception e) {
		}
	}

	static void myHomeInitialize() {
		synchronized(timeStampMonitor) {
			
			// Each server gets 256 slots; with openServersXn equal to 2 the device arrays hold 512
			// entries. The aux arrays use openServers.size() and the temperature arrays the number
			// of configured zones instead.
			myhomeDevice = new int[256 * Configuration.openServersXn];
			myhomeDeviceTime = new long[256 * Configuration.openServersXn];
			myhomeDeviceFunction = new int[256 * Configuration.openServersXn];
			myhomeDeviceCrossCheck = new boolean[256 * Configuration.openServersXn];
			myhomeGroup = new int[256 * Configuration.openServersXn];
			myhomeGroupTime = new long[256 * Configuration.openServersXn];
			myhomeAux = new int[256 * Configuration.openServers.size()];
			myhomeAuxTime = new long[256 * Configuration.openServers.size()];
			myhomeDeviceOffTimer = new long[256 * Configuration.openServersXn];
			// Each temperature zone slot holds five values, all starting as UNKNOWN.
			myhomeZoneTemp = new int[256 * Configuration.myhomeTempZones.size()][5];
			myhomeZoneTempTime = new long[256 * Configuration.myhomeTempZones.size()];		
			myhomeSecurity = new RaldabexSecurity[Configuration.openServers.size()];

			int n = Configuration.openServers.size();
			// power always has at least one element, even with no open servers configured.
			power = new int[n > 0 ? n : 1];
			
			// All slots start UNKNOWN and share this timestamp. notifyAll at the end wakes threads
			// waiting on timeStampMonitor for a change.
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
			
			for (int i = 0; i < myhomeSecurity.length; i++) {
				myhomeSecurity[i] = new RaldabexSecurity(i);
			}
			
			timeStampMonitor.notifyAll();
		}	
	}
	
	static void haInitialize() {
		
		long t = System.currentTimeMillis();
		
		// Only with haMode nonzero: one beacon and active flag per open server when haMasterBeacon
		// is set, otherwise a single pair, all starting inactive with the current time.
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
	

	static void dmxInitialize() {
		synchronized(timeStampMonitor) {
			
			// 1000 slots per DMX server. The arrays are left at their zero defaults, not UNKNOWN.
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
	
	static void ioInitialize() {
		
		// One monitor object per I/O server, to be locked before that server's socket is used.
		ioServersMonitor = new Object[Configuration.ioServers.size()];
		
		for (int i = 0; i < ioServersMonitor.length; i++)
			ioServersMonitor[i] = new Object();
		
		ioServersSocket = new Socket[Configuration.ioServers.size()];			
		ioServersRefresh = new boolean[Configuration.ioServers.size()];
		ioServersInitialized = new boolean[Configuration.ioServers.size()];
	}
	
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
				// -1 marks volume, sleep, shuffle and repeat as not yet reported.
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
	
	private static void cameraExit() {
		Statement stmt;

		synchronized (raldabexDatabaseSyncMonitor) {

			try {
				if (raldabexDatabaseConnection == null) {
					// The URL has HSQLDB write its log at most 100 ms after a change. With
					// auto-commit on, each insert is its own transaction.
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
			// Fails when there is no table yet, which is expected, so the error is ignored.
			stmt.execute("drop table camerasmarkers");
		} catch (Exception e) {
		}

		PreparedStatement istmt;

		try {
			stmt
				.execute("create cached table camerasmarkers (camera integer, frame bigint, time bigint)");

			// The index on (camera, frame) serves the per-camera queries ordered by frame in
			// cameraRestoreMarkers.
			stmt.execute("create index frameidx on camerasmarkers (camera, frame)");

			istmt = raldabexDatabaseConnection
					.prepareStatement("insert into camerasmarkers values (?, ?, ?)");
		} catch (Exception e) {
			return;
		}

		try {
			// Each camera is saved as a time-0 row with its begin index, one row per marker with
			// its own time, then a time-0 row with its end index. cameraRestoreMarkers tells the
			// indexes from the markers only by time being 0.
			synchronized (camerasData) {
				for (int cam = 0; cam < Configuration.CamerasURL.size(); cam++) {
					// Recording is disabled before the rows are written, so each saved index is
					// final.
					camerasEnabled[cam] = false;
					camerasDataTime[cam] = 0;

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

					istmt.setInt(1, cam);
					istmt.setLong(2, camerasMotionEndIndex[cam]);
					istmt.setLong(3, 0);
					istmt.execute();
				}
			}
		} catch (Exception e) {
		}
	}
		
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
				File motion = new File("motion");
				File home = new File("raldabex.ini");

				long totalhomespace = home.getTotalSpace();
				long totalmotionspace = motion.getTotalSpace();

				// A missing directory reports a total space of 0, and an equal total is taken as
				// the same disk. Then the thresholds become 15% and 10% of that disk; on a 500 GB
				// disk that is 75 GB and 50 GB.
				if ((!motion.exists()) || (totalhomespace == totalmotionspace)) {
					camerasMinFreeSpaceL1 = (long) (totalhomespace * 0.15); 
					camerasMinFreeSpaceL2 = (long) (totalhomespace * 0.10); 
				}
			}
			catch (Exception e) {
			}

			try {
				for (int i = 0; i < Configuration.CamerasURL.size(); i++) {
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
					camerasStatus[i] = new CAMObject(i);
					camerasTime[i] = timeStamp;
				}
				
				// Restoring markers may scan whole directories, so it runs on the executor and
				// cameraInitialize returns at once.
				Runnable task = new Runnable() {
					public void run() {
				
						try {								
							for (int i = 0; i < Configuration.CamerasURL.size(); i++) {
								cameraRestoreMarkers(i);
								
								// Each restored camera gets a new timeStamp under
								// timeStampMonitor, and notifyAll wakes threads waiting for a
								// state change.
								synchronized(timeStampMonitor) {
									timeStamp = currentTimeUnique();
									camerasTime[i] = timeStamp;										
									timeStampMonitor.notifyAll();
								}
							}

							// The table is dropped once all cameras are restored. It exists again
							// only after a clean exit, so a start after a crash always rebuilds
							// from the motion directory rather than reading stale markers.
							cameraDropMarkersDB();
							// Set only after every camera is restored; an exception leaves it
							// false.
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
				// A failure while setting up the per-camera arrays stops the process after a 10
				// second pause.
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

				// Both index rows have time 0; ordering by frame takes the first as begin and the
				// second as end. If either row is missing, getLong throws and the catch falls back
				// to rebuilding from the motion directory.
				PreparedStatement istmt = raldabexDatabaseConnection.prepareStatement("select frame from camerasmarkers where camera = ? and time = 0 order by frame");
				istmt.setInt(1, camIndex);
				ResultSet rs = istmt.executeQuery();

				rs.next();
				long beginidx = rs.getLong(1);
				rs.next();
				long endidx = rs.getLong(1);
				rs.close();

				// The stored indexes are used only if both frames can still be read back from
				// disk, so a table that no longer matches the recordings is ignored.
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
				// Dropping the connection here makes the next caller open a new one.
				raldabexDatabaseConnection = null;
				// Markers already added for this camera are discarded so the rebuild starts from
				// an empty list.
				mml.clear();
			}
		}
		
		// The stored markers are missing or don't match the recorded frames: rebuild the indexes from the motion directory
		if (dbfailure) {			
			camerasMotionBeginIndex[camIndex] = 0;
			camerasMotionEndIndex[camIndex] = 0;				
				
			File endFile = null;
				
			File path = new File("motion", Configuration.getCameraName(camIndex));

			if (path.isDirectory()) {
				endFile = setBeginEndIndex(path, 0, 0, camIndex);					
				setMotionMarkers(camIndex);

				if (endFile != null)
					camerasMotionTime[camIndex] = endFile.lastModified() * 1000;
			}
		}					
	}

	private static void cameraDropMarkersDB() {

		try {
			if (raldabexDatabaseConnection != null)
				raldabexDatabaseConnection.createStatement().execute("drop table camerasmarkers");
		} catch (Exception e) {
		}
	}

}
