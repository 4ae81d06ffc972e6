/*
 * Builds an AVI video from a camera's recorded JPEG frames on a background thread and reports
 * progress through shared static state. createVideoFromRecFrames first stops any running job. It
 * then decodes the first frame to get the picture size, records the request and start time, and
 * hands the frame loop to a cached thread pool. progressStatus is 0 when idle or done, 1 to 100
 * while running, and -1 after a failure, timeout or stop.
 */
package com.raldabex;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Iterator;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * @hidden
 */
public class VideoGenerator {
	private static final Executor exec = java.util.concurrent.Executors.newCachedThreadPool();
	/**
	 * Ten minutes: a task still encoding this long after generationStartTime stops with status -1.
	 */
	private static final int GENERATIONTIMEOUTMILLIS = 600000;
	private static volatile long generationStartTime = 0;
	private static volatile int progressStatus = 0;
	private static volatile boolean killSwitch = false;
	private static String requestId = "";
	
	/**
	 * Create video from recorded frames
	 * @param camid  Camera index
	 * @param framestart  First frame to include in the video
	 * @param frameend  Last frame to include in the video
	 */
	public static synchronized void createVideoFromRecFrames(final int camid,final int framestart,final int frameend) {
		try {
			while (true) {
				// A job is still running, so raise killSwitch and poll once a second until that
				// task ends and leaves the status at 0 or -1.
				if (progressStatus > 0) {
					killSwitch = true;
					Thread.sleep(1000);
				} else {
					killSwitch = false;
					
					// Only the first frame is decoded here, to get the size the encoder needs; a
					// missing frame or a failed read ends in the outer catch with status -1.
					CameraFrame frame = SystemState.cameraRecGet(camid,framestart,0,0);
					Iterator<ImageReader> iter = ImageIO.getImageReadersByFormatName("jpg");
					ImageReader reader = iter.next();

					ImageInputStream iis = ImageIO.createImageInputStream(new ByteArrayInputStream(frame.data));
					reader.setInput(iis, true);

					BufferedImage image= reader.read(0);
					final int w = image.getWidth(null);
					final int h = image.getHeight(null);
					
					iis.close();
					
					if (w >= 1 && h >= 1) {
						requestId = camid + "." + framestart + "." + frameend;
						progressStatus = 1;
						generationStartTime = System.currentTimeMillis();
					} else {
						progressStatus = -1;
						generationStartTime = 0;
						break;
					}
					
					final int fcamid = camid;
					final int ffstart = framestart;
					final int ffend = frameend;
					final int width = w;
					final int height = h;
					Runnable task = new Runnable() {
						@Override
						public void run() {
							try {
								File videofile = new File("motion","~rec.avi");
								// The frame rate is the camera refresh rate in frames per second,
								// at least 1: 200 ms gives 5, while 3000 ms rounds to 0 and
								// becomes 1.
								AVIEncoder encoder = new AVIEncoder(videofile, width, height, Math.max(1, Math.round(1000f / Configuration.CamerasRefreshMillis)), ffend - ffstart + 1);
								for (int frameindex = ffstart; frameindex <= ffend; frameindex++) {
									if (killSwitch || System.currentTimeMillis() > generationStartTime + GENERATIONTIMEOUTMILLIS) {
										progressStatus = -1;
										generationStartTime = 0;
										return;
									}
									
									CameraFrame frame = SystemState.cameraRecGet(fcamid,frameindex,0,0);
									// A missing frame is skipped but still advances the loop.
									if (frame != null) {
									    Iterator<ImageReader> iter = ImageIO.getImageReadersByFormatName("jpg");
									    ImageReader reader = iter.next();

									    ImageInputStream iis = ImageIO.createImageInputStream(new ByteArrayInputStream(frame.data));
									    reader.setInput(iis, true);

									    BufferedImage image= reader.read(0);
										encoder.add(image,frame.date + " - " + frameindex);
										iis.close();
										// Progress runs from 1 to 100 over the range: start 10,
										// end 20, index 15 gives 1 + (int)(99 * 5 / 10) = 50. With
										// one frame, 0.0/0 is NaN, which casts to 0, so progress
										// stays at 1.
										progressStatus = 1 + (int) ((99.0 * (frameindex - ffstart)) / (ffend - ffstart));
									}
								}
								encoder.finish();
								progressStatus = 0;
							} catch (Exception e) {
								progressStatus = -1;
								generationStartTime = 0;
							}
						}
					};

					exec.execute(task);
					break;
				}
			} 
		} catch (Exception e) {
			progressStatus = -1;
			generationStartTime = 0;
		}
	}

	/**
	 * Retrieves current operation progress
	 * 
	 * @return Portion of operation completed, followed by the request id
	 */
	public static String getProgress() {
		// Returns a string such as "50 3.10.20": the status, then the camera, first frame and last
		// frame of the latest request.
		return progressStatus + " " + requestId;
	}

	/**
	 * Retrieves video output file, if present (e.g. has been correctly generated)
	 * 
	 * @return File content, if present or null
	 */
	public static byte[] getFile() {
		RaldabexFile f = new RaldabexFile("motion","rec.avi");
		if (f != null) {
			return f.getBytes();
		} else {
			return null;
		}
	}

}
