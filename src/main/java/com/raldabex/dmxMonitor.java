package com.raldabex;

import java.io.BufferedInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

/*
 * Class to manage the incoming DMX from eDMX simulator
 *
 * The incoming DMX goes in input registers
 * store them into array of integers
 * if equal to previous one do nothing
 * if it is a new value call the user specific filter to process values to pass to the action
 * store the values to see as standard merge values
 */
class dmxMonitor extends Thread {

	public long heartbeat = 0;		// just to keep track the thread is alive and working fine
	public boolean quit;
	private int dmxIndex;
	private Socket kissSocket = null;
	private InetSocketAddress kissInetAddress = null;
	private OutputStream out;
	private BufferedInputStream bin;
	/**
	 * One frame is 513 bytes, slot 0 plus channels 1 to 512; only slots 1 to 512 are evaluated
	 * below.
	 */
	private byte[] data = new byte[513];
	private int[] buffer = new int[513];			// values from DMX simulator
	private int[] filter = new int[513];			// filtered values from user lib
	private int offset;						// 8 sources * 125 channels * (dmxIndex)
	private int mergestatus = -1;				// -1 means not initialized  0 not merging  1 merging

	public dmxMonitor(int index) {
		dmxIndex = index;
		// Maps local channels to global numbers, e.g. index 2 turns channel 5 into 2005.
		offset = dmxIndex * 1000;
		// Initialize buffer array to avoid update
		// all values as first filtered value
		for (int a = 0; a < buffer.length; a++) {
			// Received values are 0 to 255, so -1 makes the first value of every channel differ
			// and pass through the filter.
			buffer[a] = -1;
		}
	}

	public void run() {

		try {
			kissInetAddress = Configuration.dmxServersTCPSocket.elementAt(dmxIndex);
		}
		catch (Exception e) {
			raldabex.errorLog("dmxMonitor - Exception for DMX Server [" + dmxIndex + "] - " + e);
			return;
		}

		try {
			kissSocket = new Socket();
			kissSocket.connect(kissInetAddress, 3000);
			kissSocket.setSoTimeout(10000);		// exception if no data for 10 seconds
			out = kissSocket.getOutputStream();		// keep alive commands
			bin = new BufferedInputStream(kissSocket.getInputStream());
			// write(int) sends only the low 8 bits, so each negative command code goes out as a
			// single byte.
			out.write(-82);				// heartbeat
			quit = false;
		}
		catch (Exception e) {
			raldabex.errorLog("dmxMonitor - Generic exception - " + e.getLocalizedMessage());
			quit = true;
		}

		// at creation is__merge is false, so remote server will not send automatically anything
		SystemState.dmxResetMerge();			// to have all timestamps at beginning

		raldabex.messageLog("dmxMonitor [" + dmxIndex + "] started");

		while (!quit) {
			try {

				// Runs only on a change into merging, from -1 or 0, so the full-value request is
				// sent once.
				if (Configuration.dmxBusMerged[dmxIndex] && mergestatus != 01) {
					out.write(-79);
					out.write(-84);				// request all DMX values now
					mergestatus = 1;
				}

				else if (!Configuration.dmxBusMerged[dmxIndex] && mergestatus == 1) {
					out.write(-78);				// stop sending automatic data
					mergestatus = 0;
				}

				else {
					out.write(-81);
				}



				if (mergestatus == 1 || bin.available() > 0) {

					int rxbytes = 0;
					int readbuffer;
					// read may return fewer bytes than asked, so keep reading until the whole
					// 513-byte frame is in.
					while (rxbytes < 513) {
						readbuffer = bin.read(data, rxbytes, data.length - rxbytes);
						if (readbuffer == -1) {
							bin.close();
							return;
						}
						rxbytes += readbuffer;
					}

					// Evaluation Made On Merge Buffer
					// yes because it is not guaranteed that all values will be received
					// and also to know values also when not merged
					for (int a = 1; a <= 512; a++) {

						int thisdmx = a+offset;

						if (SystemState.dmxGetMode(thisdmx) == -3) {				// merge on both channels
							// Masking turns the signed byte into 0 to 255.
							int i = data[a] & 0xff;										// received channel value
							// The user filter runs only on a change; the last filtered value is
							// still stored on every frame.
							if (i != buffer[a]) {
								buffer[a] = i;
								filter[a] = user.DmxFilter(thisdmx, i, true);		// here via user filter
							}
							SystemState.dmxSetWhenMerged(thisdmx, filter[a]);		// store the filtered value
						}
					}

				}
				else {
					sleep(1000);
				}

				heartbeat = System.currentTimeMillis();

			}
			catch (java.net.SocketTimeoutException e) {
				// A read timeout ends the thread only while merging, when data is expected.
				if (mergestatus == 1) {
					raldabex.errorLog("dmxMonitor - Generic exception - " + e.getLocalizedMessage());
					quit = true;
				}
			}
			catch (Exception e) {
				raldabex.errorLog("dmxMonitor - Generic exception - " + e.getLocalizedMessage());
				quit = true;
			}
		}

		// Separate try blocks so a failed or never-opened stream does not stop the other closes.
		try { out.close(); }
		catch (Exception e) { }

		try { bin.close(); }
		catch (Exception e) { }

		try { kissSocket.close(); }
		catch (Exception e) { }

	}

}
