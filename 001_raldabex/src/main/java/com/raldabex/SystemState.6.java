package com.raldabex;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

class SystemState {

	// Generic dispatcher for far raldabex - user code interactions
	private static final Executor exec = Executors.newCachedThreadPool();
	
	// Queue file timestamp support
	private static Object timeStampMonitor = new Object();// Semaphore to exclusively access all timestamps data 
	/**
	 * Written only inside timeStampMonitor from currentTimeUnique, followed by notifyAll so that
	 * waiters see each change.
	 */
	public static long timeStamp = 0;				    // Master HA Notification timestamp (common to all HA tasks)
		
	// Cameras monitor data
	private static String[] camerasContentType;			// List of cameras contents type
	private static int[] camerasDataWidth;				// List of cameras frame widths 
	private static double[] camerasRotateRadians;		// List of camera frame rotation in radians (0 = no need to rotate)
	private static Object[] camerasMotionMonitor;		// Semaphores to exclusively access all cameras motion data
	private static long[] camerasMotionBeginIndex;		// List of motion event starting frames identifier
	private static long[] camerasMotionEndIndex;		// List of motion event ending frames identifier
	private static ArrayList<LinkedList<MotionMarker>> camerasMotionMarkers;	// Where motion alerts will be stored
	private static long[] camerasTime;						// List of camera timestamps
	
	// Remote clients monitor data (location and timers)
	private static Vector<Long> locationMAC = new Vector<Long>();			// List of clients phisical addresses
	/**
	 * locationMAC, locationIP, locationZoneId and locationZoneTime are parallel lists. Entry i of
	 * each belongs to the same client, so they are only changed under timeStampMonitor.
	 */
	private static Vector<InetAddress> locationIP = new Vector<InetAddress>();	// List of clients most resent IP addresses
	private static Vector<Integer> locationZoneId = new Vector<Integer>();		// List of clients most recent zone detection
	private static Vector<Long> locationZoneTime = new Vector<Long>();		// List of client time table for last zone search
	/**
	 * Keyed by timer name. Adding a timer with an existing name replaces the old one.
	 */
	private static Hashtable<String,RaldabexTimer> userTimers = new Hashtable<String,RaldabexTimer>();	// User timer list
	
