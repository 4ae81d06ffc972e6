/*
 * Forwards queued byte messages to one serial port reached over an I/O server's open socket, for
 * servers of type 1. It matches the server to a comm port entry and takes that port's transmit
 * queue and parameters. It first sends Telnet com-port subnegotiations for baud rate, data size,
 * parity, stop size and flow control. It then loops, taking messages from the queue and writing
 * them until an exception sets quit.
 */
package com.raldabex;

import java.io.BufferedOutputStream;
import java.net.Socket;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

/*
 * Class to manage serial communication from CLIENT to Server
 *
 * The class gets messages from private queue
 */
class ioCommWriter extends Thread {

	public long heartbeat = 0;						// just to keep track the thread is alive and working fine
	public boolean quit;
	private int ioIndex;
	private Socket sock;
	private BufferedOutputStream out;
	private ArrayBlockingQueue<byte[]> commQueueTx = null;
	/**
	 * Each array is IAC SB (255 250), option 44, a subcommand number, value bytes, then IAC SE
	 * (255 240); run fills the value slots before sending.
	 */
	private final byte baudCommand[] = { (byte)(255), (byte)(250), 44, 01, 0, 0, 0, 0, (byte)(255), (byte)(240) };
	private final byte datasizeCommand[] = { (byte)(255), (byte)(250), 44, 02, 0, (byte)(255), (byte)(240) };
	private final byte parityCommand[] = { (byte)(255), (byte)(250), 44, 03, 0, (byte)(255), (byte)(240) };
	private final byte stopsizeCommand[] = { (byte)(255), (byte)(250), 44, 04, 0, (byte)(255), (byte)(240) };
	private final byte controlCommand[] = { (byte)(255), (byte)(250), 44, 05, 0, (byte)(255), (byte)(240) };

	public ioCommWriter(int index) {
		ioIndex = index;
	}

	public void run() {

		// For any other server type, run returns at once and the thread ends without logging.
		if (Configuration.ioServersType.elementAt(ioIndex) == 1) {

			// indexOf gives -1 when no port is listed for this server, and then the thread ends
			// silently.
			int commIndex = Configuration.CommPortsId.indexOf("hwgio_" + Configuration.ioServers.elementAt(ioIndex));

			if (commIndex >= 00) {

				commQueueTx = Configuration.CommPortsQueueTx.elementAt(commIndex);
	
				try {
					// use the already open socket of this I/O server
					sock = SystemState.ioServersSocket[ioIndex];
					out = new BufferedOutputStream(sock.getOutputStream());
					quit = false;
				}
				catch (Exception e) {
					raldabex.errorLog("ioCommWriter - Generic exception [" + ioIndex + "] - " + e.getLocalizedMessage());
					quit = true;
				}
	
				try {
					Integer[] params = Configuration.CommPortsParams.elementAt(commIndex);
	
					int baudrate = params[0];
					// The baud rate goes out big-endian in four bytes; for example 9600 (0x2580)
					// becomes 0, 0, 0x25, 0x80.
					baudCommand[4] = (byte)(baudrate >>> 24);
					baudCommand[5] = (byte)(baudrate >>> 16);
					baudCommand[6] = (byte)(baudrate >>> 8);
					baudCommand[7] = (byte)baudrate;
					// Locking the socket keeps these writes from interleaving with other code that
					// locks the same socket object.
					synchronized(sock) { out.write(baudCommand); }

					int dataBits = params[1];
					datasizeCommand[4] = (byte)dataBits;
					synchronized(sock) { out.write(datasizeCommand); }
	
					// configured parity value is shifted by one for the telnet option
					int parity = params[3] + 01;
					parityCommand[4] = (byte)parity;
					synchronized(sock) { out.write(parityCommand); }
	
					int stopBits = params[2];
					stopsizeCommand[4] = (byte)stopBits;
					synchronized(sock) { out.write(stopsizeCommand); }
	
					// Flow control gets the same +1 shift as parity, and this last command flushes
					// the whole configuration in one go.
					int flow = params[4] + 01;
					controlCommand[4] = (byte)flow;
					synchronized(sock) { out.write(controlCommand); out.flush(); }
	
				}
				catch (Exception e) {
					raldabex.errorLog("ioCommWriter - Serial port configuration error [" + ioIndex + "] - " + e.getLocalizedMessage());
					quit = true;
				}

				raldabex.messageLog("ioCommWriter [" + ioIndex + "] started");

				while (!quit) {

					try {
						// wait at most 10 seconds so the heartbeat keeps being updated
						byte[] ba = commQueueTx.poll(10, TimeUnit.SECONDS);
						if (ba != null) {
							// The lock is taken per byte, so for example {0x41, 0xFF} goes out as
							// 0x41, 0xFF, 0xFF.
							for (int i = 0; i < ba.length; i++) {
								synchronized(sock) {
									if (ba[i] == (byte)(255))		// as double to preserve the 0xFF byte as data
										out.write(ba[i]);
									out.write(ba[i]);
								}
							}
							out.flush();
						}
						heartbeat = System.currentTimeMillis();
					}

					catch (Exception e) {
						raldabex.errorLog("ioCommWriter - Generic exception [" + ioIndex + "] - " + e.getLocalizedMessage());
						quit = true;
					}
				}
			}
		}

	}

}
