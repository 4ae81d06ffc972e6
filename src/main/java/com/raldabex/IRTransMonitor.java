package com.raldabex;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Receives the IR codes that an IRTrans box reads from its receiver. It connects over TCP to
 * IRTransIP.<name>:IRTransPort, selects the ASCII client mode ("ASCI") and reads one line per received
 * code, "... RCV_COM <remote>,<command>[,...]". Each code calls user.IREvent and raises the events
 * trigger "IR<name>" with the text "<remote>,<command>". It ends when the connection closes.
 */
class IRTransMonitor extends Thread {
	/**
	 * Callbacks run on pooled threads so slow user code or events do not stall the read loop.
	 */
	private static final Executor exec = Executors.newCachedThreadPool();

	public long heartbeat = 0;
	public Socket irMonitorSocket = null;
	private final int index;

	IRTransMonitor(int index) {
		this.index = index;
	}

	public void run() {
		final String name = Configuration.getIRTransName(index);
		try {
			irMonitorSocket = new Socket();
			irMonitorSocket.connect(new InetSocketAddress(Configuration.getIRTransIP(index), Configuration.IRTransPort), 6000);
			// Silence is normal (nobody presses a key): a read time-out only refreshes the heartbeat.
			irMonitorSocket.setSoTimeout(60000);
			OutputStream out = irMonitorSocket.getOutputStream();
			out.write("ASCI".getBytes());
			out.flush();
			BufferedReader in = new BufferedReader(new InputStreamReader(irMonitorSocket.getInputStream()));
			raldabex.messageLog("IRTrans Monitor [" + name + "] connection established");
			heartbeat = System.currentTimeMillis();
			while (true) {
				String line;
				try {
					line = in.readLine();
				} catch (SocketTimeoutException e) {
					heartbeat = System.currentTimeMillis();
					continue;
				}
				if (line == null) break;
				heartbeat = System.currentTimeMillis();
				if (Configuration.verboseLog) raldabex.messageLog("MONITOR IRTRANS [" + name + "]: " + line);
				int p = line.indexOf("RCV_COM ");
				if (p < 0) continue;
				String[] sa = line.substring(p + 8).trim().split(",");
				if (sa.length < 2) continue;
				final String code = sa[0] + "," + sa[1];
				raldabex.messageLog("IRTRANS RECEIVED: " + name + "> " + code);
				exec.execute(new Runnable() {
					@Override
					public void run() {
						try {
							user.IREvent(false, index, code);
						} catch (Exception e) {
							raldabex.errorLog("Exception in user event call: IREvent()" + e);
						}
						events.eventsExec("IR" + name, 0, 0, code);
					}
				});
			}
			raldabex.errorLog("IRTrans Monitor [" + name + "] connection closed");
		} catch (Exception e) {
			raldabex.errorLog("Couldn't get I/O for IRTrans [" + name + "] - IRTrans Monitor: " + e.getLocalizedMessage());
		}
		try {
			irMonitorSocket.close();
		} catch (Exception e) {
		}
	}
}
