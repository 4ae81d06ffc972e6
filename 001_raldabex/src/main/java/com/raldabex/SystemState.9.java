package com.raldabex;

import java.io.BufferedReader;
import java.io.File;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Static holder of live device, client and UI state. Each entry carries a time stamp so a client
 * receives only what changed since the timestamp it last got.
 */
class SystemState {
    
    // states used as variables to be encoded in the JavaScript embedded chunk of JSON
    
    public static int night = -1;
    private static Object timeStampMonitor = new Object(); // guards timeStamp; state requests wait on it
    public static long timeStamp = 0;           // time stamp of the state
    private static long runTimeStamp = 0;
    private static int daylight = -1;
    
    // Home automation (myhome bus), simple states of devices, groups, scenes
    private static int[] myhomeDevice;          // current device states
    private static long[] myhomeDeviceTime;     // time stamp of each individual state
    private static int[] myhomeGroup;           // current group states
    private static long[] myhomeGroupTime;      // time stamp of each individual state
    private static int[] myhomeAux;             // current aux states
    private static long[] myhomeAuxTime;        // time stamp of each individual state
    private static Hashtable<String, Integer> myhomeScene = new Hashtable<String, Integer>(); // scene values with name as key
    private static Hashtable<String, Long> myhomeSceneTime = new Hashtable<String, Long>();   // time stamp of each individual state
    // Home automation (myhome bus), temperature zones
    private static int[][] myhomeZoneTemp;      // 5 values per temperature zone, 256 zones per server
    private static long[] myhomeZoneTempTime;   // time stamp of each zone states
    // Security 
    private static RaldabexSecurity[] myhomeSecurity; // security module states, one per module
    
    // DMX simple states of devices/scenes
    private static int[] dmxDevice;             // current device/scene states
    private static long[] dmxDeviceTime;        // time stamp of each individual state
    /**
     * Mode 0 and -4 report the DMX value plain; any other mode with a value other than -1 adds
     * 1000.
     */
    private static int[] dmxDeviceMode;
    
    // Cameras
    private static long[] camerasMotionBeginIndex; 
    private static long[] camerasMotionEndIndex;    
    private static long[] camerasMotionTime;    
    private static long[] camerasTime;              
    
    // User and client states
    private static Hashtable<String, UIObject> uiObjects = new Hashtable<String, UIObject>(); 
    private static Vector<InetAddress> locationIP = new Vector<InetAddress>();
    private static Vector<Integer> locationZoneId = new Vector<Integer>();
    private static Vector<Long> locationZoneTime = new Vector<Long>();
    private static Hashtable<String, RaldabexTimer> userTimers = new Hashtable<String, RaldabexTimer>();
    
    // Music players
    private static int[] musicPlayerStatus;     // all states of the status of the player
    private static String[] musicPlayerAlbum;   // all song name fields
    private static String[] musicPlayerDisplay; // all display text field
    private static int[] musicPlayerVolume;     // all music players volume indicator
    private static int[] musicPlayerSleep;      // all music sleep counters
    private static int[] musicPlayerShuffle;    // all music shuffle indicators
    private static int[] musicPlayerRepeat;     // all music repeat indicators
    private static String[] musicPlayerSync;    // all sync targets
    private static long[] musicPlayerTime;      // last update time of all above states
    
    // www file timestamps
    private static Hashtable<String, Long> wwwFilesTime = new Hashtable<String, Long>();
    private static int wwwFilesTotal = 0;
    private static boolean wwwFilesChanged;
    private static long systemtopoTime = 0;    
    
    // per-path skin, language and size settings
    private static Properties accessSkin = new Properties();
    private static Properties accessLanguage = new Properties();
    private static Hashtable<String, int[]> accessSize = new Hashtable<String, int[]>();
    
