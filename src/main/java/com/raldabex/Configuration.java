/*
 * Loads the settings of raldabex.ini, with help from access.ini and timers.data, into static
 * fields that the rest of the program reads, and offers lookup and update helpers over them.
 * initialize() loads the properties once. It then reads scalar settings and walks each list-valued
 * key (openServers, dmxServers, ioServers, Cameras, CameraGrid, Timers, LocationBases, CommPorts,
 * slimPlayers, IRTrans, AutoKillFiles), appending to parallel vectors so that one index names one
 * device across its group. Cameras are read before CameraGrid because grids resolve camera names
 * through getCameraIndex. ioServersDefinition and defineCameraIOServers both append to the same
 * ioServers vectors, and later edits lock ioServers while scheduler changes lock schedulerGroups.
 * The getters catch out-of-range access and return null, -1 or 0.
 */
package com.raldabex;

import gnu.io.SerialPort;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.jar.JarFile;
import java.util.zip.ZipFile;

import org.apache.commons.codec.binary.Base64;

/**
 * Static holder for the settings read from raldabex.ini by initialize(). Most groups are parallel
 * vectors: entries that share a position describe the same device, so every add must touch each
 * vector of its group.
 */
class Configuration {

  public static final String VERSION = "2.10.0 Build 0069";

  /**
   * Set together with quietLog from one key: the value "silent" makes quietLog true and verboseLog
   * false.
   */
  public static boolean verboseLog = false;
  public static boolean quietLog = false;
  public static boolean eventsLog = false;
  public static boolean userLog = false;
  /**
   * 0 by default. initialize sets 2 when the three-argument user.userCommand does not return the
   * base marker or throws, then 1 on the same test for the two-argument form, so 1 wins when both
   * differ.
   */
  public static int userCommandMode = 0;

  /**
   * Open server names; openServersIP, openServersPort, openServersXi, openServersXs,
   * myhomeTempZones and powerAdj share this index.
   */
  public static Vector<String> openServers = new Vector<String>();
  public static Vector<String> openServersIP = new Vector<String>();
  public static Vector<Integer> openServersPort = new Vector<Integer>();
  /**
   * Per open server, the interface numbers it serves: slot 0 is always 0 for the server itself,
   * followed by each extender number that parsed.
   */
  public static Vector<Vector<Integer>> openServersXi = new Vector<Vector<Integer>>();
  /**
   * Per open server, the global sequence numbers matching openServersXi slot for slot, taken from
   * openServersXn as entries are made.
   */
  public static Vector<Vector<Integer>> openServersXs = new Vector<Vector<Integer>>();
  /**
   * Reverse map indexed by global sequence number: the interface number here and the open server
   * index in openServersXRs. Example: server A with extenders "3 5" and server B with none give
   * XRi [0,3,5,0], XRs [0,0,0,1] and openServersXn 4.
   */
  public static Vector<Integer> openServersXRi = new Vector<Integer>();
  public static Vector<Integer> openServersXRs = new Vector<Integer>();
  /**
   * Count of sequence numbers handed out so far, which is also the next one to assign.
   */
  public static int openServersXn = 0;
  public static boolean systemtopoDiscovery = false;
  public static boolean openServersAddressAdvanced = false;
  public static Vector<String> dmxServers = new Vector<String>();
  /**
   * Parallel to dmxServers: the TCP address uses the configured port and the UDP address the port
   * plus one.
   */
  public static Vector<InetSocketAddress> dmxServersTCPSocket = new Vector<InetSocketAddress>();
  public static Vector<InetSocketAddress> dmxServersUDPSocket = new Vector<InetSocketAddress>();
  /**
   * Allocated after the dmx loop with one flag per dmx server that survived parsing.
   */
  public static boolean[] dmxBusMerged = null;

  /**
   * Maps a name to its position in the ioServers vectors. Camera io entries are keyed by the
   * camera name, while ioServers holds name_io.
   */
  public static Hashtable<String, Integer> ioServersIndex = new Hashtable<String, Integer>();
  public static Vector<String> ioServers = new Vector<String>();
  public static Vector<String> ioServersName = new Vector<String>();
  public static Vector<String> ioServersComm = new Vector<String>();
  public static Vector<String> ioServersOptions = new Vector<String>();
  public static Vector<InetSocketAddress> ioServersTCPAddress = new Vector<InetSocketAddress>();
  /**
   * Type code per io server: positive or negative ids from ioServersDefinition, 6 for a camera va
   * entry, and 5000 plus packed capability digits for a camera io entry.
   */
  public static Vector<Integer> ioServersType = new Vector<Integer>();
  /**
   * Per io server send queue of capacity 32 for the types that create one, otherwise null.
   */
  public static Vector<ArrayBlockingQueue<String>> ioQueueTx = new Vector<ArrayBlockingQueue<String>>();
  public static Vector<String> ioServersUser = new Vector<String>();
  public static Vector<String> ioServersPassword = new Vector<String>();
  public static Vector<Integer> ioServersCounter = new Vector<Integer>();
  /**
   * 0 when registered; ioServersStop writes 1 and ioServersRestart writes 2 at the server's index.
   */
  public static Vector<Integer> ioServersControl = new Vector<Integer>();
  /**
   * Group name to schedule name to interval. The table itself is the lock for register and remove.
   */
  public static Hashtable<String, Hashtable<String, Integer>> schedulerGroups = new Hashtable<String, Hashtable<String, Integer>>();
  /**
   * Stamped from SystemState.currentTimeUnique on each register and on each remove that finds its
   * group.
   */
  public static long schedulerGroupsRefresh = 0;

  /**
   * Per open server: 0 for "auto", -1 when empty or unparsable, otherwise the parsed number.
   */
  public static Vector<Integer> powerAdj = new Vector<Integer>();

  public static int HTTPServerPort;
  public static boolean HTTPServerLowSecurityEnabled;
  public static String HTTPServerPublicDirectory;
  public static int HTTPSSLServerPort;
  public static String publicServerName;
  public static int HTTPServerThreads;
  public static final String HTTPServerDocRoot = "www";
  public static boolean OffLineCacheEnabled;
  public static final String MotionDetectionImgRoot = "motion";
  public static final String LogsRoot = "logs";
  /**
   * Starts true, but initialize overwrites it from WebAdminNetConfigLock, which defaults to
   * "false".
   */
  public static boolean WebAdminNetworkConfigurationLocked = true;

  /**
   * Per open server, the integer tokens of tempZones.<name>. Tokens that do not parse are dropped.
   */
  public static Vector<Vector<Integer>> myhomeTempZones = new Vector<Vector<Integer>>();

  /**
   * Camera names; the Cameras* vectors below share this index, filled one entry each per camera.
   */
  public static Vector<String> Cameras = new Vector<String>();
  public static Vector<URL> CamerasURL = new Vector<URL>();
  public static Vector<URL> CamerasThumbURL = new Vector<URL>();
  public static Vector<String> CamerasPTZ = new Vector<String>();
  public static Vector<String> CamerasType = new Vector<String>();
  /**
   * Maximum age in seconds, parsed from MaxAge with an optional d, h or m suffix.
   */
  public static Vector<Integer> CamerasMaxAge = new Vector<Integer>();
  public static Vector<Integer> CamerasRecordingDroppedFrames = new Vector<Integer>();
  public static Vector<Long> CamerasRecordingDroppedFramesIgnoreTime = new Vector<Long>();
  public static Vector<Integer> CamerasMotionBuffer = new Vector<Integer>();
  /**
   * Rotation converted from the configured degrees to radians.
   */
  public static Vector<Double> CamerasRotateRadians= new Vector<Double>();
  /**
   * A ready "Basic ..." Authorization value when both user and password are set, else null, like
   * CamerasUser and CamerasPassword.
   */
  public static Vector<String> CamerasAuth = new Vector<String>();
  public static Vector<String> CamerasUser = new Vector<String>();
  public static Vector<String> CamerasPassword = new Vector<String>();
  public static Vector<String> CamerasRemoteRequestPassword = new Vector<String>();
  public static Vector<String> CamerasTrustedRequestPassword = new Vector<String>();
  public static int CamerasRefreshMillis;
  public static float CamerasResizedQuality;
  public static int CamerasRecordingMotionTriggerSeconds;
  /**
   * Grid slots indexed by grid number minus one. Each slot holds rows of camera indexes, -1 for an
   * unknown name, and grids 1 to 99 fill slots 0 to 98.
   */
  public static int[][][] CameraGrid = new int[100][][];
  public static int[] CameraGridResolutionX = new int[100];
  public static int[] CameraGridResolutionY = new int[100];
  public static String[] CameraGridRemoteRequestPassword = new String[100];
  public static String[] CameraGridTrustedRequestPassword = new String[100];