	// CAMERAS MONITOR LOGIC
	// Camera frames
	//
	public static CameraFrame cameraRecGet(int camera, long frame, int width, int height) {
		// Returns null when the frame file is missing or on any read or encode error. A width of 0
		// means full size.
		BufferedImage image = null;
		// Compute resize factor
		int factor = 1;
		if (width == 0) {
			factor = 1;
		}
		else if (width*1.5 < camerasDataWidth[camera]) {
			factor = (int)Math.round((double)camerasDataWidth[camera]/(double)width);
		}
		// Compute rotate
		boolean rotate = (camerasRotateRadians[camera]==0) ? false : true;
		try {
			// Frames are stored three levels deep by splitting the index into groups of three
			// digits. For example, frame 12345678 is stored as motion/<camera>/12/345/678.jpg.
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
					ImageReader reader = (ImageReader)ImageIO.getImageReadersByFormatName("jpg").next();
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
						// The rotated output uses the caller's width and height, and the
						// subsampled image is scaled to fill it.
						BufferedImage rotated = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
						Graphics2D gr = rotated.createGraphics();    
						gr.setRenderingHint(RenderingHints.KEY_INTERPOLATION,RenderingHints.VALUE_INTERPOLATION_BICUBIC);
						// Rotates around the image center
						gr.rotate(camerasRotateRadians[camera], width/2, height/2);
						gr.drawImage(image, 0, 0, width, height, null);
						image = rotated;
					}
					// Re-encode the resulting image as JPEG
					ImageWriter writer = (ImageWriter)ImageIO.getImageWritersByFormatName("jpg").next();
					ByteArrayOutputStream imgout = new ByteArrayOutputStream();
					ImageOutputStream ios = ImageIO.createImageOutputStream(imgout);
					writer.setOutput(ios);
					ImageWriteParam iwp  = writer.getDefaultWriteParam();
					iwp.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
					iwp.setCompressionQuality(Configuration.CamerasResizedQuality);
					writer.write(null, new IIOImage(image, null, null), iwp);
					iis.close();
					ios.close();
					return new CameraFrame(imgout.toByteArray(), date, camerasContentType[camera]);
				}
				// Return full frame
				return new CameraFrame(dataRec, date, "image/jpeg");
			}
		}
		catch (Exception e) {
		}
		return null;
	}

	public static long cameraRecGetIndex(int camera, int t) {
		// Compute the index of what is being shown at an arbitrary time ago the last frame
		long deltaIndex = Math.round(((double)t*1000) / (Configuration.CamerasRefreshMillis*(Configuration.CamerasRecordingDroppedFrames.elementAt(camera)+1)));
		// Return new index
		return camerasMotionEndIndex[camera]-deltaIndex;
	}
	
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
			// Walks from newest to oldest, skipping the newest seq markers and keeping at most
			// maxa (0 means no limit). With size 10, seq 2 and maxa 3, this returns indexes 7, 6
			// and 5. "size" always reports the total marker count.
			for (int i=top-seq; i>=0; i--) {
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
	
	public static void cameraFlushAgedFrames() {
		boolean spaceOK = cameraAvailableSpace(true);
		for (int c=0; c<Configuration.Cameras.size(); c++) {
			long expindex = camerasMotionEndIndex[c];
			long begindex = camerasMotionBeginIndex[c];
			// CamerasMaxAge is in seconds. Casting to long before multiplying avoids int overflow.
			long exp = System.currentTimeMillis()-(1000*(long)Configuration.CamerasMaxAge.elementAt(c));
			// A begin index of 0 means nothing has been recorded. When begin is greater than end,
			// there are no frames to flush.
			if (begindex > 0 && begindex <= expindex) {
				if (spaceOK) {
					// Skip exactly in which frame we have aged frames in this files directory
					for (long i=begindex; i<=expindex; i++) {
						long dir1 = i/1000000;
						long dir2 = (i/1000)%1000;
						long dir3 = i%1000;
						File f = new File("motion",Configuration.getCameraName(c)+"/"+dir1+"/"+dir2+"/"+dir3+".jpg");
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
					raldabex.errorLog("cameraFlushAgedFrames -  Early delete ["+Configuration.getCameraName(c)+"] frames - Disk full");
				}
				// Notify queue in case something has changed
				if (expindex > 0 && begindex != expindex+1) {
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
						// On an empty list, getFirst throws, and the catch below ends the loop.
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

	public static void userTimerAdd(String name, String[] devices) {
		RaldabexTimer t = new RaldabexTimer(name,devices);
		userTimers.put(name, t);
	}
	public static void userTimerStoreAll() throws Exception {
		Properties p = new Properties();
		Enumeration<RaldabexTimer> e = userTimers.elements();
		while (e.hasMoreElements()) {
			RaldabexTimer ht = e.nextElement();
			p.setProperty(ht.getName(), ht.toString());
		}
		// Every timer is saved as a property keyed by its name, replacing the whole file each
		// time.
		try (FileOutputStream out = new FileOutputStream("timers.data")) {
			p.store(out, "Generated by RALDABEX 2.10.0 Build 0069");
		}
		haFilesChangeNotify();
	}
	
	public static int userTimerSet(String name, int h, int m, int d, String curStringBoolFormat) {
		boolean[] da = {true,true,true,true,true,true,true};
		try {
			synchronized(timeStampMonitor) {
				timeStamp = SystemState.currentTimeUnique();
				// An unknown name leaves ht null, and the resulting exception makes the method
				// return 0.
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
	
	public static int userTimerSetMode(String name, boolean mode) {
		try {
			synchronized(timeStampMonitor) {
				RaldabexTimer ht = userTimers.get(name);
				timeStamp = SystemState.currentTimeUnique();
				// Turning off a timer that is currently active first clears its state, notifies
				// user code and resets its devices. It then queues the TIMER event on the
				// executor, so the event does not run while timeStampMonitor is held.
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
	
	public static int userTimerSetState(String name, boolean state) {
		RaldabexTimer ht = userTimers.get(name); 
		// Device commands go out before the lock is taken. If they fail, the method returns 0 and
		// the stored state is left unchanged.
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
		// The state change is not written to timers.data; only mode and schedule changes call
		// userTimerStoreAll.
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
	
	public static Vector<String> userTimersDue(int dow, int h, int m) {
		// Returns null both when nothing is due and on any exception.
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
					// Calendar constants are mapped so that da[0] is Monday and da[6] is Sunday.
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
						// Minutes of the day, wrapping at 1440. A start of 23:30 with a 60-minute
						// duration gives t1=1410 and t2=30, so the timer is due when T>=1410 or
						// T<30. When t1 equals t2, the timer is never due.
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
	 * Uses the complement of the userTimersDue window and ignores mode and day. Only timers
	 * currently in the active state are considered.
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
	 * "dN" switches device N on, and "dN.S" sends state S, which must be 1 or 2. "mpN" powers on
	 * and plays player N. The method stops at the first failure or unknown format, so devices
	 * before it have already been commanded. A null or empty device list returns 1.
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
	 * Uses the same device formats as activation but sends state 0 or power-off. Here the suffix
	 * after '.' is not checked.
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
						// Until the client's IP is known, the zone is recorded but no event fires
						// and no timestamp is taken.
						if (ip != null) {
							updateTime = true;
							// Fire location event (user)
							final long mac = clientMAC;
							final String macstring = util.printMacAddress(clientMAC);
							final int zoneId = (associated?zone:-1);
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
		int zone = -1;
		// Do not process signals if no location is defined, anyway
		if (Configuration.Locations.size() == 0) {
			return;
		}
		// Check trusted IP
		long clientTrustedIp = Access.checkTrustedIP(IP);
		// Only IPs for which checkTrustedIP returns 0, and whose MAC resolves to a value of 0 or
		// more, are tracked.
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

}
