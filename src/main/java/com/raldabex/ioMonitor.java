/*
 * Runs one monitoring thread per configured I/O server index, picking a protocol from the
 * configured type number and turning what the device sends into named values written through
 * SystemState.ioWrite or ioWriteForced, keyed as "servername.something". Every built-in branch
 * first calls the user startup hook and fires IOSTART events, then loops until the volatile quit
 * flag is set, stamping heartbeat as it makes progress. Branches with a live connection, or with
 * dispatcher set to true, put a Socket into SystemState.ioServersSocket for their index. Types 11,
 * 12 and 17 hand the whole job to a separate driver object that receives this thread.
 */
package com.raldabex;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.EOFException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.ArrayBlockingQueue;

import org.apache.commons.codec.binary.Base64;

/**
 * One instance serves one index into the parallel Configuration vectors; all of its work happens
 * in run(), and the public fields are the state that code outside run() can see while the thread
 * is alive.
 */
class ioMonitor extends Thread {
	/**
	 * Wall-clock milliseconds of the last loop pass or record that made progress; stays 0 until
	 * the first such pass.
	 */
	public long heartbeat = 0;
	/**
	 * Volatile so that a value set by another thread is seen by the loops; run() also sets it
	 * itself on any error or end of stream, and that is the only way a loop ends.
	 */
	public volatile boolean quit;
	/**
	 * Local copy of the shared per-index initialized flag; only the type 1 branch changes it, on
	 * the first output-status frame.
	 */
	private boolean initialized;
	/**
	 * Set per branch: true for types 1, 2, 4 and 7, false for type 6, and taken from the units
	 * digit for types 5001 to 5999.
	 */
	public boolean dispatcher;
	/**
	 * Becomes true only in the type 1 branch, and only when a comm port id matches this server's
	 * name.
	 */
	public boolean comm = false;
	private int ioIndex;
	private Socket ioSocket;
	private InetSocketAddress ioInetAddress = null;
	/**
	 * Bounded receive queue shared with the matching comm port; the type 1 branch fills it with
	 * the bytes that fall outside frames, dropping the oldest byte when it is full.
	 */
	private ArrayBlockingQueue<Byte> commQueueRx = null;
	/**
	 * Fixed, already URL-encoded query path used as the file part of the type 7 events URL.
	 */
	private final String HIDEDGE_XML_GETLAST10EVENTS = "/cgi-bin/vertx_xml.cgi?XML=%3C%3Fxml%20version%3D%221.0%22%20encoding%3D%22UTF-8%22%3F%3E%0A%3CVertXMessage%3E%0A%3Chid%3AEventMessages%20action%3D%22LR%22%20%20recordOffset%3D%220%22%20recordCount%3D%2240%22%2F%3E%0A%3C%2FVertXMessage%3E";
	/**
	 * Fixed, already URL-encoded query path used as the file part of the type 7 door-status URL.
	 */
	private final String HIDEDGE_XML_GETDOORSTATUS = "/cgi-bin/vertx_xml.cgi?XML=%3C%3Fxml%20version%3D%221.0%22%20encoding%3D%22UTF-8%22%3F%3E%0A%3CVertXMessage%3E%0A%3Chid%3ADoors%20action%3D%22LR%22%20responseFormat%3D%22status%22%20%2F%3E%0A%3C%2FVertXMessage%3E";

	public ioMonitor(int ioIndex) {
		this.ioIndex = ioIndex;
		// Reads the shared flag for this index; when it is already true, the type 1 branch does
		// not set it again.
		this.initialized = SystemState.ioServersInitializedGet(ioIndex);
	}

