/*
 * Receives UDP syslog datagrams on one port and turns each line into state updates. Packets from
 * the high-availability peer address update its beacon time or start a file sync, and go no
 * further. Lines from a configured location sender are scanned for client association or
 * disconnection, either in a "station up|down <mac> bssid <address>" form or by keywords, and set
 * that client's zone. The same lines are then scanned for PBX caller or called numbers plus an id
 * after "Prompt:", recorded against the sender's address. Any error outside the per-line parsing
 * ends the thread and clears the socket.
 */
package com.raldabex;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

class SysLogServer extends Thread { 
	/**
	 * Runs file sync off the receive loop so packets keep being read during a sync.
	 */
	private static final Executor exec = Executors.newCachedThreadPool();

	/**
	 * receive truncates a longer datagram to this size.
	 */
	private static final int bufferSize=2048;

    protected DatagramSocket socket = null;
	private int port;

	public SysLogServer(int port) {
        this.port=port;
    }

	public void run(){
		try {
			socket = new DatagramSocket(port);
			// One buffer serves every packet; each line is copied into a String right after
			// receive, before the next packet overwrites it.
			byte[] buffer = new byte[bufferSize];
			InetAddress haBeaconAddress=null;
			boolean haCheckBeacon=false;
			String haFilesNotify=null;

			// haMode -1 watches the master's address and reacts to its files-changed notice. Mode
			// 1 watches the slave's address with no files notice. Any other mode leaves the
			// address null, so no packet takes the HA branch. Beacon time is reset only when the
			// matching beacon setting is null.
			switch (Configuration.haMode) {
				case -1: 
					haBeaconAddress=Configuration.haMasterIP;
					haCheckBeacon=(Configuration.haMasterBeacon==null);
					haFilesNotify="HA MASTER FILESCHANGED";
					break;
				case 1:
					haBeaconAddress=Configuration.haSlaveIP;
					haCheckBeacon=(Configuration.haSlaveBeacon==null);
					break;
			}

			raldabex.messageLog("SysLog UDP server accepting packets on port: "+port);
			while (true) {
				final DatagramPacket in = new DatagramPacket(buffer,buffer.length);

				socket.receive(in);
				final InetAddress sender = in.getAddress();
				// Decoded with the platform default charset.
				final String logline = new String(buffer,0,in.getLength());

				// *** HA 
				if ((haBeaconAddress!=null) && haBeaconAddress.equals(sender)) {
					if (haCheckBeacon) SystemState.haBeaconTimeSet(0);
					if ((haFilesNotify!=null) && (haFilesNotify.equals(logline))) {
						final Runnable task = new Runnable() {
							public void run() {
								SystemState.haFilesSync(true);
								}
						};
						exec.execute(task);
					}
					continue;
				}
				// ***

				if (Configuration.verboseLog) {
					raldabex.messageLog("SysLogServer - " + logline);
				}
				// *** BSSID CHECK
				int zoneId=Configuration.getLocationIndex(sender);
				if (zoneId>=0) {
					final String[] sa=logline.split(" ");
					int i=0, mode=0;
					long mac=0;
					// In this form the zone comes from the token after "bssid", not from the
					// sender. "station up <mac> bssid <addr>," gives mode 1, the MAC token with
					// its first and last character removed, and the address with a trailing comma
					// dropped.
					if (Configuration.checkLocationBSSID(zoneId)) {
						// "station up|down <mac> bssid <address>" format
						while (i<sa.length) {
							if (mode==0) {
								if (sa[i].equals("station")){
									i++;
									if (i>=sa.length) break;
									if (sa[i].equals("up")) mode=1; 
									else if (sa[i].equals("down")) mode=2; 
								}
							} else if (mac==0) { 
								// Any break leaves the line without an update. A token under two
								// characters, a MAC that parses to 0, or a missing "bssid" ends
								// the scan.
								if (sa[i].length()<2) break;
								mac=util.parseMacAddress(sa[i].substring(1,sa[i].length()-1));
								if (mac==0) break;
								i++;
								if ((i>=sa.length) || !sa[i].equals("bssid")) break;
								i++;
								if (i>=sa.length) break;
								// If the bssid token matches no location, mac stays set and the
								// remaining tokens are skipped, so nothing is recorded.
								zoneId=Configuration.getLocationIndex(sa[i].endsWith(",")? sa[i].substring(0,sa[i].length()-1) : sa[i]);
								if (zoneId>=0) {
									SystemState.locationClientSetZone(mac,zoneId, mode==1);
									break;
								}
							}
							i++;
						}
					} else {
						// association keyword followed by the client MAC address
						while (i<sa.length) {
							if (mode==0) {
								String tok=sa[i].toLowerCase();
								if (tok.startsWith("associated") || tok.startsWith("re-associated") || tok.startsWith("connected")) {
									mode=1; 
									i++;
									continue;
								} else if (tok.startsWith("disassociated") || tok.startsWith("deauthenticated") || tok.startsWith("disconnected")) {
									mode=2; 
									i++;
									continue;
								}
							}
							if (mac==0) mac=util.parseMacAddress(sa[i]);
							i++;
						}
						// Needs both a keyword and a MAC; a line with only one is ignored.
						if ((mac>0) && (mode>0)) {
							SystemState.locationClientSetZone(mac,zoneId, mode==1);
						}
					}
				}
				// ***

				// *** CALLER/CALLED CHECK (PBX integration)
				try {
					// The tests use >0, so a marker at position 0 does not match. The surrounding
					// try drops any index error from a malformed line.
					if (logline.indexOf("Called")>0) {
						int i, idleft, calledright;
						i=logline.indexOf("Called Number is \"");
						if (i>0) {
							// Takes the text after the 18-character marker and drops the last two
							// characters of the line.
							final String called=logline.substring(i+18, logline.length()-2);
							idleft=logline.indexOf("Prompt:");
							// continue moves to the next packet; PBX parsing is the last step
							// anyway.
							if (idleft<0) continue;
							// The id starts 8 characters after the start of "Prompt:" and ends at
							// the next "]".
							idleft+=8;
							final String id=logline.substring(idleft, logline.indexOf(']',idleft));
							SystemState.pbxCallSet(id, sender.getHostAddress(), null, called);
						} else {
							i=logline.indexOf("CalledNum(");
							if (i>0) {
								// "CalledNum(" is 10 characters long; the number runs up to the
								// next ")".
								calledright=logline.indexOf(')', i+10);
								final String called=logline.substring(i+10, calledright);
								idleft=logline.indexOf("Prompt:");
								if (idleft<0) continue;
								idleft+=8;
								final String id=logline.substring(idleft, logline.indexOf(']',idleft));
								SystemState.pbxCallSet(id, sender.getHostAddress(), null, called);
							}

						}
					} else {
						// Only lines without "Called" reach this check. The caller is the text
						// inside "Caller[...]" and is recorded with a null called number.
						final int i=logline.indexOf("Caller[");
						if (i>0) {
							final int callerright=logline.indexOf(']', i+7);
							final String caller=logline.substring(i+7, callerright);
							final int prompt=logline.indexOf("Prompt:");
							if (prompt<0) continue;
							final int idleft=prompt+8;
							final String id=logline.substring(idleft, logline.indexOf(']',idleft));
							SystemState.pbxCallSet(id, sender.getHostAddress(), caller, null);
						}
					}
				} catch(Exception e) {
					// ignore
				}
				// ***
				
			}
        } catch (Exception e) {
		    raldabex.errorLog("SysLogServer - Generic exception - " + e.getLocalizedMessage());
		    socket=null;
        }
	}
}