  /**
   * Allocated with one slot per token of the Cameras split, empty tokens included, and indexed by
   * token position.
   */
  public static long[] CamerasPollingPerformanceIndicator = null;

  public static double Longitude;
  public static double Latitude;
  public static int SunriseOffsetMinutes;
  public static int SunsetOffsetMinutes;

  /**
   * 0 for en, 1 for it, 2 for fr. Any other Language value leaves the current setting.
   */
  public static int language = 0;  // English default language

  public static int SysLogServerPort;

  /**
   * Location names; LocationIP and LocationBSSID share this index, with a null BSSID when only an
   * address is given.
   */
  public static Vector<String> Locations = new Vector<String>();
  public static Vector<InetAddress> LocationIP = new Vector<InetAddress>();
  public static Vector<String> LocationBSSID = new Vector<String>();

  /**
   * Comm port names; the CommPorts* vectors share this index. CommPortsType is 0 for serial, 1 for
   * io, 2 for irtrans and 3 for server.
   */
  public static Vector<String> CommPorts = new Vector<String>();
  public static Vector<String> CommPortsId = new Vector<String>();
  public static Vector<Integer> CommPortsType = new Vector<Integer>();
  /**
   * Baud rate, data bits, SerialPort stop-bits constant, parity and flow, or null for irtrans and
   * server ports.
   */
  public static Vector<Integer[]> CommPortsParams = new Vector<Integer[]>();
  public static Vector<SerialPort> CommPortsSerial = new Vector<SerialPort>();
  public static Vector<ArrayBlockingQueue<Byte>> CommPortsQueueRx = new Vector<ArrayBlockingQueue<Byte>>();
  public static Vector<ArrayBlockingQueue<byte[]>> CommPortsQueueTx = new Vector<ArrayBlockingQueue<byte[]>>();
  public static Vector<InetSocketAddress> CommPortsTCPAddress = new Vector<InetSocketAddress>();
  public static Vector<InetSocketAddress> CommPortsTCPAddressFailover = new Vector<InetSocketAddress>();
  /**
   * Becomes true once any irtrans comm port is registered.
   */
  public static boolean CommPortsIRTrans = false;

  public static Vector<String> slimPlayers = new Vector<String>();
  public static Vector<String> slimPlayersId = new Vector<String>();
  /**
   * Starts at -1 for each player, changed later through setSlimPlayerScreenSaverTime.
   */
  public static Vector<Integer> slimPlayersScreenSaverTime = new Vector<Integer>();
  public static String slimServerName;
  public static int slimServerPort;

  public static Vector<String> IRTrans = new Vector<String>();
  public static Vector<String> IRTransIP = new Vector<String>();
  public static int IRTransPort;
  public static Infrared IRHexStore = new Infrared();

  /**
   * Paths to watch; AutoKillFilesTime holds each file's modification time taken at load, for
   * autoKillFilesCheck to compare.
   */
  public static Vector<String> AutoKillFiles = new Vector<String>();
  public static Vector<Long> AutoKillFilesTime = new Vector<Long>();

  public static String trustedNet;
  public static long keyTrustedNetValidityMillis;
  public static long keyNotTrustedNetValidityMillis;
  public static long keyInactivityMillis;
  /**
   * 0 when inactivity expiry is off, else 1 for browse, 2 for camera and 3 for any other
   * KeysInactivityMode value.
   */
  public static int keyInactivityMode;

  /**
   * 1 for master, -1 for slave, 0 when off or when any HA check fails.
   */
  public static int haMode;
  /**
   * Null means the NETWORK beacon; otherwise the upper-cased text after "OPEN:". haSlaveBeacon
   * follows the same rule.
   */
  public static String haMasterBeacon;
  public static String haSlaveBeacon;
  public static InetAddress haMasterIP;
  public static InetAddress haSlaveIP;
  public static boolean haDisableCommandEvents;

  /**
   * Keeps the raldabex.ini contents loaded by initialize().
   */
  static Properties p = new Properties();

