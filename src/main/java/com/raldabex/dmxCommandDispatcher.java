/*
 * Runs one thread per DMX server that mirrors the channel modes and levels held in SystemState to
 * that server over UDP. Each pass scans channels 1 to 512 and groups consecutive channels by mode
 * into runs. Each run is sent as a merge request, an unmerge request or one block write of
 * filtered levels, and runs of already merged channels are skipped. Setting quit ends the loop at
 * the next pass.
 */
package com.raldabex;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;

/*
 * DMX command dispatcher
 */
class dmxCommandDispatcher extends Thread {
	public long heartbeat = 0;
	public boolean quit = false;
	public boolean initialized = false;
	
	private int dmxIndex;
	private DatagramSocket kissSocket = null; 
	private InetSocketAddress kissInetAddress = null;
	private ByteArrayOutputStream out = null;
	/**
	 * Indexed by channel 1 to 512, with slot 0 unused: channels caches the last level seen per
	 * channel, and data holds the filtered byte sent for it.
	 */
	private int[] channels = new int[513];
	private byte[] data = new byte[513];
	private int offset;
	private int state;
	private int chstart;
	private int chstop;
	
	public dmxCommandDispatcher(int dmxIndex) {
		this.dmxIndex = dmxIndex;
		// Server n uses global channels n*1000 + 1 to n*1000 + 512; for example, server 1 maps
		// channel 5 to 1005.
		offset = dmxIndex * 1000;
	}
	
	private void merge() throws Exception {
		for (int i = chstart;i <= chstop;i++) {
			out.reset();
			// Each merge packet is three bytes and covers one channel: opcode 168, then the
			// channel number's high byte and low byte.
			out.write(168);
			out.write(i >>> 8);
			out.write(i & 255);
			kissSocket.send(new DatagramPacket(out.toByteArray(),out.size(),kissInetAddress));
			// Marking the channel -3 here and in SystemState makes the next pass treat it as
			// merged and skip it.
			channels[i] = -3;
			SystemState.dmxSetMode(i + offset,-3);
		}
	}

	private void unmerge() throws Exception {
		for (int i = chstart;i <= chstop;i++) {
			out.reset();
			out.write(169);
			out.write(i >>> 8);
			out.write(i & 255);
			kissSocket.send(new DatagramPacket(out.toByteArray(),out.size(),kissInetAddress));
			// The cached level -4 is compared in write, so any different level read there makes
			// the channel be filtered again.
			channels[i] = -4;
		}  
		SystemState.dmxClearMergeStatus(chstart + offset,chstop + offset);
	}
	
	private void write() throws Exception {
		out.reset();
		// Block write: opcode 171, the start channel and the channel count as two big-endian bytes
		// each, then one level byte per channel.
		out.write(171);
		out.write(chstart >>> 8);
		out.write(chstart & 255);
		out.write((chstop - chstart + 1) >>> 8);
		out.write((chstop - chstart + 1) & 255);
		for (int i = chstart; i <= chstop; i++) {
			int c = i + offset;
			int l = SystemState.dmxGet(c);
			// DmxFilter runs only when a channel's level has changed since the last send;
			// otherwise the cached byte is sent again.
			if (l != channels[i]) {
				channels[i] = l;
				data[i] = (byte) (user.DmxFilter(c,l,false) & 255);
			}
			out.write(data[i]);
		}
		kissSocket.send(new DatagramPacket(out.toByteArray(),out.size(),kissInetAddress));
	}