    /**
     * ts is the timestamp the client last received, or -1 for the initial placeholder state; wait
     * allows a long poll of up to 10 seconds.
     */
    public static String JSONStateGet(long ts, InetAddress clientIP, boolean wait) {

        long initialTimeStamp;
        // Waits only for a positive ts with wait set, and only when nothing newer than ts has been
        // stamped. After at most 10 seconds, or a notify on timeStampMonitor, the reply is built
        // anyway, possibly with every section null. Interrupts are swallowed.
        synchronized (timeStampMonitor) {
            if (ts > 0 && wait) {
                if (timeStamp <= ts) {
                    try {
                        timeStampMonitor.wait(10000);
                    } catch (InterruptedException ex) { }
                }
            }
            // Read once under the lock before the scan and returned as "timestamp"; the client
            // sends it back as ts. A change stamped later than this value is reported again by the
            // next request even if it also appears in this reply.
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
        
        // Any negative ts, as -1 from embedState, fills every section with placeholders. ts of 0
        // or more sends only entries stamped after ts, so 0 returns every stamped entry.
        if (ts > -1) {  // general query after a timestamp
            
            // myhome bus: simple device states
            for (i = 0; i < myhomeDevice.length; ++i) {
                // Keys such as d12 are written unquoted, so the reader must accept JavaScript
                // object syntax.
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
                // Every scene key needs a time entry in myhomeSceneTime; a missing one unboxes
                // null and throws.
                if (myhomeSceneTime.get(k2) > ts)
                    scenes.append("s" + k2 + ":" + Integer.toString(myhomeScene.get(k2)) + ",");
            }  
            
            // myhome bus: security
            for (i = 0; i < myhomeSecurity.length; ++i) {
                // Keys are 1-based: the module at index 0 is sec1.
                if (myhomeSecurity[i].getTimestamp() > ts)
                    security.append("sec" + Integer.toString(i + 1) + ":[" + myhomeSecurity[i].toString() + "],");
            }
            
            // DMX: simple states
            for (i = 1; i < dmxDevice.length; ++i) {
                if (dmxDeviceTime[i] > ts) {
                    // Mode 0 or -4, or a value of -1, is sent as the plain value.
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
                // Camera arrays follow the order of Configuration.CamerasURL and must be at least
                // that long. Keys are 1-based (cam1); values are motion time, begin index and end
                // index.
                if (camerasTime[i] > ts) {
                    cameras.append("cam" + (i + 1) + ":[");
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
                        // The value is URL-encoded with '+' turned back into a space, so quotes,
                        // backslashes and line breaks cannot end the string. An encoding failure
                        // drops just this entry.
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
                    boolean[] days = ht.getDays();
                    int d = 0;
                    // Packs the selected days as decimal digits of their 1-based positions:
                    // days[0], days[2] and days[6] set give 137; no day set gives 0.
                    for (int h = 0; h < days.length; ++h)
                        if (days[h])
                            d = d * 10 + (h + 1);
                    
                    timers.append(Integer.toString(d) + "],");
                }
            }
            
            // client location zone
            ci = locationIP.indexOf(clientIP);
            t = ci >= 0 ? locationZoneTime.elementAt(ci) : 0;
            // The location is sent while ts is below t + 36000000000L, or when t is 0. For an
            // unknown client, or past that bound, the IP is registered again through
            // locationClientSetIP and no location is sent this time.
            if (ci >= 0 && (ts < (t + 36000000000L) || t == 0)) {
                int z2 = locationZoneId.elementAt(ci);
                // A negative zone id means no zone; otherwise it indexes Configuration.Locations.
                if (z2 >= 0) {
                    location.append("\r\n\"location\":\"" + Configuration.Locations.elementAt(z2) + "\",");
                }
            } else {
                locationClientSetIP(clientIP);
            }
            
            // myhome temperature zones
            for (i = 0; i < Configuration.myhomeTempZones.size(); ++i) {
                // Each server owns a block of 256 slots in the zone arrays; slot k holds the
                // server-level entry and k + bz holds zone bz, so bz must stay below 256. Server 1
                // zone 5 is slot 261, sent as t10005 with the advanced scheme and t105 otherwise.
                k = i * 256;
                z = i * (Configuration.openServersAddressAdvanced ? 10000 : 100); // zone numbering scheme depends of the bus numbering scheme in use
                // The server-level entry is only sent when the server has at least one configured
                // zone.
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
                        // Player keys are 0-based (mp0), unlike cameras and security modules.
                        // Fields in order: status, album, display, volume, sleep, shuffle, repeat,
                        // sync; the initial placeholder keeps the same eight positions.
                        music.append("mp" + Integer.toString(i) + ":[");
                        music.append(Integer.toString(musicPlayerStatus[i]) + ",");
                        if (musicPlayerAlbum[i] == null)
                            music.append("null,");
                        else
                            music.append("\"" + musicPlayerAlbum[i] + "\",");
                        if (musicPlayerDisplay[i] == null)
                            music.append("null,");
                        else
                            music.append("\"" + musicPlayerDisplay[i] + "\",");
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
                devices.append("d" + Integer.toString(deviceFromArrayIndex(i)) + ":-1,");
            }
            for (i = 0; i < myhomeGroup.length; ++i) {
                groups.append("g" + Integer.toString(auxFromArrayIndex(i)) + ":-1,");
            }           
            for (i = 0; i < myhomeAux.length; ++i) {
                aux.append("a" + Integer.toString(auxFromArrayIndex(i)) + ":-1,");
            }
            for (i = 0; i < Configuration.CamerasURL.size(); ++i) {
                // ts is negative here, so every camera with a time stamp of 0 or more gets the
                // [0,0,0] placeholder.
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
                // The server-level placeholder is emitted for every server, even one with no
                // zones.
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
        // Empty unless a location was found; when present it already ends with its comma.
        retJSON.append(location);
        
        retJSON.append("\r\n\"logicstates\":{\"runts\":");
        retJSON.append(Long.toString(runTimeStamp));
        
        retJSON.append(",\"hamode\":");
        retJSON.append(Integer.toString(Configuration.haMode));
        
        retJSON.append(",\"hastate\":[");            
        // One boolean per server; empty when no servers are configured.
        for (i = 0; i < Configuration.openServers.size(); ++i) {
            if (i > 0) 
                retJSON.append(",");   
            retJSON.append(Boolean.toString(haActiveStateGet(i)));
        }
        retJSON.append("]");
        
        retJSON.append(",\"night\":");
        retJSON.append(Integer.toString(night));
        
        retJSON.append(",\"power\":[");
        // Server 0 is read outside the loop, so the power array always holds at least one value;
        // negative readings are sent as 0.
        long p = powerGet(0);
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
    
    // embed topology, state and configuration as JavaScript strings
    
    static String embedState() {
        try {
            StringBuffer so = new StringBuffer();
            so.append("var JSONTopoString = '");
            so.append(util.topoParser());
            so.append("';");
            so.append("\r\n");            
            
            // ts of -1 builds the placeholder state, so the null client IP never reaches the
            // location lookup.
            BufferedReader sis = new BufferedReader(new StringReader(SystemState.JSONStateGet(-1, null, false)));
            String line;
            so.append("var JSONStateString = '");
            // readLine drops the CR/LF separators so the whole state sits on one line inside a
            // single-quoted JavaScript literal.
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
        try {
            String entry;
            JarFile jar = new JarFile(new File("raldabex.jar"), false, JarFile.OPEN_READ);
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
    
    static boolean wwwFilesCheck() {
        int lasttotal = wwwFilesTotal;
        File root = new File("www");
        File systemtopo = new File("systemtopo.txt");
        try {
            if (systemtopo.isFile()) {
                long t = systemtopo.lastModified();
                // The first reading only records the time; a later different time returns true at
                // once, leaving the www scan for the next call.
                if (systemtopoTime <= 0)
                    systemtopoTime = t;
                else if (systemtopoTime != t) {
                    systemtopoTime = t;
                    return true;
                }
            }
        } catch (Exception ex) { }
        wwwScanFiles(root, null);
        // lasttotal is 0 on the first call, so the initial scan, which finds every file new,
        // reports no change. A change in file count catches deletions, which never set
        // wwwFilesChanged because old paths stay in wwwFilesTime.
        if (lasttotal != 0 && (lasttotal != wwwFilesTotal || wwwFilesChanged))
            return true;
        return false;
    }
    
    private static void wwwScanFiles(File root, File file) {           // scan the www directory to find sub-sub-dir/index.hsm file changes or deletions
        try {
            File[] fa;
            File f;
            String name;
            String path;
            int i;
            long t;
            // A null file marks the top-level call, which resets the change flag and count before
            // recursing.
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
                // Dot files are neither tracked nor counted; dot directories are still descended.
                if (!name.startsWith(".")) {
                    t = f.lastModified();
                    Long value = wwwFilesTime.get(path);
                    if (value == null || value != t) {
                        wwwFilesChanged = true;
                        wwwFilesTime.put(path, t);
                        // Same path trim as in the jar scan; only a new or changed index.hsm is
                        // parsed again.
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
        String skin = accessSkin.getProperty(path);
        // With no skin set, the path itself is used as the skin.
        return skin == null ? path : skin;
    }
    
    public static String getLanguage(String path) {
        String lang = accessLanguage.getProperty(path);
        // Defaults to "en" when no language was set for the path.
        return lang == null ? "en" : lang;
    }
    
    public static int[] getSize(String path) {
        // null when no size was set for the path.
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