  /**
   * Reads raldabex.ini and fills the static settings. Returns false if an exception escapes a
   * per-item handler. Anything already added stays in place and later settings stay at their
   * defaults.
   */
  public static boolean initialize() {

    // Saved timer states from timers.data; a missing or unreadable file leaves it empty and timers
    // keep their defaults.
    Properties ptimers = new Properties();

    try {
      // The call's own result is compared with the base marker; an exception counts as a
      // difference as well.
      if (!"### userBase ###".equals(user.userCommand("", "", "")))
        userCommandMode = 2;
    } catch (Exception e) {
      userCommandMode = 2;
    }
    try {
      // Runs after the three-argument check, so a difference here sets mode 1 even when mode 2 was
      // already set.
      if (!"### userBase ###".equals(user.userCommand("", "")))
        userCommandMode = 1;
    } catch (Exception e) {
      userCommandMode = 1;
    }

    // Any failure to read timers.data is ignored.
    try (FileInputStream tfis = new FileInputStream(new File("timers.data"))) {
      ptimers.load(tfis);
    } catch (Exception e) {
    }

    // Any exception escaping a per-item handler lands in the outer catch: it is logged, initialize
    // returns false, and the remaining settings stay unread.
    try {
      File hsycofile = new File("raldabex.ini");
      FileInputStream hsycofis = new FileInputStream(hsycofile);
      try {
        p.load(hsycofis);
      } finally {
        hsycofis.close();
      }

      // An empty or absent URLKey takes the access.ini migration path.
      String urlKey = p.getProperty("URLKey", "").trim();
      // Migration: when raldabex.ini has no URLKey, the lowercase "urlkey" from access.ini is used
      // and appended to raldabex.ini, so the next start finds it there. p was loaded before the
      // append and does not see the new entry.
      if (urlKey.length() == 0) {
        // urlKey from old access.ini file
        try {
          Properties ap = new Properties();
          FileInputStream afis = new FileInputStream(new File("access.ini"));
          ap.load(afis);
          afis.close();
          urlKey = ap.getProperty("urlkey", "").trim();
          if (urlKey.length() > 0) {
            // Opened in append mode with a line separator first, so the new key starts on its own
            // line.
            FileWriter hsycofw = new FileWriter(hsycofile, true);
            hsycofw.write(System.getProperty("line.separator"));
            hsycofw.write("URLKey = " + urlKey);
            hsycofw.close();
            Access.urlKey = new String(urlKey);
          } else {
            Access.urlKey = null;
          }
        } catch (Exception e) {
          // Any failure reading access.ini leaves Access.urlKey null.
          Access.urlKey = null;
        }
      } else
        Access.urlKey = new String(urlKey);


      String l = p.getProperty("verboseLog", "false").trim();
      if (l.equalsIgnoreCase("silent")) {
        quietLog = true;
        verboseLog = false;
      } else {
        quietLog = false;
        // Boolean.valueOf gives true only for "true" in any case; any other text, such as "yes",
        // gives false.
        verboseLog = Boolean.valueOf(l);
      }

      eventsLog = Boolean.valueOf(p.getProperty("eventsLog", "false").trim());
      userLog = Boolean.valueOf(p.getProperty("userLog", "false").trim());

      // A non-numeric value throws NumberFormatException here, which escapes to the outer catch
      // and stops initialize with false; the same holds for the other plain number parses below.
      HTTPServerPort = Integer.valueOf(p.getProperty("HTTPServerPort", "0").trim());
      HTTPServerLowSecurityEnabled = Boolean.valueOf(p.getProperty("HTTPServerLowSecurityEnabled", "false").trim());
      HTTPServerPublicDirectory = p.getProperty("HTTPServerPublicDirectory", "").trim();
      HTTPSSLServerPort = Integer.valueOf(p.getProperty("HTTPSSLServerPort", "0").trim());
      OffLineCacheEnabled = Boolean.valueOf(p.getProperty("OffLineCache", "false").trim());
      // trim applies to the fallback argument only: a CertCommonName value or the literal default
      // is trimmed, a ServerName value is used as loaded.
      publicServerName = p.getProperty("ServerName", p.getProperty("CertCommonName", "raldabex").trim());
      IRTransPort = Integer.valueOf(p.getProperty("IRTransPort", "21000").trim());

      HTTPServerThreads = Integer.valueOf(p.getProperty("HTTPServerThreads", "128").trim());

      CamerasRefreshMillis = Integer.valueOf(p.getProperty("CamerasRefreshMillis", "1000").trim());
      CamerasResizedQuality = Float.valueOf(p.getProperty("CamerasResizedQuality", "0.7").trim());
      CamerasRecordingMotionTriggerSeconds = Integer.valueOf(p.getProperty("CamerasRecordingMotionTriggerSeconds", "5").trim());

      Longitude = Double.valueOf(p.getProperty("Longitude", "0").trim());
      Latitude = Double.valueOf(p.getProperty("Latitude", "0").trim());
      SunriseOffsetMinutes = Integer.valueOf(p.getProperty("SunriseOffsetMinutes", "0").trim());
      SunsetOffsetMinutes = Integer.valueOf(p.getProperty("SunsetOffsetMinutes", "0").trim());

      SysLogServerPort = Integer.valueOf(p.getProperty("SysLogServerPort", "0").trim());

      trustedNet = p.getProperty("trustedNet", "").trim();

      WebAdminNetworkConfigurationLocked = Boolean.valueOf(p.getProperty("WebAdminNetConfigLock", "false").trim());
      systemtopoDiscovery = Boolean.valueOf(p.getProperty("openServersDiscovery", "false").trim());
      openServersAddressAdvanced = p.getProperty("openServersAddressMode", "basic").trim().equalsIgnoreCase("advanced");

      // "comma" and "semicolon" pick those characters, anything else, including the default "tab",
      // picks a tab.
      String csvsep = p.getProperty("DataLoggerCsvSeparator", "tab").trim();
      if (csvsep.equalsIgnoreCase("comma"))
        DataLogger.setCsvSeparator(",");
      else if (csvsep.equalsIgnoreCase("semicolon"))
        DataLogger.setCsvSeparator(";");
      else
        DataLogger.setCsvSeparator("\t");

      try {
        String temp = p.getProperty("Language", "en").trim();
        if (temp.equalsIgnoreCase("en")) {
          language = 0;
        } else if (temp.equalsIgnoreCase("it")) {
          language = 1;
        } else if (temp.equalsIgnoreCase("fr")) {
          language = 2;
        }
      } catch (Exception e) {
        raldabex.errorLog("Error reading configuration file: KeysTrustedValidityHours format error");
      }

      try {
        // Accepts "H" or "H:M", split on spaces, commas, colons or dots, and uses at most two
        // tokens. Example: "1:30" gives 3,600,000 + 1,800,000 = 5,400,000 ms, while "1.5" reads as
        // one hour five minutes, 3,900,000 ms. A parse error leaves the field at its previous
        // value.
        String[] sa = p.getProperty("KeysTrustedValidityHours", "0").trim().split("[ ,:.]+");
        if (sa.length == 1)
          keyTrustedNetValidityMillis = Integer.valueOf(sa[0]) * 60L * 60 * 1000;
        else
          keyTrustedNetValidityMillis = Integer.valueOf(sa[0]) * 60L * 60 * 1000 + Integer.valueOf(sa[1]) * 60L * 1000;
      } catch (Exception e) {
        raldabex.errorLog("Error reading configuration file: KeysTrustedValidityHours format error");
      }

      try {
        // Same H or H:M format as KeysTrustedValidityHours; on error the previous value stays.
        String[] sa = p.getProperty("KeysNotTrustedValidityHours", "0").trim().split("[ ,:.]+");
        if (sa.length == 1)
          keyNotTrustedNetValidityMillis = Integer.valueOf(sa[0]) * 60L * 60 * 1000;
        else
          keyNotTrustedNetValidityMillis = Integer.valueOf(sa[0]) * 60L * 60 * 1000 + Integer.valueOf(sa[1]) * 60L * 1000;
      } catch (Exception e) {
        raldabex.errorLog("Error reading configuration file: KeysNotTrustedValidityHours format error");
      }

      try {
        // Same format; the resulting value also decides below whether KeysInactivityMode is read
        // at all.
        String[] sa = p.getProperty("KeysInactivityHours", "0").trim().split("[ ,:.]+");
        if (sa.length == 1)
          keyInactivityMillis = Integer.valueOf(sa[0]) * 60L * 60 * 1000;
        else
          keyInactivityMillis = Integer.valueOf(sa[0]) * 60L * 60 * 1000 + Integer.valueOf(sa[1]) * 60L * 1000;
      } catch (Exception e) {
        raldabex.errorLog("Error reading configuration file: KeysInactivityHours format error");
      }

      // The mode is read only when an inactivity time is set; matching is by prefix on the
      // lower-cased value.
      if (keyInactivityMillis > 0) {
        String s = p.getProperty("KeysInactivityMode", "browser").trim().toLowerCase();
        if (s.startsWith("browse"))
          keyInactivityMode = 1;
        else if (s.startsWith("camera"))
          keyInactivityMode = 2;
        else
          keyInactivityMode = 3;
      } else
        keyInactivityMode = 0;

      // Splitting an empty value yields one empty token, which the length check skips; the same
      // pattern holds for the other lists below.
      String[] sa = p.getProperty("openServers", "").trim().split("[ ,;]+");
      for (int i = 0; i < sa.length; i++) {
        if (sa[i].length() > 0) {
          openServers.add(sa[i]);
          // A missing openServersIP.<name> makes trim throw on null, which escapes and ends
          // initialize with false.
          openServersIP.add(p.getProperty("openServersIP." + sa[i]).trim());
          // Per-server port first, then the shared openServersPort; with neither, "" fails to
          // parse and escapes as well.
          openServersPort.add(Integer.valueOf(p.getProperty("openServersPort." + sa[i], p.getProperty("openServersPort", "")).trim()));
          Vector<Integer> vxi = new Vector<Integer>();
          // Slot 0 stands for the server itself before any extender is added.
          vxi.add(0);
          Vector<Integer> vxs = new Vector<Integer>();
          vxs.add(openServersXn);
          openServersXRi.add(0);
          // Points the new sequence number back at the server just added, whose index is size
          // minus one.
          openServersXRs.add(openServers.size() - 1);
          openServersXn++;
          // Extender tokens that fail to parse, including an empty value, are skipped without a
          // log entry.
          String[] sax = p.getProperty("openServersExtenders." + sa[i], "").trim().split("[ ,;]+");
          for (int j = 0; j < sax.length; j++) {
            try {
              int iface = Integer.valueOf(sax[j]);
              vxi.add(iface);
              vxs.add(openServersXn);
              openServersXRi.add(iface);
              openServersXRs.add(openServers.size() - 1);
              openServersXn++;
            } catch (Exception e) {
            }
          }
          // Added after the extender loop, so Xi and Xs get their entry at the same index as
          // openServers.
          openServersXi.add(vxi);
          openServersXs.add(vxs);
          String[] saz = p.getProperty("tempZones." + sa[i], "").trim().split("[ ,;]+");
          Vector<Integer> vz = new Vector<Integer>();
          for (int j = 0; j < saz.length; j++) {
            try {
              vz.add(Integer.valueOf(saz[j]));
            } catch (Exception e) {
            }
          }
          myhomeTempZones.add(vz);
          // Any parse failure still adds -1, keeping powerAdj aligned with openServers.
          try {
            String pa = p.getProperty("powerAdj." + sa[i], "").trim();
            if (pa.equalsIgnoreCase("auto"))
              powerAdj.add(0);
            else if (pa.equals(""))
              powerAdj.add(-1);
            else
              powerAdj.add(Integer.valueOf(pa));
          } catch (Exception e) {
            raldabex.errorLog("Error reading configuration file: powerAdj [" + sa[i] + "] format error");
            powerAdj.add(-1);
          }
        }
      }

      // One bad entry clears all three dmx vectors and stops the loop, so either all listed dmx
      // servers are kept or none.
      sa = p.getProperty("dmxServers", "").trim().split("[ ,;]+");
      for (int i = 0; i < sa.length; i++) {
        if (sa[i].length() > 0)
          try {
            // Per-server port, falling back to dmxServersPort. Example: port 9000 gives TCP 9000
            // and UDP 9001.
            int port = Integer.valueOf(p.getProperty("dmxServersPort." + sa[i], p.getProperty("dmxServersPort", "")).trim());
            String addr = p.getProperty("dmxServersIP." + sa[i]).trim();
            dmxServersTCPSocket.add(new InetSocketAddress(addr, port));
            dmxServersUDPSocket.add(new InetSocketAddress(addr, port+1));
            // The name is added last, after both addresses were built, so a throw before it leaves
            // the three vectors the same length.
            dmxServers.add(sa[i]);
          } catch (Exception e) {
            raldabex.errorLog("Error reading configuration file: dmxServers." + sa[i] + " address error");
            dmxServersTCPSocket.clear();
            dmxServersUDPSocket.clear();
            dmxServers.clear();
            break;
          }
      }
      dmxBusMerged = new boolean[dmxServers.size()];

      // Each ioServers entry is handled in its own try, so one bad entry is logged and the loop
      // goes on.
      if (p.getProperty("ioServers") != null) {
        sa = p.getProperty("ioServers").trim().split("[ ,;]+");
        for (int i = 0; i < sa.length; i++) {
          if (sa[i].length() > 0)
            try {
              int port = Integer.valueOf(p.getProperty("ioServersPort." + sa[i], p.getProperty("ioServersPort", "0")).trim());
              // Network types use ioServersIP; serial types give ioServersComm. If neither exists,
              // trim throws and the item is logged as unknown error.
              String addr = p.getProperty("ioServersIP." + sa[i], p.getProperty("ioServersComm." + sa[i])).trim();
              String type = p.getProperty("ioServersType." + sa[i], "");
              String user = p.getProperty("ioServersAuth." + sa[i] + ".User", "");
              String password = p.getProperty("ioServersAuth." + sa[i] + ".Password", "");
              String options = p.getProperty("ioServersOptions." + sa[i], "");
              // Negative codes are logged; 1 means added and needs no action.
              switch (ioServersDefinition(sa[i], addr, port, type, user, password, options)) {
                case -1:
                  raldabex.errorLog("Error reading configuration file: ioServers." + sa[i] + " type error");
                  break;
                case -2:
                  raldabex.errorLog("Error reading configuration file: ioServers." + sa[i] + " User and Password required");
                  break;
                case -3:
                  raldabex.errorLog("Error reading configuration file: ioServers." + sa[i] + " address error");
                  break;
              }
            } catch (Exception e) {
              raldabex.errorLog("Error reading configuration file: ioServers." + sa[i] + " unknown error: " + e.getLocalizedMessage());
            }
          else
            raldabex.errorLog("Error reading configuration file: ioServers name error");
        }
      }

      // Unlike open servers, errors in a camera's URL are not caught per item and end initialize
      // with false.
      sa = p.getProperty("Cameras", "").trim().split("[ ,;]+");
      if (sa.length > 0)
        CamerasPollingPerformanceIndicator = new long[sa.length];
      for (int i = 0; i < sa.length; i++) {
        if (sa[i].length() > 0) {
          CamerasPollingPerformanceIndicator[i] = 0;
          Cameras.add(sa[i]);
          // A missing URL makes trim throw on null and a malformed one throws
          // MalformedURLException; both escape.
          URL curl = new URL(p.getProperty("Camera." + sa[i] + ".URL").trim());
          CamerasURL.add(curl);
          // The thumbnail key is accepted as .URL.Small or .URL.small; with neither, null is
          // stored.
          String t = p.getProperty("Camera." + sa[i] + ".URL.Small", p.getProperty("Camera." + sa[i] + ".URL.small"));
          CamerasThumbURL.add(t == null ? null : new URL(t.trim()));
          String cUser = p.getProperty("Camera." + sa[i] + ".User", "").trim();
          String cPassword = p.getProperty("Camera." + sa[i] + ".Password", "").trim();
          // Both user and password must be non-empty; otherwise all three credential vectors get
          // null.
          if (cUser.length() > 0 && cPassword.length() > 0) {
            CamerasAuth.add("Basic " + new String(Base64.encodeBase64((cUser + ":" + cPassword).getBytes())));
            CamerasUser.add(cUser);
            CamerasPassword.add(cPassword);
          } else {
            CamerasAuth.add(null);
            CamerasUser.add(null);
            CamerasPassword.add(null);
          }
          try {
            CamerasMotionBuffer.add(Integer.valueOf(p.getProperty("Camera." + sa[i] + ".MotionBuffer", "0").trim()));
          } catch (Exception e) {
            raldabex.errorLog("Error reading configuration file: Camera." + sa[i] + ".MotionBuffer format error, assuming 0");
            CamerasMotionBuffer.add(0);
          }
          String ptz = p.getProperty("Camera." + sa[i] + ".PTZ", "").trim();
          String type = p.getProperty("Camera." + sa[i] + ".Type", "").trim();
          // Both filters map a known model name to a table value and return unknown text
          // unchanged.
          CamerasPTZ.add(filterPTZValue(ptz));
          CamerasType.add(filterTypeValue(type));
          String iomode = p.getProperty("Camera." + sa[i] + ".IO", "").trim().toLowerCase();
          // The unfiltered Type is passed, because defineCameraIOServers looks the model up
          // itself.
          if (iomode.startsWith("enable") || iomode.startsWith("on") || iomode.startsWith("true"))
            defineCameraIOServers(sa[i], type, curl, iomode, cUser, cPassword);
          CamerasRemoteRequestPassword.add(p.getProperty("Camera." + sa[i] + ".RemoteRequestPassword", "").trim());
          CamerasTrustedRequestPassword.add(p.getProperty("Camera." + sa[i] + ".TrustedRequestPassword", "").trim());
          try {
            // Default 720h is 2,592,000 s. Suffix d, h or m scales by 86400, 3600 or 60; a bare
            // number counts as hours. Example: "2d" gives 172,800.
            String s = p.getProperty("Camera." + sa[i] + ".MaxAge", "720h").trim();
            if (s.substring(s.length() - 1).equalsIgnoreCase("d"))
              CamerasMaxAge.add(86400 * Integer.parseInt(s.substring(0, s.length() - 1)));
            else if (s.substring(s.length() - 1).equalsIgnoreCase("h"))
              CamerasMaxAge.add(3600 * Integer.parseInt(s.substring(0, s.length() - 1)));
            else if (s.substring(s.length() - 1).equalsIgnoreCase("m"))
              CamerasMaxAge.add(60 * Integer.parseInt(s.substring(0, s.length() - 1)));
            else
              CamerasMaxAge.add(3600 * Integer.parseInt(s));
          } catch (Exception e) {
            raldabex.errorLog("Error reading configuration file: Camera." + sa[i] + ".MaxAge format error, assuming 30d");
            // 30 days in seconds, 30 × 86400. An empty value reaches here because substring at -1
            // throws.
            CamerasMaxAge.add(2592000);
          }
          try {
            CamerasRotateRadians.add(Math.toRadians(Double.valueOf(p.getProperty("Camera." + sa[i] + ".Rotate", "0").trim())));
          } catch (Exception e) {
            raldabex.errorLog("Error reading configuration file: Camera." + sa[i] + ".Rotate format error, assuming 0");
            CamerasRotateRadians.add(0.0);
          }
          try {
            // Both vectors get their entry in either path, keeping them aligned with Cameras.
            CamerasRecordingDroppedFrames.add(Integer.parseInt(p.getProperty("Camera." + sa[i] + ".DroppedFrames", "0").trim()));
            CamerasRecordingDroppedFramesIgnoreTime.add((long)0);
          } catch (Exception e) {
            raldabex.errorLog("Error reading configuration file: Camera." + sa[i] + ".DroppedFrames format error, assuming 0");
            CamerasRecordingDroppedFrames.add(0);
            CamerasRecordingDroppedFramesIgnoreTime.add((long)0);
          }
        }
      }

      // Grids are read in number order and the loop stops at the first missing CameraGrid.<g>.
      for (int g = 1; g < CameraGrid.length; g++) {
        String grid = p.getProperty("CameraGrid." + g);
        if (grid == null)
          break;
        // Rows are separated by ';', ':' or ','; cameras inside a row by spaces. Example: "a b; c"
        // gives rows [index of a, index of b] and [index of c].
        sa = grid.trim().split("[;:,]+");
        CameraGrid[g-1] = new int[sa.length][];
        try {
          for (int i = 0; i < sa.length; i++) {
            // An empty row token leaves that row null.
            if (sa[i].length() > 0) {
              String[] sb = sa[i].trim().split("[ ]+");
              CameraGrid[g-1][i] = new int[sb.length];
              for (int j = 0; j < sb.length; j++) {
                CameraGrid[g-1][i][j] = getCameraIndex(sb[j]);
              }
            }
          }
          CameraGridRemoteRequestPassword[g-1] = p.getProperty("CameraGrid." + g + ".RemoteRequestPassword", "").trim();
          CameraGridTrustedRequestPassword[g-1] = p.getProperty("CameraGrid." + g + ".TrustedRequestPassword", "").trim();
        } catch (Exception e) {
          raldabex.errorLog("Error reading configuration file: CameraGrid." + g + " format error");
          CameraGrid[g-1] = null;
          break;
        }
        // Resolution is "WxH" or separated by space, ';', ':' or ','. Example: "640x480" gives 640
        // and 480; a missing, short, non-numeric or non-positive value gives 0 and 0.
        try {
          String res = p.getProperty("CameraGrid." + g + ".Resolution");
          String sar[] = res.trim().toLowerCase().split("[ x;:,]+");
          int x = Integer.parseInt(sar[0]);
          int y = Integer.parseInt(sar[1]);
          if (x > 0 && y > 0) {
            CameraGridResolutionX[g-1] = x;
            CameraGridResolutionY[g-1] = y;            
          } else {
            CameraGridResolutionX[g-1] = 0;            
            CameraGridResolutionY[g-1] = 0;            
          }
        } catch (Exception e) {
          CameraGridResolutionX[g-1] = 0;            
          CameraGridResolutionY[g-1] = 0;            
        }
      }

      // Each timer is registered with its device list, or null when TimerDev.<name> is empty.
      sa = p.getProperty("Timers", "").trim().split("[ ,;]+");
      for (int i = 0; i < sa.length; i++) {
        if (sa[i].length() > 0) {
          String sd = p.getProperty("TimerDev." + sa[i], "").trim();
          if (sd.length() > 0) {
            String[] sad = sd.split("[ ,;]+");
            SystemState.userTimerAdd(sa[i], sad);
          } else
            SystemState.userTimerAdd(sa[i], null);
          try {
            // Saved state format is mode, three integers and a string. Mode 1 enables the timer. A
            // timer without saved state splits to one empty token, the parse throws, and it keeps
            // its defaults silently.
            String[] sap = ptimers.getProperty(sa[i], "").split("[ ,;]+");
            SystemState.userTimerSet(sa[i], Integer.parseInt(sap[1]), Integer.parseInt(sap[2]), Integer.parseInt(sap[3]), sap[4]);
            SystemState.userTimerSetMode(sa[i], Integer.parseInt(sap[0]) == 1);
          } catch (Exception e) {
          }
        }
      }

      // A missing LocationBaseIP.<name> or an address that does not resolve throws and escapes to
      // the outer catch.
      sa = p.getProperty("LocationBases", "").trim().split("[ ,;]+");
      for (int i = 0; i < sa.length; i++) {
        if (sa[i].length() > 0) {
          Locations.add(sa[i]);
          String[] ss = p.getProperty("LocationBaseIP." + sa[i]).trim().split("[ ,;]+");
          switch (ss.length) {
            case 1:
              // InetAddress.getByName may perform a name lookup when given a host name.
              LocationIP.add(InetAddress.getByName(ss[0]));
              LocationBSSID.add(null);
              break;
            case 2:
              LocationIP.add(InetAddress.getByName(ss[0]));
              LocationBSSID.add(ss[1]);
              break;
          }
        }
      }

      // Any failing check below ends the loop with break, so later CommPorts entries are not read;
      // a serial port that fails to open is only logged and skipped.
      sa = p.getProperty("CommPorts", "").trim().split("[ ,;]+");
      for (int i = 0; i < sa.length; i++) {
        String id = null;
        String type = null;
        String[] params = null;
        if (sa[i].length() > 0) {
          try {
            id = p.getProperty("CommPort." + sa[i] + ".Id", "").trim();
            type = p.getProperty("CommPort." + sa[i] + ".Type", "").trim();
            params = p.getProperty("CommPort." + sa[i] + ".Params", "").trim().split("[ ,;]+");
          } catch (Exception e) {
            raldabex.errorLog("Error reading configuration file: CommPort." + sa[i] + " generic error");
            break;
          }

          if (type.equalsIgnoreCase("serial")) {
            if (id.length() < 1) {
              raldabex.errorLog("Error reading configuration file: CommPort." + sa[i] + ".Id format error");
              break;
            }

            int baudrate, dataBits, stopBits, parity, flow;
            // Serial and io ports need exactly five params: baud rate, data bits, stop bits,
            // parity, flow.
            if (params.length != 5) {
              raldabex.errorLog("Error reading configuration file: CommPort." + sa[i] + ".Params format error");
              break;
            }
            try {
              baudrate = Integer.parseInt(params[0]);
              dataBits = Integer.parseInt(params[1]);
              // Stop bits parse as float so "1.5" is accepted: 2 maps to STOPBITS_2, 1.5 to
              // STOPBITS_1_5, anything else to STOPBITS_1. 1.5 is exact in float, so the
              // comparison matches.
              float pf = Float.parseFloat(params[2]);
              if (pf == 2) {
                stopBits = SerialPort.STOPBITS_2;
              } else if (pf == 1.5) {
                stopBits = SerialPort.STOPBITS_1_5;
              } else {
                stopBits = SerialPort.STOPBITS_1;
              }
              parity = Integer.parseInt(params[3]);
              flow = Integer.parseInt(params[4]);
            } catch (Exception e) {
              raldabex.errorLog("Error reading configuration file: CommPort." + sa[i] + ".Params format error");
              break;
            }

            // The port is opened now; null means it could not be opened and nothing is added.
            SerialPort port = util.openComm(id, baudrate, dataBits, stopBits, parity, flow);
            if (port != null) {
              CommPorts.add(sa[i]);
              CommPortsId.add(id);
              CommPortsType.add(0);
              // Stores the SerialPort stop-bits constant, not the configured text.
              Integer[] parray = { baudrate, dataBits, stopBits, parity, flow };
              CommPortsParams.add(parray);
              CommPortsSerial.add(port);
              CommPortsQueueRx.add(null);
              CommPortsQueueTx.add(null);
              CommPortsTCPAddress.add(null);
              CommPortsTCPAddressFailover.add(null);
            } else {
              raldabex.errorLog("Error reading configuration file: CommPort." + sa[i] + " not found or unable to open port");
            }

          } else if (type.equalsIgnoreCase("io")) {
            if (id.length() < 1) {
              raldabex.errorLog("Error reading configuration file: CommPort." + sa[i] + ".Id format error");
              break;
            }

            int baudrate, dataBits, stopBits, parity, flow;
            if (params.length != 5) {
              raldabex.errorLog("Error reading configuration file: CommPort." + sa[i] + ".Params format error");
              break;
            }
            try {
              baudrate = Integer.parseInt(params[0]);
              dataBits = Integer.parseInt(params[1]);
              float pf = Float.parseFloat(params[2]);
              if (pf == 2) {
                stopBits = SerialPort.STOPBITS_2;
              } else if (pf == 1.5) {
                stopBits = SerialPort.STOPBITS_1_5;
              } else {
                stopBits = SerialPort.STOPBITS_1;
              }
              parity = Integer.parseInt(params[3]);
              flow = Integer.parseInt(params[4]);
            } catch (Exception e) {
              raldabex.errorLog("Error reading configuration file: CommPort." + sa[i] + ".Params format error");
              break;
            }

            CommPorts.add(sa[i]);
            // io ports open nothing here; the id gets the hwgio_ prefix and the port gets receive
            // and send queues.
            CommPortsId.add("hwgio_" + id);
            CommPortsType.add(1);
            Integer[] parray = { baudrate, dataBits, stopBits, parity, flow };
            CommPortsParams.add(parray);
            CommPortsSerial.add(null);
            // Receive queue holds up to 1024 bytes, send queue up to 256 byte arrays.
            CommPortsQueueRx.add(new ArrayBlockingQueue<Byte>(1024));
            CommPortsQueueTx.add(new ArrayBlockingQueue<byte[]>(256));
            CommPortsTCPAddress.add(null);
            CommPortsTCPAddressFailover.add(null);

          } else if (type.equalsIgnoreCase("irtrans")) {
            if (id.length() < 1) {
              raldabex.errorLog("Error reading configuration file: CommPort." + sa[i] + ".Id format error");
              break;
            }

            CommPorts.add(sa[i]);
            CommPortsId.add("irtrans_" + id);
            CommPortsType.add(2);
            CommPortsParams.add(null);
            CommPortsSerial.add(null);
            CommPortsQueueRx.add(new ArrayBlockingQueue<Byte>(1024));
            CommPortsQueueTx.add(null);
            CommPortsTCPAddress.add(null);
            CommPortsTCPAddressFailover.add(null);
            // Marks that at least one irtrans comm port exists.
            CommPortsIRTrans = true;

          } else if (type.equalsIgnoreCase("server")) {
            int port;
            InetSocketAddress addr, failaddr;
            try {
              // Port defaults to 23 when not given.
              port = Integer.valueOf(p.getProperty("CommPort." + sa[i] + ".Port", "23").trim());
            } catch (Exception e) {
              raldabex.errorLog("Error reading configuration file: CommPort." + sa[i] + ".Port format error");
              break;
            }
            try {
              // IP is "primary[ failover]"; a second token becomes the failover address using the
              // same port. A missing IP throws on trim and is logged as a format error.
              String[] saip = p.getProperty("CommPort." + sa[i] + ".IP").trim().split("[ ,;]+");
              addr = new InetSocketAddress(saip[0], port);
              failaddr = (saip.length == 2) ? new InetSocketAddress(saip[1], port) : null;
            } catch (Exception e) {
              raldabex.errorLog("Error reading configuration file: CommPort." + sa[i] + ".IP format error");
              break;
            }

            CommPorts.add(sa[i]);
            CommPortsId.add("server_" + sa[i]);
            CommPortsType.add(3);
            CommPortsParams.add(null);
            CommPortsSerial.add(null);
            CommPortsQueueRx.add(null);
            CommPortsQueueTx.add(null);
            CommPortsTCPAddress.add(addr);
            CommPortsTCPAddressFailover.add(failaddr);

          } else {
            raldabex.errorLog("Error reading configuration file: CommPort." + sa[i] + ".Type format error");
            break;
          }
        }
      }
      // Called after every comm port entry has been registered.
      util.initComm();
      
      String temp = p.getProperty("haMode", "").trim();
      if (temp.equalsIgnoreCase("master")) {
        haMode = 1;
      } else if (temp.equalsIgnoreCase("slave")) {
        haMode = -1;
      } else {
        haMode = 0;
      }

      // Each HA check below logs and sets haMode to 0 but keeps going, so several problems can be
      // logged in one run.
      if (haMode != 0) {
        String paramName = "Unknown error";
        // High availability depends on the SysLog server port being set.
        if (SysLogServerPort == 0) {
          raldabex.errorLog("Error reading configuration file: SysLog Server must be active - High Availability mode disabled");
          haMode = 0; // HA needs to use SysLog Server port
        }
        try {
          paramName = "haMasterBeacon";
          temp = p.getProperty(paramName, "").trim().toUpperCase();
          // Value is upper-cased first: "NETWORK" gives null, "OPEN:x" gives the trimmed rest, and
          // anything else, including empty, disables HA.
          if (temp.equals("NETWORK")) {
            haMasterBeacon = null;
          } else if (temp.startsWith("OPEN:")) {
            haMasterBeacon = temp.substring(5).trim();
          } else {
            raldabex.errorLog("Error reading configuration file: " + paramName + " - High Availability mode disabled");
            haMode = 0; // not valid
          }

          paramName = "haSlaveBeacon";
          temp = p.getProperty(paramName, "").trim().toUpperCase();
          if (temp.equals("NETWORK")) {
            haSlaveBeacon = null;
          } else if (temp.startsWith("OPEN:")) {
            haSlaveBeacon = temp.substring(5).trim();
          } else {
            raldabex.errorLog("Error reading configuration file: " + paramName + " - High Availability mode disabled");
            haMode = 0; // not valid
          }

          // XOR is true when exactly one beacon is NETWORK, so both must be of the same kind.
          if ((haMasterBeacon == null) ^ (haSlaveBeacon == null)) {
            raldabex.errorLog("Error reading configuration file: Beacons must be of same type - High Availability mode disabled");
            haMode = 0; // master beacon and slave beacon not of same type
          }

          if (haMasterBeacon != null) {
            if (haMasterBeacon.equals(haSlaveBeacon)) {
              raldabex.errorLog("Error reading configuration file: master and slave SCS Beacons must be different - High Availability mode disabled");
              haMode = 0; // master beacon and slave beacon are the same
            }
          }

          paramName = "haMasterIP";
          // A missing haMasterIP makes trim throw; the catch logs the name stored in paramName.
          haMasterIP = InetAddress.getByName(p.getProperty(paramName).trim());
          if (haMasterIP.isLoopbackAddress()) {
            raldabex.errorLog("Error reading configuration file: " + paramName + " - High Availability mode disabled");
            haMode = 0; // not valid
          }
          
          paramName = "haSlaveIP";
          haSlaveIP = InetAddress.getByName(p.getProperty(paramName).trim());
          if (haSlaveIP.isLoopbackAddress()) {
            raldabex.errorLog("Error reading configuration file: " + paramName + " - High Availability mode disabled");
            haMode = 0; // not valid
          }
          
          // InetAddress.equals compares the addresses themselves.
          if (haMasterIP.equals(haSlaveIP)) {
            raldabex.errorLog("Error reading configuration file: master and slave IPs must be different - High Availability mode disabled");
            haMode = 0; // master IP and slave IP are the same
          }

          // Must be exactly true or false, in any case; empty or other text disables HA.
          paramName = "haDisableCommandEvents";
          temp = p.getProperty(paramName, "").trim();
          if (temp.equalsIgnoreCase("true")) {
            haDisableCommandEvents = true;
          } else if (temp.equalsIgnoreCase("false")) {
            haDisableCommandEvents = false;
          } else {
            raldabex.errorLog("Error reading configuration file: " + paramName + " - High Availability mode disabled");
            haMode = 0; // not valid
          }
        } catch (Exception e) {
          raldabex.errorLog("Error reading configuration file: " + paramName + " - High Availability mode disabled");
          haMode = 0; // not valid
        }

      }

      sa = p.getProperty("slimPlayers", "").trim().split("[ ,;]+");
      for (int i = 0; i < sa.length; i++) {
        if (sa[i].length() > 0) {
          slimPlayers.add(sa[i]);
          // The player id is URL-encoded as UTF-8; a missing slimPlayerId.<name> throws on trim
          // and escapes.
          slimPlayersId.add(URLEncoder.encode(p.getProperty("slimPlayerId." + sa[i]).trim(), "UTF-8"));
          slimPlayersScreenSaverTime.add(-1);
        }
      }

      sa = p.getProperty("IRTrans", "").trim().split("[ ,;]+");
      for (int i = 0; i < sa.length; i++) {
        if (sa[i].length() > 0) {
          IRTrans.add(sa[i]);
          IRTransIP.add(p.getProperty("IRTransIP." + sa[i]).trim());
        }
      }

      sa = p.getProperty("AutoKillFiles", "").trim().split("[ ,;]+");
      for (int i = 0; i < sa.length; i++) {
        if (sa[i].length() > 0) {
          AutoKillFiles.add(sa[i]);
          try {
            // File.lastModified returns 0 for a file that does not exist, so such a file is stored
            // with time 0.
            File f = new File(sa[i]);
            AutoKillFilesTime.add(f.lastModified());
          } catch (Exception e) {
            AutoKillFilesTime.add((long) 0);
          }
        }
      }

      // Stays null when slimServerName is absent.
      slimServerName = p.getProperty("slimServerName");
      if (slimServerName != null)
        slimServerName = slimServerName.trim();
      slimServerPort = Integer.valueOf(p.getProperty("slimServerPort", "9090").trim());

      return true;

    } catch (Exception e) {
      // Logs the exception class followed by its text.
      raldabex.errorLog("Error reading configuration file: " + e.getClass() + e);
      return false;
    }
  }
  
