/*
 * Runs a small HTTP/1.x server: sockets queued by processRequest in a shared static pool are taken
 * by worker threads in run, which read request lines and headers byte by byte and may serve
 * several requests on one connection while keep-alive holds. GET and HEAD requests are routed by
 * URL prefix to handler methods. Most handlers first pass authorizationCheck, write a complete
 * response with their own headers, and return whether the connection may stay open; POST is
 * accepted only for the file manager. The caller's session is the "key" cookie, checked through
 * Access, and files are read from the document root only after isInsideRoot confirms that the
 * normalized path stays under it. Upload progress and the addresses already admitted for remote
 * camera requests live in static tables shared by all workers, each guarded by its own lock.
 */
package com.raldabex;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Path;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipFile;

import org.apache.commons.codec.binary.Base64;

/**
	* Class RequestProcessor: RALDABEX HTTP Server.<br>
	* Manages the HTTP client connections.
	*/

class RequestProcessor implements Runnable {
	
	/**
		* Default thread pool Executor.
		*/
	private final static Executor exec = Executors.newCachedThreadPool();
	
	/**
		* Static socket pool.
		*/
	private static List<SocketPoolItem> pool = new LinkedList<SocketPoolItem>();
	
	/**
		* Remote camera request authorized address set.
	*/
	private static HashSet<String> cameraRemoteRequestAuthorizedAddressSet = new HashSet<String>();
	
	/**
		* Upload progress tables.
	*/
	private static Hashtable<String, Integer> uploadTableProgress = new Hashtable<String, Integer>();
	/**
	 * Total expected POST body length per session key, written next to the progress entry so that
	 * the "cu" command of fileServer can turn progress into a percentage.
	 */
	private static Hashtable<String, Integer> uploadTableSize = new Hashtable<String, Integer>();
	/**
	 * Time of the last progress sample per session key. All three upload tables are read and
	 * written only while holding the lock on uploadTableProgress, so a key's progress, size and
	 * timestamp change together.
	 */
	private static Hashtable<String, Long> uploadTableTimestamp = new Hashtable<String, Long>();
	
	/**
		* HTTP Server class constructor. Defines the website root directory.
		* @param documentRootDirectory
		*/
	
	public RequestProcessor(File documentRootDirectory)
	{
		// A path that does not exist passes the check below, because isFile is false for it; only
		// an existing regular file is rejected.
		super();
		if (documentRootDirectory.isFile()) {
			throw new IllegalArgumentException(
																				 "documentRootDirectory must be a directory, not a file");
		}
		// Assigned before the try so the field holds the given path even if canonicalization
		// throws; in that case documentPublicRootDirectory also stays null.
		this.documentRootDirectory = documentRootDirectory;
		try {
			// The canonical form resolves "." and ".." segments and symbolic links, giving
			// isInsideRoot and RaldabexFile an absolute base.
			this.documentRootDirectory = documentRootDirectory.getCanonicalFile();
			// A configured public directory such as "pub" becomes the URL prefix "/pub/", matched
			// against request paths in run; an empty setting yields null, which turns that branch
			// off.
			documentPublicRootDirectory = (Configuration.HTTPServerPublicDirectory.length() > 0) ? "/" + Configuration.HTTPServerPublicDirectory + "/" : null;
		} catch (IOException e) {
		}
	}
	
	/**
		* Document root directory variable.
		*/
	
	private File documentRootDirectory;
	
	/**
		* Document public root directory variable.
		*/
	
	private String documentPublicRootDirectory;
	
	/**
		* Adds the client socket connection to the pool.
		* @param request
	
		* @param secure
	*/
	
	static void processRequest(Socket request, boolean secure)
	{
		// The pool is also the monitor that idle workers wait on, so adding and notifying must
		// happen under the same lock.
		synchronized (pool) {
			// Appending at the end while run removes index 0 makes the pool a FIFO queue: sockets
			// are served in the order they were accepted.
			pool.add(pool.size(), new SocketPoolItem(request, secure));
			// One notify is enough because each queued socket needs exactly one worker; any extra
			// idle workers keep waiting.
			pool.notify();
		}
	}
	
	/**
		* Client socket connection loop.
	*/
	
	public void run()
	{
		// Each pass serves one connection from start to close; the thread only leaves this loop
		// through the break below.
		while (true) {
			
			OutputStream raw = null;
			Writer out = null;
			InputStream is = null;
			
			SocketPoolItem connection = null;
			
			// wait for request
			synchronized (pool) {
				// The loop re-checks after every wake-up because another worker may have taken the
				// item first, or the wait may return without a notify.
				while (pool.isEmpty()) {
					try {
						pool.wait();
					} catch (InterruptedException ignored) {
					}
				}
				
				// The pool is known to be non-empty here; if the removal still throws, the break
				// ends this worker's outer loop for good.
				try {
					connection = pool.remove(0);
				} catch (Exception ignored) {
					break;
				}
			}
			
			try {
				
				// These variables persist across all requests read on the same connection; the
				// per-request ones are reset when a new request line is recognised.
				String filename = "";
				String contentType = "";
				int contentLength = 0;
				String host = "";
				byte[] theData;
				byte[] postStream = null;
				
				InetAddress addr = connection.socket.getInetAddress();
				
				// initialize the streams
				raw = new BufferedOutputStream(connection.socket.getOutputStream());
				out = new OutputStreamWriter(raw);
				is = connection.socket.getInputStream();
				
				// Holds the whole raw "Cookie:" header line; getCookie later extracts the "key"
				// value from it.
				String cookies = null;
				String version = "";
				boolean head = false;
				boolean gzip = false;
				// Starts true and is cleared by an HTTP/1.0 GET or HEAD, by "Connection: close",
				// by a read timeout or end of stream, or by any handler that returns false.
				boolean keepalive = true;
				String useragent = null;
				String reqLine = null;
				// Also tells the header loop whether a request line has been seen: header lines
				// are accepted only while method is not 0.
				int method = 0; // 0=none 1=GET/HEAD 2=POST
				// Holds one byte read after a bare carriage return; that byte belongs to the next
				// line and is used as its first character.
				int buffer = -1; // for read ahead
				int state; // for linebuffer
				int c = 0;
				StringBuffer linebuffer;
				
				// one request per iteration while the connection is kept alive
				while (keepalive) {
					
					// read the request line and the headers
					while (true) {
						try {
							
							// A line starts either empty or with the carried-over byte, which is
							// then consumed.
							if (buffer == -1) {
								linebuffer = new StringBuffer();
							} else {
								linebuffer = new StringBuffer(String.valueOf((char) buffer));
								buffer = -1;
							}
							
							// State 0 collects characters, 1 means a carriage return was seen and
							// one more byte is to be checked, 2 means the line is complete.
							state = 0;
							
							// read line
							while (state != 2) {
								// Reads unbuffered from the socket, one byte at a time, so no
								// bytes of a following request are consumed while reading headers.
								c = is.read();
								if (state == 0) {
									switch (c) {
										// End of stream returns the partial line if one exists;
										// with nothing read, reqLine becomes null and the
										// connection ends below.
										case -1:
											state = 2;
											reqLine = linebuffer.length() > 0 ? linebuffer.toString() : null;
											break;
										case '\n':
											state = 2;
											reqLine = linebuffer.toString();
											break;
										// A carriage return ends the line but one more byte is
										// read so that the usual CRLF pair counts as a single line
										// ending.
										case '\r':
											state = 1;
											reqLine = linebuffer.toString();
											break;
										default:
											linebuffer.append((char) c);
											break;
									}
								} else {
									// For input "A\rB", the line is "A" and 'B' is saved in buffer
									// to start the next line; for "A\r\n" the line feed is simply
									// dropped.
									state = 2;
									if (c != '\n') {
										buffer = c;
									}
								}
							}
						} catch (SocketTimeoutException e) {
							// A read timeout, if one is set on the socket, ends the connection
							// without a response.
							keepalive = false;
							break;
						}
						
						if (reqLine == null) {
							keepalive = false;
							break;
						}
						
						// The blank line ends the header block; for POST the body of exactly
						// contentLength bytes is read now, before dispatch, with upload progress
						// recorded under the caller's key cookie.
						if (reqLine.length() == 0) {
							if (method == 2) {
								postStream = postStreamReader(is, contentLength, getCookie(cookies, "key"));
							}
							break;
						}
						
						// A method line is recognised only while no request is pending; any later
						// "GET" line would be treated as an unknown header.
						if (method == 0 && reqLine.startsWith("GET")) {
							method = 1;
							cookies = null;
							gzip = false;
							head = false;
							// Splits "GET /x/getstate?42 HTTP/1.1" into three parts: sa[1] is the
							// path with its query, sa[2] the version; a line with no path makes
							// sa[1] throw and the outer handler closes the connection.
							String[] sa = reqLine.split("\\s");
							filename = sa[1];
							// A request line with only two parts leaves version empty; handlers
							// then skip the status line and headers and send the body alone.
							version = (sa.length == 3) ? sa[2] : "";
							if (version.equalsIgnoreCase("HTTP/1.0")) {
								keepalive = false;
							}
							continue;
						}
						
						if (method == 0 && reqLine.startsWith("HEAD")) {
							method = 1;
							cookies = null;
							gzip = false;
							head = true;
							String[] sa = reqLine.split("\\s");
							filename = sa[1];
							version = (sa.length == 3) ? sa[2] : "";
							if (version.equalsIgnoreCase("HTTP/1.0")) {
								keepalive = false;
							}
							continue;
						}
						
						// Unlike GET and HEAD, POST does not clear keep-alive for HTTP/1.0; the
						// content type and length are reset because they must come from this
						// request's own headers.
						if (method == 0 && reqLine.startsWith("POST")) {
							method = 2;
							cookies = null;
							contentType = "";
							contentLength = 0;
							String[] sa = reqLine.split("\\s");
							filename = sa[1];
							version = (sa.length == 3) ? sa[2] : "";
							continue;
						}
						
						// Header lines not matched below fall through to the end of the loop body
						// and are ignored; the loop continues with the next line.
						if (method != 0) {
							
							if (reqLine.startsWith("Cookie:")) {
								cookies = new String(reqLine);
								continue;
							}
							
							if (reqLine.startsWith("Accept-Encoding:")) {
								
								// Any position after the header name counts, so "Accept-Encoding:
								// gzip, deflate" enables compression.
								if (reqLine.indexOf("gzip") > 0) {
									gzip = true;
								}
								continue;
							}
							
							if (reqLine.startsWith("Connection:")) {
								
								if (reqLine.indexOf("close") > 0) {
									keepalive = false;
								}
								continue;
							}
							
							if (reqLine.startsWith("User-Agent:")) {
								
								// Only the first User-Agent seen on a connection is kept, because
								// useragent is never reset between requests.
								if (useragent == null) {
									useragent = new String(reqLine);
								}
								continue;
							}
							
							if (reqLine.startsWith("Host:")) {
								// Takes everything after "Host:" with surrounding spaces trimmed;
								// rootRedirect and pinPage use it to build absolute Location URLs.
								host = reqLine.substring(5).trim();
								continue;
							}
							
							if (reqLine.startsWith("Content-Type:")) {
								// Skips the 13-character name plus one space.
								contentType = reqLine.substring(14);
								continue;
							}
							
							if (reqLine.startsWith("Connection:")) {
								
								if (reqLine.indexOf("close") > 0) {
									keepalive = false;
								}
								continue;
							}
							
							if (reqLine.startsWith("Content-Length:")) {
								try {
									// Skips the 15-character name and one space; a value that
									// fails to parse counts as 0, so postStreamReader reads no
									// body.
									contentLength = Integer.parseInt(reqLine.substring(16));
								} catch (Exception ignored) {
									contentLength = 0;
								}
								continue;
							}
						} else {
							
							// protocol error
							keepalive = false;
							break;
						}
					}
					
					if (method == 1) {
						
						if (Configuration.verboseLog) {
							// The cookie header is included in the verbose log line as received.
							raldabex.messageLog(((connection.secure) ? "HTTPS :" : "HTTP :") + addr.getHostAddress() + " GET: " + filename + " " + version + " COOKIES: " + cookies);
						}
						
						// This prefix and the next four are dispatched before the
						// secure-connection gate below, so they are reachable over plain
						// connections from any address; each handler applies its own check, if
						// any.
						if (filename.startsWith("/x/camerarec")) {
							// The query is the text after '?'; with no '?', indexOf gives -1 and
							// the whole path is passed.
							setCameraRecordingTrigger(out, addr, connection.secure, cookies, version, head, filename.substring(filename.indexOf("?") + 1));
							
						} else if (filename.startsWith("/x/vcall/")) {
							// Drops the 9 characters of "/x/vcall/", leaving "caller/called";
							// these connections are always closed after the reply.
							pbxCall(out, addr, connection.secure, cookies, version, head, filename.substring(9));
							keepalive = false;
							
						} else if (filename.startsWith("/x/haslaverelease/")) {
							// 18 is the length of "/x/haslaverelease/", so the rest of the path is
							// the index string.
							haSlaveRelease(out, addr, version, head, filename.substring(18));
							keepalive = false;
							
						} else if (filename.startsWith("/x/hafileslist")) {
							haFilesList(raw, out, addr, version, head, gzip);
							keepalive = false;
							
						} else if (filename.startsWith("/x/hafile/")) {
							// 10 is the length of "/x/hafile/", so the remainder is the file path
							// as given.
							haFile(raw, out, addr, version, head, filename.substring(10));
							keepalive = false;
							
						} else if (filename.startsWith("/x/camera/")) {
							// A request with no '?' makes substring(0, -1) throw; the outer
							// handler then pauses and closes the connection.
							int qi = filename.indexOf("?");
							keepalive = getCameraRemoteRequest(connection.secure, raw, out, addr, version, head, filename.substring(0, qi), filename.substring(qi + 1));
							
						} else if (filename.startsWith("/x/camerastream/")) {
							int qi = filename.indexOf("?");
							keepalive = getCameraStreamRemoteRequest(connection.secure, raw, out, addr, version, head, filename.substring(0, qi), filename.substring(qi + 1));
							
						} else if (documentPublicRootDirectory != null && filename.startsWith(documentPublicRootDirectory)) {
							keepalive = getFile(raw, out, addr, version, head, gzip, documentRootDirectory, filename);
							
						} else if (connection.secure || Configuration.HTTPServerLowSecurityEnabled || addr.isLoopbackAddress()) {
							
							if (filename.startsWith("/x/")) {
								// qi is 0 when there is no '?', so the full path is passed as the
								// query; for "/x/getstate?42.7" the handler gets "42.7".
								int qi = filename.indexOf("?") + 1;
								
								
								// Prefixes are tested in this order; each includes its trailing
								// '.' or '?', so "/x/getcamerastream." is not caught by the
								// "/x/getcamera." test.
								if (filename.startsWith("/x/getcamera.")) {
									keepalive = getCamera(raw, out, addr, connection.secure, cookies, version, head, gzip, filename.substring(qi), false);
									
								} else {
									if (filename.startsWith("/x/getcamerastream.")) {
										keepalive = getCameraStream(raw, out, addr, connection.secure, cookies, version, head, gzip, filename.substring(qi));
										
									} else {
										if (filename.startsWith("/x/getcamera64.")) {
											keepalive = getCamera(raw, out, addr, connection.secure, cookies, version, head, gzip, filename.substring(qi), true);
											
										} else {
											if (filename.startsWith("/x/getstate?")) {
												keepalive = getState(raw, out, addr, connection.secure, cookies, version, head, gzip, filename.substring(qi));
												
											} else {
												if (filename.startsWith("/x/auth?")) {
													keepalive = pinAuthentication(out, addr, connection.secure, cookies, version, head, filename.substring(qi));
													
												} else {
													if (filename.startsWith("/x/logout?")) {
														keepalive = pinLogout(out, addr, cookies, version, head, filename.substring(qi));
														
													} else {
														if (filename.startsWith("/x/opencommand?")) {
															keepalive = openCommand(out, addr, connection.secure, cookies, version, head, filename.substring(qi));
															
														} else {
															if (filename.startsWith("/x/dmxcommand?")) {
																keepalive = dmxCommand(out, addr, connection.secure, cookies, version, head, filename.substring(qi));
																
															} else {
																if (filename.startsWith("/x/slimbutton?")) {
																	keepalive = slimButton(out, addr, connection.secure, cookies, version, head, filename.substring(qi));
																	
																} else {
																	if (filename.startsWith("/x/virtualremote?")) {
																		keepalive = virtualRemote(out, addr, connection.secure, cookies, version, head, filename.substring(qi));
																		
																	} else {
																		if (filename.startsWith("/x/irtrans?")) {
																			keepalive = irTrans(out, addr, connection.secure, cookies, version, head, filename.substring(qi));
																			
																		} else {
																			if (filename.startsWith("/x/timers?")) {
																				keepalive = userTimers(out, addr, connection.secure, cookies, version, head, filename.substring(qi));
																				
																			} else {
																				if (filename.startsWith("/x/getmotion?")) {
																					keepalive = getMotionEvents(out, addr, connection.secure, cookies, version, head, filename.substring(qi));
																					
																				} else {
																					if (filename.startsWith("/x/cameracommand?")) {
																						keepalive = cameraCommand(out, addr, connection.secure, cookies, version, head, filename.substring(qi));
																						
																					} else {
																						if (filename.startsWith("/x/cameramail?")) {
																							keepalive = cameraMail(out, addr, connection.secure, cookies, version, head, filename.substring(qi));
																							
																						} else {
																							if (filename.startsWith("/x/cameravideo?")) {
																								keepalive = cameraVideo(raw, out, addr, connection.secure, cookies, version, head, filename.substring(qi));
																								
																							} else {
																								if (filename.startsWith("/x/weblog?")) {
																									keepalive = webLog(out, addr, connection.secure, cookies, version, head, filename.substring(qi));
																									
																								} else {
																									// Matched without a '?', so "/x/getusers" alone
																									// passes the whole path as the query.
																									if (filename.startsWith("/x/getusers")) {
																										keepalive = getUsers(raw, out, addr, connection.secure, cookies, version, head, gzip, filename.substring(qi));
																										
																									} else {
																										if (filename.startsWith("/x/getnetwork")) {
																											keepalive = getNetwork(raw, out, addr, connection.secure, cookies, version, head, gzip);
																											
																										} else {
																											if (filename.startsWith("/x/saveadmin")) {
																												keepalive = saveAdmin(raw, out, addr, connection.secure, cookies, version, head, gzip, filename.substring(qi));
																												
																											} else {
																												if (filename.startsWith("/x/getstylecss")) {
																													keepalive = getStyleCss(raw, out, documentRootDirectory, addr, connection.secure, cookies, version, head, gzip, filename.substring(qi));
																													
																												} else {
																													if (filename.startsWith("/x/getdictionary")) {
																														keepalive = getDictionary(raw, out, documentRootDirectory, addr, connection.secure, cookies, version, head, gzip, filename.substring(qi));
																														
																													} else {
																														if (filename.startsWith("/x/files?")) {
																															keepalive = fileServer(raw, out, documentRootDirectory, addr, connection.secure, cookies, version, method, head, gzip, null, filename.substring(qi));
																															
																														} else {
																															
																															// unknown service
																															Thread.sleep(((long) (Math.random() * 5000)));
																															keepalive = false;
																															break;
																														}
																													}
																												}
																											}
																										}
																									}
																								}
																							}
																						}
																					}
																				}
																			}
																		}
																	}
																}
															}
														}
													}
												}
											}
										}
									}
								}
							} else {
								// Only the exact path "/" is redirected; the target comes from
								// user.WebRootRequestEvent.
								if (filename.equals("/")) {
									keepalive = rootRedirect(raw, addr, connection.secure, version, useragent, host);
									
								} else {
									// The part between the first '/' and the last '/' names the
									// skin or page folder, e.g. "/home/app.raldabex.manifest"
									// gives "home".
									if (filename.indexOf(".raldabex.manifest") > 0) {
										keepalive = manifestFile(raw, out, addr, connection.secure, cookies, version, head, gzip, filename.substring(1, filename.lastIndexOf("/")));
										
									} else {
										// Old-style pin and login URLs carry a URL key after
										// "/pin." or "/login."; a key that fails checkUrlKey gets
										// no reply after a random pause.
										if (checkPinName(filename)) {
											if (!checkUrlKey(filename, addr, false)) {
												try {
													Thread.sleep(((long) (Math.random() * 5000)));
												} catch (Exception ignore) {
												}
												keepalive = false;
												break;
											}
											
											boolean allowcachemanifest;
											// The offline cache manifest is offered only when
											// enabled in the configuration and the browser passes
											// the version test in checkUserAgent.
											if (Configuration.OffLineCacheEnabled) {
												allowcachemanifest = checkUserAgent(useragent);
											} else {
												allowcachemanifest = false;
											}
											
											if (!pinPage(raw, documentRootDirectory, addr, connection.secure, cookies, version, allowcachemanifest, head, gzip, filename, host)) {
												keepalive = false;
											}
										} else {
											// New-style pages have the shape "/KEY/page" or
											// "/KEY/page.login", as accepted by checkPinNameNew.
											if (checkPinNameNew(filename)) {
												if (!checkUrlKey(filename, addr, true)) {
													try {
														Thread.sleep(((long) (Math.random() * 5000)));
													} catch (Exception ignore) {
													}
													keepalive = false;
													break;
												}
												
												boolean allowcachemanifest;
												if (Configuration.OffLineCacheEnabled) {
													allowcachemanifest = checkUserAgent(useragent);
												} else {
													allowcachemanifest = false;
												}
												
												if (!pinPage(raw, documentRootDirectory, addr, connection.secure, cookies, version, allowcachemanifest, head, gzip, filename, host)) {
													keepalive = false;
												}
											} else {
												
												// All remaining paths are static skin files, which
												// need a session key from the cookie.
												String key = getCookie(cookies, "key");
												
												// Most files are served only when checkFilesRequest
												// returns -5; ".png", names ending "ll.js" and
												// "/favicon.ico" go through the looser test below.
												if (!filename.endsWith(".png") && !filename.endsWith("ll.js") && !filename.equalsIgnoreCase("/favicon.ico")) {
													
													// Check authorization
													final int auth = Access.checkFilesRequest(key, null, addr, connection.secure, 0);
													if (auth != -5) {
														try {
															Thread.sleep(((long) (Math.random() * 5000)));
														} catch (Exception ignore) {
														}
														keepalive = false;
														break;
													}
													
												} else {
													
													// These files are refused only when there is no key,
													// or when checkFilesRequest returns -1 and
													// checkFilesAuthenticationRequest does not return
													// -5; so a result of -2 from checkFilesRequest still
													// serves them.
													if (key == null || (Access.checkFilesRequest(key, null, addr, connection.secure, 0) == -1 && Access.checkFilesAuthenticationRequest(key, addr) != -5)) {
														keepalive = false;
														break;
													}
												}
												
												int qi;
												// The query is dropped only when '?' is past
												// position 0, before the forbidden-file test and the
												// file lookup.
												if ((qi = filename.indexOf('?')) > 0) {
													filename = filename.substring(0, qi);
												}
												
												// Refuses dot-files, ".hsc", ".hsm", "text_*.txt"
												// and anything in a "/code" folder, with a random
												// pause and no reply.
												if (!isSkinWebFile(filename)) {
													
													// forbidden file
													try {
														Thread.sleep(((long) (Math.random() * 5000)));
													} catch (Exception ignore) {
													}
													keepalive = false;
													break;
												}
												
												contentType = guessContentTypeFromName(filename);
												
												// Get the requested file, falling back to the shared /img/ folder
												RaldabexFile theFile = new RaldabexFile(documentRootDirectory, filename);
												theData = isInsideRoot(documentRootDirectory, filename) ? theFile.getBytes() : null;
												
												if (theData == null) {
													
													// A missing file under a skin folder is looked up
													// again in the shared image folder:
													// "/skin1/img/logo.png" falls back to
													// "/img/logo.png"; p must be past position 0.
													int p = filename.indexOf("/img/");
													if (p > 0) {
														theFile = new RaldabexFile(documentRootDirectory, filename.substring(p));
														theData = isInsideRoot(documentRootDirectory, filename.substring(p)) ? theFile.getBytes() : null;
													}
												}
												
												if (theData != null) {
													// Only text types larger than 500 bytes are
													// compressed; in every other case gzip is cleared so
													// no Content-Encoding header is sent.
													if (gzip && theData.length > 500 && contentType.startsWith("text")) {
														ByteArrayOutputStream baos = new ByteArrayOutputStream();
														GZIPOutputStream gzos = new GZIPOutputStream(baos);
														gzos.write(theData, 0, theData.length);
														gzos.close();
														theData = baos.toByteArray();
													} else {
														gzip = false;
													}
													// A request line without a version token gets the
													// body alone with no status line or headers.
													if (version.startsWith("HTTP")) {
														out.write(version);
														out.write(" 200 OK\r\n");
														Date now = new Date();
														out.write("Date: " + now + "\r\n");
														out.write("Server: RALDABEX/2.10.0 Build 0069\r\n");
														out.write("Content-length: " + theData.length + "\r\n");
														if (gzip) {
															out.write("Content-Encoding: gzip\r\n");
														}
														out.write("Content-type: " + contentType + "\r\n\r\n");
														out.flush();
													}
													// HEAD requests get the same headers, including the
													// length of the body that is not sent.
													if (!head) {
														raw.write(theData);
														raw.flush();
													}
													
												} else {
													
													// Every miss is written to the error log with the
													// client address before the 404 page is sent.
													raldabex.errorLog("SECURITY ALERT: HTTP SERVER ERROR - REASON: FILE NOT FOUND" + " - IP: " + addr.getHostAddress() + " FILE: " + filename);
													StringBuffer so = new StringBuffer();
													so.append("<HTML>\r\n");
													so.append("<HEAD><TITLE>File Not Found</TITLE>\r\n");
													so.append("</HEAD>\r\n");
													so.append("<BODY>");
													so.append("<H1>HTTP Error 404: File Not Found</H1>\r\n");
													so.append("</BODY></HTML>\r\n");
													
													if (version.startsWith("HTTP")) {
														out.write(version);
														out.write(" 404 File Not Found\r\n");
														Date now = new Date();
														out.write("Date: " + now + "\r\n");
														out.write("Server: RALDABEX/2.10.0 Build 0069\r\n");
														out.write("Content-length: " + so.length() + "\r\n");
														out.write("Content-type: text/html\r\n\r\n");
													}
													out.write(so.toString());
													out.flush();
												}
											}
										}
									}
								}
							}
							
						} else {
							// A request that fails the gate gets no response and the connection
							// closes.
							keepalive = false;
						}
						
					} else {
						if (method == 2) {
							
							// POST is served only for "/x/files?" under the same gate as GET;
							// another "/x/" POST passing the gate writes nothing and leaves
							// keepalive unchanged.
							if (filename.startsWith("/x/") && (connection.secure || Configuration.HTTPServerLowSecurityEnabled || addr.isLoopbackAddress())) {
								
								int qi = filename.indexOf("?") + 1;
								
								if (filename.startsWith("/x/files?")) {
									keepalive = fileServer(raw, out, documentRootDirectory, addr, connection.secure, cookies, version, method, head, gzip, postStream, filename.substring(qi));
								}
								
							} else {
								
								// Any other POST closes the connection after a random pause of up
								// to 5 s.
								try {
									Thread.sleep(((long) (Math.random() * 5000)));
								} catch (Exception ignored) {
								}
								keepalive = false;
								
							}
						}
					}
					// Resetting method makes the next line on this connection be read as a new
					// request line.
					method = 0;
				}
			} catch (Exception ex) {
				// An exception from parsing or from a handler ends the connection after a random
				// pause; the exception is logged only with verbose logging on.
				if (Configuration.verboseLog) {
					raldabex.errorLog("HTTP Server - Generic exception in processor loop: " + ex);
				}
				try {
					Thread.sleep(((long) (Math.random() * 5000)));
				} catch (Exception ignored) {
				}
			} finally {
				// Closing the writer also closes the buffered raw stream beneath it; the socket is
				// then closed whether or not the streams closed cleanly.
				try {
					if (is != null) {
						is.close();
					}
					if (out != null) {
						out.close();
					}
					connection.socket.close();
				} catch (IOException ignored) {
				}
			}
		}
	}
	