	@Override
	public void run() {
		long ts = 0;
		int i,c,l;
		boolean busmerged;
		
		try {
			kissInetAddress = Configuration.dmxServersUDPSocket.elementAt(dmxIndex);
			kissSocket = new DatagramSocket();
			out = new ByteArrayOutputStream();  
		} catch (Exception e) {
			raldabex.errorLog("dmxCommandDispatcher - Exception for DMX Server [" + dmxIndex + "] - " + e);
			return;
		}
		
		if (!SystemState.dmxBusStatus(dmxIndex)) {
			raldabex.errorLog("dmxCommandDispatcher - Unable to retrieve status for DMX Server [" + dmxIndex + "]");
			kissSocket.close();
			return;
		}
		
		try {
			// A failure in the startup hook is logged and does not stop the dispatcher.
			user.DmxStartupEvent(dmxIndex);
		} catch (Exception e) {
			raldabex.errorLog("dmxCommandDispatcher - Exception in user event call: DmxStartupEvent(" + dmxIndex + ") - " + e);
		}
		if (dmxIndex > 0) {
			events.eventsExec("DMXSTART" + dmxIndex,0,0,null);
		} else {
			events.eventsExec("DMXSTART",0,0,null);
		}
		raldabex.messageLog("dmxCommandDispatcher [" + dmxIndex + "] started");
		
		// Set only after setup succeeds; an early return leaves it false.
		initialized = true;
		try { 	 
			while (!quit) {
				ts = SystemState.dmxDispatchWait(ts,10000);
				chstart = 0;
				chstop = 0;
				state = -1;
				busmerged = false;
				// Index 513 is a sentinel with mode -9 that flushes the last open run.
				for (i = 1;i <= 513; i++) {
					if (i <= 512) {
						c = i + offset;
						l = SystemState.dmxGetMode(c);
					} else {
						l = -9;
					}
					// Modes are -4 unmerge, -3 merged, -2 merge, and anything else a level write;
					// state -1 means no run is open. For example, with channels 11 to 12 in mode
					// -2 and all others normal, write(1..10) is sent at 11, merge(11..12) at 13
					// and write(13..512) at 513.
					switch (l) {
					case -9:
						switch (state) {
						case -3:
							break;
						case -4:
							chstop = i - 1;
							unmerge();
							break;
						case -2:
							chstop = i - 1;
							merge();
							break;
						case -1:
							break;
						default:
							chstop = i - 1;
							write();
						}
						break;
					case -4:
						switch (state) {
						case -4:
							break;
						case -3:
							chstart = i;
							state = -4;
							break;
						case -2:
							chstop = i - 1;
							merge();
							chstart = i;
							state = -4;
							break;
						case -1:
							chstart = i;
							state = -4;
							break;
						default:
							chstop = i - 1;
							write();
							chstart = i;
							state = -4;
						}
						break;
					case -3:
						busmerged = true;
						switch (state) {
						case -4:
							chstop = i - 1;
							unmerge();
							state = -3;
							break;
						case -3:
							break;
						case -2:
							chstop = i - 1;
							merge();
							state = -3;
							break;
						case -1:
							state = -3;
							break;
						default:
							chstop = i - 1;
							write();
							state = -3;
						}
						break;
					case -2:
						switch (state) {
						case -4:
							chstop = i - 1;
							unmerge();
							chstart = i;
							state = -2;
							break;
						case -3:
							chstart = i;
							state = -2;
							break;
						case -2:
							break;
						case -1:
							chstart = i;
							state = -2;
							break;
						default:
							chstop = i - 1;
							write();
							chstart = i;
							state = -2;
						}	
						break;
					default:
						switch (state) {
						case -4:
							chstop = i - 1;
							unmerge();
							chstart = i;
							state = l;
							break;
						case -3:
							chstart = i;
							state = l;
							break;
						case -2:
							chstop = i - 1;
							merge();
							chstart = i;
							state = l;
							break;
						case -1:
							chstart = i;
							state = l;
							break;
						// Channels of any other mode extend the current write run; only -9, -4, -3
						// or -2 closes it.
						default:
						}
					}
				}
				Configuration.dmxBusMerged[dmxIndex] = busmerged;
				heartbeat = System.currentTimeMillis();
			}
		} catch (Exception e) {
			raldabex.errorLog("dmxCommandDispatcher - Exception in main loop [" + dmxIndex + "]");
		} finally {
			kissSocket.close();
		} 
	}
}