  /**
   * Returns the model id 0 to 32 for a known model name, compared after trim and upper-casing,
   * else -1; a null name throws inside the try and also gives -1. The table is rebuilt on each
   * call.
   */
  private static int matchCameraModel(String model) {
	  Hashtable<String, Integer> models = new Hashtable<String, Integer>();
	  models.put("SNC-B2315", 0);
	  models.put("SNC-B5395", 1);
	  models.put("SNC-M300", 2);
	  models.put("SNC-C6225", 3);
	  models.put("SNC-C7225", 4);
	  models.put("SNC-C7478", 5);
	  models.put("SNC-C7478C", 6);
	  models.put("SNC-B2331", 7);
	  models.put("SNC-B2335", 8);
	  models.put("SNC-B5368", 9);
	  models.put("SNC-B5399", 10);
	  models.put("SNB-2000", 11);
	  models.put("SNB-3000", 12);
	  models.put("SND-3080", 13);
	  models.put("SNV-3080", 14);
	  models.put("SNB-5000", 15);
	  models.put("SND-5080", 16);
	  models.put("SND-5080F", 17);
	  models.put("SNV-5080", 18);
	  models.put("SNV-3120", 19);
	  models.put("SNP-3120", 20);
	  models.put("SNP-3120V", 21);
	  models.put("SNP-3120VH", 22);
	  models.put("SPE-100", 23);
	  models.put("SNB-1000", 24);
	  models.put("SND-1010", 25);
	  models.put("SNV-5010", 26);
	  models.put("SNP-3430H", 27);
	  models.put("SNB-5000TJ", 28);
	  models.put("SPE-400", 29);
	  models.put("SPE-1600R", 30);
	  models.put("SNP-5190H", 31);
	  models.put("SNZ-5190", 32);
	  try {
		  Integer m = models.get(model.trim().toUpperCase());
		  return m != null ? m : -1;
	  } catch (Exception e) {
		  return -1;
	  }
  }
  