	/**
		* Receives the POST stream sent by client.
	* @param is
	* @param length
	* @param key
	* @return
	*/
	
	private static byte[] postStreamReader(InputStream is, int length, String key)
	{
		
		try {
			ByteArrayOutputStream ba = new ByteArrayOutputStream();
			
			BufferedInputStream bis = new BufferedInputStream(is);
			int b = 0;
			int step = 0;
			long t = 0L;
			// Reads exactly length bytes; an early end of stream returns null, so fileServer then
			// gets no POST data.
			for (int i = 0; i < length; i++) {
				
				b = bis.read();
				if (b == -1) {
					return null;
				}
				
				ba.write(b);
				
				// Progress is sampled about every twentieth of the body. For length 1000 the step
				// grows by 50, so samples are taken at i = 0, 50, 100 up to 950; a length under 20
				// gives a step of 0 and samples every byte.
				if (i >= step) {
					step += length / 20;
					t = System.currentTimeMillis();
					synchronized (uploadTableProgress) {
						uploadTableProgress.put(key, i);
						uploadTableSize.put(key, length);
						uploadTableTimestamp.put(key, t);
					}
				}
			}
			
			// Marking the progress as the full length lets the "cu" command report 100 once the
			// body is complete.
			synchronized (uploadTableProgress) {
				uploadTableProgress.put(key, length);
				
				// Drops every key whose last sample is more than one hour older than this upload's
				// last sample time t, so the tables do not grow with each session.
				Enumeration<String> e = uploadTableProgress.keys();
				while (e.hasMoreElements()) {
					String k = e.nextElement().toString();
					if (uploadTableTimestamp.get(k) < t - 60 * 60 * 1000) {
						uploadTableProgress.remove(k);
						uploadTableSize.remove(k);
						uploadTableTimestamp.remove(k);
					}
				}
			}
			
			return ba.toByteArray();
		} catch (Exception e) {
			// Any failure returns null, including the NullPointerException that Hashtable raises
			// when the request had no key cookie and key is null.
			return null;
		}
	}
	
	/**
		* Checks the user agent for offline cache requirement.
	* @param header
	* @return
	*/
	
	private static boolean isInsideRoot(File root, String name)
	{
		try {
			// Both paths are made absolute and normalized, which removes "." and ".." segments
			// without touching the disk.
			Path base = root.toPath().toAbsolutePath().normalize();
			// new File(root, name) appends name even when it starts with '/': root "/srv/www" with
			// "/a/../../etc/x" normalizes to "/srv/etc/x", which is not under the root.
			Path target = new File(root, name).toPath().toAbsolutePath().normalize();
			// Path.startsWith compares whole path components, so "/srv/www2" does not count as
			// inside "/srv/www".
			return target.startsWith(base);
		} catch (Exception e) {
			return false;
		}
	}
	
	private static boolean checkUserAgent(String header)
	{
		
		try {
			// "iPhone OS 4_2" yields " 4_2 ..." after the 9 skipped characters; 4 is above 3, so
			// the manifest is allowed. A match at position 0 is ignored by the "> 0" test.
			int i = header.indexOf("iPhone OS");
			if (i > 0) {
				return vCompare(header.substring(i + 9), 3, 1);
			}
			// A Safari header without "Version/" falls through to the Firefox and Chrome tests
			// below.
			if (header.indexOf("Safari") > 0) {
				i = header.indexOf("Version/");
				if (i > 0) {
					return vCompare(header.substring(i + 8), 4, 0);
				}
			}
			i = header.indexOf("Firefox/");
			if (i > 0) {
				// "Firefox/3.6" has major 3, equal to the limit, and minor 6, at least 5, so it
				// passes; "Firefox/3.0" fails.
				return vCompare(header.substring(i + 8), 3, 5);
			}
			i = header.indexOf("Chrome/");
			if (i > 0) {
				return vCompare(header.substring(i + 7), 8, 0);
			}
		} catch (Exception ignore) {
		}
		// A null header throws inside the try and ends here, as does any header matching no
		// branch.
		return false;
	}
	
	/**
		* Compares short browser versions.
	* @param version
	* @param major
	* @param minor
	* @return
	*/
	
	private static boolean vCompare(String version, int major, int minor)
	{
		
		try {
			// Splits on '.', '_' or space: "8.0.552" gives "8", "0", "552". Only the first two
			// parts are used; a version with one part passes only when its major number is above
			// the limit, since sa[1] is never read then.
			String[] sa = version.trim().split("[._ ]");
			if (Integer.parseInt(sa[0]) > major) {
				return true;
			}
			if (Integer.parseInt(sa[0]) != major) {
				return false;
			}
			// Reached only with an equal major number, so "3.6" against 3 and 5 is accepted and
			// "3.4" is not.
			if (Integer.parseInt(sa[1]) < minor) {
				return false;
			}
			return true;
		} catch (Exception ignore) {
		}
		return false;
	}
	
	/**
		* Checks if the file name is a pin or login page.
	* @param name
	* @return
	*/
	
	private static boolean checkPinName(String name)
	{
		try {
			// The query is removed first so that text such as "/pin." inside it cannot match.
			int i = name.indexOf("?");
			if (i > 0) {
				name = name.substring(0, i);
			}
			// Matches anywhere in the path, so both "/pin.KEY" and "/skin/pin.KEY" are pin URLs.
			i = name.indexOf("/pin.");
			if (i >= 0) {
				return true;
			}
			i = name.indexOf("/login.");
			if (i >= 0) {
				return true;
			}
		} catch (Exception ignore) {
		}
		return false;
	}
	
	/**
		* Checks if the file name is a PIN page.
	* @param name
	* @return
	*/
	
	private static boolean checkPinNameNew(String name)
	{
		try {
			int i = name.indexOf("?");
			if (i > 0) {
				name = name.substring(0, i);
			}
			// "/K1/main" splits into "", "K1", "main": three parts, no dot in the key part and
			// none in the page part. "/K1/main.login" is also accepted, while "/K1/a.png" is not.
			String[] sa = name.split("/");
			if (sa.length == 3 && sa[0].length() == 0 && sa[1].indexOf('.') == -1 && (sa[2].indexOf('.') == -1 || sa[2].indexOf(".login") > 0)) {
				return true;
			}
		} catch (Exception ignore) {
		}
		return false;
	}
	
	/**
		* Checks pin/login request URL key.
	* @param name
	* @param addr
	* @param newformat
	* @return
	*/
	
	private static boolean checkUrlKey(String name, InetAddress addr, boolean newformat)
	{
		try {
			int i = name.indexOf("?");
			if (i > 0) {
				name = name.substring(0, i);
			}
			
			if (newformat) {
				// Loopback clients skip the URL key test in both formats.
				if (addr.isLoopbackAddress()) {
					return true;
				}
				String[] sa = name.split("/");
				// In the new format the URL key is the first path segment, e.g. "K1" in
				// "/K1/main".
				return Access.keyCheck(sa[1], Access.urlKey);
			}
			i = name.indexOf("/pin.");
			
			if (i >= 0) {
				if (addr.isLoopbackAddress()) {
					return true;
				}
				// Skips the 5 characters of "/pin.", so "/skin/pin.AB12" checks "AB12" against
				// Access.urlKey.
				return Access.keyCheck(name.substring(i + 5), Access.urlKey);
			} else {
				i = name.indexOf("/login.");
				if (i >= 0) {
					if (addr.isLoopbackAddress()) {
						return true;
					}
					// Skips the 7 characters of "/login." in the same way.
					return Access.keyCheck(name.substring(i + 7), Access.urlKey);
				}
			}
		} catch (Exception ignore) {
		}
		return false;
	}
	
	/**
		* Get cookie value.
	* @param cookieheader
	* @param name
	* @return
	*/
	
	private static String getCookie(String cookieheader, String name)
	{
		
		try {
			// The raw header line "Cookie: key=ab12; lang=en" splits on spaces, commas and
			// semicolons into "Cookie:", "key=ab12" and "lang=en"; the first part never matches
			// since it has no '='.
			String[] sa = cookieheader.split("[ ,;]+");
			for (int i = 0; i < sa.length; i++) {
				String nv = sa[i].trim();
				int eq = nv.indexOf('=');
				if (eq != -1 && nv.substring(0, eq).equals(name)) {
					// The value runs from the first '=' to the end of the token, so any further
					// '=' stays in the value.
					return nv.substring(eq + 1);
				}
			}
		} catch (Exception ignore) {
		}
		// Also the result when the header is null, since the split then throws inside the try.
		return null;
	}
	
	/**
		* Guesses the Content-type of the requested file from its name.
	* @param name
	* @return
	*/
	
