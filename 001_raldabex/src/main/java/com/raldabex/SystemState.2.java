package com.raldabex;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

class SystemState {
	private static final Executor exec 						= Executors.newCachedThreadPool();
	private static Object timeStampMonitor						= new Object();
	private static Object haSyncMonitor							= new Object();
	public static long timeStamp								= 0;
	private static long lastCurrentTimeMillis					= 0;
	private static long runTimeStamp							= 0;
	private static int daylight									= -1;	// Daylight event - 0 false, 1 true, -1 never
	private static boolean activeScenes							= false;
	private static int currentTimeUniqueIncrement				= 0;
	private static int[] myhomeDevice;
	private static long[] myhomeDeviceTime;
	private static int[] myhomeDeviceFunction;
	private static boolean[] myhomeDeviceCrossCheck;
	private static int[] myhomeGroup;
	private static long[] myhomeGroupTime;
	private static Hashtable<String, Integer> myhomeScene		= new Hashtable<String, Integer>();
	private static Hashtable<String, Long> myhomeSceneTime		= new Hashtable<String, Long>();
	private static List<Integer> timerList 						= new LinkedList<Integer>();
	private static long[] myhomeDeviceOffTimer;
	private static long[] camerasMotionBeginIndex;
	private static long[] camerasMotionEndIndex;
	private static ArrayList<LinkedList<MotionMarker>> camerasMotionMarkers;
	private static Vector<Long> haBeaconTime					= new Vector<Long>();
	private static Vector<Boolean> haActiveState				= new Vector<Boolean>();
	private static long haFilesSyncTime							= 0;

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
					// A frame's index is top dir * 1000000 + second dir * 1000 + file number, so
					// 12/345/678.jpg becomes 12345678. setMotionMarkers splits an index back into
					// a path the same way.
					if (level == 0) newEndFile = setBeginEndIndex(fa[i],(1000000L * Long.parseLong(fa[i].getName())), 1, camIndex);
					else if (level == 1) newEndFile = setBeginEndIndex(fa[i],(parentIndex + (1000L * Long.parseLong(fa[i].getName()))),2, camIndex);
					else return null;
					if (newEndFile != null) endFile = newEndFile;
				}
				else {
					try {
						String sname = fa[i].getName();
						if (sname.endsWith(".jpg")) sname = sname.substring(0,sname.length() - 4);
						long name = Long.parseLong(sname) + parentIndex;
						// A zero index means no frame has been seen yet for this camera.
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
			// Any failure while scanning ends the whole process after a 10 s pause, with exit
			// status 0.
			raldabex.errorLog("Unrecoverable error during camera recording initialization: data may be corrupted - Aborting...");
			try { Thread.sleep(10000); } catch (Exception ee) {}
			System.exit(0);
			return null;
		}
		return endFile;
	}

	private static void setMotionMarkers(int camIndex)
	{
		long t;
		long f;
		long l1, l2, l3;
		File path;
		long evTime = 0;
		long fTime = 0;
		// A marker starts where a frame's time jumps by more than 25 frame intervals from the
		// previous frame. For example, refresh 200 ms with 1 dropped frame gives 25*200*2 = 10000
		// ms. A marker also starts when 15 minutes have passed since the last marker.
		long gap = 25 * Configuration.CamerasRefreshMillis * (Configuration.CamerasRecordingDroppedFrames.elementAt(camIndex).intValue() + 1);
		for (f=camerasMotionBeginIndex[camIndex]; f<camerasMotionEndIndex[camIndex]; f++) {
			l1 = f / 1000000L;
			l2 = (f / 1000L) % 1000L;
			l3 = f % 1000L;
			path = new File("motion",Configuration.getCameraName(camIndex) + "/" + l1 + "/" + l2 + "/" + l3 + ".jpg");
			if (!path.isFile()) continue;
			t = path.lastModified();
			if ((Math.abs(t - fTime) > gap) || ((t - evTime) > (15 * 60000))) {
				camerasMotionMarkers.get(camIndex).add(new MotionMarker(f,t));
				evTime = t;
			}
			fTime = t;
		}
	}

	public static synchronized long currentTimeUnique() {
		long currentTimeMillis = System.currentTimeMillis();
		if (currentTimeMillis == lastCurrentTimeMillis) {
			currentTimeUniqueIncrement++;
			// Several calls in one millisecond get successive values. For example, calls at
			// millisecond 1700 return 1700000, 1700001, 1700002.
			return (currentTimeMillis*1000)+currentTimeUniqueIncrement;
		}
		else {
			currentTimeUniqueIncrement = 0;
			lastCurrentTimeMillis = currentTimeMillis;
			return currentTimeMillis*1000;
		}
	}
	
	public static void haActiveStateSet(int index, boolean active) {
		haActiveState.set(index, Boolean.valueOf(active));
	}
	
	public static boolean haActiveStateGet(int index) {
		// haMode 0 means every index counts as active. An index out of range reads as inactive.
		try { if (Configuration.haMode == 0) return true;
			  return haActiveState.elementAt(index).booleanValue(); }
		catch (Exception e) { return false; }
	}
	
	public static boolean haEventCommandsDisabled(int index) {
		try { if (Configuration.haMode == 0) return false;
			  // Without a master beacon, slot 0 decides for every index.
			  if (Configuration.haMasterBeacon == null)
			  	{ if (Configuration.haDisableCommandEvents && !haActiveState.elementAt(0).booleanValue()) return true;
				  else return false; }
			  else
			  	{ if (Configuration.haDisableCommandEvents && !haActiveState.elementAt(index).booleanValue()) return true;
				  else return false; } }
		catch (Exception e) { return false; }
	}
	
	public static void haBeaconTimeSet(int index) {
		haBeaconTime.set(index, System.currentTimeMillis());
	}
	
	public static long haBeaconTimeGet(int index) {
		try { return haBeaconTime.elementAt(index).longValue(); }
		catch (Exception e) { return -1; }
	}
	
	public static void haFilesChangeNotify() {
		// Only the master (haMode 1) notifies. It sends to the slave on the syslog port, and send
		// failures are ignored.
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
	
	public static void haFiles(int recursionlevel, String root, File file, Vector<Boolean> dir, Vector<String> name, Vector<Long> timestamp) {
		if (root == null) root = file.getPath();
		// The +1 also strips the separator after the root, so with root "." the path "./a/b" is
		// stored as "a/b".
		int rootskip = root.length() + 1;
		try {
			if (file.isDirectory()) {
				File[] fa = file.listFiles();
				// The root itself and empty directories are not listed.
				if (fa.length > 0 && !file.getPath().equals(root)) {
					dir.add(Boolean.valueOf(true));
					name.add(file.getPath().substring(rootskip));
					timestamp.add(Long.valueOf(file.lastModified()));
				}
				for (int i=0; i<fa.length; i++) {
					String n = fa[i].getName();
					if (n.startsWith(".")) continue;
					// logs and motion are skipped only directly under the root.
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
	
	public static void haFilesSync(boolean force) {
		// Runs only when haMode is -1. Unless forced, it runs at most once every 300000 ms (5
		// minutes).
		if (Configuration.haMode != -1) return;
		long t = System.currentTimeMillis();
		if (!force && (t < (haFilesSyncTime+300000))) return;		
		haFilesSyncTime = t;
		boolean changed = false;
		BufferedReader reader;
		Vector<Boolean> dirLocal = new Vector<Boolean>();
		Vector<String> nameLocal = new Vector<String>();
		Vector<Long> timestampLocal = new Vector<Long>();
		Vector<Boolean> dirRemote = new Vector<Boolean>();
		Vector<String> nameRemote = new Vector<String>();
		Vector<Long> timestampRemote = new Vector<Long>();
		synchronized (haSyncMonitor) {
		try {
			haFiles(0, null, new File("."), dirLocal, nameLocal, timestampLocal);
			URL hafileslist = new URL("http", Configuration.haMasterIP.getHostAddress(), Configuration.HTTPServerPort, "/x/hafileslist");
			URLConnection uc = hafileslist.openConnection();
			uc.setConnectTimeout(3000);
			uc.setReadTimeout(3000);
			reader = new BufferedReader(new InputStreamReader(uc.getInputStream()));
			long remoteRunTs = Long.parseLong(reader.readLine());
			String line;
			Boolean commit = false;
			line = reader.readLine();
			// Reading stops at the first empty line or at end of stream. Remote lines are "<D or
			// other><timestamp> <name>". The first line holds the master's run timestamp.
			while (line != null && line.length() > 0) {
				if (line.equals("*0 ***END***")) { commit = true; }
				else {
					int i = line.indexOf(' ');
					dirRemote.add(Boolean.valueOf(line.charAt(0) == 'D'));
					timestampRemote.add(Long.valueOf(Long.parseLong(line.substring(1,i))));
					nameRemote.add(line.substring(i+1)); }
				line = reader.readLine();
			}
			reader.close();
			// Changes are applied only if the end marker arrived, so a cut-off listing changes
			// nothing locally.
			if (commit) {
				for (int i=0; i<nameRemote.size(); i++) {
					String name = nameRemote.elementAt(i);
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
					File f = new File(name);
					f.delete();
					changed = true;
				}
				if (changed) {
					raldabex.messageLog("haFilesSync - files synchronized from master");
				}
			}
		} catch (Exception e) {}
		} // synchronized
	}
	
	private static boolean isWithinBaseDir(String name) {
		try {
			String base = new File(".").getCanonicalPath();
			if (!base.endsWith(File.separator)) base = base + File.separator;
			return new File(name).getCanonicalPath().startsWith(base);
		} catch (Exception e) {
			return false;
		}
	}
	
	private static boolean haRemoteFileLoadUpdate(String name, long timestamp) {
		boolean authfile = false;
		try {
			// These top level names are never copied from the master. access.ini is copied and
			// then reloaded.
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
					raldabex.messageLog("haRemoteFileLoadUpdate - Loading file from master [" + name + "]");
					// timers.data is not written to disk. Each entry is applied through
					// userTimerSet, with mode 1 meaning enabled.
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
			int contentLength = uc.getContentLength();
			// An unknown length (-1) or an empty file is treated as a read error, and nothing is
			// written.
			if (contentLength > 0) {
				InputStream bin = new BufferedInputStream(uc.getInputStream(), contentLength);			
				byte[] data = new byte[contentLength];
				// Read the file in a loop until all data has been received or an exception is thrown
				int off = 0, r;
				while (off < contentLength) {
					r = bin.read(data, off, data.length - off);
					// If the stream ends early, the local file is left untouched.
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
		raldabex.errorLog("haRemoteFileLoadUpdate - Exception reading file from master [" + name + "]");
		return false;
	}
	
	public static void daylightSet(boolean day) {
		// The first call only records the state. Later calls fire DAY or NIGHT on a pool thread,
		// and only when the state changes.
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

	private static int deviceToArrayIndex(int device) { 
		if (Configuration.openServersAddressAdvanced) {
			int apl = device % 10000;
			// Packs the advanced address into 256 slots per top group with 16 per middle digit.
			// For example 20305 gives 2*256 + 3*16 + 5 = 565, and deviceFromArrayIndex turns 565
			// back into 20305. The round trip holds only while both lower parts are below 16.
			return (device / 10000) * 256 + (apl / 100) * 16 + apl % 100;
		}
		else {
			// For example 1234 gives 12*256 + 34 = 3106, and 3106 maps back to 1234. The round
			// trip holds only while device % 100 is below 256.
			return (device / 100) * 256 + device % 100;
		}
	}
	
	private static int deviceFromArrayIndex(int index) { 
		if (Configuration.openServersAddressAdvanced) {
			int apl = index % 256;
			return (index / 256) * 10000 + (apl / 16) * 100 + apl % 16;
		}
		else {
			return (index / 256) * 100 + index % 256;
		}
	}
	
	private static int auxToArrayIndex(int aux) { 
		if (Configuration.openServersAddressAdvanced) {
			return (aux / 10000) * 256 + aux % 10000;
		}
		else {
			return (aux / 10) * 256 + aux % 10;
		}
	}
	
	private static int auxFromArrayIndex(int index) { 
		if (Configuration.openServersAddressAdvanced) {
			return (index / 256) * 10000 + index % 256;
		}
		else {
			return (index / 256) * 10 + index % 256;
		}
	}
	
	private static int tempToArrayIndex(int zone) { 
		if (Configuration.openServersAddressAdvanced) {
			return (zone / 10000) * 256 + zone % 10000;
		}
		else {
			return (zone / 100) * 256 + zone % 100;
		}
	}
	
	private static int tempFromArrayIndex(int index) { 
		if (Configuration.openServersAddressAdvanced) {
			return (index / 256) * 10000 + index % 256;
		}
		else {
			return (index / 256) * 100 + index % 256;
		}
	}
	
	private static void deviceEventsExec(int function, final int device, int state1, int state2) {
		StringBuffer sb = new StringBuffer();
		if (function == 1) {
			// A negative device is a group, and the event name carries its absolute number, so -3
			// gives "LIGHTGROUP3". Functions other than 1 and 2 give an empty event name.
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
	
	public static void deviceSet(boolean check, final int function, final int device, final int state) { 
		int addr, oldstate = -1, i;
		boolean changed = false;
		long now = System.currentTimeMillis() * 1000;
		synchronized (timeStampMonitor) {
			// timeStamp advances on every call, even when the state does not change.
			timeStamp = SystemState.currentTimeUnique();
			if (device > 0) { 
				addr = deviceToArrayIndex(device);
				// A function of -1 keeps the stored function and raises no named events.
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
								// A preset holds minus the seconds, so this turns it into an
								// absolute deadline: a preset of -30 gives now + 30000 ms.
								myhomeDeviceOffTimer[addr] = System.currentTimeMillis() - ((myhomeDeviceOffTimer[addr]) * 1000);
							}
						}
					}
				}
			}
			else if (device < 0) {
				// The device is negative here, and Java division keeps the sign, so addr is
				// negative too. For example -23 gives -2*256 - 3 = -515, which is used as slot
				// 515.
				addr = auxToArrayIndex(device); 
				if (myhomeGroup[-addr] != state) { 
					oldstate = myhomeGroup[-addr];
					myhomeGroup[-addr] = state; 
					myhomeGroupTime[-addr] = timeStamp;
					changed = true;
				}
			}
			if (changed && activeScenes) {
				boolean b = false;
				String k;
				for (Enumeration<String> e = myhomeScene.keys(); e.hasMoreElements();) {
					k = e.nextElement();
					if (myhomeScene.get(k).intValue() == 1) {
						// now and the scene times are in microseconds (milliseconds * 1000), so
						// 50000000 is 50 seconds.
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
			// Wakes threads waiting on timeStampMonitor for a state change.
			if (changed) timeStampMonitor.notifyAll();
		}
		// User callbacks and events run on pool threads after the monitor is released.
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
	
	public static void deviceOffTimerSet(int device, int seconds) {
		if (device > 0) {
			int addr = deviceToArrayIndex(device);
			synchronized(timerList) {
				// A timer is started only when no timer is running or preset (slot is 0). The
				// stored value is the deadline in milliseconds.
				if (myhomeDeviceOffTimer[addr] == 0) {
					myhomeDeviceOffTimer[addr] = System.currentTimeMillis() + (seconds * 1000);
					timerList.add(Integer.valueOf(device));
				}
			}
		}
	}
	
	public static void deviceOffTimerPreset(int device, int seconds) {
		if (device > 0) {
			int addr = deviceToArrayIndex(device);
			synchronized(timerList) {
				// A negative value marks a preset that starts when the device next turns on.
				if (myhomeDeviceOffTimer[addr] == 0) { myhomeDeviceOffTimer[addr] = -seconds; }
			}
		}
	}
}
