package com.raldabex;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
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

/**
 * Static holder of per-camera state; every array is indexed by the camera index from
 * Configuration.getCameraIndex. The camerasData array object is the lock for frames, reports,
 * enable flags and trigger state, thumbsData guards thumbnails, camerasMotionMonitor guards each
 * camera's recording files, and timeStampMonitor guards timeStamp. A data time of 0 means no
 * usable frame.
 */
class SystemState {
	
	// Executor used to fire user events
	private static final Executor exec = Executors.newCachedThreadPool();
	// Monitor for timestamp modification and access
	private static Object timeStampMonitor = new Object();
	// Timestamp of last update of device, external or system variables, unique timestamp
	public static long timeStamp = 0;

	// Cameras
	// Actual frame - JPG buffer
	private static byte[][] camerasData;
	// Actual frame - Last update timestamp
	private static long[] camerasDataTime;
	// Actual frame - Report
	private static String[] camerasReport;
	// Actual frame - Content type
	private static String[] camerasContentType;
	// Actual frame - Width in pixels
	private static int[] camerasDataWidth;
	// Actual frame - Height in pixels
	private static int[] camerasDataHeight;
	// Rotate radians
	private static double[] camerasRotateRadians;
	// Enabled flag
	private static boolean[] camerasEnabled;
	// Monitor for camera recording buffers
	private static Object[] camerasMotionMonitor;
	// Recording buffer / stream beginning index
	private static long[] camerasMotionBeginIndex;
	// Recording buffer / stream end index
	private static long[] camerasMotionEndIndex;
	// Recording timestamp of, last anny kind of change on the buffer
	private static long[] camerasMotionTime;
	// Recording timestamp of last trigger
	private static long[] camerasMotionTriggerTime;
	// Recording trigger duration: 0 -> stop, -1 -> disabled, > 0 -> recording in progress
	private static long[] camerasMotionTriggerDuration;
	// Flag to indicate that MotionMarker ArrayLists are properly initialized
	private static boolean camerasMotionMarkersInitialized = false; 
	// MotionMarker array lists: 1 per camera
	private static ArrayList<LinkedList<MotionMarker>> camerasMotionMarkers;
	// Time of last update of motion markers buffer
	private static long[] camerasMotionMarkTime;
	// Time of last grab of actual data
	private static long[] camerasGetTime;
	// Last update timestamp of actual data values
	private static long[] camerasTime;

	// Cameras thumb
	// Actual thumb - JPG small resolution buffer
	private static byte[][] thumbsData;
	// Actual thumb - Last update timestamp
	private static long[] thumbsDataTime;
	// Actual thumb - Width in pixels
	private static int[] thumbsDataWidth;
	// Actual thumb - Content type
	private static String[] thumbsContentType;
	// Time of last grab of actual thumbnails
	private static long[] thumbsGetTime;

	// Hashtable to cache large built images: key (cameraid:widthxheight)
	private static Hashtable<String, CameraCache> camerasCache = new Hashtable<String, CameraCache>();

	
	
	// Set or replace actual camera frame and timestamp
	public static void cameraSet(byte[] data, String contentType, int camera) {
		// Frames arriving while the camera is disabled are dropped. The reference is stored as
		// given, and the arrival time is what readers test.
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
		// Readers test the time, not the buffer, so setting it to 0 is what makes the frame
		// unavailable.
		synchronized (camerasData) {
			camerasData[camera] = null;
			camerasDataTime[camera] = 0;
		}
	}