  /**
   * Tables here and in filterTypeValue hold 35 entries indexed by model id, so every id from
   * matchCameraModel is in range. Unknown text is returned as given.
   */
  private static String filterPTZValue(String value) {
 	 String[] filter = {
	 "", "", "", "", "", "", "", "",
	 "", "", "", "", "", "", "", "",
	 "", "", "", "samsung23", "samsung23", "samsung23", "samsung23", "",
	 "", "", "", "", "", "", "", "",
	 "", "", ""
	 };

 	 try {
 	  int modelid = matchCameraModel(value);
 	  return modelid == -1 ? value : filter[modelid];
 	 } catch (Exception e) {
 	  return value;
 	 }
  }

  /**
   * Returns the table entry for a known model, often an empty string, or the input when the model
   * is unknown.
   */
  private static String filterTypeValue(String value) {
 	 String[] filter = {
	 "samsung1", "samsung1", "samsung1", "samsung1", "samsung1", "samsung1", "samsung1", "samsung2",
	 "", "samsung2", "", "samsung2", "", "samsung2", "", "samsung2",
	 "samsung2", "samsung2", "samsung2", "samsung2", "samsung2", "samsung2", "samsung2", "samsung2",
	 "", "", "samsung2", "", "samsung2", "samsung2", "samsung2", "samsung2",
	 "samsung2", "", ""
	 };

 	 try {
 	  int modelid = matchCameraModel(value);
 	  return modelid == -1 ? value : filter[modelid];
 	 } catch (Exception e) {
 	  return value;
 	 }
  }

