package com.raldabex;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Receives the datagrams that IRTrans boxes send to IRTransPort with the bytes read from their serial
 * port, and appends them to the receive queue of each comm port of Type irtrans whose Id names the
 * sending box (read by util.readComm). Datagrams from other senders are dropped.
 */
class IRTransUDPServer extends Thread {
	private static final int bufferSize = 2048;

	DatagramSocket socket = null;
	private final int port;

	IRTransUDPServer(int port) {
		this.port = port;
	}

	public void run() {
		try {
			socket = new DatagramSocket(port);
			raldabex.messageLog("IRTrans UDP server accepting packets on port: " + port);
			byte[] buffer = new byte[bufferSize];
			while (true) {
				DatagramPacket in = new DatagramPacket(buffer, buffer.length);
				socket.receive(in);
				for (int x = 0; x < Configuration.CommPorts.size(); x++) {
					if (Configuration.CommPortsType.get(x).intValue() != 2) continue;
					// The port id is "irtrans_" followed by the box name.
					String ip = Configuration.getIRTransIP(Configuration.CommPortsId.get(x).substring(8));
					if (ip != null && InetAddress.getByName(ip).equals(in.getAddress())) {
						// A full queue drops the rest of the datagram.
						for (int i = 0; i < in.getLength(); i++) Configuration.CommPortsQueueRx.get(x).offer(buffer[i]);
					}
				}
			}
		} catch (Exception e) {
			raldabex.errorLog("IRTrans UDP server error on port " + port + ": " + e);
		}
		try {
			socket.close();
		} catch (Exception e) {
		}
	}
}
