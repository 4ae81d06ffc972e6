/*
 * Thread that polls one configured camera URL, either the full-size or the thumbnail one, and
 * reads JPEG frames from single-image responses or from a multipart/x-mixed-replace stream. Each
 * frame goes to SystemState. For full-size frames it also feeds recording, either directly or
 * through a ring buffer that delays frames and checks each one against its own capture time. The
 * loop ends only when quit is set, from outside or by any connection, protocol or read failure.
 * After that it drains and closes the stream and logs the exit.
 */
package com.raldabex;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

class CamerasClient extends Thread {
	/**
	 * Set at construction and at the start of each loop pass; it also serves as the capture time
	 * of the frames read in that pass.
	 */
	public long heartbeat =0;
	/**
	 * The loop's only exit condition; any error inside the loop sets it.
	 */
	public boolean quit =false;
	private int camIndex =-1;
	private String camName =null;
	/**
	 * recDropFrames is how many frames to skip for recording after each recorded one;
	 * recDropCounter tracks the position in that cycle.
	 */
	private int recDropFrames =0, recDropCounter =0;

	private boolean thumbnail;

	/**
	 * Upper bound in bytes on a single frame, checked by every read path.
	 */
	private static final int MAX_FRAME_SIZE =1000000;

	/**
	 * Ring buffer of recent full-size frames and their capture times, sized from configuration in
	 * run; camBufferIndex always points at the oldest slot.
	 */
	int camBufferSize =0;
	byte [][] camData =null;
	long [] camTime =null;
	int camBufferIndex =0;
	CAMObject camo =null;

	/**
	 * Reads the drop count and name for index idx from configuration; an index outside those
	 * vectors throws here.
	 */
	public CamerasClient(int idx, boolean tbn) {
		camIndex =idx;
		recDropFrames =Configuration.CamerasRecordingDroppedFrames.elementAt(camIndex).intValue();
		heartbeat =System.currentTimeMillis();
		thumbnail =tbn;
		camName =Configuration.Cameras.elementAt(camIndex);
	}
	
	/**
	 * Decodes the frame with the first registered "jpg" ImageReader to learn its size. Thumbnails
	 * report it in the last two arguments and full frames in the first two; full frames also set
	 * camo's vptz limits, e.g. 640x480 gives 639 and 479. Any decode failure returns false, so the
	 * caller tries again on the next frame.
	 */
	private boolean setFramesSize(byte [] d) {
		int w =0,h =0;
		ImageReader rd =null;
		ImageInputStream iis =null;
		try {
			Iterator<ImageReader> ir =ImageIO.getImageReadersByFormatName("jpg");
			rd =ir.next();
			iis =ImageIO.createImageInputStream(new ByteArrayInputStream(d));
			rd.setInput(iis,true);
			BufferedImage bf =rd.read(0);
			w =bf.getWidth(null);
			h =bf.getHeight(null);
			if (w<1 || h<1) return false;
			iis.close();		
			if (thumbnail) SystemState.cameraSetFramesSize(camIndex,-1,-1,w,h);
				else {
					SystemState.cameraSetFramesSize(camIndex,w,h,-1,-1);
					camo.vptz_xmax =w-1;
					camo.vptz_ymax =h-1;
				}
			return true;
		}
		catch (Exception e) { return false; }
		finally {
			try { if (iis !=null) iis.close(); }
			catch (Exception x) { }
			if (rd !=null) rd.dispose();
		}
	}

	// reads a CRLF terminated line, returns null if the line isn't terminated by CRLF
	private String readLine(InputStream is)	{
		StringBuffer dest =new StringBuffer();
		boolean end =false, cr =false;
		try {
			while (end !=true) {
				int c =is.read();
				// End of stream gives null. A CR anywhere sets the flag and is dropped, so
				// "abc\r\n" returns "abc" while "abc\n" returns null.
				if (c==-1) return null;
				if (c=='\n') { end =true; continue; }
				if (c=='\r') { cr =true; continue; }
				dest.append((char)c);
			}
		}
		catch (Exception e) { return null; }
		return (end && cr) ? dest.toString() : null;
	}