  /**
   * For a known camera model, appends up to two io server entries that share the camera's host,
   * port and credentials. Capability tables are indexed by model id.
   */
  private static void defineCameraIOServers(String name, String type, URL url, String mode, String user, String password) {
 	 // static settings for Samsung cameras, indexed by model id
 	 int modelid = matchCameraModel(type);
 	 // An unknown model adds nothing.
 	 if (modelid == -1)
 	  return;
 	 int[] samsungVACapabilities = {
 	 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 1, 0, 1, 0, 1, 1,
 	 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 1, 0, 1, 0, 0, 1,
 	 1, 0, 0
 	 };

 	 int[] samsungInCapabilities = {
 	 1, 1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 2, 2, 2, 2,
 	 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2,
 	 2, 0, 0
 	 };

 	 int[] samsungOutCapabilities = {
 	 1, 1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 1, 1, 1, 1, 2,
 	 2, 2, 2, 1, 1, 1, 1, 2, 2, 2, 0, 2, 2, 2, 2, 2,
 	 2, 0, 0
 	 };

 	 int[] samsungOutQuantity = {
 	 2, 2, 2, 1, 1, 4, 4, 2, 2, 2, 2, 2, 2, 2, 2, 1,
 	 1, 1, 1, 1, 2, 2, 2, 1, 2, 2, 0, 4, 1, 1, 1, 2,
 	 1, 0, 0
 	 };
 	 // end of static settings list
 	 try {
 	  int va = samsungVACapabilities[modelid];
 	  int in = samsungInCapabilities[modelid];
 	  int out = samsungOutCapabilities[modelid];
 	  int outqty = samsungOutQuantity[modelid];
 	  // mode is already lower-cased. A suffix after ':' restricts what is added: without "va" the
 	  // va entry is dropped, without "io" both in and out are cleared. Example: "on:io" keeps io
 	  // only; "on:" has no suffix and keeps the table defaults.
 	  int modesep = mode.indexOf(':');
 	  if (modesep > 0 && modesep < mode.length()-1) {
 	   String m = mode.substring(modesep+1).toLowerCase();
 	   if (m.indexOf("va") == -1)
 	    va = 0;
 	   if (m.indexOf("io") == -1)
 	    out = in = 0;
 	  }

 	  // Uses the camera URL's host and port, or the scheme's default port, such as 80 for http.
 	  InetSocketAddress socketaddr = new InetSocketAddress(url.getHost(), url.getPort() != -1 ? url.getPort() : url.getDefaultPort());

 	  // The va entry is named name_va with type 6 and is not put in ioServersIndex.
 	  if (va == 1) {
 	   ioServersComm.add(null);
 	   ioServersTCPAddress.add(socketaddr);
 	   ioServersUser.add(user);
 	   ioServersPassword.add(password);
 	   ioServersOptions.add(null);
 	   ioServersCounter.add(0);
 	   ioServersControl.add(0);
 	   ioServers.add(name + "_va");
 	   ioServersName.add(name);
 	   ioServersType.add(6);
 	   ioQueueTx.add(null);
 	  }

 	  if (in != 0) {
 	   ioServersComm.add(null);
 	   ioServersTCPAddress.add(socketaddr);
 	   ioServersUser.add(user);
 	   ioServersPassword.add(password);
 	   ioServersOptions.add(null);
 	   ioServersCounter.add(0);
 	   ioServersControl.add(0);
 	   ioServers.add(name + "_io");
 	   ioServersName.add(name);
 	   // Packs the capabilities as decimal digits. Example: model id 0 has in 1, out 1, outqty 2,
 	   // giving 5000 + 100 + 10 + 2 = 5112. When the io suffix cleared in, no entry is made.
 	   ioServersType.add(5000 + in*100 + out*10 + outqty);
 	   // Keyed by the camera name, pointing at the name_io entry just appended.
 	   ioServersIndex.put(name, ioServers.size() - 1);
 	   ioQueueTx.add(null);
 	  }

 	 } catch (Exception e) {
 	  // ignore item and continue
 	 }
  }