	private static String guessContentTypeFromName(String name)
	{
		// Matching is by suffix and case-sensitive, so "INDEX.HTML" falls through to text/plain.
		if (name.endsWith(".html") || name.endsWith(".htm")) {
			return "text/html";
		} else {
			if (name.endsWith(".xml")) {
				return "text/xml";
			} else {
				if (name.endsWith(".txt")) {
					return "text/plain";
				} else {
					if (name.endsWith(".js")) {
						return "text/javascript";
					} else {
						if (name.endsWith(".png")) {
							return "image/png";
						} else {
							if (name.endsWith(".gif")) {
								return "image/gif";
							} else {
								if (name.endsWith(".class")) {
									return "application/octet-stream";
								} else {
									if (name.endsWith(".jar")) {
										return "application/java-archive";
									} else {
										if (name.endsWith(".jpg") || name.endsWith(".jpeg")) {
											return "image/jpeg";
										} else {
											if (name.endsWith(".ico")) {
												return "image/vnd.microsoft.icon";
											} else {
												if (name.endsWith(".mp4")) {
													return "video/mp4";
												} else {
													if (name.endsWith(".webm")) {
														return "video/webm";
													} else {
														if (name.endsWith(".ogv")) {
															return "video/ogg";
														} else {
															if (name.endsWith(".mov")) {
																return "video/quicktime";
															} else {
																if (name.endsWith(".mpeg")) {
																	return "video/mpeg";
																} else {
																	if (name.endsWith(".avi")) {
																		return "video/x-msvideo";
																	} else {
																		
																		// unknown content-type
																		return "text/plain";
																		
																	}
																}
															}
														}
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}
	
	/**
		* Activates the Web Root redirect.
	* @param raw
	* @param addr
	* @param version
	*/
	
	private static boolean rootRedirect(OutputStream raw, InetAddress addr, boolean secure, String version, String useragent, String host)
	{
		
		try {
			// The handler supplies the redirect target from the client address, connection type
			// and user agent (an empty string when absent); null refuses the request.
			String redirect = user.WebRootRequestEvent(addr, secure, (useragent == null) ? "" : useragent);
			if (redirect == null) {
				// A refusal pauses up to 2 s and returns false, so the connection closes with no
				// response.
				Thread.sleep(((long) (Math.random() * 2000)));
				return false;
			}
			Writer out = new OutputStreamWriter(raw);
			
			out.write(version);
			out.write(" 302 Found\r\n");
			out.write("Location: ");
			out.write((secure) ? "https://" : "http://");
			out.write(host);
			if (!redirect.startsWith("/")) {
				out.write('/');
			}
			out.write(redirect);
			out.write("\r\n");
			out.write("Server: RALDABEX/2.10.0 Build 0069\r\n");
			// 8 is the byte length of the body "redirect" written below.
			out.write("Content-length: " + 8 + "\r\n");
			out.write("Content-type: text/html\r\n\r\n");
			out.write("redirect");
			out.flush();
			return true;
		} catch (Exception ignore) {
		}
		return false;
	}
	
	/**
		* Sends the PIN/login page.
	* @param raw
	* @param docroot
	* @param addr
	* @param cookieheader
	* @param version
	* @param head
	* @param filename
	* @return
	*/
	
	private static boolean pinPage(OutputStream raw, File docroot, InetAddress addr, boolean secure, String cookieheader, String version, boolean cachemanifest, boolean head, boolean gzip, String filename, String host)
	{
		String urlkey = null;
		boolean newformat = false;
		
		try {
			String query;
			// The query keeps its leading '?' so it can be appended to a redirect Location as it
			// is.
			int i = filename.indexOf("?");
			if (i > 0) {
				query = filename.substring(i);
				filename = filename.substring(0, i);
			} else {
				query = null;
			}
			
			String path = null;
			boolean pinurl = false;
			i = filename.indexOf("/pin.");
			// "/pin.KEY" gives key "KEY" and an empty path; "/skin/pin.KEY" gives path "skin". The
			// login forms below do the same with 7 characters skipped, and leave pinurl false.
			if (i == 0) {
				urlkey = filename.substring(5);
				path = "";
				pinurl = true;
			} else {
				if (i > 0) {
					urlkey = filename.substring(i + 5);
					path = filename.substring(1, i);
					pinurl = true;
				} else {
					i = filename.indexOf("/login.");
					if (i == 0) {
						urlkey = filename.substring(7);
						path = "";
					} else {
						if (i > 0) {
							urlkey = filename.substring(i + 7);
							path = filename.substring(1, i);
						} else {
							// New format: "/K1/main.login" is cut to "/K1/main" with pinurl false,
							// while "/K1/main" sets pinurl true.
							i = filename.indexOf(".login");
							if (i > 0) {
								filename = filename.substring(0, i);
							} else {
								pinurl = true;
							}
							
							String[] sa = filename.split("/");
							if (sa.length == 3) {
								urlkey = sa[1];
								path = sa[2];
								newformat = true;
							} else {
								// Any other shape gets no response, after a random pause of up to
								// 5 s.
								Thread.sleep(((long) (Math.random() * 5000)));
								return false;
							}
						}
					}
				}
			}
			
			String key = getCookie(cookieheader, "key");
			// Only results -5, -3, -2 and any value of 0 or more lead to a page or a redirect; all
			// others close the connection after a pause.
			i = Access.checkPinPageRequest(urlkey, key, path, addr, secure);
			
			if (i == -5 || i == -3 || i == -2 || i >= 0) {
				
				Writer out = new OutputStreamWriter(raw);
				
				if (i == -3) {
					// With -3 a new key is created and returned to the browser in a Set-Cookie
					// header.
					key = Access.prepareAuthentication();
				}
				
				String fileName = null;
				
				// -5 serves the page folder's index.hsm; every other accepted result serves the
				// pin.hsc file of the folder's skin.
				if (i == -5) {
					fileName = path + "/index.hsm";
				} else {
					fileName = SystemState.getSkin(path) + "/pin.hsc";
				}
				
				RaldabexFile theFile = new RaldabexFile(docroot, fileName);
				
				// The file must exist and stay under the document root even when only a redirect
				// will be sent.
				if (isInsideRoot(docroot, fileName) && theFile.getBytes() != null) {
					
					boolean redirect;
					byte[] theData;
					
					// The response redirects when exactly one of "authorized" (-5) and pinurl
					// holds. Old format: authorized on "/skin/pin.K" goes to "/skin/login.K";
					// unauthorized on "/skin/login.K" goes to "/skin/pin.K". New format:
					// unauthorized on "/K1/main" goes to "/K1/main.login", and authorized on
					// "/K1/main.login" goes to "/K1/main".
					if ((i == -5) ^ pinurl) {
						redirect = true;
						theData = "redirect".getBytes();
						
					} else {
						redirect = false;
						// util.pageParser renders the page with the path and the cache manifest
						// flag; only this rendered page is compressed, never the redirect body.
						theData = util.pageParser(theFile, path, false, cachemanifest);
						
						// gzip if requested
						if (gzip) {
							ByteArrayOutputStream baos = new ByteArrayOutputStream();
							GZIPOutputStream gzos = new GZIPOutputStream(baos);
							gzos.write(theData, 0, theData.length);
							gzos.close();
							theData = baos.toByteArray();
						}
					}
					
					if (version.startsWith("HTTP")) {
						out.write(version);
						if (redirect) {
							out.write(" 302 Found\r\n");
							out.write("Location: ");
							out.write((secure) ? "https://" : "http://");
							out.write(host);
							if (newformat) {
								out.write(filename);
								if (pinurl) {
									out.write(".login");
								}
							} else {
								if (pinurl) {
									// replaceAll changes every "pin." in the path, not only the
									// first.
									out.write(filename.replaceAll("pin\\.", "login."));
								} else {
									out.write(filename.replaceAll("login\\.", "pin."));
								}
							}
							
							if (query != null) {
								out.write(query);
							}
							out.write("\r\n");
							out.write("Server: RALDABEX/2.10.0 Build 0069\r\n");
							// The new key cookie is sent with the redirect too, so the browser
							// holds it when it follows the Location.
							if (i == -3) {
								out.write("Set-Cookie: key=" + key + "; path=/; expires=" + "Thu, 31-Dec-2039 23:59:59 GMT" + "\r\n");
							}
							out.write("Content-length: " + theData.length + "\r\n");
							out.write("Content-type: text/html\r\n\r\n");
							out.flush();
						} else {
							out.write(" 200 OK\r\n");
							Date now = new Date();
							out.write("Date: " + now + "\r\n");
							out.write("Server: RALDABEX/2.10.0 Build 0069\r\n");
							if (i == -3) {
								out.write("Set-Cookie: key=" + key + "; path=/; expires=" + "Thu, 31-Dec-2039 23:59:59 GMT" + "\r\n");
							}
							out.write("Content-length: " + theData.length + "\r\n");
							if (gzip) {
								out.write("Content-Encoding: gzip\r\n");
							}
							out.write("Content-type: text/html\r\n");
							// The rendered page is marked uncacheable.
							out.write("Cache-Control: no-store, no-cache\r\n\r\n");
							out.flush();
						}
					}
					if (!head) {
						raw.write(theData);
						raw.flush();
					}
				} else {
					
					raldabex.errorLog("SECURITY ALERT: HTTP SERVER ERROR - REASON: FILE NOT FOUND" + " - IP: " + addr.getHostAddress() + " FILE: " + filename);
					Thread.sleep(((long) (Math.random() * 5000)));
					return false;
				}
				
			} else {
				Thread.sleep(((long) (Math.random() * 5000)));
				return false;
			}
		} catch (Exception ignore) {
			return false;
		}
		return true;
	}
	
	/**
		* Authenticates the user via PIN or PUK.
	* @param out
	* @param addr
	* @param cookieheader
	* @param version
	* @param head
	* @param query
	* @return
	*/
	
	private static boolean pinAuthentication(Writer out, InetAddress addr, boolean secure, String cookieheader, String version, boolean head, String query)
	{
		int sep;
		// Only the text before the first '.' is used: "1234*5678.99" gives "1234*5678".
		if ((sep = query.indexOf('.')) > 0) {
			query = query.substring(0, sep);
		}
		try {
			String pin;
			String puk;
			StringTokenizer st = new StringTokenizer(query, "*");
			int tok = st.countTokens();
			// One token is a PIN alone, two are a PIN and a PUK; any other count gets no reply
			// after a random pause.
			switch (tok) {
				case 1:
					pin = st.nextToken();
					puk = null;
					break;
				case 2:
					pin = st.nextToken();
					puk = st.nextToken();
					break;
				default:
					Thread.sleep(((long) (Math.random() * 5000)));
					return false;
			}
			
			// A request without an HTTP version token gets no response and the connection closes.
			if (!version.startsWith("HTTP")) {
				return false;
			}
			
			// A null result means the credentials were refused, "puk" asks the client to create a
			// PIN, and any other value is a session key sent back as the key cookie.
			String key = Access.checkAuthenticationRequest(puk, pin, getCookie(cookieheader, "key"), addr, secure);
			if (key == null) {
				
				// Bad PIN/PUK
				Thread.sleep(((long) (Math.random() * 1000)));
				out.write(version);
				out.write(" 200 OK\r\n");
				Date now = new Date();
				out.write("Date: " + now + "\r\n");
				out.write("Server: RALDABEX/2.10.0 Build 0069\r\n");
				// The length of "error" is announced even for HEAD, where the body is not written.
				out.write("Content-length: " + 5 + "\r\n");
				
				out.write("Content-type: text/plain\r\n");
				out.write("Cache-Control: no-store, no-cache\r\n\r\n");
				if (!head) {
					out.write("error");
				}
				
			} else {
				if (key.equals("puk")) {
					
					// Provide pin creation form
					out.write(version);
					out.write(" 200 OK\r\n");
					Date now = new Date();
					out.write("Date: " + now + "\r\n");
					out.write("Server: RALDABEX/2.10.0 Build 0069\r\n");
					out.write("Content-length: " + 3 + "\r\n");
					
					out.write("Content-type: text/plain\r\n");
					out.write("Cache-Control: no-store, no-cache\r\n\r\n");
					if (!head) {
						out.write("Puk");
					}
					
				} else {
					
					// AUTHORIZED
					
					out.write(version);
					out.write(" 200 OK\r\n");
					Date now = new Date();
					out.write("Date: " + now + "\r\n");
					out.write("Server: RALDABEX/2.10.0 Build 0069\r\n");
					// The returned key replaces the browser's key cookie, giving it an authorized
					// session from this response on.
					out.write("Set-Cookie: key=" + key + "; path=/; expires=" + "Thu, 31-Dec-2039 23:59:59 GMT" + "\r\n");
					out.write("Content-length: " + 10 + "\r\n");
					out.write("Content-type: text/plain\r\n");
					out.write("Cache-Control: no-store, no-cache\r\n\r\n");
					if (!head) {
						out.write("Authorized");
					}
				}
			}
			out.flush();
		} catch (Exception ignore) {
			return false;
		}
		return true;
	}
	
	/**
		* PIN logout.
	* @param out
	* @param addr
	* @param cookieheader
	* @param version
	* @param head
	* @param query
	* @return
	*/
	
	private static boolean pinLogout(Writer out, InetAddress addr, String cookieheader, String version, boolean head, String query)
	{
		int sep;
		if ((sep = query.indexOf('.')) > 0) {
			query = query.substring(0, sep);
		}
		try {
			// Exactly "logout" is a plain logout; any other text also resets the session and
			// replies "Lock".
			boolean reset = !query.equals("logout");
			
			// The logout runs before the version check, so it takes effect even when no response
			// is written.
			Access.logoutRequest(getCookie(cookieheader, "key"), reset, addr);
			
			if (!version.startsWith("HTTP")) {
				return false;
			}
			out.write(version);
			out.write(" 200 OK\r\n");
			Date now = new Date();
			out.write("Date: " + now + "\r\n");
			out.write("Server: RALDABEX/2.10.0 Build 0069\r\n");
			if (reset) {
				// The cookie value is overwritten with "VOID" instead of being removed.
				out.write("Set-Cookie: key=VOID; path=/; expires=Thu, 31-Dec-2039 23:59:59 GMT\r\n");
				out.write("Content-length: " + 4 + "\r\n");
				out.write("Content-type: text/plain\r\n");
				out.write("Cache-Control: no-store, no-cache\r\n\r\n");
				if (!head) {
					out.write("Lock");
				}
			} else {
				out.write("Content-length: " + 6 + "\r\n");
				out.write("Content-type: text/plain\r\n");
				out.write("Cache-Control: no-store, no-cache\r\n\r\n");
				if (!head) {
					out.write("Logout");
				}
			}
			out.flush();
		} catch (Exception ignore) {
			return false;
		}
		return true;
	}
	
	/**
		* Authorization check.
	* @param out
	* @param addr
	* @param cookieheader
	* @param version
	* @param head
	* @param activitytype
	* @return
	*/
	
	private static boolean authorizationCheck(Writer out, InetAddress addr, boolean secure, String cookieheader, String version, boolean head, int activitytype)
	{
		
		try {
			// activitytype is passed to Access as given; callers in this file use 0, 2 and 3.
			int check = Access.checkFilesRequest(getCookie(cookieheader, "key"), null, addr, secure, activitytype);
			// A result of 0 or more, or -2, answers "Authenticate" (12 bytes) so the client can
			// prompt for a PIN; the response is then complete, so the caller must not write
			// another.
			if (check >= 0 || check == -2) {
				if (version.startsWith("HTTP")) {
					out.write(version);
					out.write(" 200 OK\r\n");
					Date now = new Date();
					out.write("Date: " + now + "\r\n");
					out.write("Server: RALDABEX/2.10.0 Build 0069\r\n");
					out.write("Content-length: " + 12 + "\r\n");
					out.write("Content-type: text/plain\r\n");
					out.write("Cache-Control: no-store, no-cache\r\n\r\n");
					
					if (!head) {
						out.write("Authenticate");
					}
					out.flush();
				}
				return false;
			}
			
			// Only -5 lets the caller go on; any other result gets a random pause and no response.
			if (check == -5) {
				return true;
			} else {
				Thread.sleep(((long) (Math.random() * 5000)));
				return false;
			}
		} catch (Exception ignore) {
			return false;
		}
	}
	
	private static String getUserAndLocation(InetAddress addr, String cookieheader)
	{
		try {
			// An unknown key or a missing cookie gives the user part "null".
			String user = Access.getUserId(getCookie(cookieheader, "key"));
			if (user == null) {
				user = "null";
			}
			String location = SystemState.locationClientGetZoneId(addr);
			if (location == null) {
				// With no zone for the address, "null" marks a trusted address and "_not_trusted_"
				// any other, so a log may read "null._not_trusted_".
				location = Access.isTrustedIP(addr) ? "null" : "_not_trusted_";
			}
			return user + "." + location;
		} catch (Exception ignore) {
			return "null.null";
		}
	}
	
	/**
		* Parses the command string from the open web button.
	* @param out
	* @param query
	* @return
	*/
	
	private static boolean openCommand(Writer out, InetAddress addr, boolean secure, String cookieheader, String version, boolean head, String query)
	{
		
		String keyId = "";
		int ret = 0;
		
		if ((!authorizationCheck(out, addr, secure, cookieheader, version, head, 3))) {
			return false;
		}
		
		// HEAD requests are not executed, get no response, and close the connection.
		if (head) {
			return false;
		}
		
		int sep;
		// Text after the first '.' may carry a key id: "1*1*5.kitchen.77" and "1*1*5.kitchen" give
		// "kitchen", while a number alone as in "1*1*5.77" gives none.
		if ((sep = query.indexOf('.')) > 0) {
			String s = query.substring(sep + 1);
			query = query.substring(0, sep);
			int subsep = s.indexOf('.');
			if (subsep > 0) {
				keyId = s.substring(0, subsep);
			} else {
				if (subsep == -1) {
					try {
						Long.parseLong(s);
					} catch (Exception e) {
						keyId = s;
					}
				}
			}
		}
		
		// The key id is added to each command's log line together with the user and location from
		// getUserAndLocation.
		final String keyIdLog = (keyId.length() > 0) ? " [KEYID:" + getUserAndLocation(addr, cookieheader) + "." + keyId + "]" : "";
		
		try {
			StringTokenizer st = new StringTokenizer(query, "*");
			// Three tokens are function*action*device, e.g. "1*-2*12" for function 1 on device 12.
			if (st.countTokens() == 3) {
				int function = Integer.parseInt(st.nextToken());
				int action = Integer.parseInt(st.nextToken());
				int device = Integer.parseInt(st.nextToken());
				if (function == 1) {
					// Action -2 toggles: a device state of 0 becomes action 1, any other state
					// action 0.
					if (action == -2) {
						action = (SystemState.deviceGet(device) == 0) ? 1 : 0;
					}
					ret = raldabex.openCommand(function, action, device);
					StringBuffer sb = new StringBuffer("WEB LIGHT COMMAND [");
					sb.append(query);
					sb.append("]: ");
					sb.append(device);
					sb.append(" POWER ");
					if (action == 1) {
						sb.append("ON");
					} else {
						if (action == 0) {
							sb.append("OFF");
						} else {
							sb.append(action);
						}
					}
					sb.append((ret > 0) ? " [OK]" : " [ERROR]");
					sb.append(keyIdLog);
					raldabex.messageLog(sb.toString());
				}
				// Function 1 also reaches the else chain below but matches none of 2, 0 or 15
				// there, so it is not run twice.
				if (function == 9) {
					if (action == -2) {
						action = (SystemState.auxGet(device) == 0) ? 1 : 0;
					}
					ret = raldabex.openCommand(function, action, device);
					raldabex.messageLog("WEB AUX COMMAND [" + query + "]: " + device + " POWER " + ((action == 1) ? "ON" : "OFF") + ((ret > 0) ? " [OK]" : " [ERROR]") + keyIdLog);
				} else {
					if (function == 2) {
						if (action == -2) {
							// Action -2 for function 2 picks 0 when the state is 1 or 2, 1 when it
							// is 4, and 2 otherwise; the log calls 1 up and 2 down.
							if (SystemState.deviceGet(device) == 2 || SystemState.deviceGet(device) == 1) {
								action = 0;
							} else {
								if (SystemState.deviceGet(device) == 4) {
									action = 1;
								} else {
									action = 2;
								}
							}
						}
						ret = raldabex.openCommand(function, action, device);
						raldabex.messageLog("WEB AUTOM COMMAND [" + query + "]: " + device + ((action == 1) ? " GOING UP" : (action == 2) ? " GOING DOWN" : " OFF") + ((ret > 0) ? " [OK]" : " [ERROR]") + keyIdLog);
					} else {
						if (function == 0) {
							ret = raldabex.openCommand(function, action, device);
							raldabex.messageLog("WEB SCENE COMMAND [" + query + "]: " + device + " SCENE " + action + ((ret > 0) ? " [OK]" : " [ERROR]") + keyIdLog);
						} else {
							if (function == 15) {
								ret = raldabex.openCommand(function, action, device);
								raldabex.messageLog("WEB CEN COMMAND [" + query + "]: " + device + " ACTION " + action + ((ret > 0) ? " [OK]" : " [ERROR]") + keyIdLog);
							}
						}
					}
				}
			} else {
				// Six tokens are only used by function 4, with arg1, date and time passed through
				// to openTempCommand.
				if (st.countTokens() == 6) {
					int function = Integer.parseInt(st.nextToken());
					int action = Integer.parseInt(st.nextToken());
					int device = Integer.parseInt(st.nextToken());
					int arg1 = Integer.parseInt(st.nextToken());
					int date = Integer.parseInt(st.nextToken());
					int time = Integer.parseInt(st.nextToken());
					if (function == 4) {
						ret = raldabex.openTempCommand(action, device, arg1, date, time);
						raldabex.messageLog("WEB TEMP COMMAND [" + query + "]:" + ((ret > 0) ? " [OK]" : " [ERROR]") + keyIdLog);
					} else {
						ret = 0;
					}
				} else {
					ret = 0;
				}
			}
		} catch (Exception ignore) {
			ret = 0;
		}
		
		try {
			if (version.startsWith("HTTP")) {
				out.write(version);
				out.write(" 200 OK\r\n");
				Date now = new Date();
				out.write("Date: " + now + "\r\n");
				out.write("Server: RALDABEX/2.10.0 Build 0069\r\n");
				// Any result of 0 or less answers "error", five bytes; a positive result answers
				// "ack", three.
				out.write("Content-length: " + ((ret <= 0) ? 5 : 3) + "\r\n");
				out.write("Content-type: text/plain\r\n");
				out.write("Cache-Control: no-store, no-cache\r\n\r\n");
			}
			out.write((ret <= 0) ? "error" : "ack");
			out.flush();
		} catch (Exception ignore) {
			return false;
		}
		return true;
	}
	
	/**
		* Parses the command string from the DMX control panel.
	* @param out
	* @param query
	* @return
	*/
	
	private static boolean dmxCommand(Writer out, InetAddress addr, boolean secure, String cookieheader, String version, boolean head, String query)
	{
		
		StringBuffer logsb = new StringBuffer("WEB DMX COMMAND ");
		
		int ret = 0;
		
		if ((!authorizationCheck(out, addr, secure, cookieheader, version, head, 3))) {
			return false;
		}
		
		if (head) {
			return false;
		}
		
		int sep;
		if ((sep = query.indexOf('.')) > 0) {
			query = query.substring(0, sep);
		}
		
		try {
			
			// Tokens come in channel/state pairs: "3*128*4*OFF*5*ON". An odd count makes sa[i + 1]
			// throw, and the request is answered "error".
			String[] sa = query.split("[*]");
			// Halving the token count gives one slot per channel/state pair.
			int[] cha = new int[sa.length / 2];
			int[] sta = new int[sa.length / 2];
			StringBuffer chsb = new StringBuffer();
			StringBuffer stsb = new StringBuffer();
			
			boolean forcearmed = false;
			boolean forceon = true;
			
			for (int i = 0; i < sa.length; i += 2) {
				
				int channel = Integer.parseInt(sa[i]);
				int state;
				
				// "ON" recalls the channel's stored level; "OFF" becomes -1 and any other text
				// must parse as a number.
				if (sa[i + 1].equalsIgnoreCase("ON")) {
					forcearmed = true;
					state = SystemState.dmxMemGet(channel);
					if (state > 0) {
						forceon = false;
					}
				} else {
					if (sa[i + 1].equalsIgnoreCase("OFF")) {
						state = -1;
					} else {
						state = Integer.parseInt(sa[i + 1]);
					}
				}
				
				cha[i / 2] = channel;
				sta[i / 2] = state;
				
				chsb.append(channel);
				chsb.append(" ");
				stsb.append((state == -1) ? "OFF" : state);
				stsb.append(" ");
			}
			
			// When ON was asked for and every ON channel had a stored level of 0, every channel in
			// the request is set to 255. In "5*ON*6*10" with channel 5 stored at 0, both 5 and 6
			// become 255.
			if (forcearmed && forceon) {
				for (int k = 0; k < sta.length; k++) {
					sta[k] = 255;
				}
			}
			
			// All channels are set in one call, after the whole request has parsed.
			SystemState.dmxSet(cha, sta);
			
			logsb.append("CHANNELS [ ");
			logsb.append(chsb);
			logsb.append("] STATES [ ");
			logsb.append(stsb);
			logsb.append("]: [OK]");
			
			ret = 1;
			
		} catch (Exception ignore) {
			logsb.append('[');
			logsb.append(query);
			logsb.append("]: [ERROR]");
			ret = 0;
		}
		
		// The log line is written for both success and failure, with the raw query on failure.
		raldabex.messageLog(logsb.toString());
		
		try {
			if (version.startsWith("HTTP")) {
				out.write(version);
				out.write(" 200 OK\r\n");
				Date now = new Date();
				out.write("Date: " + now + "\r\n");
				out.write("Server: RALDABEX/2.10.0 Build 0069\r\n");
				out.write("Content-length: " + ((ret == 0) ? 5 : 3) + "\r\n");
				out.write("Content-type: text/plain\r\n");
				out.write("Cache-Control: no-store, no-cache\r\n\r\n");
			}
			out.write((ret == 0) ? "error" : "ack");
			out.flush();
		} catch (Exception ignore) {
			return false;
		}
		return true;
	}
	
	/**
		* Remote camera command.
	* @param out
	* @param query
	* @return
	*/
	
	private static boolean cameraCommand(Writer out, InetAddress addr, boolean secure, String cookieheader, String version, boolean head, String query)
	{
		
		int ret = 0;
		
		if ((!authorizationCheck(out, addr, secure, cookieheader, version, head, 3))) {
			return false;
		}
		
		if (head) {
			return false;
		}
		
		int sep;
		if ((sep = query.indexOf('.')) > 0) {
			query = query.substring(0, sep);
		}
		
		try {
			StringTokenizer st = new StringTokenizer(query, "*");
			if (st.countTokens() == 3) {
				String function = st.nextToken();
				String action = st.nextToken();
				int camera = Integer.parseInt(st.nextToken());
				// Two strings and a channel-free camera number are passed as given; a negative
				// result is clamped to 0, which answers "error".
				ret = Math.max(raldabex.cameraCommand(function, action, camera), 0);
			} else {
				ret = 0;
			}
		} catch (Exception ignore) {
			ret = 0;
		}
		try {
			if (version.startsWith("HTTP")) {
				out.write(version);
				out.write(" 200 OK\r\n");
				Date now = new Date();
				out.write("Date: " + now + "\r\n");
				out.write("Server: RALDABEX/2.10.0 Build 0069\r\n");
				out.write("Content-length: " + ((ret == 0) ? 5 : 3) + "\r\n");
				out.write("Content-type: text/plain\r\n");
				out.write("Cache-Control: no-store, no-cache\r\n\r\n");
			}
			out.write((ret == 0) ? "error" : "ack");
			out.flush();
		} catch (Exception ignore) {
			return false;
		}
		return true;
	}
	
	/**
		* Remote camera screen mail shot.
	* @param out
	* @param query
	* @return
	*/
	
	private static boolean cameraMail(Writer out, InetAddress addr, boolean secure, String cookieheader, String version, boolean head, String query)
	{
		
		int ret = 0;
		
		if ((!authorizationCheck(out, addr, secure, cookieheader, version, head, 3))) {
			return false;
		}
		
		if (head) {
			return false;
		}
		
		
		// The query is not cut at '.' here because the mail address contains dots; only the frame
		// token is cut below.
		try {
			StringTokenizer st = new StringTokenizer(query, "*");
			if (st.countTokens() == 3) {
				String email = st.nextToken();
				// Camera numbers in the URL start at 1, so "2" selects index 1.
				int camera = Integer.parseInt(st.nextToken()) - 1;
				String cameraname = Configuration.getCameraName(camera);
				String tok = st.nextToken();
				int sep;
				// "123.jpg" gives frame id 123; a token without '.' is parsed whole.
				long frameid = Long.parseLong(((sep = tok.indexOf('.')) > 0 ? tok.substring(0, sep) : tok));
				Vector<String> bv = new Vector<String>();
				bv.add("cam:" + cameraname + "#" + frameid);
				// The sender is built from Configuration.publicServerName, and the body vector
				// holds one "cam:name#frame" entry.
				ret = Math.max(util.sendMail(email, "raldabex@" + Configuration.publicServerName, "RALDABEX - " + cameraname, bv), 0);
			} else {
				ret = 0;
			}
		} catch (Exception ignore) {
			ret = 0;
		}
		
		try {
			if (version.startsWith("HTTP")) {
				out.write(version);
				out.write(" 200 OK\r\n");
				Date now = new Date();
				out.write("Date: " + now + "\r\n");
				out.write("Server: RALDABEX/2.10.0 Build 0069\r\n");
				out.write("Content-length: " + ((ret == 0) ? 5 : 3) + "\r\n");
				out.write("Content-type: text/plain\r\n");
				out.write("Cache-Control: no-store, no-cache\r\n\r\n");
			}
			out.write((ret == 0) ? "error" : "ack");
			out.flush();
		} catch (Exception ignore) {
			return false;
		}
		return true;
	}
	
	/**
		* Remote camera video creation and download.
	* @param out
	* @param query
	* @return
	*/
	
	private static boolean cameraVideo(OutputStream raw, Writer out, InetAddress addr, boolean secure, String cookieheader, String version, boolean head, String query)
	{
		
		int camera;
		int framestart;
		int frameend;
		
		if ((!authorizationCheck(out, addr, secure, cookieheader, version, head, 3))) {
			return false;
		}
		
		if (head) {
			return false;
		}
		
		int sep;
		if ((sep = query.indexOf('.')) > 0) {
			query = query.substring(0, sep);
		}
		
		try {
			StringTokenizer st = new StringTokenizer(query, "*");
			
			// The first token is the sub-command; countTokens below counts only the tokens left
			// after it.
			String function = st.nextToken();
			
			// "create*2*100*180" builds a video from recorded frames 100 to 180 of camera index 1.
			if (function.equals("create") && st.countTokens() == 3) {
				camera = Integer.parseInt(st.nextToken()) - 1;
				framestart = Integer.parseInt(st.nextToken());
				frameend = Integer.parseInt(st.nextToken());
				VideoGenerator.createVideoFromRecFrames(camera, framestart, frameend);
				out.write(version);
				out.write(" 200 OK\r\n");
				Date now = new Date();
				out.write("Date: " + now + "\r\n");
				out.write("Server: RALDABEX/2.10.0 Build 0069\r\n");
				out.write("Content-length: " + 3 + "\r\n");
				out.write("Content-type: text/plain\r\n");
				out.write("Cache-Control: no-store, no-cache\r\n\r\n");
				out.write("ack");
				out.flush();
				
			} else {
				
				// "progress" returns the text from VideoGenerator.getProgress with its length
				// announced.
				if (function.equals("progress") && st.countTokens() == 0) {
					String progress = VideoGenerator.getProgress();
					out.write(version);
					out.write(" 200 OK\r\n");
					Date now = new Date();
					out.write("Date: " + now + "\r\n");
					out.write("Server: RALDABEX/2.10.0 Build 0069\r\n");
					out.write("Content-length: " + progress.length() + "\r\n");
					out.write("Content-type: text/plain\r\n");
					out.write("Cache-Control: no-store, no-cache\r\n\r\n");
					out.write(progress);
					out.flush();
					
				} else {
					
					// "download" sends the finished video as an attachment; a missing file answers
					// "error" and closes the connection.
					if (function.equals("download") && st.countTokens() == 0) {
						
						String contentType = "video/x-msvideo";
						byte[] data = VideoGenerator.getFile();
						if (data != null) {
							
							if (version.startsWith("HTTP")) {
								out.write(version);
								out.write(" 200 OK\r\n");
								Date now = new Date();
								out.write("Date: " + now + "\r\n");
								out.write("Server: RALDABEX/2.10.0 Build 0069\r\n");
								out.write("Content-length: " + data.length + "\r\n");
								out.write("Content-type: video/x-msvideo\r\n");
								out.write("Content-disposition: attachment; filename=rec.avi\r\n");
								out.write("Cache-Control: no-store, no-cache\r\n\r\n");
								out.flush();
							}
							if (!head) {
								raw.write(data);
								raw.flush();
							}
							return true;
							
						} else {
							out.write(version);
							out.write(" 200 OK\r\n");
							Date now = new Date();
							out.write("Date: " + now + "\r\n");
							out.write("Server: RALDABEX/2.10.0 Build 0069\r\n");
							out.write("Content-length: " + 5 + "\r\n");
							out.write("Content-type: text/plain\r\n");
							out.write("Cache-Control: no-store, no-cache\r\n\r\n");
							out.write("error");
							out.flush();
							return false;
						}
						
						
					} else {
						out.write(version);
						out.write(" 200 OK\r\n");
						Date now = new Date();
						out.write("Date: " + now + "\r\n");
						out.write("Server: RALDABEX/2.10.0 Build 0069\r\n");
						out.write("Content-length: " + 5 + "\r\n");
						out.write("Content-type: text/plain\r\n");
						out.write("Cache-Control: no-store, no-cache\r\n\r\n");
						out.write("error");
						out.flush();
						return false;
					}
				}
			}
		} catch (Exception ignore) {
			return false;
		}
		return true;
	}
	
	/**
		* Parses the command string from slimbutton.
	* @param out
	* @param query
	* @return
	*/
	
	private static boolean slimButton(Writer out, InetAddress addr, boolean secure, String cookieheader, String version, boolean head, String query)
	{
		
		int ret = 0;
		
		if ((!authorizationCheck(out, addr, secure, cookieheader, version, head, 3))) {
			return false;
		}
		
		if (head) {
			return false;
		}
		
		int sep;
		if ((sep = query.indexOf('.')) > 0) {
			query = query.substring(0, sep);
		}
		
		try {
			// The query is "button@index", e.g. "play@2"; any other token count answers "error".
			StringTokenizer st = new StringTokenizer(query, "@");
			if (st.countTokens() == 2) {
				String button = st.nextToken();
				int index = Integer.parseInt(st.nextToken());
				ret = raldabex.slimButton(index, button);
				raldabex.messageLog("WEB MUSIC PLAYER [" + index + "]: " + button + ((ret != 0) ? " [OK]" : " [ERROR]"));
			} else {
				ret = 0;
			}
		} catch (Exception ignore) {
			ret = 0;
		}
		try {
			if (version.startsWith("HTTP")) {
				out.write(version);
				out.write(" 200 OK\r\n");
				Date now = new Date();
				out.write("Date: " + now + "\r\n");
				out.write("Server: RALDABEX/2.10.0 Build 0069\r\n");
				out.write("Content-length: " + ((ret == 0) ? 5 : 3) + "\r\n");
				out.write("Content-type: text/plain\r\n");
				out.write("Cache-Control: no-store, no-cache\r\n\r\n");
			}
			out.write((ret == 0) ? "error" : "ack");
			out.flush();
			
		} catch (Exception ignore) {
			return false;
		}
		return true;
	}
	
	/**
		* Executes the command string from the virtual remote.
	* @param out
	* @param query
	* @return
	*/
	
	private static boolean virtualRemote(Writer out, InetAddress addr, boolean secure, String cookieheader, String version, boolean head, String query)
	{
		
		String keyId = "";
		int virtualRemoteRet = 0;
		boolean noLog = false;
		boolean noEvent = false;
		String retMessage = "ack";
		
		if ((!authorizationCheck(out, addr, secure, cookieheader, version, head, 3))) {
			return false;
		}
		
		if (head) {
			return false;
		}
		
		int sep;
		if ((sep = query.indexOf('.')) > 0) {
			String s = query.substring(sep + 1);
			query = query.substring(0, sep);
			int subsep = s.indexOf('.');
			if (subsep > 0) {
				keyId = s.substring(0, subsep);
			} else {
				if (subsep == -1) {
					try {
						Long.parseLong(s);
					} catch (Exception e) {
						keyId = s;
					}
				}
			}
		}
		
		final String keyIdLog = (keyId.length() > 0) ? " [KEYID:" + getUserAndLocation(addr, cookieheader) + "." + keyId + "]" : "";
		
		try {
			// The last '@' splits id from command, so the id may itself contain '@'; both parts
			// are URL-decoded.
			if ((sep = query.lastIndexOf('@')) >= 0) {
				final String id = URLDecoder.decode(query.substring(0, sep), "UTF-8");
				final String rem = URLDecoder.decode(query.substring(sep + 1), "UTF-8");
				
				// When a plugin claims the keys, nothing else runs and the client still gets
				// "ack".
				if (!PluginsWrapper.interceptUserKeys(rem, id)) {
					
					String userRet;
					
					// Mode 1 and 2 call user.userCommand, mode 2 also with the session's user id;
					// the default calls user.virtualRemote, and a negative result there suppresses
					// the log.
					switch (Configuration.userCommandMode) {
						case 1:
							userRet = user.userCommand(rem, id);
							break;
						case 2:
							userRet = user.userCommand(Access.getUserId(getCookie(cookieheader, "key")), rem, id);
							break;
						default:
							userRet = null;
							virtualRemoteRet = user.virtualRemote(rem, id);
							if (virtualRemoteRet < 0) {
								noLog = true;
							}
							break;
					}
					
					if (userRet != null) {
						// A leading '!' is stripped from the result and suppresses the log line.
						if (userRet.startsWith("!")) {
							userRet = userRet.substring(1);
							noLog = true;
						}
						// A "data:" result is returned to the client after "ack" and fires no user
						// event; a "page:" result is returned the same way but still fires the
						// event.
						if (userRet.startsWith("data:")) {
							noLog = true;
							noEvent = true;
							retMessage = "ack" + userRet;
						} else {
							if (userRet.startsWith("page:")) {
								retMessage = "ack" + userRet;
							}
						}
					}
					
					if (!noEvent) {
						
						final boolean skipLog = noLog;
						// The log reports an error only when the user code returned nothing and
						// the event handler also returned 0.
						final boolean ret = (userRet != null || virtualRemoteRet != 0);
						
						// Fire the user events on the executor thread
						Runnable task = new Runnable() {
							public void run()
							{
								try {
									int eventsRet = events.eventsExec("USER" + rem, 0, 0, id);
									if (!skipLog) {
										raldabex.messageLog("WEB USER COMMAND [" + rem + "]: " + id + ((!ret && eventsRet == 0) ? " [ERROR]" : " [OK]") + keyIdLog);
									}
								} catch (Exception ignore) {
								}
							}
						};
						
						// The reply below is sent whether or not the task has run yet.
						exec.execute(task);
					}
				}
			} else {
				// A query without '@' answers "error".
				retMessage = "error";
			}
			
		} catch (Exception ignore) {
			retMessage = "error";
		}
		
		try {
			if (version.startsWith("HTTP")) {
				out.write(version);
				out.write(" 200 OK\r\n");
				Date now = new Date();
				out.write("Date: " + now + "\r\n");
				out.write("Server: RALDABEX/2.10.0 Build 0069\r\n");
				out.write("Content-length: " + retMessage.length() + "\r\n");
				out.write("Content-type: text/plain\r\n");
				out.write("Cache-Control: no-store, no-cache\r\n\r\n");
			}
			out.write(retMessage);
			out.flush();
			
		} catch (Exception ignore) {
			return false;
		}
		return true;
	}
	
	/**
		* Processes the IRTrans codes from web button.
	* @param out
	* @param query
	* @return
	*/
	
	private static boolean irTrans(Writer out, InetAddress addr, boolean secure, String cookieheader, String version, boolean head, String query)
	{
		
		int ret = 0;
		
		if ((!authorizationCheck(out, addr, secure, cookieheader, version, head, 3))) {
			return false;
		}
		
		if (head) {
			return false;
		}
		
		int sep;
		if ((sep = query.indexOf('.')) > 0) {
			query = query.substring(0, sep);
		}
		
		try {
			// The last '@' separates command and id; a query without '@' makes substring throw and
			// answers "error".
			int s = query.lastIndexOf('@');
			// Only "%20" is decoded, into a space; other escapes stay as they are.
			String command = query.substring(0, s).replaceAll("%20", " ");
			String irid = query.substring(s + 1);
			ret = raldabex.irtransCommand(irid, command);
			raldabex.messageLog("WEB IRTRANS [" + irid + "]: " + command + ((ret != 0) ? " [OK]" : " [ERROR]"));
		} catch (Exception ignore) {
			ret = 0;
		}
		try {
			if (version.startsWith("HTTP")) {
				out.write(version);
				out.write(" 200 OK\r\n");
				Date now = new Date();
				out.write("Date: " + now + "\r\n");
				out.write("Server: RALDABEX/2.10.0 Build 0069\r\n");
				out.write("Content-length: " + ((ret == 0) ? 5 : 3) + "\r\n");
				out.write("Content-type: text/plain\r\n");
				out.write("Cache-Control: no-store, no-cache\r\n\r\n");
			}
			out.write((ret == 0) ? "error" : "ack");
			out.flush();
			
		} catch (Exception ignore) {
			return false;
		}
		return true;
	}
	
	/**
		* Allows timer setting from the web client.
	* @param out
	* @param query
	* @return
	*/
	private static boolean userTimers(Writer out, InetAddress addr, boolean secure, String cookieheader, String version, boolean head, String query)
	{
		
		int ret = 0;
		
		if ((!authorizationCheck(out, addr, secure, cookieheader, version, head, 3))) {
			return false;
		}
		
		if (head) {
			return false;
		}
		
		int sep;
		if ((sep = query.indexOf('.')) > 0) {
			query = query.substring(0, sep);
		}
		
		try {
			StringTokenizer st = new StringTokenizer(query, "*");
			// Five tokens: action*name*HHMM*duration*days.
			if (st.countTokens() == 5) {
				int action = Integer.parseInt(st.nextToken());
				String name = st.nextToken();
				String times = st.nextToken();
				int duration = Integer.parseInt(st.nextToken());
				String days = st.nextToken();
				switch (action) {
					case 0:
						ret = SystemState.userTimerSetMode(name, false);
						break;
					case 1:
						ret = SystemState.userTimerSetMode(name, true);
						break;
					case 2:
						// Action 2 sets the time from four digits: "2*garden*0730*15*1234567" sets
						// 7:30 for 15. Actions 0 and 1 switch the timer mode off and on; other
						// actions leave ret at 0.
						ret = SystemState.userTimerSet(name, Integer.parseInt(times.substring(0, 2)), Integer.parseInt(times.substring(2, 4)), duration, days);
						break;
				}
				
			} else {
				ret = 0;
			}
		} catch (Exception ignore) {
			ret = 0;
		}
		
		try {
			if (version.startsWith("HTTP")) {
				out.write(version);
				out.write(" 200 OK\r\n");
				Date now = new Date();
				out.write("Date: " + now + "\r\n");
				out.write("Server: RALDABEX/2.10.0 Build 0069\r\n");
				out.write("Content-length: " + ((ret == 0) ? 5 : 3) + "\r\n");
				out.write("Content-type: text/plain\r\n");
				out.write("Cache-Control: no-store, no-cache\r\n\r\n");
			}
			out.write((ret == 0) ? "error" : "ack");
			out.flush();
			// Logged after the response has been written.
			raldabex.messageLog("WEB TIMER COMMAND [" + query + "]: " + ((ret != 0) ? " [OK]" : " [ERROR]"));
			
		} catch (Exception ignore) {
			return false;
		}
		return true;
	}
	
	/**
		* Provides the HTML pages and resources.
	* @param raw
	* @param out
	* @param documentRootDirectory
	* @param addr
	* @param version
	* @param head
	* @param filename
	* @return
	*/
	
	private static boolean getFile(OutputStream raw, Writer out, InetAddress addr, String version, boolean head, boolean gzip, File documentRootDirectory, String filename)
	{
		
		byte[] theData;
		
		try {
			
			// The public folder is served only to trusted addresses; any other client waits 10 s
			// and gets no response.
			if (!Access.isTrustedIP(addr)) {
				Thread.sleep(10000);
				return false;
			}
			
			String contentType = guessContentTypeFromName(filename);
			
			RaldabexFile theFile = new RaldabexFile(documentRootDirectory, filename);
			// The path outside the document root reads as missing and gives the 404 page.
			theData = isInsideRoot(documentRootDirectory, filename) ? theFile.getBytes() : null;
			
			if (theData != null) {
				if (gzip && theData.length > 500 && contentType.startsWith("text")) {
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					GZIPOutputStream gzos = new GZIPOutputStream(baos);
					gzos.write(theData, 0, theData.length);
					gzos.close();
					theData = baos.toByteArray();
				} else {
					gzip = false;
				}
				if (version.startsWith("HTTP")) {
					out.write(version);
					out.write(" 200 OK\r\n");
					Date now = new Date();
					out.write("Date: " + now + "\r\n");
					out.write("Server: RALDABEX/2.10.0 Build 0069\r\n");
					out.write("Content-length: " + theData.length + "\r\n");
					if (gzip) {
						out.write("Content-Encoding: gzip\r\n");
					}
					out.write("Content-type: " + contentType + "\r\n\r\n");
					out.flush();
				}
				if (!head) {
					raw.write(theData);
					raw.flush();
				}
				
			} else {
				
				raldabex.errorLog("SECURITY ALERT: HTTP SERVER ERROR - REASON: FILE NOT FOUND" + " - IP: " + addr.getHostAddress() + " FILE: " + filename);
				StringBuffer so = new StringBuffer();
				so.append("<HTML>\r\n");
				so.append("<HEAD><TITLE>File Not Found</TITLE>\r\n");
				so.append("</HEAD>\r\n");
				so.append("<BODY>");
				so.append("<H1>HTTP Error 404: File Not Found</H1>\r\n");
				so.append("</BODY></HTML>\r\n");
				
				if (version.startsWith("HTTP")) {
					out.write(version);
					out.write(" 404 File Not Found\r\n");
					Date now = new Date();
					out.write("Date: " + now + "\r\n");
					out.write("Server: RALDABEX/2.10.0 Build 0069\r\n");
					out.write("Content-length: " + so.length() + "\r\n");
					out.write("Content-type: text/html\r\n\r\n");
				}
				out.write(so.toString());
				out.flush();
			}
		} catch (Exception ignore) {
			return false;
		}
		return true;
	}
	
	/**
		* Returns the fresh camera frame requested by the web client.
		*
	* @param raw
	* @param out
	* @param addr
	* @param query
	* @return
	*/
	
	private static boolean getCamera(OutputStream raw, Writer out, InetAddress addr, boolean secure, String cookieheader, String version, boolean head, boolean gzip, String query, boolean base64)
	{
		String queryid = null;
		int camera, width, height;
		long index;
		
		
		// Activity type 2 is passed to Access for camera image requests.
		if ((!authorizationCheck(out, addr, secure, cookieheader, version, head, 2))) {
			return false;
		}
		
		// Decode the query
		
		int sep;
		if ((sep = query.indexOf('.')) > 0) {
			query = query.substring(0, sep);
		}
		
		try {
			String[] sa = query.split("\\*");
			// "5*3" reads recorded frame 5 of camera index 2 at native size, "id*5*3" also names
			// the cookie, and the 4- and 5-part forms add width and height. Any other shape or a
			// parse error leaves camera -1.
			switch (sa.length) {
				case 2:
					queryid = null;
					index = Long.parseLong(sa[0]);
					camera = Integer.parseInt(sa[1]) - 1;
					width = height = 0;
					break;
				case 3:
					queryid = sa[0];
					index = Long.parseLong(sa[1]);
					camera = Integer.parseInt(sa[2]) - 1;
					width = height = 0;
					break;
				case 4:
					queryid = null;
					index = Long.parseLong(sa[0]);
					camera = Integer.parseInt(sa[1]) - 1;
					width = Integer.parseInt(sa[2]);
					height = Integer.parseInt(sa[3]);
					break;
				case 5:
					queryid = sa[0];
					index = Long.parseLong(sa[1]);
					camera = Integer.parseInt(sa[2]) - 1;
					width = Integer.parseInt(sa[3]);
					height = Integer.parseInt(sa[4]);
					break;
				default:
					queryid = null;
					index = 0;
					camera = -1;
					width = height = 0;
					break;
			}
		} catch (Exception e) {
			queryid = null;
			index = 0;
			camera = -1;
			width = height = 0;
		}
		
		try {
			CameraFrame frame;
			// A positive index reads a recorded frame, 0 the live image, and a negative index a
			// grid image.
			if (index > 0) {
				frame = SystemState.cameraRecGet(camera, index, width, height);
			} else {
				if (index == 0) {
					frame = SystemState.cameraGet(camera, width, height);
				} else {
					frame = SystemState.cameraGridGet(camera, width, height);
				}
			}
			
			if (frame == null) {
				
				StringBuffer so = new StringBuffer();
				so.append("<HTML>\r\n");
				so.append("<HEAD><TITLE>File Not Found</TITLE>\r\n");
				so.append("</HEAD>\r\n");
				so.append("<BODY>");
				so.append("<H1>HTTP Error 404: File Not Found</H1>\r\n");
				so.append("</BODY></HTML>\r\n");
				
				out.write(version);
				out.write(" 404 File Not Found\r\n");
				Date now = new Date();
				out.write("Date: " + now + "\r\n");
				out.write("Server: RALDABEX/2.10.0 Build 0069\r\n");
				out.write("Content-length: " + so.length() + "\r\n");
				out.write("Content-type: text/html\r\n\r\n");
				if (!head) {
					out.write(so.toString());
				}
				out.flush();
				
			} else {
				if (base64) {
					
					out.write(version);
					out.write(" 200 OK\r\n");
					Date now = new Date();
					out.write("Date: " + now + "\r\n");
					out.write("Server: RALDABEX/2.10.0 Build 0069\r\n");
					
					// dynamically reloaded images and streams have a special cookie
					
					out.write("Set-Cookie: frametime.");
					if (queryid == null) {
						out.write((index < 0) ? "grid" : "cam");
						out.write(Integer.toString(camera + 1));
					} else {
						out.write(queryid);
					}
					out.write('=');
					out.write(URLEncoder.encode(frame.date, "UTF-8"));
					out.write("; path=/\r\n");
					
					// The data URI is compressed only when the client accepts gzip and the frame
					// is larger than 2000 bytes.
					if (gzip && frame.data.length > 2000) {
						
						byte[] data64 = Base64.encodeBase64(frame.data);
						byte[] responseHeader = ("data:" + frame.mimetype + ";base64,").getBytes();
						byte[] response = new byte[responseHeader.length + data64.length];
						
						System.arraycopy(responseHeader, 0, response, 0, responseHeader.length);
						System.arraycopy(data64, 0, response, responseHeader.length, data64.length);
						
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						GZIPOutputStream gzos = new GZIPOutputStream(baos);
						gzos.write(response, 0, response.length);
						gzos.close();
						byte[] data = baos.toByteArray();
						
						out.write("Content-length: " + data.length + "\r\n");
						out.write("Content-Encoding: gzip\r\n");
						out.write("Content-type: text/plain\r\n");
						out.write("Cache-Control: no-store, no-cache\r\n\r\n");
						out.flush();
						
						if (!head) {
							raw.write(data);
							raw.flush();
						}
						
					} else {
						
						byte[] data64 = Base64.encodeBase64(frame.data);
						
						// 13 is the length of "data:" plus ";base64,"; adding the MIME type length
						// and the Base64 length gives the exact body size written below.
						out.write("Content-length: " + (13 + frame.mimetype.length() + data64.length) + "\r\n");
						out.write("Content-type: text/plain\r\n");
						out.write("Cache-Control: no-store, no-cache\r\n\r\n");
						out.flush();
						
						if (!head) {
							
							// The prefix goes through the writer and the Base64 bytes through raw,
							// so the writer is flushed before raw is used.
							out.write("data:");
							out.write(frame.mimetype);
							out.write(";base64,");
							out.flush();
							
							raw.write(data64);
							raw.flush();
						}
					}
					
				} else {
					
					out.write(version);
					out.write(" 200 OK\r\n");
					Date now = new Date();
					out.write("Date: " + now + "\r\n");
					out.write("Server: RALDABEX/2.10.0 Build 0069\r\n");
					
					// dynamically reloaded images and streams have a special cookie
					
					out.write("Set-Cookie: frametime.");
					if (queryid == null) {
						out.write((index < 0) ? "grid" : "cam");
						out.write(Integer.toString(camera + 1));
					} else {
						out.write(queryid);
					}
					out.write('=');
					out.write(URLEncoder.encode(frame.date, "UTF-8"));
					out.write("; path=/\r\n");
					
					out.write("Content-length: " + frame.data.length + "\r\n");
					out.write("Content-type: " + frame.mimetype + "\r\n");
					out.write("Cache-Control: no-store, no-cache\r\n\r\n");
					out.flush();
					
					if (!head) {
						raw.write(frame.data);
						raw.flush();
					}
				}
			}
		} catch (Exception ignore) {
			return false;
		}
		return true;
	}
	
	/**
		* Returns the camera stream requested by the web client.
		*
	* @param raw
	* @param out
	* @param addr
	* @param query
	* @return
	*/
	
	private static boolean getCameraStream(OutputStream raw, Writer out, InetAddress addr, boolean secure, String cookieheader, String version, boolean head, boolean gzip, String query)
	{
		
		int camera;
		int width;
		int height;
		// Frames are sent no faster than the configured camera refresh period.
		int frameperiod = Configuration.CamerasRefreshMillis;
		long index;
		
		if ((!authorizationCheck(out, addr, secure, cookieheader, version, head, 2))) {
			return false;
		}
		
		// Decode the query
		
		int sep;
		if ((sep = query.indexOf('.')) > 0) {
			query = query.substring(0, sep);
		}
		
		try {
			String[] sa = query.split("\\*");
			switch (sa.length) {
				case 2:
					index = Long.parseLong(sa[0]);
					camera = Integer.parseInt(sa[1]) - 1;
					width = height = 0;
					break;
				case 4:
					index = Long.parseLong(sa[0]);
					camera = Integer.parseInt(sa[1]) - 1;
					width = Integer.parseInt(sa[2]);
					height = Integer.parseInt(sa[3]);
					break;
				default:
					index = 0;
					camera = -1;
					width = height = 0;
					break;
			}
		} catch (Exception e) {
			index = 0;
			camera = -1;
			width = height = 0;
		}
		
		try {
			CameraFrame frame;
			// Recorded frames are never streamed; a positive index gives the 404 page.
			if (index > 0) {
				
				// recorded streams are not served
				
				frame = null;
				
			} else {
				if (index == 0) {
					frame = SystemState.cameraGet(camera, width, height);
				} else {
					frame = SystemState.cameraGridGet(camera, width, height);
				}
			}
			
			if (frame == null) {
				
				StringBuffer so = new StringBuffer();
				so.append("<HTML>\r\n");
				so.append("<HEAD><TITLE>File Not Found</TITLE>\r\n");
				so.append("</HEAD>\r\n");
				so.append("<BODY>");
				so.append("<H1>HTTP Error 404: File Not Found</H1>\r\n");
				so.append("</BODY></HTML>\r\n");
				
				out.write(version);
				out.write(" 404 File Not Found\r\n");
				Date now = new Date();
				out.write("Date: " + now + "\r\n");
				out.write("Server: RALDABEX/2.10.0 Build 0069\r\n");
				out.write("Content-length: " + so.length() + "\r\n");
				out.write("Content-type: text/html\r\n\r\n");
				if (!head) {
					out.write(so.toString());
				}
				out.flush();
				return false;
			}
			
			long frametimestamp;
			long authtimestamp;
			long t;
			
			// Both timers start when the stream starts: one paces frames, the other triggers a
			// fresh authorization check.
			frametimestamp = authtimestamp = System.currentTimeMillis();
			
			out.write(version);
			out.write(" 200 OK\r\n");
			Date now = new Date();
			out.write("Date: " + now + "\r\n");
			out.write("Server: RALDABEX/2.10.0 Build 0069\r\n");
			
			// Each following part replaces the previous image in the browser.
			out.write("Content-type: multipart/x-mixed-replace; boundary=hsycoserverboundary\r\n\r\n");
			
			while (frame != null) {
				out.write("--hsycoserverboundary\r\n");
				out.write("Content-length: " + frame.data.length + "\r\n");
				out.write("Content-type: " + frame.mimetype + "\r\n\r\n");
				out.flush();
				
				raw.write(frame.data);
				raw.flush();
				
				// With a period of 500 ms and a send that took 120 ms, the thread sleeps the
				// remaining 380 ms.
				t = System.currentTimeMillis();
				if (t < frametimestamp + frameperiod) {
					Thread.sleep(frametimestamp + frameperiod - t);
				}
				frametimestamp = System.currentTimeMillis();
				
				// Authorization is checked again once a minute; if it no longer passes, the stream
				// ends.
				if (t > authtimestamp + 60000) {
					if ((!authorizationCheck(out, addr, secure, cookieheader, version, head, 2))) {
						return false;
					}
					authtimestamp = t;
				}
				
				if (index == 0) {
					frame = SystemState.cameraGet(camera, width, height);
				} else {
					frame = SystemState.cameraGridGet(camera, width, height);
				}
			}
		} catch (Exception ignore) {
			return false;
		}
		// A stream ends only when a frame is missing or an error occurs, and the connection is
		// then always closed.
		return false;
	}
	
	/**
		* Returns the remote requested camera frame.
		*
	* @param out
	* @param addr
	* @param query
	* @return
	*/
	
	private static boolean getCameraRemoteRequest(boolean secureConnection, OutputStream raw, Writer out, InetAddress addr, String version, boolean head, String filename, String query)
	{
		String host;
		int camera = -1;
		int grid = -1;
		int width = 0;
		int height = 0;
		String name = "";
		
		String requestpassword;
		String trustedpassword;
		String password;
		
		boolean fail = true;
		boolean sleep = true;
		
		int sep;
		// The query is cut at its first '.', so password and size values cannot contain a dot.
		if ((sep = query.indexOf('.')) > 0) {
			query = query.substring(0, sep);
		}
		
		try {
			// "password=abc&size=320x240" gives "abc"; the value ends at the next '&' or at the
			// end of the query.
			int passwordpos = query.indexOf("password=");
			if (passwordpos != -1) {
				sep = query.indexOf('&', passwordpos);
				password = (sep == -1) ? query.substring(passwordpos + 9) : query.substring(passwordpos + 9, sep);
			} else {
				password = null;
			}
			
			name = filename.substring(filename.lastIndexOf('/') + 1);
			// "grid2" selects grid 2; a "grid" name with a non-numeric rest is looked up as a
			// camera name.
			if (name.startsWith("grid")) {
				try {
					grid = Integer.parseInt(name.substring(4));
				} catch (Exception e) {
					camera = Configuration.getCameraIndex(name);
				}
			} else {
				camera = Configuration.getCameraIndex(name);
			}
			
			if (camera >= 0) {
				// Camera passwords are indexed by camera position; grid password arrays are
				// indexed from 0, so grid 2 uses element 1.
				requestpassword = Configuration.CamerasRemoteRequestPassword.elementAt(camera);
				trustedpassword = Configuration.CamerasTrustedRequestPassword.elementAt(camera);
			} else {
				if (grid >= 0) {
					requestpassword = Configuration.CameraGridRemoteRequestPassword[grid - 1];
					trustedpassword = Configuration.CameraGridTrustedRequestPassword[grid - 1];
				} else {
					Thread.sleep(10000);
					return false;
				}
			}
			
			host = addr.getHostAddress();
			
			// An empty configured password never matches. The trusted password also needs a
			// trusted address, and is not bound to the secure-connection gate.
			if (trustedpassword.length() != 0 && trustedpassword.equals(password)) {
				if (!Access.isTrustedIP(addr)) {
					Thread.sleep(10000);
					return false;
				}
				
				// An address admitted before skips the 1 s pause; a new address is added to the
				// set.
				synchronized (cameraRemoteRequestAuthorizedAddressSet) {
					if (cameraRemoteRequestAuthorizedAddressSet.contains(host)) {
						sleep = fail = false;
					} else {
						fail = false;
						cameraRemoteRequestAuthorizedAddressSet.add(host);
					}
				}
			} else {
				
				// The remote password applies only over HTTPS, with the low-security setting, or
				// from loopback.
				if (!secureConnection && !Configuration.HTTPServerLowSecurityEnabled && !addr.isLoopbackAddress()) {
					Thread.sleep(10000);
					return false;
				}
				
				synchronized (cameraRemoteRequestAuthorizedAddressSet) {
					if (requestpassword.length() != 0 && requestpassword.equals(password)) {
						if (cameraRemoteRequestAuthorizedAddressSet.contains(host)) {
							sleep = fail = false;
						} else {
							fail = false;
							cameraRemoteRequestAuthorizedAddressSet.add(host);
						}
					} else {
						// A wrong remote password removes the address, so its next success pays
						// the 1 s pause again.
						cameraRemoteRequestAuthorizedAddressSet.remove(host);
					}
				}
			}
			
			// A failed check waits 10 s and closes without a response.
			if (fail) {
				Thread.sleep(10000);
				return false;
			}
			if (sleep) {
				Thread.sleep(1000);
			}
			
			try {
				// "size=320x240" asks for a 320 by 240 frame; a missing or malformed size keeps
				// the native size.
				int sizepos = query.indexOf("size=");
				if (sizepos != -1) {
					sep = query.indexOf('&', sizepos);
					String size = (sep == -1) ? query.substring(sizepos + 5).toLowerCase() : query.substring(sizepos + 5, sep).toLowerCase();
					width = Integer.parseInt(size.substring(0, size.indexOf('x')));
					height = Integer.parseInt(size.substring(size.indexOf('x') + 1));
				}
			} catch (Exception e) {
				width = height = 0;
			}
			
			// Grid numbers in the URL start at 1, so 1 is subtracted for the grid lookup.
			CameraFrame frame = (camera >= 0) ? SystemState.cameraGet(camera, width, height) : (SystemState.cameraGridGet(grid - 1, width, height));
			if (frame == null) {
				
				StringBuffer so = new StringBuffer();
				so.append("<HTML>\r\n");
				so.append("<HEAD><TITLE>File Not Found</TITLE>\r\n");
				so.append("</HEAD>\r\n");
				so.append("<BODY>");
				so.append("<H1>HTTP Error 404: File Not Found</H1>\r\n");
				so.append("</BODY></HTML>\r\n");
				
				out.write(version);
				out.write(" 404 File Not Found\r\n");
				Date now = new Date();
				out.write("Date: " + now + "\r\n");
				out.write("Server: RALDABEX/2.10.0 Build 0069\r\n");
				out.write("Content-length: " + so.length() + "\r\n");
				out.write("Content-type: text/html\r\n\r\n");
				if (!head) {
					out.write(so.toString());
				}
				out.flush();
				
			} else {
				
				out.write(version);
				out.write(" 200 OK\r\n");
				Date now = new Date();
				out.write("Date: " + now + "\r\n");
				out.write("Server: RALDABEX/2.10.0 Build 0069\r\n");
				out.write("Content-length: " + frame.data.length + "\r\n");
				out.write("Content-type: " + frame.mimetype + "\r\n");
				out.write("Cache-Control: no-store, no-cache\r\n\r\n");
				out.flush();
				
				if (!head) {
					raw.write(frame.data);
					raw.flush();
				}
			}
		} catch (Exception e) {
			
			try {
				Thread.sleep(10000);
			} catch (Exception ignored) {
			}
			
			return false;
		}
		return true;
	}
	
	/**
		* Returns the remote requested camera stream.
		*
	* @param out
	* @param addr
	* @param query
	* @return
	*/
	
	private static boolean getCameraStreamRemoteRequest(boolean secureConnection, OutputStream raw, Writer out, InetAddress addr, String version, boolean head, String filename, String query)
	{
		int camera = -1;
		int grid = -1;
		int width, height;
		int frameperiod = Configuration.CamerasRefreshMillis;
		String name = "";
		
		String requestpassword;
		String trustedpassword;
		String password;
		
		int sep;
		if ((sep = query.indexOf('.')) > 0) {
			query = query.substring(0, sep);
		}
		
		try {
			int passwordpos = query.indexOf("password=");
			if (passwordpos != -1) {
				sep = query.indexOf('&', passwordpos);
				password = (sep == -1) ? query.substring(passwordpos + 9) : query.substring(passwordpos + 9, sep);
			} else {
				password = null;
			}
			
			name = filename.substring(filename.lastIndexOf('/') + 1);
			if (name.startsWith("grid")) {
				try {
					grid = Integer.parseInt(name.substring(4));
				} catch (Exception e) {
					camera = Configuration.getCameraIndex(name);
				}
			} else {
				camera = Configuration.getCameraIndex(name);
			}
			
			if (camera >= 0) {
				requestpassword = Configuration.CamerasRemoteRequestPassword.elementAt(camera);
				trustedpassword = Configuration.CamerasTrustedRequestPassword.elementAt(camera);
			} else {
				if (grid >= 0) {
					requestpassword = Configuration.CameraGridRemoteRequestPassword[grid - 1];
					trustedpassword = Configuration.CameraGridTrustedRequestPassword[grid - 1];
				} else {
					Thread.sleep(10000);
					return false;
				}
			}
			
			// A trusted password pauses 100 ms before streaming, a remote password 1 s; neither
			// records the address.
			if (trustedpassword.length() != 0 && trustedpassword.equals(password)) {
				if (!Access.isTrustedIP(addr)) {
					Thread.sleep(10000);
					return false;
				}
				
				Thread.sleep(100);
				
			} else {
				
				if (!secureConnection && !Configuration.HTTPServerLowSecurityEnabled && !addr.isLoopbackAddress()) {
					Thread.sleep(10000);
					return false;
				}
				
				// Any failure here waits 10 s and closes without a response.
				if (requestpassword.length() != 0 && requestpassword.equals(password)) {
					Thread.sleep(1000);
				} else {
					Thread.sleep(10000);
					return false;
				}
			}
			
			try {
				int sizepos = query.indexOf("size=");
				if (sizepos != -1) {
					sep = query.indexOf('&', sizepos);
					String size = (sep == -1) ? query.substring(sizepos + 5).toLowerCase() : query.substring(sizepos + 5, sep).toLowerCase();
					width = Integer.parseInt(size.substring(0, size.indexOf('x')));
					height = Integer.parseInt(size.substring(size.indexOf('x') + 1));
				} else {
					width = height = 0;
				}
			} catch (Exception e) {
				width = height = 0;
			}
			
			try {
				// "period=2000" asks for one frame every 2 s; the value ends at the next '&' or at
				// the end of the query.
				int periodpos = query.indexOf("period=");
				sep = query.indexOf('&', periodpos);
				String period = (sep == -1) ? query.substring(periodpos + 7) : query.substring(periodpos + 7, sep);
				frameperiod = Integer.parseInt(period);
				// A requested period below the configured refresh interval is raised to it.
				if (frameperiod < Configuration.CamerasRefreshMillis) {
					frameperiod = Configuration.CamerasRefreshMillis;
				}
			} catch (Exception e) {
			}
			
			CameraFrame frame = (camera >= 0) ? SystemState.cameraGet(camera, width, height) : (SystemState.cameraGridGet(grid - 1, width, height));
			
			if (frame != null) {
				
				long frametimestamp;
				long t;
				
				frametimestamp = System.currentTimeMillis();
				
				out.write(version);
				out.write(" 200 OK\r\n");
				Date now = new Date();
				out.write("Date: " + now + "\r\n");
				out.write("Server: RALDABEX/2.10.0 Build 0069\r\n");
				out.write("Content-type: multipart/x-mixed-replace; boundary=hsycoserverboundary\r\n\r\n");
				
				while (frame != null) {
					out.write("--hsycoserverboundary\r\n");
					out.write("Content-length: " + frame.data.length + "\r\n");
					out.write("Content-type: " + frame.mimetype + "\r\n\r\n");
					out.flush();
					
					raw.write(frame.data);
					raw.flush();
					
					t = System.currentTimeMillis();
					if (t < frametimestamp + frameperiod) {
						Thread.sleep(frametimestamp + frameperiod - t);
					}
					frametimestamp = System.currentTimeMillis();
					
					frame = (camera >= 0) ? SystemState.cameraGet(camera, width, height) : (SystemState.cameraGridGet(grid - 1, width, height));
				}
				// Reached when the camera stops giving frames; the handler then reports the
				// connection as reusable.
				return true;
			} else {
				
				StringBuffer so = new StringBuffer();
				so.append("<HTML>\r\n");
				so.append("<HEAD><TITLE>File Not Found</TITLE>\r\n");
				so.append("</HEAD>\r\n");
				so.append("<BODY>");
				so.append("<H1>HTTP Error 404: File Not Found</H1>\r\n");
				so.append("</BODY></HTML>\r\n");
				
				out.write(version);
				out.write(" 404 File Not Found\r\n");
				Date now = new Date();
				out.write("Date: " + now + "\r\n");
				out.write("Server: RALDABEX/2.10.0 Build 0069\r\n");
				out.write("Content-length: " + so.length() + "\r\n");
				out.write("Content-type: text/html\r\n\r\n");
				if (!head) {
					out.write(so.toString());
				}
				out.flush();
				
				// The 404 reply is also reported as reusable.
				return true;
			}
		} catch (Exception e) {
			
			try {
				Thread.sleep(10000);
			} catch (Exception ignored) {
			}
			
			return false;
		}
	}
	
	/**
		* Checks and processes the HTTP highlight motion request.
		*
	* @param out
	* @param addr
	* @param query
	* @return
	*/
	
	private static boolean setCameraRecordingTrigger(Writer out, InetAddress addr, boolean secure, String cookieheader, String version, boolean head, String query)
	{
		String cameraName = "";
		String zoneName = null;
		int camera = -1;
		
		try {
			// "camera=front;zone=door" gives camera "front" and zone "door"; the camera name also
			// ends at ':' when no ';' follows it.
			int cli = query.indexOf("camera=");
			if (cli >= 0) {
				int cri = query.indexOf(';', cli + 7);
				if (cri == -1) {
					cri = query.indexOf(':', cli + 7);
				}
				if (cri == -1) {
					cameraName = query.substring(cli + 7);
				} else {
					cameraName = query.substring(cli + 7, cri);
				}
				camera = Configuration.getCameraIndex(cameraName);
				
				int zli = query.indexOf("zone=");
				if (zli >= 0) {
					int zri = query.indexOf(';', zli + 5);
					if (zri == -1) {
						zoneName = query.substring(zli + 5);
					} else {
						zoneName = query.substring(zli + 5, zri);
					}
				}
			}
		} catch (Exception ignore) {
			cameraName = "";
			camera = -1;
		}
		
		if (camera >= 0) {
			// The recording length comes from Configuration.CamerasRecordingMotionTriggerSeconds;
			// an unknown name is only logged.
			SystemState.cameraRecTrigger(cameraName, zoneName, camera, "HTTP Motion Notification", Configuration.CamerasRecordingMotionTriggerSeconds, false);
		} else {
			raldabex.errorLog("HTTP Server - setCameraRecordingTrigger - camera name error: [" + query + "]");
		}
		try {
			out.write(version);
			out.write(" 200 OK\r\n");
			out.write("Server: RALDABEX/2.10.0 Build 0069\r\n");
			// The reply is "OK" for a known or an unknown camera alike.
			out.write("Content-length: 2\r\n");
			out.write("Content-type: text/plain\r\n\r\n");
			if (!head) {
				out.write("OK");
			}
			out.flush();
		} catch (Exception ignore) {
			return false;
		}
		return true;
	}
	
	/**
		* Returns the users list for the administration page.
		*
	* @param out
	* @param addr
	* @param secure
	* @param cookieheader
	* @param version
	* @param head
	* @param query
	* @return
	*/
	
	private static boolean getUsers(OutputStream raw, Writer out, InetAddress addr, boolean secure, String cookieheader, String version, boolean head, boolean gzip, String query)
	{
		String json = "";
		
		// Text after the first '.' is dropped before handling.
		int sep;
		if ((sep = query.indexOf('.')) > 0) {
			query = query.substring(0, sep);
		}
		
		try {
			
			// Activity type 0 is used for the admin and file-manager services.
			if (!authorizationCheck(out, addr, secure, cookieheader, version, head, 0)) {
				return false;
			}
			
			if (!version.startsWith("HTTP")) {
				return false;
			}
			
			// The user list is built for the caller's session key.
			json = Access.getUsers(getCookie(cookieheader, "key"));
			
			out.write(version);
			out.write(" 200 OK\r\n");
			Date now = new Date();
			out.write("Date: " + now + "\r\n");
			out.write("Server: RALDABEX/2.10.0 Build 0069\r\n");
			
			// Above 500 characters and with gzip accepted, the JSON is compressed and sent as raw
			// bytes.
			if (gzip && json.length() > 500) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				GZIPOutputStream gzos = new GZIPOutputStream(baos);
				byte[] theData = json.getBytes();
				gzos.write(theData, 0, theData.length);
				gzos.close();
				theData = baos.toByteArray();
				
				out.write("Content-length: " + theData.length + "\r\n");
				out.write("Content-Encoding: gzip\r\n");
				out.write("Content-type: text/plain\r\n");
				out.write("Cache-Control: no-store, no-cache\r\n\r\n");
				out.flush();
				if (!head) {
					raw.write(theData);
					raw.flush();
				}
				
			} else {
				
				// The announced length counts the bytes of the platform default encoding, which
				// the writer also uses.
				out.write("Content-length: " + json.getBytes().length + "\r\n");
				out.write("Content-type: text/plain\r\n");
				out.write("Cache-Control: no-store, no-cache\r\n\r\n");
				if (!head) {
					out.write(json);
				}
				out.flush();
			}
		} catch (Exception ignore) {
			return false;
		}
		return true;
	}
	
	/**
		* Returns the network settings from the configuration files.
		*
	* @param out
	* @param query
	* @return
	*/
	
	private static boolean getNetwork(OutputStream raw, Writer out, InetAddress addr, boolean secure, String cookieheader, String version, boolean head, boolean gzip)
	{
		String json = "";
		
		try {
			
			if (!authorizationCheck(out, addr, secure, cookieheader, version, head, 0)) {
				return false;
			}
			
			if (!version.startsWith("HTTP")) {
				return false;
			}
			
			String key = getCookie(cookieheader, "key");
			// "null" is returned when network configuration is locked, when the caller is not an
			// admin, or when the configuration files cannot be read.
			if (Configuration.WebAdminNetworkConfigurationLocked) {
				json = "null";
			} else {
				if (Access.checkAdmin(key)) {
					NetworkConfiguration net = new NetworkConfiguration();
					if (net.readNetworkConfigurationFiles()) {
						json = net.getJSON();
					} else {
						json = "null";
					}
				} else {
					json = "null";
				}
			}
			
			out.write(version);
			out.write(" 200 OK\r\n");
			Date now = new Date();
			out.write("Date: " + now + "\r\n");
			out.write("Server: RALDABEX/2.10.0 Build 0069\r\n");
			
			// This counts characters, which equals the byte count only while the JSON stays
			// single-byte.
			out.write("Content-length: " + json.length() + "\r\n");
			out.write("Content-type: text/plain\r\n");
			out.write("Cache-Control: no-store, no-cache\r\n\r\n");
			if (!head) {
				out.write(json);
			}
			out.flush();
			
		} catch (Exception ignore) {
			return false;
		}
		return true;
	}
	
	/**
		* Performs the administration modifications (or requests).
		*
	* @param out
	* @param query
	* @return
	*/
	
	private static boolean saveAdmin(OutputStream raw, Writer out, InetAddress addr, boolean secure, String cookieheader, String version, boolean head, boolean gzip, String query)
	{
		String ret;
		
		NetworkConfiguration net = null;
		
		int sep;
		if ((sep = query.indexOf('.')) > 0) {
			// Unlike most handlers, this one keeps the text after the first '.' and drops what
			// comes before it.
			query = query.substring(sep + 1);
		}
		
		try {
			if ((!authorizationCheck(out, addr, secure, cookieheader, version, head, 3))) {
				return false;
			}
			
			String key = getCookie(cookieheader, "key");
			if (Access.checkAdmin(key)) {
				// After URL-decoding the command is split on ':', e.g. "delete:bob".
				String action = URLDecoder.decode(query, "UTF-8");
				String[] sa = action.split(":");
				if (sa.length > 1) {
					if (sa[0].equals("delete") && sa.length == 2) {
						String uid = Access.getUserId(key);
						// An admin cannot delete their own account; the reply is "noself".
						if (sa[1].equals(uid)) {
							ret = "noself";
						} else {
							ret = Access.deleteUser(sa[1]);
							raldabex.messageLog("SECURITY ALERT: WEB ADMIN - USER [" + sa[1] + "] " + " DELETE [" + ret + "]");
						}
					} else {
						// "update" needs exactly 9 parts: user, two strings, two booleans and
						// three page names; a page given as "null" becomes empty.
						if (sa[0].equals("update") && sa.length == 9) {
							String uid = Access.getUserId(key);
							if (!sa[1].equals(uid)) {
								String[] pages = new String[3];
								for (int i = 0; i < 3; i++) {
									pages[i] = (sa[6 + i].equals("null")) ? "" : sa[6 + i];
								}
								// The booleans come from parts 4 and 5 and the strings from parts
								// 2 and 3, in the order updateUser takes them.
								ret = Access.updateUser(sa[1], Boolean.valueOf(sa[4]), sa[2], sa[3], Boolean.valueOf(sa[5]), pages);
								raldabex.messageLog("SECURITY ALERT: WEB ADMIN - USER [" + sa[1] + "] " + " UPDATE [" + ret + "]");
							} else {
								ret = "noself";
							}
						} else {
							if (sa[0].equals("new") && sa.length == 9) {
								String[] pages = new String[3];
								for (int i = 0; i < 3; i++) {
									pages[i] = (sa[6 + i].equals("null")) ? "" : sa[6 + i];
								}
								ret = Access.newUser(sa[1], Boolean.valueOf(sa[4]), sa[2], sa[3], Boolean.valueOf(sa[5]), pages);
								raldabex.messageLog("SECURITY ALERT: WEB ADMIN - USER [" + sa[1] + "] " + " NEW [" + ret + "]");
								
							} else {
								// "password:newpass" changes the system password through setSysPwd
								// and logs the outcome.
								if (sa[0].equals("password") && sa.length == 2) {
									if (setSysPwd(sa[1])) {
										ret = "ack";
										raldabex.messageLog("SECURITY ALERT: WEB ADMIN - SYSTEM PASSWORD CHANGED");
									} else {
										ret = "error";
										raldabex.messageLog("SECURITY ALERT: WEB ADMIN - SYSTEM PASSWORD CHANGE ERROR");
									}
								} else {
									// "network" takes two interfaces' address, mask and router,
									// then two DNS servers, 9 parts in all.
									if (sa[0].equals("network") && sa.length == 9) {
										
										boolean success = false;
										net = new NetworkConfiguration();
										if (net.readNetworkConfigurationFiles()) {
											// Rollback data is written before any field changes;
											// if either step fails, net is cleared and nothing is
											// applied.
											if (net.writeRollbackData()) {
												net.ip[0] = sa[1];
												net.mask[0] = sa[2];
												net.router[0] = sa[3];
												net.ip[1] = sa[4];
												net.mask[1] = sa[5];
												net.router[1] = sa[6];
												net.dns[0] = sa[7];
												net.dns[1] = sa[8];
												success = true;
											}
										}
										
										if (success) {
											ret = "ack";
											raldabex.messageLog("SECURITY ALERT: WEB ADMIN - RESTARTING NETWORK SERVICES");
										} else {
											net = null;
											ret = "error";
											raldabex.messageLog("SECURITY ALERT: WEB ADMIN - NETWORK CONFIGURATION CHANGE ERROR");
										}
										
									} else {
										ret = "error";
									}
								}
							}
						}
					}
				} else {
					ret = "error";
				}
			} else {
				ret = "null";
			}
		} catch (Exception ignore) {
			ret = "error";
		}
		
		// The reply is sent and flushed before any network restart, so the client gets "ack"
		// before the interfaces stop.
		try {
			if (version.startsWith("HTTP")) {
				out.write(version);
				out.write(" 200 OK\r\n");
				Date now = new Date();
				out.write("Date: " + now + "\r\n");
				out.write("Server: RALDABEX/2.10.0 Build 0069\r\n");
				out.write("Content-length: " + ret.length() + "\r\n");
				out.write("Content-type: text/plain\r\n");
				out.write("Cache-Control: no-store, no-cache\r\n\r\n");
			}
			out.write(ret);
			out.flush();
			
			// The network is always started again, whether writing the new files succeeded or not;
			// only the log line differs.
			if (net != null) {
				net.stopNetwork();
				if (net.writeNetworkFiles()) {
					net.startNetwork();
					raldabex.messageLog("SECURITY ALERT: WEB ADMIN - NETWORK NETWORK SERVICES RESTARTED");
				} else {
					net.startNetwork();
					raldabex.errorLog("SECURITY ALERT: WEB ADMIN - NETWORK CONFIGURATION UPDATE ERROR");
				}
			}
		} catch (Exception ignore) {
			return false;
		}
		return true;
	}
	
	/**
		* Returns the CSS definitions file.
		*
	* @param raw
	* @param out
	* @param documentRootDirectory
	* @param addr
	* @param version
	* @param head
	* @param query
	* @return
	*/
	
	private static boolean getStyleCss(OutputStream raw, Writer out, File documentRootDirectory, InetAddress addr, boolean secure, String cookieheader, String version, boolean head, boolean gzip, String query)
	{
		
		byte[] theData;
		
		try {
			// Only admins get the file; others receive "noaccess".
			if (!authorizationCheck(out, addr, secure, cookieheader, version, head, 0)) {
				return false;
			}
			
			if (!version.startsWith("HTTP")) {
				return false;
			}
			
			String key = getCookie(cookieheader, "key");
			if (Access.checkAdmin(key)) {
				int sep;
				// "skin1.5" gives "skin1", read as "skin1/code/style.css" under the document root.
				if ((sep = query.indexOf('.')) > 0) {
					query = query.substring(0, sep);
				}
				
				RaldabexFile theFile = new RaldabexFile(documentRootDirectory, query + "/code/style.css");
				theData = isInsideRoot(documentRootDirectory, query + "/code/style.css") ? theFile.getBytes() : null;
				
				if (theData != null) {
					
					if (gzip && theData.length > 500) {
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						GZIPOutputStream gzos = new GZIPOutputStream(baos);
						gzos.write(theData, 0, theData.length);
						gzos.close();
						theData = baos.toByteArray();
					} else {
						gzip = false;
					}
					
					out.write(version);
					out.write(" 200 OK\r\n");
					Date now = new Date();
					out.write("Date: " + now + "\r\n");
					out.write("Server: RALDABEX/2.10.0 Build 0069\r\n");
					out.write("Content-length: " + theData.length + "\r\n");
					if (gzip) {
						out.write("Content-Encoding: gzip\r\n");
					}
					out.write("Content-type: text/css\r\n");
					out.write("Cache-Control: no-store, no-cache\r\n\r\n");
					out.flush();
					if (!head) {
						raw.write(theData);
						raw.flush();
					}
					return true;
				}
				
				out.write(version);
				out.write(" 200 OK\r\n");
				out.write("Date: " + new Date() + "\r\n");
				out.write("Server: RALDABEX/2.10.0 Build 0069\r\n");
				out.write("Content-length: " + 5 + "\r\n");
				out.write("Content-type: text/plain\r\n");
				out.write("Cache-Control: no-store, no-cache\r\n\r\n");
				out.write("error");
				out.flush();
				return false;
				
			} else {
				out.write(version);
				out.write(" 200 OK\r\n");
				out.write("Date: " + new Date() + "\r\n");
				out.write("Server: RALDABEX/2.10.0 Build 0069\r\n");
				out.write("Content-length: " + 8 + "\r\n");
				out.write("Content-type: text/plain\r\n");
				out.write("Cache-Control: no-store, no-cache\r\n\r\n");
				out.write("noaccess");
				out.flush();
				return false;
			}
		} catch (Exception ignore) {
			return false;
		}
	}
	
	/**
		* Returns the dictionary.
		*
	* @param raw
	* @param out
	* @param documentRootDirectory
	* @param addr
	* @param version
	* @param head
	* @param query
	* @return
	*/
	
	private static boolean getDictionary(OutputStream raw, Writer out, File documentRootDirectory, InetAddress addr, boolean secure, String cookieheader, String version, boolean head, boolean gzip, String query)
	{
		
		byte[] theData;
		
		// Tags matched in the byte stream: objects start, comment start, comment end, object id
		// start, and an empty CDATA block.
		String[] tagItems = new String[]{"<objects>", "<!--", "-->", "<obj id=\"", "<![CDATA[]]>"};
		// tagMatch marks which tags still match the bytes seen since the current partial match
		// began.
		boolean[] tagMatch = new boolean[tagItems.length];
		// tagIndex counts bytes matched so far; it is shared by every candidate tag, since all
		// start with '<' or '-'.
		int tagIndex = 0;
		boolean indexIncrementFlag = false;
		boolean objectsFlag = false;
		boolean commentFlag = false;
		String objId = null;
		boolean objFlag = false;
		// dataBuffer collects the rebuilt XML, while tagBuffer holds bytes of a partial tag until
		// it completes or fails.
		StringBuffer dataBuffer = new StringBuffer();
		StringBuffer tagBuffer = new StringBuffer();
		
		try {
			if (!authorizationCheck(out, addr, secure, cookieheader, version, head, 0)) {
				return false;
			}
			
			if (!version.startsWith("HTTP")) {
				return false;
			}
			
			String key = getCookie(cookieheader, "key");
			if (Access.checkAdmin(key)) {
				int sep;
				if ((sep = query.indexOf('.')) > 0) {
					query = query.substring(0, sep);
				}
				
				RaldabexFile theFile = new RaldabexFile(documentRootDirectory, query + "/code/dictionary.xml");
				// The dictionary path is checked against the document root like every other file
				// read here.
				theData = isInsideRoot(documentRootDirectory, query + "/code/dictionary.xml") ? theFile.getBytes() : null;
				
				// create temporary XML with reassembled data from the original file and the linked files (.hsc)
				if (theData != null) {
					int i;
					// The input is rewritten in one pass: comments are dropped, and each empty
					// CDATA block after "<objects>" is filled with the matching ".hsc" file. For
					// example, an object "lamp" in folder "skin1" gets the contents of
					// "skin1/lamp.hsc".
					for (i = 0; i < theData.length; i++) {
						byte b = theData[i];
						if (!objFlag) {
							boolean matchingFlag = false;
							for (int x = 0; x < tagItems.length; x++) {
								// Past the first byte, a tag already ruled out stays ruled out.
								if (tagIndex != 0 && !tagMatch[x]) {
									tagMatch[x] = false;
								} else {
									// A tag stops matching when it is shorter than the bytes seen
									// so far or the current byte differs.
									if (tagItems[x].length() <= tagIndex || b != tagItems[x].charAt(tagIndex)) {
										tagMatch[x] = false;
									} else {
										matchingFlag = true;
										// A full match resets tagIndex so that scanning starts
										// over with the next byte.
										if (tagIndex == tagItems[x].length() - 1) {
											indexIncrementFlag = false;
											tagIndex = 0;
											// Inside a comment, only "-->" has an effect: it ends
											// the comment, and nothing is written.
											if (commentFlag) {
												if (x == 2) {
													commentFlag = false;
												}
												break;
											}
											switch (x) {
												// The "<objects>" tag is copied through and allows
												// CDATA filling from this point on.
												case 0:
													objectsFlag = true;
													tagBuffer.append((char) b);
													dataBuffer.append(tagBuffer);
													tagBuffer = new StringBuffer();
													break;
												case 1:
													commentFlag = true;
													tagBuffer = new StringBuffer();
													break;
												case 2:
													commentFlag = false;
													tagBuffer = new StringBuffer();
													break;
												case 3:
													objFlag = true;
													tagBuffer.append((char) b);
													dataBuffer.append(tagBuffer);
													tagBuffer = new StringBuffer();
													break;
												case 4:
													// Before "<objects>" an empty CDATA block is copied
													// unchanged.
													if (objectsFlag) {
														// objId holds the last id read after an "<obj id=\""
														// tag, so the block takes that object's file.
														RaldabexFile hscFile = new RaldabexFile(documentRootDirectory, query + "/" + objId + ".hsc");
														byte[] hscData = isInsideRoot(documentRootDirectory, query + "/" + objId + ".hsc") ? hscFile.getBytes() : null;
														dataBuffer.append("<![CDATA[");
														if (hscData != null) {
															for (int j = 0; j < hscData.length; j++) {
																dataBuffer.append((char) hscData[j]);
															}
														}
														dataBuffer.append("]]>");
														tagBuffer = new StringBuffer();
													} else {
														tagBuffer.append((char) b);
														dataBuffer.append(tagBuffer);
														tagBuffer = new StringBuffer();
													}
													break;
											}
											break;
										} else {
											indexIncrementFlag = true;
											tagMatch[x] = true;
										}
									}
								}
							}
							// A byte that matches no tag flushes any pending partial tag and is
							// copied, except inside a comment.
							if (!matchingFlag) {
								tagIndex = 0;
								indexIncrementFlag = false;
								if (!commentFlag) {
									if (tagBuffer.length() > 0) {
										dataBuffer.append(tagBuffer);
										tagBuffer = new StringBuffer();
									}
									dataBuffer.append((char) b);
								}
							}
							// A byte that continues a partial match is held in tagBuffer instead
							// of being written.
							if (indexIncrementFlag) {
								tagIndex++;
								if (!commentFlag) {
									tagBuffer.append((char) b);
								}
							}
						} else {
							// After "<obj id=\"", bytes up to the closing quote form the object
							// id, which is copied and kept for the next CDATA block.
							if ((char) b == '\"') {
								objFlag = false;
								objId = tagBuffer.toString();
								dataBuffer.append(tagBuffer);
								dataBuffer.append((char) b);
								tagBuffer = new StringBuffer();
							} else {
								tagBuffer.append((char) b);
							}
						}
					}
					// Each char was made from one byte and is cast back to one byte, so every
					// byte, including those above 127, comes out unchanged.
					theData = new byte[dataBuffer.length()];
					for (i = 0; i < theData.length; i++) {
						theData[i] = (byte) dataBuffer.charAt(i);
					}
				}
				
				if (theData != null) {
					
					if (gzip && theData.length > 500) {
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						GZIPOutputStream gzos = new GZIPOutputStream(baos);
						gzos.write(theData, 0, theData.length);
						gzos.close();
						theData = baos.toByteArray();
					} else {
						gzip = false;
					}
					
					out.write(version);
					out.write(" 200 OK\r\n");
					Date now = new Date();
					out.write("Date: " + now + "\r\n");
					out.write("Server: RALDABEX/2.10.0 Build 0069\r\n");
					out.write("Content-length: " + theData.length + "\r\n");
					if (gzip) {
						out.write("Content-Encoding: gzip\r\n");
					}
					out.write("Content-type: text/xml\r\n");
					out.write("Cache-Control: no-store, no-cache\r\n\r\n");
					out.flush();
					if (!head) {
						raw.write(theData);
						raw.flush();
					}
					return true;
				}
				
				out.write(version);
				out.write(" 200 OK\r\n");
				out.write("Date: " + new Date() + "\r\n");
				out.write("Server: RALDABEX/2.10.0 Build 0069\r\n");
				out.write("Content-length: " + 5 + "\r\n");
				out.write("Content-type: text/plain\r\n");
				out.write("Cache-Control: no-store, no-cache\r\n\r\n");
				out.write("error");
				out.flush();
				return false;
				
			} else {
				out.write(version);
				out.write(" 200 OK\r\n");
				out.write("Date: " + new Date() + "\r\n");
				out.write("Server: RALDABEX/2.10.0 Build 0069\r\n");
				out.write("Content-length: " + 8 + "\r\n");
				out.write("Content-type: text/plain\r\n");
				out.write("Cache-Control: no-store, no-cache\r\n\r\n");
				out.write("noaccess");
				out.flush();
				return false;
			}
		} catch (Exception ignore) {
			return false;
		}
	}
	
	/**
		* File Manager.
		*
	* @param out
	* @param documentRootDirectory
	* @param addr
	* @param version
	* @param method
	* @param query
	*/
	
	private static boolean fileServer(OutputStream raw, Writer out, File documentRootDirectory, InetAddress addr, boolean secure, String cookieheader, String version, int method, boolean head, boolean gzip, byte[] postStream, String query)
	{
		byte[] responseBytes = null;
		
		try {
			// Only admins reach the commands below; others receive "noaccess".
			if (!authorizationCheck(out, addr, secure, cookieheader, version, head, 0)) {
				return false;
			}
			
			if (!version.startsWith("HTTP")) {
				return false;
			}
			
			String key = getCookie(cookieheader, "key");
			if (Access.checkAdmin(key)) {
				// The command is the text before the first '*': "ls*%2Fwww" lists "/www" after
				// URL-decoding.
				int separator = query.indexOf('*');
				String command = separator > 0 ? query.substring(0, separator) : query;
				String param;
				if (command.equals("ls")) {
					// "ls" without a '*' lists with an empty path.
					param = (separator != -1) ? URLDecoder.decode(query.substring(separator + 1), "UTF-8") : "";
					responseBytes = FileServer.ls(param).getBytes();
				} else {
					if (command.equals("o")) {
						param = URLDecoder.decode(query.substring(separator + 1), "UTF-8");
						responseBytes = FileServer.open(param).getBytes();
					} else {
						// "d" deletes one path; "dr" below calls FileServer.delete with true.
						if (command.equals("d")) {
							param = URLDecoder.decode(query.substring(separator + 1), "UTF-8");
							if (FileServer.delete(param)) {
								responseBytes = "ok".getBytes();
							} else {
								responseBytes = "error".getBytes();
							}
						} else {
							if (command.equals("dr")) {
								param = URLDecoder.decode(query.substring(separator + 1), "UTF-8");
								if (FileServer.delete(param, true)) {
									responseBytes = "ok".getBytes();
								} else {
									responseBytes = "error".getBytes();
								}
							} else {
								if (command.equals("md")) {
									param = URLDecoder.decode(query.substring(separator + 1), "UTF-8");
									if (FileServer.mkdir(param)) {
										responseBytes = "ok".getBytes();
									} else {
										responseBytes = "error".getBytes();
									}
								} else {
									if (command.equals("u")) {
										// For GET the data follows a second '*' in the URL:
										// "u*a.txt*hello" writes "hello" to "a.txt".
										if (method == 1) {
											int secondSeparator = query.indexOf('*', separator + 1);
											param = URLDecoder.decode(query.substring(separator + 1, secondSeparator), "UTF-8");
											String data = URLDecoder.decode(query.substring(secondSeparator + 1), "UTF-8");
											if (FileServer.upload(param, data) != -1) {
												responseBytes = "ok".getBytes();
											} else {
												responseBytes = "error".getBytes();
											}
										} else {
											// For POST the body read by postStreamReader is
											// written; a null body is passed on as it is.
											param = URLDecoder.decode(query.substring(separator + 1), "UTF-8");
											if (FileServer.upload(param, postStream) != -1) {
												responseBytes = "ok".getBytes();
											} else {
												responseBytes = "error".getBytes();
											}
										}
									} else {
										if (command.equals("cu")) {
											synchronized (uploadTableProgress) {
												if (uploadTableProgress.containsKey(key)) {
													// Progress is a rounded percentage of bytes
													// received: 250 of 1000 gives "25". A key with no
													// entry answers "null".
													long progress = Math.round(100. * uploadTableProgress.get(key) / uploadTableSize.get(key));
													responseBytes = Long.toString(progress).getBytes();
												} else {
													responseBytes = "null".getBytes();
												}
											}
										}
									}
								}
							}
						}
					}
				}
				
				// An unknown command leaves responseBytes null and gets "error".
				if (responseBytes != null) {
					
					if (gzip && responseBytes.length > 500) {
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						GZIPOutputStream gzos = new GZIPOutputStream(baos);
						gzos.write(responseBytes, 0, responseBytes.length);
						gzos.close();
						responseBytes = baos.toByteArray();
					} else {
						gzip = false;
					}
					
					out.write(version);
					out.write(" 200 OK\r\n");
					Date now = new Date();
					out.write("Date: " + now + "\r\n");
					out.write("Server: RALDABEX/2.10.0 Build 0069\r\n");
					out.write("Content-length: " + responseBytes.length + "\r\n");
					if (gzip) {
						out.write("Content-Encoding: gzip\r\n");
					}
					out.write("Content-type: text/plain\r\n");
					out.write("Cache-Control: no-store, no-cache\r\n\r\n");
					out.flush();
					if (!head) {
						raw.write(responseBytes);
						raw.flush();
					}
					return true;
				}
				
				out.write(version);
				out.write(" 200 OK\r\n");
				out.write("Date: " + new Date() + "\r\n");
				out.write("Server: RALDABEX/2.10.0 Build 0069\r\n");
				out.write("Content-length: " + 5 + "\r\n");
				out.write("Content-type: text/plain\r\n");
				out.write("Cache-Control: no-store, no-cache\r\n\r\n");
				out.write("error");
				out.flush();
				return false;
				
			} else {
				out.write(version);
				out.write(" 200 OK\r\n");
				out.write("Date: " + new Date() + "\r\n");
				out.write("Server: RALDABEX/2.10.0 Build 0069\r\n");
				out.write("Content-length: " + 8 + "\r\n");
				out.write("Content-type: text/plain\r\n");
				out.write("Cache-Control: no-store, no-cache\r\n\r\n");
				out.write("noaccess");
				out.flush();
				return false;
			}
			
		} catch (Exception ignore) {
			return false;
		}
		
	}
	
	/**
		* Returns the JSON state changes since the posted timestamp.
	* @param out
	* @param addr
	* @param cookieheader
	* @param version
	* @param head
	* @param query
	* @return
	*/
	
	private static boolean getState(OutputStream raw, Writer out, InetAddress addr, boolean secure, String cookieheader, String version, boolean head, boolean gzip, String query)
	{
		String json = "";
		long ts;
		
		int sep;
		// "42.7" gives the timestamp 42; text that does not parse counts as 0.
		if ((sep = query.indexOf('.')) > 0) {
			query = query.substring(0, sep);
		}
		
		try {
			ts = Long.parseLong(query);
		} catch (Exception e) {
			ts = 0;
		}
		
		try {
			
			if (!version.startsWith("HTTP")) {
				return false;
			}
			
			String key = getCookie(cookieheader, "key");
			// Activity type 1 is used here, and only -5 gets state data.
			int check = Access.checkFilesRequest(key, null, addr, secure, 1);
			if (check != -5) {
				
				// Any other result first calls Access.waitOnPinCheckResponse for the key, then
				// answers "Authenticate".
				Access.waitOnPinCheckResponse(key);
				
				out.write(version);
				out.write(" 200 OK\r\n");
				Date now = new Date();
				out.write("Date: " + now + "\r\n");
				out.write("Server: RALDABEX/2.10.0 Build 0069\r\n");
				out.write("Content-length: " + 12 + "\r\n");
				out.write("Content-type: text/plain\r\n");
				out.write("Cache-Control: no-store, no-cache\r\n\r\n");
				if (!head) {
					out.write("Authenticate");
				}
				out.flush();
				return false;
			}
			
			// A passing check resets that wait for the key before the state is built.
			Access.resetWaitOnPinCheckResponse(key);
			// The JSON holds state changes since ts, for this client address.
			json = SystemState.JSONStateGet(ts, addr, true);
			
			out.write(version);
			out.write(" 200 OK\r\n");
			Date now = new Date();
			out.write("Date: " + now + "\r\n");
			out.write("Server: RALDABEX/2.10.0 Build 0069\r\n");
			
			if (gzip && json.length() > 500) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				GZIPOutputStream gzos = new GZIPOutputStream(baos);
				byte[] theData = json.getBytes();
				gzos.write(theData, 0, theData.length);
				gzos.close();
				theData = baos.toByteArray();
				
				out.write("Content-length: " + theData.length + "\r\n");
				out.write("Content-Encoding: gzip\r\n");
				out.write("Content-type: text/plain\r\n");
				out.write("Cache-Control: no-store, no-cache\r\n\r\n");
				out.flush();
				if (!head) {
					raw.write(theData);
					raw.flush();
				}
				
			} else {
				
				out.write("Content-length: " + json.getBytes().length + "\r\n");
				out.write("Content-type: text/plain\r\n");
				out.write("Cache-Control: no-store, no-cache\r\n\r\n");
				if (!head) {
					out.write(json);
				}
				out.flush();
				
			}
		} catch (Exception ignore) {
			return false;
		}
		return true;
	}
	
	/**
		* HTML5 cache manifest file.
	* @param raw
	* @param out
	* @param addr
	* @param cookieheader
	* @param version
	* @param head
	* @param gzip
	* @param path
	* @return
	*/
	
	private static boolean manifestFile(OutputStream raw, Writer out, InetAddress addr, boolean secure, String cookieheader, String version, boolean head, boolean gzip, String path)
	{
		
		// Without a passing check, the body is this empty line alone, which the browser receives
		// as a manifest with no entries.
		StringBuffer so = new StringBuffer("\r\n");
		
		// Paths under "www" are relative to the process working directory, not to the document
		// root.
		String ppath = "www/" + path + "/";
		String skin = SystemState.getSkin(path);
		String skinpath = "www/" + skin + "/";
		
		if (version.startsWith("HTTP")) {
			try {
				
				int check = Access.checkFilesRequest(getCookie(cookieheader, "key"), null, addr, secure, 0);
				// Only a session for which checkFilesRequest returns -5 gets the file list.
				if (check == -5) {
					
					so = new StringBuffer("CACHE MANIFEST\r\n\r\n");
					HashSet<String> fset = new HashSet<String>();
					
					// Images inside the jar are listed too when "raldabex.jar" can be read from
					// the working directory.
					File jf = new File("raldabex.jar");
					if (jf.canRead()) {
						
						
						try (JarFile jar = new JarFile(jf, false, ZipFile.OPEN_READ)) {
							Enumeration<JarEntry> e = jar.entries();
							
							while (e.hasMoreElements()) {
								String name = e.nextElement().toString();
								// Entry names start with "www/"; substring(3) keeps the leading
								// '/', so "www/skin1/a.png" is listed as "/skin1/a.png".
								if (name.startsWith(skinpath)) {
									if (name.endsWith(".png")) {
										fset.add(name.substring(3));
									}
								} else {
									
									// Outside the skin, only ".png" and ".ico" files directly
									// under "www/" are listed.
									if (name.substring(4).indexOf('/') == -1 && (name.endsWith(".png") || name.endsWith(".ico"))) {
										fset.add(name.substring(3));
									}
								}
							}
						}
					}
					
					// The page folder is scanned only when it stays under "www"; the skin folder
					// is scanned regardless.
					if (isInsideRoot(new File("www"), path)) {
						scanFiles("www", null, new File(ppath), fset, true);
					}
					scanFiles("www", null, new File(skinpath), fset, true);
					// Shared images are listed under the page path: "www/img/a.png" becomes
					// "/home/img/a.png" for path "home".
					scanFiles("www", path, new File("www/img"), fset, true);
					// With no start file and descend false, only files directly in "www" are
					// added.
					scanFiles("www", null, null, fset, false);
					
					// The header line includes the run timestamp, so the manifest text changes
					// whenever that value changes.
					so.append("# Generated by RALDABEX ");
					so.append("2.10.0 Build 0069");
					so.append(" - ");
					so.append(Configuration.publicServerName);
					so.append(" - skin:");
					so.append(skin);
					so.append(" - ");
					so.append(Long.toString(SystemState.runTimeStampGet()));
					so.append("\r\n\r\n");
					
					Iterator<String> e = fset.iterator();
					while (e.hasNext()) {
						so.append(e.next());
						so.append("\r\n");
					}
					
					// Service paths under "/x" are listed as network-only.
					so.append("\r\nNETWORK:\r\n");
					so.append("/x\r\n");
					
				}
				
				out.write(version);
				out.write(" 200 OK\r\n");
				out.write("Server: RALDABEX/2.10.0 Build 0069\r\n");
				
				// Compressed only above 500 characters and when the client accepts gzip.
				if (gzip && so.length() > 500) {
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					GZIPOutputStream gzos = new GZIPOutputStream(baos);
					byte[] theData = so.toString().getBytes();
					gzos.write(theData, 0, theData.length);
					gzos.close();
					theData = baos.toByteArray();
					
					out.write("Content-length: " + theData.length + "\r\n");
					out.write("Content-encoding: gzip\r\n");
					out.write("Content-type: text/cache-manifest\r\n\r\n");
					out.flush();
					if (!head) {
						raw.write(theData);
						raw.flush();
					}
					
				} else {
					
					out.write("Content-length: " + so.length() + "\r\n");
					out.write("Content-type: text/cache-manifest\r\n\r\n");
					if (!head) {
						out.write(so.toString());
					}
					out.flush();
				}
				
			} catch (Exception ignore) {
				return false;
			}
			
		} else {
			return false;
		}
		
		return true;
	}
	
	/**
		* Recursive file scanner.
	* @param root
	* @param path
	* @param file
	* @param s
	* @param descend
	*/
	
	private static void scanFiles(String root, String path, File file, HashSet<String> s, boolean descend)
	{
		
		try {
			// A null file starts at the root folder itself.
			File f = (file == null) ? new File(root) : file;
			if (f.isDirectory()) {
				// The root's children are always listed; deeper folders are entered only when
				// descend is true.
				if (descend || file == null) {
					File[] fa = f.listFiles();
					for (int i = 0; i < fa.length; i++) {
						scanFiles(root, path, fa[i], s, descend);
					}
				}
			} else {
				if (f.isFile() && isSkinWebFile(f)) {
					// The root name is cut off the path, so "www/skin1/a.png" becomes
					// "/skin1/a.png", or "/home/skin1/a.png" when path is "home".
					String pathname = f.getPath().substring(root.length());
					if (path != null) {
						s.add("/" + path + pathname);
					} else {
						s.add(pathname);
					}
				}
			}
		} catch (Exception ignore) {
		}
	}
	
	/**
		* Checks for system files (non web content).
	* @param file
	* @return
	*/
	
	private static boolean isSkinWebFile(File file)
	{
		
		try {
			String name = file.getName();
			// Dot-files, ".hsc" and ".hsm" files are never web content.
			if (name.startsWith(".") || name.endsWith(".hsc") || name.endsWith(".hsm")) {
				return false;
			}
			if (name.startsWith("text_") && name.endsWith(".txt")) {
				return false;
			}
			// Any file in a folder named "code" is excluded; a file without a parent makes
			// getParent return null and ends as false.
			if (file.getParent().endsWith("/code")) {
				return false;
			} else {
				return true;
			}
		} catch (Exception ignore) {
		}
		return false;
	}
	
	/**
		* Checks for system files (non web content).
	* @param filename
	* @return
	*/
	
	private static boolean isSkinWebFile(String filename)
	{
		
		try {
			// The name is the part after the last '/'; a name with no '/' makes the substring
			// below throw, which gives false.
			int sepidx = filename.lastIndexOf('/');
			String name = filename.substring(sepidx + 1);
			if (name.startsWith(".") || name.endsWith(".hsc") || name.endsWith(".hsm")) {
				return false;
			}
			if (name.startsWith("text_") && name.endsWith(".txt")) {
				return false;
			}
			// "/skin1/code/app.js" is refused because its folder ends in "/code".
			if (filename.substring(0, sepidx).endsWith("/code")) {
				return false;
			} else {
				return true;
			}
		} catch (Exception ignore) {
		}
		return false;
	}
	
	/**
		* Fetches the JSON representation of the camera motion events.
	* @param out
	* @param query
	* @return
	*/
	
	private static boolean getMotionEvents(Writer out, InetAddress addr, boolean secure, String cookieheader, String version, boolean head, String query)
	{
		
		String json;
		
		int sep;
		// The last '.' is used here, so "3*10*20.99" becomes "3*10*20".
		if ((sep = query.lastIndexOf('.')) > 0) {
			query = query.substring(0, sep);
		}
		
		try {
			if ((!authorizationCheck(out, addr, secure, cookieheader, version, head, 0))) {
				return false;
			}
			
			if (!version.startsWith("HTTP")) {
				return false;
			}
			// Repeated '*' count as one separator.
			String[] sa = query.split("[*]+");
			if (sa.length == 1) {
				// "3" lists events of camera index 2 with both extra arguments 0; three parts pass
				// the second and third as numbers.
				json = SystemState.CameraEvents(Integer.parseInt(sa[0]) - 1, 0, 0);
			} else {
				if (sa.length == 3) {
					json = SystemState.CameraEvents(Integer.parseInt(sa[0]) - 1, Integer.parseInt(sa[1]), Integer.parseInt(sa[2]));
				} else {
					json = "error";
				}
			}
			
			out.write(version);
			out.write(" 200 OK\r\n");
			Date now = new Date();
			out.write("Date: " + now + "\r\n");
			out.write("Server: RALDABEX/2.10.0 Build 0069\r\n");
			out.write("Content-length: " + json.length() + "\r\n");
			out.write("Content-type: text/plain\r\n");
			out.write("Cache-Control: no-store, no-cache\r\n\r\n");
			
			if (!head) {
				out.write(json);
			}
			
			out.flush();
		} catch (Exception ignore) {
			return false;
		}
		return true;
	}
	
	/**
		* PBX call event.
	* @param out
	* @param query
	* @return
	*/
	
	private static void pbxCall(Writer out, InetAddress addr, boolean secure, String cookieheader, String version, boolean head, String query)
	{
		
		try {
			// The path is "caller/called"; any other number of parts answers "error".
			StringTokenizer st = new StringTokenizer(query, "/");
			boolean ret;
			if (st.countTokens() == 2) {
				String host = addr.getHostAddress();
				String caller = URLDecoder.decode(st.nextToken(), "UTF-8");
				// After URL-decoding, any "@domain" part is dropped: "100%40pbx" becomes "100".
				int ati = caller.indexOf('@');
				if (ati != -1) {
					caller = caller.substring(0, ati);
				}
				String called = URLDecoder.decode(st.nextToken(), "UTF-8");
				ati = called.indexOf('@');
				if (ati != -1) {
					called = called.substring(0, ati);
				}
				// The caller's address is passed along with both numbers.
				ret = SystemState.pbxCallSet(null, host, caller, called);
			} else {
				ret = false;
			}
			
			if (version.startsWith("HTTP")) {
				out.write(version);
				out.write(" 200 OK\r\n");
				Date now = new Date();
				out.write("Date: " + now + "\r\n");
				out.write("Server: RALDABEX/2.10.0 Build 0069\r\n");
				out.write("Content-length: " + (ret ? 3 : 5) + "\r\n");
				out.write("Content-type: text/plain\r\n");
				out.write("Cache-Control: no-store, no-cache\r\n\r\n");
			}
			out.write(ret ? "ack" : "error");
			out.flush();
			
		} catch (Exception ignore) {
		}
	}
	
	/**
		* Handles the HA release request from the master host.
	* @param out
	* @param version
	* @param head
	* @param index
	*/
	
	private static void haSlaveRelease(Writer out, InetAddress addr, String version, boolean head, String index)
	{
		
		boolean ack;
		
		try {
			// Only in mode -1, and only from the address equal to Configuration.haMasterIP, is the
			// release applied; every other case answers "error".
			switch (Configuration.haMode) {
				case -1:
					
					int i = Integer.parseInt(index);
					// The index is parsed first, so a non-numeric index answers "error" even from
					// the right address.
					if (Configuration.haMasterIP.equals(addr)) {
						SystemState.haActiveStateSet(i, false);
						ack = true;
					} else {
						ack = false;
					}
					break;
					
				case 1:
					ack = false;
					break;
					
				default:
					
					ack = false;
					break;
			}
		} catch (Exception ignore) {
			ack = false;
		}
		
		raldabex.messageLog("HA: SLAVE RELEASE REQUEST FROM [" + addr.getHostAddress() + "]:" + ((ack) ? "[OK]" : "[ERROR]"));
		
		try {
			if (version.startsWith("HTTP")) {
				out.write(version);
				out.write(" 200 OK\r\n");
				Date now = new Date();
				out.write("Date: " + now + "\r\n");
				out.write("Server: RALDABEX/2.10.0 Build 0069\r\n");
				out.write("Content-length: " + (ack ? 3 : 5) + "\r\n");
				out.write("Content-type: text/plain\r\n");
				out.write("Cache-Control: no-store, no-cache\r\n\r\n");
			}
			out.write(ack ? "ack" : "error");
			out.flush();
			
		} catch (Exception ignore) {
		}
		
	}
	
	/**
		* Returns a list of the files in the website structure and their timestamps.
	* @param raw
	* @param out
	* @param addr
	* @param version
	* @param head
	* @param gzip
	*/
	
	private static void haFilesList(OutputStream raw, Writer out, InetAddress addr, String version, boolean head, boolean gzip)
	{
		
		boolean ret;
		try {
			// Mode -1 accepts only the configured master address and mode 1 only the configured
			// slave address.
			switch (Configuration.haMode) {
				case -1:
					ret = Configuration.haMasterIP.equals(addr);
					break;
				case 1:
					ret = Configuration.haSlaveIP.equals(addr);
					break;
				default:
					ret = false;
					break;
			}
		} catch (Exception ignore) {
			ret = false;
		}
		
		try {
			if (!ret) {
				raldabex.errorLog("HA: FILES LIST REQUEST FROM UNAUTHORIZED SOURCE [" + addr.getHostAddress() + "]");
				Thread.sleep(((long) (Math.random() * 5000)));
				return;
			}
			
			Vector<Boolean> dir = new Vector<Boolean>();
			Vector<String> name = new Vector<String>();
			Vector<Long> timestamp = new Vector<Long>();
			
			// The first line is the run timestamp, followed by one line per entry.
			StringBuffer so = new StringBuffer(SystemState.runTimeStampGet() + "\r\n");
			
			// Entries are gathered from the working directory into three parallel vectors.
			SystemState.haFiles(0, null, new File("."), dir, name, timestamp);
			
			for (int i = 0; i < name.size(); i++) {
				// Each line is 'D' for a folder or 'F' for a file, then the timestamp, a space and
				// the name, e.g. "F1234 www/a.png".
				so.append((dir.elementAt(i)) ? 'D' : 'F');
				so.append(timestamp.elementAt(i));
				so.append(" ");
				so.append(name.elementAt(i));
				so.append("\r\n");
			}
			// A fixed last line marks the end of the list.
			so.append("*0 ***END***\r\n");
			
			out.write(version);
			out.write(" 200 OK\r\n");
			out.write("Server: RALDABEX/2.10.0 Build 0069\r\n");
			
			if (gzip && so.length() > 500) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				GZIPOutputStream gzos = new GZIPOutputStream(baos);
				byte[] theData = so.toString().getBytes();
				gzos.write(theData, 0, theData.length);
				gzos.close();
				theData = baos.toByteArray();
				
				out.write("Content-length: " + theData.length + "\r\n");
				out.write("Content-encoding: gzip\r\n");
				out.write("Content-type: text/plain\r\n");
				out.write("Cache-Control: no-store, no-cache\r\n\r\n");
				out.flush();
				if (!head) {
					raw.write(theData);
					raw.flush();
				}
				
			} else {
				
				out.write("Content-length: " + so.length() + "\r\n");
				out.write("Content-type: text/plain\r\n");
				out.write("Cache-Control: no-store, no-cache\r\n\r\n");
				if (!head) {
					out.write(so.toString());
				}
				out.flush();
			}
		} catch (Exception ignore) {
		}
	}
	
	/**
		* Returns the requested file to the HA slave host.
	* @param raw
	* @param out
	* @param addr
	* @param version
	* @param head
	* @param filename
	*/
	
	private static void haFile(OutputStream raw, Writer out, InetAddress addr, String version, boolean head, String filename)
	{
		
		boolean ret;
		try {
			// Only mode 1 with the configured slave address may fetch files.
			switch (Configuration.haMode) {
				case 1:
					ret = Configuration.haSlaveIP.equals(addr);
					break;
				default:
					ret = false;
					break;
			}
		} catch (Exception ignore) {
			ret = false;
		}
		
		try {
			if (!ret) {
				raldabex.errorLog("HA: UNAUTHORIZED FILE REQUEST [" + addr.getHostAddress() + "]");
				Thread.sleep(((long) (Math.random() * 5000)));
				return;
			}
			
			
			DataInputStream fis;
			byte[] theData = null;
			String contentType = guessContentTypeFromName(filename);
			
			// The file name is resolved against the process working directory, not against the
			// document root.
			File theFile = new File(filename);
			
			if (!theFile.isDirectory() && theFile.canRead()) {
				fis = new DataInputStream(new BufferedInputStream(new FileInputStream(theFile)));
				// The whole file is read into one array sized from its length.
				theData = new byte[(int) theFile.length()];
				fis.readFully(theData);
				fis.close();
			} else {
				raldabex.errorLog("HA: FILE NOT FOUND [" + filename + "]");
				// A missing file gets an empty 404 reply.
				out.write(version + " 404 File Not Found\r\nServer: RALDABEX/2.10.0 Build 0069\r\nContent-length: 0\r\n\r\n");
				out.flush();
				return;
			}
			
			out.write(version);
			out.write(" 200 OK\r\n");
			out.write("Server: RALDABEX/2.10.0 Build 0069\r\n");
			out.write("Content-length: " + theData.length + "\r\n");
			out.write("Content-type: " + contentType + "\r\n");
			out.write("Cache-Control: no-store, no-cache\r\n\r\n");
			out.flush();
			if (!head) {
				raw.write(theData);
				raw.flush();
			}
		} catch (Exception ignore) {
		}
	}
	
	/**
		* Writes a log entry on behalf of the WEB client.
	* @param out
	* @param query
	* @return
	*/
	
	private static boolean webLog(Writer out, InetAddress addr, boolean secure, String cookieheader, String version, boolean head, String query)
	{
		
		try {
			
			int sep;
			if ((sep = query.indexOf('.')) > 0) {
				// The message is the text after the first '.', dropping the part before it.
				query = query.substring(sep + 1);
			}
			
			if ((!authorizationCheck(out, addr, secure, cookieheader, version, head, 0))) {
				return false;
			}
			
			if (head) {
				return false;
			}
			
			// The decoded text is logged before the version check, so even a bare request line is
			// logged.
			raldabex.webLog(URLDecoder.decode(query, "UTF-8"));
			
			if (!version.startsWith("HTTP")) {
				return false;
			}
			
			
			out.write(version);
			out.write(" 200 OK\r\n");
			Date now = new Date();
			out.write("Date: " + now + "\r\n");
			out.write("Server: RALDABEX/2.10.0 Build 0069\r\n");
			out.write("Content-length: " + 2 + "\r\n");
			out.write("Content-type: text/plain\r\n");
			out.write("Cache-Control: no-store, no-cache\r\n\r\n");
			
			// The body is a single CRLF, matching the announced length of 2.
			out.write("\r\n");
			
			out.flush();
		} catch (Exception ignore) {
			return false;
		}
		return true;
	}
	
	private static boolean setSysPwd(String password)
	{
		String[] cmda = {"smbpasswd", "-s", "raldabex"};
		
		try {
			
			// check password
			
			int len = password.length();
			// Passwords must be 8 to 16 characters long.
			if (len < 8 || len > 16) {
				return false;
			}
			
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < password.length(); i++) {
				char c = password.charAt(i);
				// Only ASCII letters and digits are allowed, so the "user:password" line below
				// cannot hold an extra ':' or line break.
				if ((c < 'a' || c > 'z') && (c < 'A' || c > 'Z') && (c < '0' || c > '9')) {
					return false;
				}
				sb.append(c);
			}
			
			String pwd = sb.toString();
			
			// chpasswd
			
			Runtime rt = Runtime.getRuntime();
			
			Process proc;
			PrintWriter in;
			BufferedReader out;
			BufferedReader err;
			
			// The first tool reads "user:password" lines on its input and sets the system account
			// password.
			proc = rt.exec("chpasswd");
			
			in = new PrintWriter(proc.getOutputStream());
			err = new BufferedReader(new InputStreamReader(proc.getErrorStream()));
			out = new BufferedReader(new InputStreamReader(proc.getInputStream()));
			
			// The output streams are closed without being read, and waitFor blocks until the tool
			// exits.
			in.println("raldabex:" + pwd);
			in.flush();
			in.close();
			out.close();
			err.close();
			proc.waitFor();
			
			// samba
			
			proc = rt.exec(cmda);
			
			in = new PrintWriter(proc.getOutputStream());
			// The second tool is given the same password twice, as entry and confirmation.
			err = new BufferedReader(new InputStreamReader(proc.getErrorStream()));
			out = new BufferedReader(new InputStreamReader(proc.getInputStream()));
			
			in.println(pwd);
			in.println(pwd);
			in.flush();
			in.close();
			out.close();
			err.close();
			proc.waitFor();
			
			// restart ssh and samba
			
			restartSSH();
			// Both services are restarted after the passwords change, and a failure during the
			// restarts is not reported here.
			restartSamba();
			
		} catch (Exception e) {
			return false;
		}
		return true;
	}
	
	private static void restartSSH()
	{
		
		// The three commands run in order: stop the service, end remaining daemon processes, start
		// it again.
		String[][] cmda = {{"/etc/init.d/ssh", "stop"}, {"killall", "sshd"}, {"/etc/init.d/ssh", "start"}};
		
		try {
			Runtime rt = Runtime.getRuntime();
			Process proc;
			BufferedReader brerr;
			BufferedReader brout;
			for (int i = 0; i < cmda.length; i++) {
				proc = rt.exec(cmda[i]);
				brerr = new BufferedReader(new InputStreamReader(proc.getErrorStream()));
				brout = new BufferedReader(new InputStreamReader(proc.getInputStream()));
				while (brout.readLine() != null) ;
				// Each process's output is read to the end before it is destroyed, so each command
				// has finished before the next starts.
				proc.destroy();
				brerr.close();
				brout.close();
			}
		} catch (Exception ignored) {
		}
	}
	
	private static void restartSamba()
	{
		
		// One restart command; output is read to the end before the process is destroyed.
		String[] cmda = {"/etc/init.d/samba", "restart"};
		
		try {
			Runtime rt = Runtime.getRuntime();
			Process proc = rt.exec(cmda);
			BufferedReader brerr = new BufferedReader(new InputStreamReader(proc.getErrorStream()));
			BufferedReader brout = new BufferedReader(new InputStreamReader(proc.getInputStream()));
			while (brout.readLine() != null) ;
			proc.destroy();
			brerr.close();
			brout.close();
		} catch (Exception ignore) {
		}
	}
}