	/**
	 * Returns the bytes before the first full occurrence of boundary, consuming the boundary
	 * itself. It returns null on end of stream, on an empty frame or once more than MAX_FRAME_SIZE
	 * bytes are read.
	 */
	private byte [] readToBoundary(InputStream is,String boundary,ByteArrayOutputStream bstr) {
		int c =0,bpos =0,blim =0,size =0;
		try {
			bstr.reset();
			blim =boundary.length()-1;
			while ((c=is.read())!=-1) {
				if (size++>MAX_FRAME_SIZE) return null;
				if (c ==boundary.charAt(bpos)) {
					if (bpos ==blim) {
						if (bstr.size() >0) return bstr.toByteArray();
							else return null;
					}
					bpos++;
				} else {
					// On a mismatch, the partly matched delimiter bytes and the current byte belong
					// to the frame, except for the longest tail that still begins the delimiter.
					String p =boundary.substring(0,bpos) +(char)c;
					int k =1;
					while (!boundary.startsWith(p.substring(k))) k++;
					for (int i =0; i <k; i++) bstr.write(p.charAt(i));
					// Example with boundary "--ab" and input "x--a--ab": "x" is written, "--a"
					// builds bpos 3, and the next "-" gives p "--a-". Its longest suffix that
					// starts the boundary is "-", so "--a" is written and bpos becomes 1. "-ab"
					// then completes the match and the result is "x--a".
					bpos =p.length() -k;
				}
			}
		}
		catch (Exception e) { return null; }
		return null;
	}
	
	/**
	 * Reads to end of stream; the size test runs before each write, so a frame can reach
	 * MAX_FRAME_SIZE plus one byte.
	 */
	private byte [] readSingleFrame(InputStream is,ByteArrayOutputStream bstr)	{
		int c =0;
		try {
			bstr.reset();
			while ((c=is.read())!=-1) {
				if (bstr.size() >MAX_FRAME_SIZE) return null;
				bstr.write(c);
			}
			if (bstr.size() >0) return bstr.toByteArray();
				else return null;
		}
		catch (Exception e) { return null; }
	}