  /**
   * A non-positive interval is ignored. The group is created on first use, and an existing
   * schedule name gets its interval overwritten.
   */
  public static void schedulerRegister(String groupname, String schedulename, int interval) {
    Hashtable<String, Integer> group = null;

    if (interval <= 0)
      return;
    synchronized (schedulerGroups) {
      if (schedulerGroups.containsKey(groupname)) {
        group = schedulerGroups.get(groupname);
      } else {
        group = new Hashtable<String, Integer>();
        schedulerGroups.put(groupname, group);
      }
      group.put(schedulename, interval);
      schedulerGroupsRefresh = SystemState.currentTimeUnique();
    }
  }

  /**
   * The stamp is updated whenever the group exists, even if the schedule name was not in it.
   */
  public static void schedulerRemove(String groupname, String schedulename) {
    Hashtable<String, Integer> group = null;

    synchronized (schedulerGroups) {
      if (schedulerGroups.containsKey(groupname)) {
        group = schedulerGroups.get(groupname);
        group.remove(schedulename);
        schedulerGroupsRefresh = SystemState.currentTimeUnique();
      }
    }
  }

  /**
   * Registers an io server of the given type. Returns 1 when added, -1 for an unknown type, -2
   * when ekahau lacks user or password, and -3 when building the address throws (for example an
   * out-of-range port); in that case nothing is added.
   */
  private static int ioServersDefinition(String name, String hostname, int port, String type, String user, String password, String options) {
    Integer idx;
    InetSocketAddress socketaddr = null;
    String comm = null;
    int typeid = 0;
    ArrayBlockingQueue<String> txqueue = null;
    
    // A null type takes the removal path: an unknown name returns -1, otherwise each vector's
    // remove is called with idx under the ioServers lock and 0 is returned.
    if (type == null) {
      if ((idx = ioServersIndex.get(name)) == null)
        return -1;
      synchronized (ioServers) {
        ioServers.remove(idx);
        ioServersComm.remove(idx);
        ioServersTCPAddress.remove(idx);
        ioServersUser.remove(idx);
        ioServersPassword.remove(idx);
        ioServersOptions.remove(idx);
        ioServersCounter.remove(idx);
        ioServersControl.remove(idx);
        ioServersName.remove(idx);
        ioServersType.remove(idx);
        ioServersIndex.remove(name);
        ioQueueTx.remove(idx);
      }
      return 0;
    }

    try {
      if (type.equalsIgnoreCase("hwgio")) {
        typeid = 1;
        // Port 0 means default: 23 for hwgio, 80 for hwgmonitor, hidedgesolo and yamaharxv67, 502
        // for modbustcp, 8550 for ekahau.
        if (port == 0)
          port = 23;
        socketaddr = new InetSocketAddress(hostname, port);
      } else if (type.equalsIgnoreCase("hwgmonitor")) {
        typeid = 2;
        if (port == 0)
          port = 80;
        socketaddr = new InetSocketAddress(hostname, port);
        txqueue = new ArrayBlockingQueue<String>(32);
      } else if (type.equalsIgnoreCase("modbustcp")) {
        // This type id is negative; it is stored as the type and is unrelated to the -3 return
        // code.
        typeid = -3;
        if (port == 0)
          port = 502;
        socketaddr = new InetSocketAddress(hostname, port);
      } else if (type.equalsIgnoreCase("ekahau")) {
        typeid = 4;
        if (port == 0)
          port = 8550;
        // Checked after the port default and before the address is built, so a missing credential
        // returns -2 without adding anything.
        if (user.length() == 0 || password.length() == 0)
          return -2;
        socketaddr = new InetSocketAddress(hostname, port);
        txqueue = new ArrayBlockingQueue<String>(32);
      } else if (type.equalsIgnoreCase("hidedgesolo")) {
        typeid = 7;
        if (port == 0)
          port = 80;
        socketaddr = new InetSocketAddress(hostname, port);
        txqueue = new ArrayBlockingQueue<String>(32);
      } else if (type.equalsIgnoreCase("elsnerp03m")) {
        typeid = 11;
        // Serial types keep the hostname text as the comm value and build no socket address.
        comm = new String(hostname);
      } else if (type.equalsIgnoreCase("yamaharxv67")) {
        typeid = 12;
        socketaddr = new InetSocketAddress(hostname, (port == 0) ? 80 : port);
        txqueue = new ArrayBlockingQueue<String>(32);
      } else if (type.equalsIgnoreCase("powerone")) {
        typeid = 17;
        comm = new String(hostname);
      } else {
        return -1;
      }
    } catch (Exception e) {
      return -3;
    }
    // Appends under the ioServers lock. The index is stored before ioServers.add, so size() at
    // that moment equals the new entry's position.
    synchronized (ioServers) {
      ioServersComm.add(comm);
      ioServersTCPAddress.add(socketaddr);
      ioServersUser.add(user);
      ioServersPassword.add(password);
      ioServersOptions.add(options);
      ioServersCounter.add(0);
      ioServersControl.add(0);
      ioServersName.add(name);
      ioServersType.add(typeid);
      ioServersIndex.put(name, ioServers.size());
      ioQueueTx.add(txqueue);
      ioServers.add(name);
    }
    return 1;
  }