	public void run() {
		// The type chooses exactly one branch below; a type that matches none of them makes run()
		// return at once, without startup events.
		int type = Configuration.ioServersType.elementAt(ioIndex);

		if (type == 1) { // HWg I/O binary stream

			BufferedInputStream bin = null;
			String servername = Configuration.ioServersName.elementAt(ioIndex);
			int state = 0;

			// Connects with a 3 s connect timeout and a 10 s read timeout; in the loop below a
			// read timeout counts as a quiet period, not as an error.
			try {
				ioInetAddress = Configuration.ioServersTCPAddress.elementAt(ioIndex);
				ioSocket = new Socket();
				ioSocket.connect(ioInetAddress, 3000);
				ioSocket.setSoTimeout(10000);
				bin = new BufferedInputStream(ioSocket.getInputStream());
				SystemState.ioServersSocket[ioIndex] = ioSocket;

				quit = false;
			} catch (Exception e) {
				raldabex.errorLog("ioMonitor - Generic exception [" + ioIndex + "] - " + e.getLocalizedMessage());
				// On a failed connect the loop is skipped, but the startup hook and events still
				// fire before the thread closes the socket and ends.
				quit = true;
			}

			try {
				user.IOStartupEvent(ioIndex);
			} catch (Exception e) {
				raldabex.errorLog("ioMonitor - Exception in user event call: IOStartupEvent(" + ioIndex + ") - " + e);
			}
			// Index 0 fires plain "IOSTART"; any other index fires two events, e.g. index 2 named
			// "lab" fires "IOSTART2" and "IOSTARTlab".
			if (ioIndex > 0) {
				events.eventsExec("IOSTART" + ioIndex, 0, 0, null);
				events.eventsExec("IOSTART" + servername, 0, 0, null);
			} else {
				events.eventsExec("IOSTART", 0, 0, null);
			}

			// The comm port is found by id "hwgio_" plus the server name, e.g. server "lab" looks
			// for "hwgio_lab"; -1 means no port, and stray bytes are then discarded.
			int commIndex = Configuration.CommPortsId.indexOf("hwgio_" + servername);
			if (commIndex >= 0) {
				comm = true;
				commQueueRx = Configuration.CommPortsQueueRx.elementAt(commIndex);
			}

			dispatcher = true;
			raldabex.messageLog("ioMonitor [" + ioIndex + "] started");

			// Byte-level state machine: state 0 passes stray bytes to the comm queue, 255 opens a
			// frame, states 1 to 3 read the frame header, 4 and 5 carry the data, 6 and 7 close
			// the frame, and 10 skips a fixed payload.
			while (!quit) {
				try {
					switch (state) {
						case 0: // header
							// read() blocks for up to 10 s; -1 (end of stream) is thrown as an
							// EOFException, which the generic catch turns into quit.
							int b = bin.read();
							if (b == -1) {
								throw new EOFException();
							} else if (b == 255) {
								state = 1;
							} else if (commIndex >= 0) {
								// Polls one byte out of a full queue before put, so put does not
								// wait and the newest bytes are kept.
								if (commQueueRx.remainingCapacity() == 0)
									commQueueRx.poll();
								commQueueRx.put((byte) (b & 0xFF));
							}
							break;

						case 1: // header continue
							int ib = bin.read();
							// Second byte after 255: 150 or 52 leads to input status, 151 to
							// output status, 250 to a longer header; a second 255 is a literal
							// 0xFF data byte, queued as (byte) -1, which then falls through to
							// default and returns to state 0.
							switch (ib) {
								case 150:
								case 52:
									state = 4;
									break;
								case 151:
									state = 5;
									break;
								case 250:
									state = 2;
									break;
								case 255:
									if (commIndex >= 0) {
										if (commQueueRx.remainingCapacity() == 0)
											commQueueRx.poll();
										commQueueRx.put((byte) -1);
									}
								default:
									state = 0;
							}
							break;

						case 2: // header continue
							// The longer header goes on only when the next byte is 44; anything
							// else drops back to state 0.
							state = bin.read() == 44 ? 3 : 0;
							break;

						case 3: // header continue
							// Reuses ib, which is declared in case 1 and is in scope for the whole
							// switch; 101 selects the fixed 4-byte payload of state 10.
							ib = bin.read();
							switch (ib) {
								case 52:
								case 150:
									state = 4;
									break;
								case 151:
									state = 5;
									break;
								case 101:
									state = 10;
									break;
								default:
									state = 0;
							}
							break;

						case 4: // input status
							// Each bit of this byte, lowest first, sets inputs i1 to i8, with the
							// value inverted (a set bit writes "0"); e.g. 0x05 writes i1="0",
							// i2="1", i3="0" and i4 to i8="1".
							ib = bin.read();

							if (Configuration.verboseLog || Configuration.eventsLog) {
								raldabex.messageLog("MONITOR HWG I/O: " + ioIndex + " - IN=" + Integer.toHexString(ib).toUpperCase());
							}

							for (int i = 0; i < 8; i++) {
								SystemState.ioWrite(servername + ".i" + (i + 1), (ib & 0x01) == 1 ? "0" : "1");
								ib = ib >>> 1;
							}

							state = 6;
							break;

						case 5: // output status
							// Outputs are not inverted: 0x05 writes o1="1", o2="0", o3="1" and o4
							// to o8="0".
							ib = bin.read();

							if (Configuration.verboseLog || Configuration.eventsLog) {
								raldabex.messageLog("MONITOR HWG I/O: " + ioIndex + " - OUT=" + Integer.toHexString(ib).toUpperCase());
							}

							for (int i = 0; i < 8; i++) {
								SystemState.ioWrite(servername + ".o" + (i + 1), Integer.toString(ib & 0x01));
								ib = ib >>> 1;
							}

							// The first output frame marks the server as initialized both here and
							// in SystemState; later frames skip this.
							if (!initialized) {
								initialized = true;
								SystemState.ioServersInitializedSet(ioIndex, true);
							}

							state = 6;
							break;

						case 6: // end of session
							// A frame ends with 255; any other byte resynchronizes at state 0.
							state = bin.read() == 255 ? 7 : 0;
							break;

						case 7: // pause - 50 msec
							// Discards one byte, then waits 50 ms before scanning for the next
							// frame.
							bin.read();
							Thread.sleep(50);
							state = 0;
							break;

						case 10: // 4 bytes of data to discard + end of session
							// Reads and drops the four payload bytes, then expects the closing 255
							// in state 6.
							for (int i = 0; i < 4; i++) {
								bin.read();
							}
							state = 6;
							break;
					}

					// Updated after every state step, so a silent device leaves heartbeat
					// unchanged for up to the 10 s read timeout.
					heartbeat = System.currentTimeMillis();
				} catch (SocketTimeoutException e) {
					SystemState.ioDispatchRefresh(ioIndex);
					state = 0;
				} catch (Exception e) {
					raldabex.errorLog("ioMonitor - Generic exception [" + ioIndex + "] - " + e.getLocalizedMessage());
					quit = true;
				}
			}

			// Clears the shared socket slot before closing, so the slot no longer holds the socket
			// once it is closed.
			SystemState.ioServersSocket[ioIndex] = null;

			try {
				ioSocket.close();
			} catch (Exception e) {}
		} else if (type == 2) { // values.xml sensor polling
			String servername = Configuration.ioServersName.elementAt(ioIndex);

			try {
				user.IOStartupEvent(ioIndex);
			} catch (Exception e) {
				raldabex.errorLog("ioMonitor - Exception in user event call: IOStartupEvent(" + ioIndex + ") - " + e);
			}

			if (ioIndex > 0) {
				events.eventsExec("IOSTART" + ioIndex, 0, 0, null);
				events.eventsExec("IOSTART" + servername, 0, 0, null);
			} else {
				events.eventsExec("IOSTART", 0, 0, null);
			}

			raldabex.messageLog("ioMonitor [" + ioIndex + "] started");

			try {
				dispatcher = true;

				while (!quit) {
					ioInetAddress = Configuration.ioServersTCPAddress.elementAt(ioIndex);
					ioSocket = new Socket();
					ioSocket.connect(ioInetAddress, 6000);
					ioSocket.setSoTimeout(6000);

					SystemState.ioServersSocket[ioIndex] = ioSocket;

					BufferedReader in = new BufferedReader(new InputStreamReader(ioSocket.getInputStream()));
					BufferedWriter out = new BufferedWriter(new OutputStreamWriter(ioSocket.getOutputStream()));

					// Minimal HTTP/1.0 request ended by two LF characters (10); with HTTP/1.0 the
					// server closes after the reply, so readLine returning null ends each pass.
					out.write("GET /values.xml HTTP/1.0");
					out.write(10);
					out.write(10);
					out.flush();

					String line;
					int state = 0;
					String sensorname = null;

					// An "<Entry>" line resets the parser to state 1, state 1 waits for "<Name>",
					// and state 2 then writes each "<Value>" or "<Cnt>" line under that name until
					// the next entry.
					while (state != -1) {
						line = in.readLine();

						if (line != null) {
							try {
								// Checked before the switch so that a line holding both "<Entry>"
								// and "<Name>" is handled in a single pass.
								if (line.indexOf("<Entry>") != -1) {
									state = 1;
								}

								switch (state) {
									case 1: {
										int beginindex = line.indexOf("<Name>");
										if (beginindex != -1) {
											int endindex = line.indexOf("</Name>");
											// Spaces are removed from the name, e.g. "<Name>Temp
											// 1</Name>" gives "Temp1"; a later "<Value> 21.5
											// </Value>" writes servername.Temp1 = "21.5", and a
											// "<Cnt>" writes servername.Temp1.cnt.
											sensorname = line.substring(beginindex + 6, endindex).replaceAll(" ", "");
											state = 2;
										}

										break;
									}

									case 2: {
										int beginindex = line.indexOf("<Value>");
										if (beginindex != -1) {
											int endindex = line.indexOf("</Value>");
											SystemState.ioWrite(servername + "." + sensorname, line.substring(beginindex + 7, endindex).trim());
										} else {
											beginindex = line.indexOf("<Cnt>");
											if (beginindex != -1) {
												int endindex = line.indexOf("</Cnt>");
												SystemState.ioWrite(servername + "." + sensorname + ".cnt",
														line.substring(beginindex + 5, endindex).trim());
											}
										}

										break;
									}
								}
							} catch (Exception e) {
								raldabex.messageLog("ioMonitor [" + ioIndex + "] - Exception:" + e + " at: " + line);
							}
						} else {
							state = -1;
						}
					}

					in.close();
					out.close();

					heartbeat = System.currentTimeMillis();

					// Sleeps 10 s between polls; an interrupt here also reaches the outer catch
					// and ends the thread.
					Thread.sleep(10000);
				}
			} catch (Exception e) {
				raldabex.messageLog("ioMonitor [" + ioIndex + "] - Exception: " + e);
				try {
					ioSocket.close();
				} catch (Exception e1) {}
			}
		} else if (type == 4) { // tag position stream
			String servername = Configuration.ioServersName.elementAt(ioIndex);

			DigestParams authparams = null;
			String tagid = null;

			int state = 0;
			StringBuffer posBuffer = null;

			boolean safetyswitch = false;
			boolean menuitem = false;

			try {
				user.IOStartupEvent(ioIndex);
			} catch (Exception e) {
				raldabex.errorLog("ioMonitor - Exception in user event call: IOStartupEvent(" + ioIndex + ") - " + e);
			}

			if (ioIndex > 0) {
				events.eventsExec("IOSTART" + ioIndex, 0, 0, null);
				events.eventsExec("IOSTART" + servername, 0, 0, null);
			} else {
				events.eventsExec("IOSTART", 0, 0, null);
			}

			raldabex.messageLog("ioMonitor [" + ioIndex + "] started");

			dispatcher = true;

			try {
				ioInetAddress = Configuration.ioServersTCPAddress.elementAt(ioIndex);

				// Each pass opens a new socket with a 15 s read timeout; a timeout thrown by
				// readLine reaches the outer catch and ends the thread.
				while (!quit) {
					ioSocket = new Socket();
					ioSocket.connect(ioInetAddress, 6000);
					ioSocket.setSoTimeout(15000);

					SystemState.ioServersSocket[ioIndex] = ioSocket;

					BufferedReader in = new BufferedReader(new InputStreamReader(ioSocket.getInputStream()));
					BufferedWriter out = new BufferedWriter(new OutputStreamWriter(ioSocket.getOutputStream()));

					out.write("GET /epe/pos/tagstream HTTP/1.1\r\n");
					out.write("Host: ");
					out.write(ioInetAddress.getHostName());
					out.write(':');
					out.write(Integer.toString(ioInetAddress.getPort()));
					out.write("\r\n");
					out.write("Connection: keep-alive\r\n");

					// authparams is non-null only after a challenge has been parsed; calling
					// util.httpDigestAuth again gives the header for this request, and a null
					// result sends the request without one.
					if (authparams != null) {
						authparams = util.httpDigestAuth(authparams);
						if (authparams != null) {
							out.write("Authorization: ");
							out.write(authparams.authorization);
							out.write("\r\n");
						}
					}

					out.write("\r\n");
					out.flush();

					// A null line means the server closed the stream; the thread then closes the
					// socket and ends.
					while (true) {
						String line = in.readLine();
						if (line == null) {
							quit = true;
							break;
						} else if (authparams != null) {
							line = line.trim();
							// Every "<response>" line restarts parsing at state 1 and updates
							// heartbeat, so heartbeat moves once per response record, not once per
							// line.
							if (line.equals("<response>")) {
								heartbeat = System.currentTimeMillis();
								state = 1;
							}

							switch (state) {
								case 1: // waiting for <TAG>
									// Starting a tag clears the per-tag flags and the position
									// buffer, so nothing carries over from the previous tag.
									if (line.equals("<TAG>")) {
										state = 2;

										safetyswitch = false;
										menuitem = false;
										posBuffer = new StringBuffer();
									}

									break;

								case 2: // waiting for <tagid>
									int beginindex = line.indexOf("<tagid>");
									if (beginindex != -1) {
										int endindex = line.indexOf("</tagid>");
										if (endindex != -1) {
											// +7 skips "<tagid>"; the id must open and close on
											// the same line, otherwise state 2 keeps waiting.
											tagid = line.substring(beginindex + 7, endindex);
											state = 3;
										}
									}

									break;

								case 3: // <tagid> - content
									if (line.equals("</TAG>")) {
										state = 0;

										// When the tag ends, safetyswitch is written as an empty
										// string if this tag did not report it, and menuitem is
										// written as null if it did.
										if (!safetyswitch) {
											SystemState.ioWrite(servername + "." + tagid + ".safetyswitch", ""); // force safetyswitch parameter
										}

										if (menuitem) {
											SystemState.ioWrite(servername + "." + tagid + ".menuitem", null); // force menuitem parameter
										}

										if (posBuffer.length() > 0) {
											SystemState.ioWrite(servername + "." + tagid + ".pos", posBuffer.toString()); // write pos parameter
										}
									} else {
										// Parses a "<param>value</param>" line, e.g.
										// "<battery>80</battery>" gives param "battery" and value
										// "80"; an empty param or value writes nothing.
										beginindex = line.indexOf("<");
										int endindex = line.indexOf(">");
										String param = line.substring(beginindex + 1, endindex);
										String value = line.substring(endindex + 1, line.indexOf("</" + param + ">"));
										if (param.length() > 0 && value.length() > 0) {
											// Parameters named pos* are gathered into one value,
											// e.g. "<posx>1.2</posx>" and "<posy>3.4</posy>" give
											// "x=1.2; y=3.4", written as .pos when the tag ends.
											if (param.startsWith("pos")) {
												if (posBuffer.length() > 0) {
													posBuffer.append("; ");
												}
												posBuffer.append(param.substring(3));
												posBuffer.append('=');
												posBuffer.append(value);
											} else {
												SystemState.ioWrite(servername + "." + tagid + "." + param, value);
											}

											if (!safetyswitch && param.equals("safetyswitch")) {
												safetyswitch = true;
											} else if (!menuitem && param.equals("menuitem")) {
												menuitem = true;
											}
										}
									}

									// A tagid line inside the tag is first written as a "tagid"
									// parameter, then replaces the current id for the lines that
									// follow.
									beginindex = line.indexOf("<tagid>");
									if (beginindex != -1) {
										int endindex = line.indexOf("</tagid>");
										if (endindex != -1) {
											tagid = line.substring(beginindex + 7, endindex);
										}
									}

									break;
							}
						} else if (line.startsWith("WWW-Authenticate: Digest")) {
							String u = Configuration.ioServersUser.elementAt(ioIndex);
							String p = Configuration.ioServersPassword.elementAt(ioIndex);

							authparams = util.httpDigestAuth(line.substring(18), "GET", "/epe/pos/tagstream", u, p);
							break;
						}
					}

					ioSocket.close();
				}
			} catch (Exception e) {
				raldabex.errorLog("ioMonitor - Generic exception [" + ioIndex + "] - " + e.getLocalizedMessage());
				quit = true;
				try {
					ioSocket.close();
				} catch (Exception e1) {}
			}
		} else if (type == 6) { // video analysis event monitor
			String servername = Configuration.ioServersName.elementAt(ioIndex);
			boolean connected = false;
			URL ioUrl = null;
			URLConnection uc = null;
			String username = null;
			String password = null;
			DigestParams authparams = null;
			InputStream instream = null;
			BufferedReader inreader = null;
			long sleepmillis = 1000;
			String line = null;

			try {
				username = Configuration.ioServersUser.elementAt(ioIndex);
				password = Configuration.ioServersPassword.elementAt(ioIndex);
				String host = Configuration.ioServersTCPAddress.elementAt(ioIndex).getHostName();
				int port = Configuration.ioServersTCPAddress.elementAt(ioIndex).getPort();
				// The URL is built once; if configuration lookup or URL building fails, the thread
				// returns before the startup events.
				ioUrl = new URL("http", host, port, "/cgi-bin/control.cgi?msubmenu=analysis&action=monitor");
			} catch (Exception e) {
				raldabex.errorLog("ioMonitor - Initialization exception [" + ioIndex + "] - " + e.getLocalizedMessage());
				return;
			}

			try {
				user.IOStartupEvent(ioIndex);
			} catch (Exception e) {
				raldabex.errorLog("ioMonitor - Exception in user event call: IOStartupEvent(" + ioIndex + ") - " + e);
			}

			if (ioIndex > 0) {
				events.eventsExec("IOSTART" + ioIndex, 0, 0, null);
				events.eventsExec("IOSTART" + servername, 0, 0, null);
			} else {
				events.eventsExec("IOSTART", 0, 0, null);
			}

			raldabex.messageLog("ioMonitor [" + ioIndex + "] started");

			dispatcher = false;

			raldabex.messageLog("ioMonitor - started [" + ioIndex + "]");

			// While not connected, each pass makes one request; once connected, each pass reads
			// one line of the open stream.
			while (!quit) {
				try {
					long t = System.currentTimeMillis();
					heartbeat = t;
					if (!connected) {
						uc = ioUrl.openConnection();
						uc.setConnectTimeout(6000);
						uc.setReadTimeout(6000);
						if (authparams != null) {
							authparams = util.httpDigestAuth(authparams);
							if (authparams != null) {
								uc.setRequestProperty("Authorization", authparams.authorization);
							}
						}

						int code = util.httpResponseCode(uc);
						if (code == 200) {
							instream = uc.getInputStream();
							inreader = new BufferedReader(new InputStreamReader(instream));
							String contenttype = uc.getContentType();
							// Only a multipart/x-mixed-replace reply is kept open; any other 200
							// reply is drained up to 100000 bytes and closed, and the next attempt
							// follows 30 s later.
							if (contenttype.startsWith("multipart/x-mixed-replace")) {
								connected = true;
							} else {
								for (int i = 0; i < 100000; i++) {
									if (instream.read() == -1) {
										break;
									}
								}
								instream.close();
								sleepmillis = 30000;
							}
						} else if (code == 401) {
							if (authparams != null) {
								Thread.sleep(1000);
							}
							authparams = util.httpDigestAuth(uc.getHeaderField("WWW-Authenticate"), "GET", ioUrl.getFile(), username, password);
							if (authparams != null) {
								continue;
							} else {
								quit = true;
							}
						} else {
							quit = true;
						}
					}

					if (connected) {
						line = inreader.readLine();
						if (line.startsWith("IV[")) {
							int sep = line.indexOf("]:");
							if (sep > 0) {
								// E.g. "IV[Zone A]:H" gives eventtype "zonea" and writes
								// servername.va.zonea = "1"; a line ending in L writes "0", and
								// other endings write nothing.
								String eventtype = line.substring(3, sep).toLowerCase().replaceAll(" ", "");
								if (eventtype.length() > 0) {
									if (line.endsWith("H")) {
										SystemState.ioWrite(servername + ".va." + eventtype, "1");
									} else if (line.endsWith("L")) {
										SystemState.ioWrite(servername + ".va." + eventtype, "0");
									}
								}
							}
						}
					}
				} catch (Exception e) {
					// Any failure, including the 6 s read timeout on a quiet stream, ends the
					// loop.
					raldabex.errorLog("ioMonitor - Exception in thread loop [" + ioIndex + "] - " + e.getLocalizedMessage());
					quit = true;
				}

				// Sleeps only between connection attempts; a connected loop instead blocks in
				// readLine.
				if (!connected) {
					try {
						Thread.sleep(sleepmillis);
					} catch (Exception e) {}
				}
			}

			// Drains and closes the last stream; if no stream was ever opened, the resulting
			// exception is ignored.
			try {
				for (int i = 0; i < 100000; i++) {
					if (instream.read() == -1) {
						break;
					}
				}
				instream.close();
			} catch (Exception e) {}

			raldabex.errorLog("ioMonitor - quit [" + ioIndex + "]");
		} else if (type > 5000 && type < 6000) { // input monitor: hundreds digit selects the URL, non-zero units digit enables the dispatcher
			String servername = Configuration.ioServersName.elementAt(ioIndex);
			boolean connected = false;
			URL ioUrl = null;
			URLConnection uc = null;
			String username = null;
			String password = null;
			DigestParams authparams = null;
			InputStream instream = null;
			BufferedReader inreader = null;
			long sleepmillis = 1000;
			String line = null;

			try {
				username = Configuration.ioServersUser.elementAt(ioIndex);
				password = Configuration.ioServersPassword.elementAt(ioIndex);
				String host = Configuration.ioServersTCPAddress.elementAt(ioIndex).getHostName();
				int port = Configuration.ioServersTCPAddress.elementAt(ioIndex).getPort();

				// A hundreds digit other than 1 or 2 leaves ioUrl null, so the first
				// openConnection throws in the loop and the thread quits.
				switch ((type % 1000) / 100) {
					case 1:
						ioUrl = new URL("http", host, port, "/cgi-bin/io?submenu=input&action=monitor");
						break;

					case 2:
						ioUrl = new URL("http", host, port, "/cgi-bin/control.cgi?msubmenu=input&action=monitor");
						break;
				}
			} catch (Exception e) {
				raldabex.errorLog("ioMonitor - Initialization exception [" + ioIndex + "] - " + e.getLocalizedMessage());
				return;
			}

			if (type % 10 != 0) {
				dispatcher = true;
				// Puts an unconnected Socket into the shared slot when it is empty, so the slot is
				// non-null while dispatcher is on.
				if (SystemState.ioServersSocket[ioIndex] == null) {
					SystemState.ioServersSocket[ioIndex] = new Socket();
				}
			} else {
				dispatcher = false;
			}

			try {
				user.IOStartupEvent(ioIndex);
			} catch (Exception e) {
				raldabex.errorLog("ioMonitor - Exception in user event call: IOStartupEvent(" + ioIndex + ") - " + e);
			}

			if (ioIndex > 0) {
				events.eventsExec("IOSTART" + ioIndex, 0, 0, null);
				events.eventsExec("IOSTART" + servername, 0, 0, null);
			} else {
				events.eventsExec("IOSTART", 0, 0, null);
			}

			raldabex.messageLog("ioMonitor - started [" + ioIndex + "]");

			while (!quit) {
				try {
					long t = System.currentTimeMillis();
					heartbeat = t;
					if (!connected) {
						uc = ioUrl.openConnection();
						uc.setConnectTimeout(6000);
						uc.setReadTimeout(6000);
						if (authparams != null) {
							authparams = util.httpDigestAuth(authparams);
							if (authparams != null) {
								uc.setRequestProperty("Authorization", authparams.authorization);
							}
						}

						int code = util.httpResponseCode(uc);
						if (code == 200) {
							instream = uc.getInputStream();
							inreader = new BufferedReader(new InputStreamReader(instream));
							String contenttype = uc.getContentType();
							if (contenttype.startsWith("multipart/x-mixed-replace")) {
								connected = true;
							} else {
								for (int i = 0; i < 100000; i++) {
									if (instream.read() == -1) {
										break;
									}
								}
								instream.close();
								sleepmillis = 30000;
							}
						} else if (code == 401) {
							if (authparams != null) {
								Thread.sleep(1000);
							}
							authparams = util.httpDigestAuth(uc.getHeaderField("WWW-Authenticate"), "GET", ioUrl.getFile(), username, password);
							if (authparams != null) {
								continue;
							} else {
								quit = true;
							}
						} else {
							quit = true;
						}
					}

					if (connected) {
						line = inreader.readLine();
						if (line.startsWith("IO")) {
							int sep = line.indexOf(':');
							if (sep > 0) {
								try {
									// E.g. "IO3:H" gives n = 3 and writes servername.i3 = "1"; a
									// line whose text between "IO" and ':' is not a number is
									// skipped silently.
									int n = Integer.parseInt(line.substring(2, sep));
									if (line.endsWith("H")) {
										SystemState.ioWrite(servername + ".i" + n, "1");
									} else if (line.endsWith("L")) {
										SystemState.ioWrite(servername + ".i" + n, "0");
									}
								} catch (Exception e) {}
							}
						}
					}
				} catch (Exception e) {
					raldabex.errorLog("ioMonitor - Exception in thread loop [" + ioIndex + "] - " + e.getLocalizedMessage());
					quit = true;
				}

				if (!connected) {
					try {
						Thread.sleep(sleepmillis);
					} catch (Exception e) {}
				}
			}

			try {
				for (int i = 0; i < 100000; i++) {
					if (instream.read() == -1) {
						break;
					}
				}
				instream.close();
			} catch (Exception e) {}

			raldabex.errorLog("ioMonitor - quit [" + ioIndex + "]");
		} else if (type == 7) { // HID VertX access controller
			String servername = Configuration.ioServersName.elementAt(ioIndex);
			URL ioEventsUrl = null;
			URL ioStatesUrl = null;
			URLConnection uc = null;
			String username = null;
			String password = null;
			String basicAuth = null;
			InputStream instream = null;
			BufferedReader inreader = null;
			long sleepmillis = 1000;
			String line = null;
			String topEventTS = "";
			int topEventSeq = -1;
			boolean synched = false;
			int connection = -1;

			try {
				username = Configuration.ioServersUser.elementAt(ioIndex);
				password = Configuration.ioServersPassword.elementAt(ioIndex);
				if (username != null && password != null) {
					// The Basic header is built once from "user:password" with Base64, and only
					// when both values are set.
					basicAuth = "Basic " + new String(Base64.encodeBase64((username + ":" + password).getBytes()));
				}
				String host = Configuration.ioServersTCPAddress.elementAt(ioIndex).getHostName();
				int port = Configuration.ioServersTCPAddress.elementAt(ioIndex).getPort();
				// Port 443 selects https; any other port uses plain http.
				ioEventsUrl = new URL((port == 443 ? "https" : "http"), host, port, HIDEDGE_XML_GETLAST10EVENTS);
				ioStatesUrl = new URL((port == 443 ? "https" : "http"), host, port, HIDEDGE_XML_GETDOORSTATUS);
			} catch (Exception e) {
				raldabex.errorLog("ioMonitor - Initialization exception [" + ioIndex + "] - " + e.getLocalizedMessage());
				return;
			}

			dispatcher = true;
			// As in the 5xxx branch, an unconnected Socket fills an empty shared slot.
			if (SystemState.ioServersSocket[ioIndex] == null) {
				SystemState.ioServersSocket[ioIndex] = new Socket();
			}

			try {
				user.IOStartupEvent(ioIndex);
			} catch (Exception e) {
				raldabex.errorLog("ioMonitor - Exception in user event call: IOStartupEvent(" + ioIndex + ") - " + e);
			}

			if (ioIndex > 0) {
				events.eventsExec("IOSTART" + ioIndex, 0, 0, null);
				events.eventsExec("IOSTART" + servername, 0, 0, null);
			} else {
				events.eventsExec("IOSTART", 0, 0, null);
			}

			raldabex.messageLog("ioMonitor - started [" + ioIndex + "]");

			while (!quit) {
				try {
					long t = System.currentTimeMillis();
					heartbeat = t;

					uc = ioEventsUrl.openConnection();
					uc.setConnectTimeout(6000);
					uc.setReadTimeout(6000);
					if (basicAuth != null) {
						uc.setRequestProperty("Authorization", basicAuth);
					}

					int code = util.httpResponseCode(uc);
					if (code == 200) {
						instream = uc.getInputStream();
						inreader = new BufferedReader(new InputStreamReader(instream));
						String contenttype = uc.getContentType();
						if (contenttype.startsWith("text/xml")) {
							while ((line = inreader.readLine()) != null) {
								// The whole XML reply is expected on one line starting with
								// "<?xml"; other lines are ignored.
								if (line.startsWith("<?xml")) {
									// events are scanned from the oldest (last) to the newest (first) one
									int idx = line.length() - 1;
									int seq = -1;
									String ts = "";
									// Scans backwards from the end using lastIndexOf and numbers
									// events that share a timestamp 0, 1, 2 in scan order; only a
									// (timestamp, seq) pair beyond the stored high-water mark, by
									// string comparison, is handled, e.g. with top ("T5", 1),
									// ("T5", 0) is skipped and ("T5", 2) is handled and becomes
									// the new top.
									while ((idx = line.lastIndexOf("<hid:EventMessage ", idx - 1)) != -1) {
										try {
											// +18 skips "<hid:EventMessage " and takes the
											// attributes up to "/>".
											String message = line.substring(idx + 18, line.indexOf("/>", idx + 18)).trim();
											String messagets = util.readParamString(message, "timestamp");
											if (ts.equals(messagets)) {
												seq++;
											} else {
												seq = 0;
												ts = messagets;
											}
											int comp = topEventTS.compareTo(ts);
											if (comp > 0 || (comp == 0 && topEventSeq >= seq)) {
												continue;
											}

											topEventTS = ts;
											topEventSeq = seq;

											// The first document only moves the high-water mark;
											// its events are not written, so events already stored
											// when the thread starts are not replayed.
											if (synched) {
												int event = Integer.parseInt(util.readParamString(message, "eventType"));
												// Known codes write a named value through
												// ioWriteForced; the results of commands also clear
												// the matching command.* value with null, and an
												// unknown code writes servername.<code> = "1" and is
												// logged.
												switch (event) {

													case 1022: // Access Denied - Card Number not found
														SystemState.ioWriteForced(servername + "." + "card.notfound",
															util.readParamString(message, "rawCardNumber"));
														break;

													case 1023: // Access Denied - Pin not found
														SystemState.ioWriteForced(servername + "." + "pin.notfound",
															util.readParamString(message, "rawCardNumber"));
														break;

													case 2020: // Access Granted
														SystemState.ioWriteForced(servername + "." + "access.granted",
															util.readParamString(message, "surname"));
														break;

													case 2024: // Access Denied - Schedule
														SystemState.ioWriteForced(servername + "." + "access.denied.schedule",
															util.readParamString(message, "surname"));
														break;

													case 2036: // Access Denied - Expired
														SystemState.ioWriteForced(servername + "." + "access.denied.expired",
															util.readParamString(message, "surname"));
														break;

													case 2043: // Access Denied - Card not assigned
														SystemState.ioWriteForced(servername + "." + "card.notassigned",
															util.readParamString(message, "rawCardNumber"));
														break;

													case 2046: // Access Denied - Pin expired
														SystemState.ioWriteForced(servername + "." + "access.denied.pin.expired",
															util.readParamString(message, "surname"));
														break;

													case 4034: // Alarm Acknowledged
														SystemState.ioWriteForced(servername + "." + "alarm.acknowledged",
															util.readParamString(message, "ioState"));
														SystemState.ioWrite(servername + "." + "command.alarm", null);
														break;

													case 4035: // Lock by schedule
														SystemState.ioWriteForced(servername + "." + "door.lock.schedule",
															util.readParamString(message, "ioState"));
														break;

													case 4036: // Unlock by schedule
														SystemState.ioWriteForced(servername + "." + "door.unlock.schedule",
															util.readParamString(message, "ioState"));
														break;

													case 4041: // Door Forced open alarm
														SystemState.ioWriteForced(servername + "." + "alarm.door.forced",
															util.readParamString(message, "ioState"));
														break;

													case 4042: // Door left open alarm
														SystemState.ioWriteForced(servername + "." + "alarm.open",
															util.readParamString(message, "ioState"));
														break;

													case 4043: // Tamper alarm
														SystemState.ioWriteForced(servername + "." + "alarm.tamper",
															util.readParamString(message, "ioState"));
														break;

													case 7020: // ignored
														break;

													case 12031: // Manual access result
														SystemState.ioWriteForced(servername + "." + "access.granted.manual",
															util.readParamString(message, "commandStatus"));
														SystemState.ioWrite(servername + "." + "command.access", null);
														break;

													case 12032: // Door manual command result
														SystemState.ioWriteForced(servername + "." + "door.unlock",
															util.readParamString(message, "commandStatus"));
														SystemState.ioWrite(servername + "." + "command.door", null);
														break;

													case 12033: // Door manual command result
														SystemState.ioWriteForced(servername + "." + "door.lock",
															util.readParamString(message, "commandStatus"));
														SystemState.ioWrite(servername + "." + "command.door", null);
														break;

													default:
														SystemState.ioWriteForced(servername + "." + event, "1");
														raldabex.errorLog("ioMonitor - HID unknown event [" + ioIndex + "] - " + message);
														break;
												}
											}
										} catch (Exception e) {}
									}

									synched = true;
								}
							}

							try {
								// Waits sleepmillis / 10 = 100 ms between the events request and
								// the door-status request.
								Thread.sleep((sleepmillis / 10));
							} catch (Exception e) {}

							uc = ioStatesUrl.openConnection();
							uc.setConnectTimeout(6000);
							uc.setReadTimeout(6000);
							if (basicAuth != null) {
								uc.setRequestProperty("Authorization", basicAuth);
							}

							code = util.httpResponseCode(uc);
							if (code == 200) {
								instream = uc.getInputStream();
								inreader = new BufferedReader(new InputStreamReader(instream));
								String statesContentType = uc.getContentType();
								if (statesContentType.startsWith("text/xml")) {
									while ((line = inreader.readLine()) != null) {
										if (line.startsWith("<?xml")) {
											// Reads only the first "<hid:Door " element; +10 skips
											// that tag text, and the attributes run up to the next
											// '>'.
											int idx = line.indexOf("<hid:Door ");
											try {
												String message = line.substring(idx + 10, line.indexOf(">", idx + 10)).trim();
												SystemState.ioWrite(servername + "." + "state.name",
													util.readParamString(message, "doorName"));
												SystemState.ioWrite(servername + "." + "state.alarm.tamper",
													util.readParamString(message, "tamperAlarmState"));
												SystemState.ioWrite(servername + "." + "state.alarm.ac",
													util.readParamString(message, "acAlarmState"));
												SystemState.ioWrite(servername + "." + "state.alarm.battery",
													util.readParamString(message, "batteryAlarmState"));
												SystemState.ioWrite(servername + "." + "state.alarm.door.held",
													util.readParamString(message, "doorHeldAlarmState"));
												SystemState.ioWrite(servername + "." + "state.alarm.door.forced",
													util.readParamString(message, "doorForcedAlarmState"));
												SystemState.ioWrite(servername + "." + "state.relay",
													util.readParamString(message, "relayState"));
												SystemState.ioWrite(servername + "." + "state.relay.aux",
													util.readParamString(message, "auxRelayState"));
												SystemState.ioWrite(servername + "." + "state.relay.alert",
													util.readParamString(message, "relayAlertState"));

												// "online" is written only on the first successful
												// status read; "offline" is written once the loop
												// has ended.
												if (connection != 1) {
													connection = 1;
													SystemState.ioWrite(servername + "." + "connection", "online");
												}
											} catch (Exception e) {}
										}
									}
								} else {
									// A missing or non-XML reply at either step ends the loop;
									// break also skips the 1 s sleep.
									quit = true;
									break;
								}
							} else {
								quit = true;
								break;
							}
						} else {
							quit = true;
							break;
						}
					} else {
						quit = true;
						break;
					}
				} catch (Exception e) {
					raldabex.errorLog("ioMonitor - Exception in thread loop [" + ioIndex + "] - " + e.getLocalizedMessage());
					quit = true;
				}

				try {
					// 1 s pause between polling rounds.
					Thread.sleep(sleepmillis);
				} catch (Exception e) {}
			}

			SystemState.ioWrite(servername + "." + "connection", "offline");

			try {
				for (int i = 0; i < 100000; i++) {
					if (instream.read() == -1) {
						break;
					}
				}
				instream.close();
			} catch (Exception e) {}

			try {
				// Waits 60 s after going offline before the thread ends.
				Thread.sleep(60000);
			} catch (Exception e) {}

			raldabex.errorLog("ioMonitor - quit [" + ioIndex + "]");
		} else if (type == 11) { // Elsner
			// The driver runs the monitoring loop itself and receives this thread along with the
			// index.
			Elsner driver = new Elsner();
			driver.monitor(ioIndex, this);
		} else if (type == 12) { // Yamaha RX
			YamahaRX driver = new YamahaRX();
			driver.monitor(ioIndex, this);
		} else if (type == 17) { // Power-One
			PowerOne driver = new PowerOne();
			driver.monitor(ioIndex, this);
		}
	}
}