	public void run() {
		boolean connected =false;
		boolean setframesize =false,setthumbsize =false;
		URL camUrl =null;
		URLConnection uc =null;
		String user =null,password =null,auth =null;
		DigestParams authparams =null;
		InputStream instream =null;
		int mode =0;
		boolean skipstreamingframe =false,skipboudary =false;
		long frametime =0;
		String boundary =null,realboundary =null,contentType =null,line =null;
		int contentLength =0,readCount =0;
		byte [] data =(byte [])null;
		ByteArrayOutputStream contentbuffer =new ByteArrayOutputStream();
		
		// Any configuration or lookup failure logs the error and ends the thread before the loop
		// starts.
		try {
			user =Configuration.CamerasUser.elementAt(camIndex);
			password =Configuration.CamerasPassword.elementAt(camIndex);
			auth =Configuration.CamerasAuth.elementAt(camIndex);
			camUrl =(thumbnail ? Configuration.CamerasThumbURL.elementAt(camIndex) :
				Configuration.CamerasURL.elementAt(camIndex));
			camo =SystemState.camoGet(camIndex);
			camBufferSize =Configuration.CamerasMotionBuffer.elementAt(camIndex).intValue();
			camData =new byte[camBufferSize][];
			camTime =new long[camBufferSize];
		}
		catch (Exception e) {
			if (thumbnail) raldabex.errorLog("Exception in CamerasClient thread initialization [" + camName + ".small] - " +
					e.getLocalizedMessage());
				else raldabex.errorLog("Exception in CamerasClient thread initialization [" + camName + "] - " +
					e.getLocalizedMessage());
			return;
		}		
			
		if (thumbnail) raldabex.messageLog("CamerasClient thread started [" + camName + ".small]");
			else raldabex.messageLog("CamerasClient thread started [" + camName + "]");

		while (quit !=true) {		
			try {
				long t =System.currentTimeMillis();
				long last =heartbeat;
				heartbeat =t;
				
				// Polls only when the camera is on. Thumbnails poll while their size is unknown or
				// skipping is off. Full frames also poll while recording is active at this time or
				// a motion buffer exists. Otherwise the connection is closed, the thread sleeps
				// 500 ms and the image is scratched.
				if (SystemState.cameraStatus(camIndex) &&
					((thumbnail && (setthumbsize !=true || !SystemState.thumbSkip(camIndex))) ||
					(!thumbnail && (setframesize !=true || !SystemState.cameraSkip(camIndex) ||
					SystemState.cameraRecStatus(heartbeat,camIndex) || camBufferSize >0)))) {
					try {																		
						// Milliseconds since the previous loop pass.
						Configuration.CamerasPollingPerformanceIndicator[camIndex] =t -last;
						
						if (connected !=true) {
							uc =camUrl.openConnection();
							uc.setConnectTimeout(6000);		// 6s
							uc.setReadTimeout(6000);			// 6s
							// The first attempt sends the configured static header. After a 401,
							// the digest parameters exist and are refreshed through
							// util.httpDigestAuth on every reconnect.
							if (authparams ==null) {
								if (auth !=null) uc.setRequestProperty("Authorization",auth);
							} else {
								authparams =util.httpDigestAuth(authparams);
								if (authparams !=null) uc.setRequestProperty("Authorization",authparams.authorization);
							}

							int code =util.httpResponseCode(uc);
							if (code ==HttpURLConnection.HTTP_OK) {
								String type =uc.getContentType();
								// A JPEG response means mode 1, one image per request. A multipart
								// response means mode 2, a stream of frames, with the boundary
								// taken after "boundary=" and surrounding quotes removed, so
								// boundary="frame" gives frame. Any other type stops the thread.
								if (type.equals("image/jpg") || type.equals("image/jpeg")) {
									mode =1;
									contentType =type;
									connected =true;								
								} else {
									if (type.startsWith("multipart/x-mixed-replace")) {
										boundary =type.substring(type.indexOf("boundary=") +9);
										if (boundary.startsWith("\"") && boundary.endsWith("\""))
											boundary =boundary.substring(1,boundary.length() -1);
										mode =2;
										connected =true;
									} else quit =true;																		
								}
							} else if (code ==HttpURLConnection.HTTP_UNAUTHORIZED) {
								// Repeated rejections after digest auth was already tried wait 1
								// s; continue restarts the loop at once, skipping the end-of-loop
								// sleep.
								if (authparams !=null) Thread.sleep(1000);
								authparams =util.httpDigestAuth(uc.getHeaderField("WWW-Authenticate"),
									"GET",camUrl.getFile(),user,password);
								if (authparams !=null) continue;	// try again immediately
								else quit =true;
							} else quit =true;

							instream =uc.getInputStream();
						}
						
						if (connected) {													
							if (mode !=1) {
								if (skipboudary !=true) {
									while ((line =readLine(instream)).indexOf(boundary) ==-1);									
									if (realboundary ==null) realboundary =line +"\r\n";
								}

								contentType =null;
								contentLength =0;
								// Part headers run until the empty line; the fixed offsets skip
								// "content-type:" (13 chars) and "content-length:" (15 chars), so
								// "Content-Length: 5120" gives 5120.
								while ((line =readLine(instream)).length()>0) {
									if (line.toLowerCase().startsWith("content-type")) {
										contentType =line.substring(13).trim();
									} else if (line.toLowerCase().startsWith("content-length"))
										contentLength =Integer.parseInt(line.substring(15).trim());
								}

								if (contentType.length()>0) {
									if (contentLength >MAX_FRAME_SIZE) {
										data =null;
										quit =true;
									} else if (contentLength >0) {
										data =new byte[contentLength];
										readCount =0;
										while (readCount <contentLength && quit !=true) {
											int r =instream.read(data,readCount,data.length-readCount);
											if (r ==-1) {
												instream.close();
												quit =true;
											} else readCount +=r;
										}
									} else {
										// Without a length, the frame ends at the next
										// realboundary. That boundary is consumed here, so
										// skipboudary makes the next pass go straight to the
										// headers.
										data =readToBoundary(instream,realboundary,contentbuffer);
										if (data !=null) {
											skipboudary =true;
											contentLength =data.length;
											readCount =data.length;
										} else {
											skipboudary =false;
											quit =true;
										}
									}
								} else quit =true;
							} else {
								// Single-image mode takes its length from the HTTP header, which
								// is -1 when absent; it then reads to end of stream and closes the
								// connection, so every frame costs a new request.
								contentLength =uc.getContentLength();
								if (contentLength >MAX_FRAME_SIZE) {
									data =null;
									quit =true;
								} else if (contentLength >0) {
									data =new byte[contentLength];
									readCount =0;
									while (readCount <contentLength && quit !=true) {
										int r =instream.read(data,readCount,data.length-readCount);
										if (r ==-1) {
											instream.close();
											quit =true;
										} else readCount +=r;
									}
								} else {
									data =readSingleFrame(instream,contentbuffer);
									if (data !=null) {
										contentLength =data.length;
										readCount =data.length;
									} else quit =true;					
								}
								instream.close();
								connected =false;
							}

							// In stream mode, a frame that arrives too soon is still read, which
							// keeps the stream in step, but it is not delivered.
							if (skipstreamingframe !=true) {
								frametime =heartbeat;
								if (data !=null && readCount ==contentLength) {
									if (thumbnail) {
										if (setthumbsize !=true) setthumbsize =setFramesSize(data);								
										SystemState.thumbSet(data,contentType,camIndex);
									} else {
										if (setframesize !=true) setframesize =setFramesSize(data);
										
										SystemState.cameraSet(data,contentType,camIndex);									

										// recording logic
										if (recDropCounter !=0 &&
												Configuration.CamerasRecordingDroppedFramesIgnoreTime.elementAt(camIndex).longValue() <=heartbeat) {
											if (recDropCounter >=recDropFrames) recDropCounter =0;
												else recDropCounter++;
										} else {
											if (camBufferSize ==0) {
												if (SystemState.cameraRecStatus(heartbeat,camIndex))
													SystemState.cameraRecSet(data,heartbeat,camIndex);
											} else {
												// The slot about to be overwritten holds the oldest
												// frame. It is recorded if recording was active at
												// its own capture time; with a buffer of 3, a frame
												// read in pass n is considered in pass n+3.
												if (SystemState.cameraRecStatus(camTime[camBufferIndex],camIndex))
													SystemState.cameraRecSet(camData[camBufferIndex],camTime[camBufferIndex],camIndex);
												camData[camBufferIndex] =data;
												camTime[camBufferIndex] =heartbeat;
												camBufferIndex =(camBufferIndex<camBufferSize -1 ? camBufferIndex +1 : 0);
											}
											if (recDropFrames >0) recDropCounter =1;
										}						
									}
								} else {
									if (thumbnail) raldabex.errorLog("Error reading image from server in CamerasClient thread loop [" +
											camName + ".small]]");
									else raldabex.errorLog("Error reading image from server in CamerasClient thread loop [" + camName + "]");
								}
							}
						}
					}
					catch (Exception e) { quit =true; }
				} else {
					if (connected) {
						try { instream.close(); }
						catch (Exception x) { }
						connected =false;
					}
					Thread.sleep(500);	// give the CPU some rest, just in case...
					if (thumbnail) SystemState.thumbScratch(camIndex);
						else SystemState.cameraScratch(camIndex);
				}				
			}
			catch (Exception e) {
				if (thumbnail) raldabex.errorLog("Exception in CamerasClient thread loop [" + camName + ".small] - " +
						e.getLocalizedMessage());
				else raldabex.errorLog("Exception in CamerasClient thread loop [" + camName + "] - " +
						e.getLocalizedMessage());
				quit =true;
			}

			if (connected && mode ==2)
				skipstreamingframe =(Configuration.CamerasRefreshMillis -(System.currentTimeMillis() -frametime)>0);
			else {
				// attempt to assure some stability of refresh cycle
				try {
					// Sleeps for the rest of the refresh period measured from this pass's start;
					// e.g. 1000 ms with a 300 ms pass sleeps 700 ms.
					long a =Configuration.CamerasRefreshMillis -(System.currentTimeMillis() -heartbeat);
					if (a >0) Thread.sleep(a);
				}
				catch (Exception x) { }
			}
		}

		try {		
			// Reads at most 100000 leftover bytes; a null or closed stream throws, and the catch
			// ignores it.
			for (int i =0; i <100000 && (instream.read()!=-1); i++);		// drain what's left before closing
			instream.close();
		}
		catch (Exception e) { }

		// Exit is logged through errorLog, and the thumbnail or camera image for this index is
		// scratched.
		if (thumbnail) {
			raldabex.errorLog("Quit CamerasClient thread [" + camName + ".small]");
			SystemState.thumbScratch(camIndex);
		} else {
			raldabex.errorLog("Quit CamerasClient thread [" + camName + "]");
			SystemState.cameraScratch(camIndex);
		}
	}
}