  /**
   * Looks the name up outside the lock, then writes 1 into its control slot; an unknown name
   * returns -1.
   */
  public static int ioServersStop(String name) {
    Integer idx;
    if ((idx = ioServersIndex.get(name)) == null)
      return -1;
    synchronized (ioServers) {
      ioServersControl.setElementAt(1, idx);
    }
    return 1;
  }

  /**
   * Same lookup as ioServersStop, writing 2 into the control slot.
   */
  public static int ioServersRestart(String name) {
    Integer idx;
    if ((idx = ioServersIndex.get(name)) == null)
      return -1;
    synchronized (ioServers) {
      ioServersControl.setElementAt(2, idx);
    }
    return 1;
  }

  /**
   * Returns null for an out-of-range index instead of throwing.
   */
  public static String getOpenServersIP(int index) {
    try {
      return openServersIP.elementAt(index);
    } catch (Exception e) {
    }
    return null;
  }

  /**
   * Returns 0 for an out-of-range index.
   */
  public static int getOpenServersPort(int index) {
    try {
      return openServersPort.elementAt(index);
    } catch (Exception e) {
    }
    return 0;
  }

  /**
   * Returns -1 when no camera has this name.
   */
  public static int getCameraIndex(String name) {
    try {
      return Cameras.indexOf(name);
    } catch (Exception e) {
      return -1;
    }
  }

  public static String getCameraName(int index) {
    try {
      return Cameras.elementAt(index);
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Matches by InetAddress.equals, which compares the addresses themselves.
   */
  public static int getLocationIndex(InetAddress address) {
    try {
      return LocationIP.indexOf(address);
    } catch (Exception e) {
      return -1;
    }
  }

  /**
   * A null bssid matches the first location that was configured without a BSSID.
   */
  public static int getLocationIndex(String bssid) {
    try {
      return LocationBSSID.indexOf(bssid);
    } catch (Exception e) {
      return -1;
    }
  }

  public static String getLocationName(int index) {
    try {
      return Locations.elementAt(index);
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * True only when the index is in range and a BSSID was configured for it.
   */
  public static boolean checkLocationBSSID(int index) {
    try {
      if (LocationBSSID.elementAt(index) != null)
        return true;
    } catch (Exception e) {
    }
    return false;
  }

  /**
   * An unknown name gives index -1, elementAt throws, and null is returned.
   */
  public static String getIRTransIP(String name) {
    try {
      return IRTransIP.elementAt(IRTrans.indexOf(name));
    } catch (Exception e) {
      return null;
    }
  }

  public static String getIRTransIP(int index) {
    try {
      return IRTransIP.elementAt(index);
    } catch (Exception e) {
      return null;
    }
  }

  public static String getIRTransName(int index) {
    try {
      return IRTrans.elementAt(index);
    } catch (Exception e) {
      return null;
    }
  }

  public static int getIRTransIndex(String name) {
    try {
      return IRTrans.indexOf(name);
    } catch (Exception e) {
      return -1;
    }
  }

  /**
   * Unknown names give index -1, so elementAt throws and null is returned.
   */
  public static String getSlimPlayerId(String name) {
    try {
      return slimPlayersId.elementAt(slimPlayers.indexOf(name));
    } catch (Exception e) {
      return null;
    }
  }

  public static String getSlimPlayerId(int index) {
    try {
      return slimPlayersId.elementAt(index);
    } catch (Exception e) {
      return null;
    }
  }

  public static String getSlimPlayerName(int index) {
    try {
      return slimPlayers.elementAt(index);
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * No try is needed: indexOf returns -1 when the name is absent.
   */
  public static int getSlimPlayerIndex(String name) {
    return slimPlayers.indexOf(name);
  }

  public static int getSlimPlayerIndexById(String id) {
    return slimPlayersId.indexOf(id);
  }

  public static int getSlimPlayerScreenSaverTime(int index) {
    try {
      return slimPlayersScreenSaverTime.elementAt(index);
    } catch (Exception e) {
      return -1;
    }
  }

  /**
   * Returns -1 for an out-of-range index and 0 after storing the time.
   */
  public static int setSlimPlayerScreenSaverTime(int index, int time) {
    try {
      slimPlayersScreenSaverTime.setElementAt(time, index);
    } catch (Exception e) {
      return -1;
    }
    return 0;
  }

  /**
   * Counted from slimPlayersId, which grows together with slimPlayers.
   */
  public static int getSlimPlayersNumber() {
    return slimPlayersId.size();
  }

  /**
   * Returns true at the first watched file whose current modification time is non-zero and differs
   * from the time stored at load. Missing files report 0 and are not counted as changed.
   */
  public static boolean autoKillFilesCheck() {
    try {
      for (int i = 0; i < AutoKillFiles.size(); i++) {
        File f = new File(AutoKillFiles.elementAt(i));
        long tf = f.lastModified();
        long t = AutoKillFilesTime.elementAt(i);
        if (tf > 0 && t != tf) {
          // Opening the jar throws if the archive is not readable, for example still being
          // written. The catch then returns false, so a partial raldabex.jar does not count as
          // changed.
          if (f.getName().equalsIgnoreCase("raldabex.jar")) {
            // force a check of the jar file
            new JarFile(f, false, ZipFile.OPEN_READ).close();
          }
          // Stops at the first changed file; later files are not checked.
          return true;
        }
      }
    } catch (Exception e) {
    }
    return false;
  }

}
