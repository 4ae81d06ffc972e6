/*
 * Holds a socket to the configured music server, subscribes with "listen 1" and reads event lines
 * without end. Each line splits on spaces into player id, command and arguments. For a known
 * player and any command not ending in "ir", it stamps command time on that player and on every
 * player synced with it. Power and volume changes are handed to user callbacks on a shared thread
 * pool, so a slow handler does not stall reading. Connection or I/O failure logs, closes the
 * streams and ends the thread.
 */
package com.raldabex;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.util.Vector;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

class SlimMonitor extends Thread {
	/**
	 * Time the last line arrived, set before the line is parsed.
	 */
	public long slimtHeartbeat = 0;

	/**
	 * Static, so all monitors share one cached pool; each callback runs on a new or reused thread.
	 */
	private static final Executor exec = Executors.newCachedThreadPool();

	public Socket slimMonitorSocket = null;
	private InetSocketAddress slimMonitorInetAddress = null;

	boolean error=false;

	public void run() {
		
		int i;
		PrintWriter outSlim=null; 
		BufferedReader inSlim=null;
		String inSlimLine=null;

		SystemState.musicInitialize();
		
		try {
			slimMonitorInetAddress = new InetSocketAddress(Configuration.slimServerName,Configuration.slimServerPort);
			slimMonitorSocket = new Socket();
			// A 6-second connect timeout. The two-minute read timeout below wakes the reader when
			// no line arrives.
			slimMonitorSocket.connect(slimMonitorInetAddress,6000);
			slimMonitorSocket.setSoTimeout(2*60*1000);
			outSlim = new PrintWriter(slimMonitorSocket.getOutputStream(), true);
			inSlim = new BufferedReader(new InputStreamReader(slimMonitorSocket.getInputStream()));
			outSlim.println("listen 1");
			outSlim.flush();
			raldabex.messageLog("SlimServer Monitor connection established");
			// Stamps every configured player as just commanded once connected.
			for (i=0; i<Configuration.getSlimPlayersNumber(); ++i) {
				SystemState.musicPlayerSetCommandTime(i);
			}
			while (true) {
				try {
					while (true) {
						inSlimLine=inSlim.readLine();
						if (Configuration.verboseLog) raldabex.messageLog("MONITOR SLIM: "+inSlimLine);
						// For example, "id power 1" gives the player id, "power" and "1". A line
						// too short for its command throws inside the inner try and is dropped.
						final String[] sa=inSlimLine.split(" ");
						slimtHeartbeat = System.currentTimeMillis();
						try {
							// Commands ending in "ir" neither stamp command time nor raise events.
							if (!sa[1].endsWith("ir")) {
								final int index = Configuration.getSlimPlayerIndexById(sa[0]);
								if (index>=0) {
									SystemState.musicPlayerSetCommandTime(index);
									final Vector<Integer> ids = SystemState.musicPlayerGetSync(index);
									if (ids != null) {
										for (int i1=0; i1<ids.size(); ++i1) SystemState.musicPlayerSetCommandTime(ids.elementAt(i1));
									}
									if (sa[1].equals("power")) {
										// Copied into final locals so the anonymous task can
										// capture them.
										final int pow = Integer.parseInt(sa[2]);
										final Runnable task = new Runnable() {
											@Override
											public void run() {
												try {
													user.SlimPowerEvent(index,pow);
												} catch (Exception e) {
													raldabex.errorLog("Exception in user event call: SlimPowerEvent()" + e);
												}
											}
										};
										exec.execute(task);
									} else if (sa[1].equals("mixer") && sa[2].equals("volume")) {
										// The argument is URL-encoded and may be relative. "%2B5"
										// decodes to "+5", the sign is stripped and 5 is passed;
										// "-5" stays negative and "7.5" becomes 7.
										String sv = URLDecoder.decode(sa[3],"UTF-8");
										if (sv.startsWith("+")) sv=sv.substring(1);
										final int v=(new Float(sv)).intValue();
										final Runnable task = new Runnable() {
											@Override
											public void run() {
												try {
													user.SlimVolumeEvent(index,v);
												} catch (Exception e) {
													raldabex.errorLog("Exception in user event call: SlimVolumeEvent()" + e);
												}
											}
										};
										exec.execute(task);
									}
								}
							}
						}
						catch (Exception e1) {
							//ignore
						}
					}
				} catch (SocketTimeoutException e) {
					// After two minutes with no line, the subscription is re-sent and reading
					// resumes on the same socket.
					outSlim.println("listen 1");
				}
			}
		} catch (UnknownHostException e) {
			// outSlim may still be null if connecting failed; the nested catch absorbs that.
			raldabex.errorLog("UnknownHostException resolving: "+Configuration.slimServerName+" - SlimServerMonitor");
			try {
				outSlim.close();
			} catch (Exception ex){
				// nop
			}
		} catch (IOException e) {
			raldabex.errorLog("Couldn't get I/O for SlimServer - SlimServerMonitor");
			try {
				outSlim.close();
			} catch (Exception ex){
				// nop
			}
		} catch (Exception e) {
			raldabex.errorLog("Generic exception for SlimServer Monitor");
			try {
				outSlim.close();
			} catch (Exception ex){
				// nop
			}
			try {
				inSlim.close();
			} catch (Exception ex){
				// nop
			}
		}
	}
}