	// Set or replace text associated with frame
	public static void cameraReportSet(String data, int camera) {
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
		
		byte[] data;
		long frametime = 0;
		
		// Get requested frame size and automatically define a subsample value
		CAMObject camo = camoGet(camera);
		boolean source; 
		int subsample,sourcewitdth;
		boolean vptz;
		// Virtual PTZ always reads the full frame without subsampling, because the vptz_sx/sy crop
		// coordinates are in full-resolution pixels.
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
					int deltaframe = Math.abs(width-camerasDataWidth[camera]);
					int deltathumb = Math.abs(width-thumbsDataWidth[camera]);
					// On a tie the thumbnail wins, as it is the smaller buffer to decode.
					source = deltathumb<=deltaframe;
				}
				sourcewitdth = source? thumbsDataWidth[camera]:camerasDataWidth[camera];
				// Subsampling applies only when the source is more than 2.5 times wider than
				// requested. For example, a 1920 source for a 320 request gives round(6.0) = 6,
				// while an 800 request (2000 > 1920) keeps 1.
				if(width*2.5<sourcewitdth) subsample = (int)Math.round((double)sourcewitdth/(double)width);
				else subsample = 1;
			}
		}
		boolean rotate = camerasRotateRadians[camera]!=0;

		if(source) {
			synchronized (thumbsData) {
				frametime =  thumbsDataTime[camera];
				// The time and the buffer are read under the same lock, so a frame cleared or
				// replaced concurrently is never paired with the wrong time. The copy is what gets
				// decoded.
				if (frametime>0) data = thumbsData[camera].clone();
				else data = null;
			}
			// This feeds thumbSkip and cameraSkip: a source nobody reads for 60 s reports that it
			// can be skipped.
			thumbsGetTime[camera] = System.currentTimeMillis();
		} else {
			synchronized (camerasData) {
				frametime =  camerasDataTime[camera];
				if (frametime>0) data = camerasData[camera].clone();
				else data = null;
			}
			camerasGetTime[camera] = System.currentTimeMillis();
		}
		
		// An unmodified frame is returned as the stored bytes. Only rotated, subsampled or PTZ
		// frames are decoded and re-encoded.
		if(data!=null) {
			
			String mod;
			// The caption is the frame's own arrival time, plus the report text when it is not
			// empty.
			if(camerasReport[camera].length()>0) mod = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date(frametime)) + " " + camerasReport[camera]; 
			else mod = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date(frametime));
			
			// Analyze whether to perform manipulations and scaling on frame
			if(!rotate && subsample<=1 && !vptz) return new CameraFrame(data,mod,camerasContentType[camera]);
			else {
				// Timestamp and requested a MODIFY FRAME ACTION
				try {
					// Read, manipulate and output sub-sampled image
					ImageReader reader = (ImageReader)ImageIO.getImageReadersByFormatName("jpg").next();
					ImageInputStream iis = ImageIO.createImageInputStream(new ByteArrayInputStream(data));
					reader.setInput(iis, true);
					ImageReadParam readp = reader.getDefaultReadParam();
					// Subsampling during decode reads only every Nth pixel, so the full-size image
					// is never built.
					if(subsample>1) readp.setSourceSubsampling(subsample,subsample,0,0);
					BufferedImage image;
					BufferedImage source1 = reader.read(0,readp);
					if(rotate) {
						// For PTZ the rotated canvas keeps the full frame size so the crop
						// coordinates still match it. Otherwise it is the requested size.
						int w = vptz?camerasDataWidth[camera]:width, h = vptz?camerasDataHeight[camera]:height;
						BufferedImage rotated = new BufferedImage(w,h,BufferedImage.TYPE_INT_RGB);
						Graphics2D gr = rotated.createGraphics();
						gr.setRenderingHint(RenderingHints.KEY_INTERPOLATION,RenderingHints.VALUE_INTERPOLATION_BICUBIC);
						gr.rotate(camerasRotateRadians[camera],w/2,h/2);
						gr.drawImage(source1,0,0,w,h,null);
						image = rotated;
					} else image = source1;

					if(vptz) {
						BufferedImage ptz = new BufferedImage(width,height,BufferedImage.TYPE_INT_RGB);
						Graphics2D gr = ptz.createGraphics();
						gr.setRenderingHint(RenderingHints.KEY_INTERPOLATION,RenderingHints.VALUE_INTERPOLATION_BICUBIC);
						// This copies the crop rectangle of the full frame onto the requested
						// output size.
						gr.drawImage(image, 0, 0, width-1, height-1, camo.vptz_sx1,  camo.vptz_sy1, camo.vptz_sx2, camo.vptz_sy2, null);
						image = ptz;
					}
					ImageWriter writer = (ImageWriter)ImageIO.getImageWritersByFormatName("jpg").next(); 
					ByteArrayOutputStream imgout = new ByteArrayOutputStream();
					ImageOutputStream ios = ImageIO.createImageOutputStream(imgout);
					writer.setOutput(ios);
					ImageWriteParam writep = writer.getDefaultWriteParam();
					writep.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
					// The configured quality is used only for images this class re-encodes.
					writep.setCompressionQuality(Configuration.CamerasResizedQuality);
					writer.write(null,new IIOImage(image,null,null),writep);
					iis.close();
					ios.close();
					return new CameraFrame(imgout.toByteArray(),mod,camerasContentType[camera]);
				} catch(Exception e) {				}
			}
		} else {
			try { 
				// With no frame available, a black JPEG of the requested size is returned with an
				// empty caption.
				BufferedImage image = new BufferedImage(width,height,BufferedImage.TYPE_INT_RGB);
				ImageWriter writer = (ImageWriter)ImageIO.getImageWritersByFormatName("jpg").next(); 
				ByteArrayOutputStream imgout = new ByteArrayOutputStream();
				ImageOutputStream ios = ImageIO.createImageOutputStream(imgout);
				writer.setOutput(ios);
				writer.write(image);
				ios.close();
				return new CameraFrame(imgout.toByteArray(),"",camerasContentType[camera]);

			} catch(Exception e) { }
		}
		
		// This is reached only when decoding or encoding throws.
		return null;
		
	}
	
	// Return a camera mosaic
	public static CameraFrame cameraGridGet(int gridIndex, int width, int height) {
		
		byte[] data;
		String mod = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
		
		try {
			
			if(Configuration.CameraGrid[gridIndex]==null) return null;

			// The grid resolution only lowers the request. A configured width of 640 with a
			// request of 1280 gives 640, and 0 means no limit. The cache key uses the reduced
			// size.
			if(Configuration.CameraGridResolutionX[gridIndex]>0 && Configuration.CameraGridResolutionX[gridIndex]<width) width = Configuration.CameraGridResolutionX[gridIndex];
			if(Configuration.CameraGridResolutionY[gridIndex]>0 && Configuration.CameraGridResolutionY[gridIndex]<height) height = Configuration.CameraGridResolutionY[gridIndex];

			// Try to read image from cache
			if((data=cameraCacheGetAndPreset(-(gridIndex+1),width,height))!=null) return new CameraFrame(data,mod,"image/jpeg");

			// Build a new image
			int framewidth = width/Configuration.CameraGrid[gridIndex][0].length;
			// Cell sizes use integer division and the column count of row 0. For example, 1000 px
			// over 3 columns gives 333 px cells with 1 px left black on the right.
			int frameheight = height/Configuration.CameraGrid[gridIndex].length;
			BufferedImage gridImage = new BufferedImage(width,height,BufferedImage.TYPE_INT_RGB);
			Graphics2D grid = gridImage.createGraphics();
			grid.setRenderingHint(RenderingHints.KEY_INTERPOLATION,RenderingHints.VALUE_INTERPOLATION_BICUBIC);
			for(int r=0 ; r<Configuration.CameraGrid[gridIndex].length ; r++ ) {
				for(int c=0 ; c<Configuration.CameraGrid[gridIndex][r].length ; c++ ) {
					int cami = Configuration.CameraGrid[gridIndex][r][c];
					// Negative entries are empty cells and stay black. Any cell whose read fails
					// also stays black.
					if(cami>=0) {
						boolean source; 
						int subsample,sourcewitdth;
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
						
						if(data!=null) {
							try {
								ImageReader reader = (ImageReader)ImageIO.getImageReadersByFormatName("jpg").next();
								ImageInputStream iis = ImageIO.createImageInputStream(new ByteArrayInputStream(data));
								reader.setInput(iis, true);
								ImageReadParam readp = reader.getDefaultReadParam();
								if(subsample>1) readp.setSourceSubsampling(subsample,subsample,0,0);
								BufferedImage frame = reader.read(0,readp);
								AffineTransform at;
								if(rotate) {
									double w = frame.getWidth();
									double h = frame.getHeight();
									at = new AffineTransform();
									// The transforms apply to the image in reverse order: rotate
									// about the image centre, scale to the cell, then move to the
									// cell origin.
									at.setToTranslation(c*framewidth,r*frameheight);
									at.scale(framewidth/w,frameheight/h);
									at.rotate(camerasRotateRadians[cami],w/2,h/2);
									// The clip keeps a rotated frame from painting over
									// neighbouring cells.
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
			
			ImageWriter writer = (ImageWriter)ImageIO.getImageWritersByFormatName("jpg").next(); 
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
		
		// When building throws, nothing is cached. Callers waiting on the preset wake after at
		// most 10 s and then rebuild.
		return null;
	}

	/**
	 * Grids use negative ids, -(gridIndex+1), so grid 0 is -1 and never shares a key with a
	 * camera. A null result means the caller must build the image and store it with
	 * cameraCacheSet. A preset entry is stored first so that concurrent callers wait for it
	 * instead of building too.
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
						// A preset newer than the stored data and under 10 s old means another
						// caller is building, so this caller waits for cameraCacheSet's notifyAll.
						wait = true;
						camerasCache.wait(10000);
					} else if(wait && frame.preset<frame.timestamp) {
						// Cached data is returned only to a caller that waited for it.
						return frame.data;
					} else {
						// A caller that did not wait, or whose preset expired, replaces the entry
						// and rebuilds.
						camerasCache.put(k,new CameraCache());
						return null;
					}
				}	
			} 
		} catch(Exception e) { }
		return null;
	}
	
	/**
	 * Storing the data wakes every caller waiting in cameraCacheGetAndPreset. The data is returned
	 * so the caller can wrap it directly, and null is returned only if storing throws.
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
		// Entries whose timestamp is older than one refresh period are removed.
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
		synchronized (camerasData) {
			// This is true when no client has fetched this camera's frame for more than 60 s.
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
		if(time>0) {
			synchronized(camerasData) {
				if(camerasMotionTriggerDuration[camera]<=0) return false;
				else { 
					// Recording continues for the trigger duration plus the buffer length in
					// frames times the refresh period. For example, 10000 ms + 20 × 500 ms keeps
					// it true until 20000 ms after the trigger. Once that expires, the state is
					// switched to stopped (0), so this status check also changes state.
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
		
		String mode;
		// The ignore window below multiplies seconds by 1000 in int, so values above 2147483
		// overflow.
		long now = System.currentTimeMillis();
		
		// Ignore dropped frames during the triggered recording time
		if(full) Configuration.CamerasRecordingDroppedFramesIgnoreTime.set(camera,now+seconds*1000);
		
		synchronized(camerasData) {
			// A disabled camera (-1) keeps its state, but the trigger is still logged and the
			// event is still fired.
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
		// The user handler and the events run on the pool, so the caller never blocks on them.
		// eventsExec runs even when the user handler throws. The event name is "camera:zone" when
		// a zone is given.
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
		synchronized(camerasData) {
			// This locks the same monitor the inner call locks again, which is allowed because
			// Java monitors are reentrant. An unknown name is only logged.
			try { cameraRecTrigger(cameraName,null,Configuration.getCameraIndex(cameraName),source,seconds,full); }
			catch(Exception e) { raldabex.errorLog("cameraMotionTrigger - Camera name error: ["+cameraName+"]"); }
		}
	}
	
	// Set camera recording mode, "true" enabling/reset recording from "disabled" state
	public static void cameraRecMode(String cameraName,boolean enabled) {
		synchronized(camerasData) {
			try {
				int camera = Configuration.getCameraIndex(cameraName);
				if(enabled) {
					// Enabling also stops any recording in progress.
					camerasMotionTriggerTime[camera] = 0;
					camerasMotionTriggerDuration[camera] = 0;
				} else {
					camerasMotionTriggerTime[camera] = 0;
					// -1 makes cameraRecTrigger ignore triggers until the mode is enabled again.
					camerasMotionTriggerDuration[camera] = -1;
				}
			}
			catch(Exception e) { raldabex.errorLog("cameraRecMode - Camera name error: ["+cameraName+"]"); }
		}
	}

	// Enable/disable camera
	public static void cameraMode(String cameraName,boolean on) {
		synchronized(camerasData) {
			try {
				int camera = Configuration.getCameraIndex(cameraName);
				camerasEnabled[camera] = on;
				// Clearing the time makes readers treat the stored frame as absent while the
				// buffer itself is kept.
				if(!on) camerasDataTime[camera] = 0;
			}
			catch(Exception e) { raldabex.errorLog("cameraMode - Camera name error: ["+cameraName+"]"); }
		}
	}
	
	// Set or replace actual camera motion frame for a trigger and timestamp
	public static boolean cameraRecSet(byte[] data, long timestamp, int camera) {

		try {

			// No save if disk full
			if (!cameraAvailableSpace(false)) {
				// The free-space check is done before taking the per-camera lock.
				raldabex.errorLog("cameraRecSet - Camera recording skipped - Disk full");
				return false;
			}

			// Time gap after which a new motion marker is added
			String cameraName = Configuration.Cameras.elementAt(camera);
			// For example, a refresh of 200 ms with 1 dropped frame allowed gives 25 × 200 × 2 =
			// 10000 ms.
			long gap = 25*Configuration.CamerasRefreshMillis*(Configuration.CamerasRecordingDroppedFrames.elementAt(camera)+1);

			// This serialises index allocation and file writing for one camera.
			synchronized(camerasMotionMonitor[camera]) {

				// Compute new file index
				long newIndex = camerasMotionEndIndex[camera]+1;
				// The index is split into three levels of up to 1000 entries each. For example,
				// 1234567 becomes motion/<camera>/1/234/567.jpg.
				long l1 = newIndex/1000000;
				long l2 = (newIndex/1000)%1000; 
				long l3 = newIndex%1000;

				// Update directory tree and write file
				File proot = new File("motion");
				// Directories and files are made writable by all users.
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
				// The file's modification time is set to the frame timestamp rather than the write
				// time.
				pathname.setLastModified(timestamp);

				// Update motion markers buffer
				if((timestamp-camerasMotionTime[camera]/1000) > gap || (timestamp-camerasMotionMarkTime[camera] )>900000) {
					// A marker is added after a gap in recording, or at least every 900000 ms (15
					// min) of continuous recording.
					camerasMotionMarkers.get(camera).add(new MotionMarker(newIndex,timestamp));
					camerasMotionMarkTime[camera] = timestamp; 
				}

				// Update recording status
				synchronized(timeStampMonitor) {
					timeStamp = currentTimeUnique();
					// A begin index of 0 means the buffer is empty, so only the first stored frame
					// sets it. The indexes are updated only after the file is written, so an I/O
					// failure leaves them unchanged.
					if(camerasMotionBeginIndex[camera]==0) camerasMotionBeginIndex[camera] = newIndex;
					camerasMotionEndIndex[camera] = newIndex;
					camerasMotionTime[camera] = timeStamp;
					camerasTime[camera] = timeStamp;
					// This wakes all threads waiting on timeStampMonitor for a change to the
					// global timestamp.
					timeStampMonitor.notifyAll();
				}

			}
		} catch (Exception e) {	return false; }
		
		return true;
		
	}

}
