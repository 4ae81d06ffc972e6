package com.raldabex;

import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;

/**
 * High availability between a master (haMode 1) and a slave (haMode -1) server. Every 3 s it sends this
 * server's beacon to the peer: with NETWORK beacons a datagram to the peer's syslog port (SysLogServer takes
 * any packet from the peer's address as its beacon), with OPEN:<frame> beacons the frame on each OpenWebNet
 * gateway (OpenWebNetMonitor takes the peer's frame as the beacon of that gateway). The peer is alive while
 * its last beacon (SystemState.haBeaconTimeGet) is less than 15 s old. One slot per gateway with OPEN
 * beacons, else one slot: the master drives the devices of each slot that its beacon reaches, and asks the
 * slave to release a slot (/x/haslaverelease/<slot>) before it takes it over; the slave drives a slot only
 * while the master's beacons are missing there.
 */
class HighAvailabilityMonitor extends Thread {
	public long heartbeat;
	public boolean quit;

	private static final long beaconMillis = 3000;
	private static final long peerTimeoutMillis = 15000;

	HighAvailabilityMonitor() {
	}

	public void run() {
		boolean master = (Configuration.haMode == 1);
		String beacon = master ? Configuration.haMasterBeacon : Configuration.haSlaveBeacon;
		InetAddress peer = master ? Configuration.haSlaveIP : Configuration.haMasterIP;
		int slots = (beacon == null) ? 1 : Configuration.openServers.size();
		DatagramSocket dsocket = null;

		raldabex.messageLog("HA: monitor started as " + (master ? "MASTER" : "SLAVE"));
		try {
			while (!quit) {
				heartbeat = System.currentTimeMillis();
				if (beacon == null) {
					try {
						if (dsocket == null) dsocket = new DatagramSocket();
						byte[] message = (master ? "HA MASTER BEACON" : "HA SLAVE BEACON").getBytes();
						dsocket.send(new DatagramPacket(message, message.length, peer, Configuration.SysLogServerPort));
					} catch (Exception e) {
						raldabex.errorLog("HA: beacon not sent - " + e);
					}
				}
				for (int i = 0; i < slots && !quit; i++) {
					heartbeat = System.currentTimeMillis();
					// A NETWORK beacon says nothing about the devices; an OPEN beacon tells whether this
					// server reaches the gateway of slot i.
					boolean reach = (beacon == null) || (raldabex.openFrameCommand(i, beacon) != null);
					boolean peerAlive = (System.currentTimeMillis() - SystemState.haBeaconTimeGet(i)) < peerTimeoutMillis;
					boolean drive = reach && (master || !peerAlive);
					boolean active = SystemState.haActiveStateGet(i);
					if (drive && !active) {
						if (master && peerAlive) slaveRelease(peer, i);
						SystemState.haActiveStateSet(i, true);
						raldabex.messageLog("HA: " + (master ? "MASTER" : "SLAVE") + " ACTIVE [" + i + "]");
					} else if (!drive && active) {
						SystemState.haActiveStateSet(i, false);
						raldabex.messageLog("HA: " + (master ? "MASTER" : "SLAVE") + " STANDBY [" + i + "]");
					}
				}
				try { Thread.sleep(beaconMillis); } catch (InterruptedException e) {}
			}
		} catch (Exception e) {
			raldabex.errorLog("HA: monitor - Generic exception - " + e);
		}
		if (dsocket != null) dsocket.close();
	}

	private static void slaveRelease(InetAddress slave, int index) {
		String answer = null;
		try {
			URLConnection uc = new URL("http", slave.getHostAddress(), Configuration.HTTPServerPort, "/x/haslaverelease/" + index).openConnection();
			uc.setConnectTimeout(3000);
			uc.setReadTimeout(3000);
			try (InputStream in = uc.getInputStream()) {
				answer = new String(in.readAllBytes());
			}
		} catch (Exception e) {}
		raldabex.messageLog("HA: SLAVE RELEASE REQUEST [" + index + "]:" + ("ack".equals(answer) ? "[OK]" : "[ERROR]"));
	}
}
