/*
 * Polls one OpenWebNet gateway for a current reading every 4 seconds and stores it, scaled to
 * power, through SystemState.powerSet. run connects and checks two handshake frames around the
 * session request. It then derives a power factor from configuration or from a voltage reading,
 * and loops until repeated failures or an exception stop it. The quit flag links the phases: a
 * failed handshake or factor step leaves it true, so the loop is skipped and the connection
 * closed.
 */
package com.raldabex;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

class OpenWebNetPolling extends Thread {
	public long heartbeat = 0;
	/**
	 * Static, so every instance shares these two fields and they hold whatever the most recently
	 * started instance assigned.
	 */
	public static Socket openServerPollingSocket = null;
	static InetSocketAddress openServerPollingInetAddress = null;
	private int serverIndex;
	
	public OpenWebNetPolling(int serverIndex) {
		this.serverIndex = serverIndex;
	}

	@Override
    public void run() {
        OpenBufferedReader inOpen = null;
        PrintWriter outOpen = null;
        Socket socket = null;
        String inOpenLine = null;
        // Starts true and becomes false only after the second handshake frame matches.
        boolean quit = true;
        int retries = 0;
        float powerFactor = 0;
        
        // check for server
        try {
    		// get connection to the OpenWebNet gateway
			InetSocketAddress address = new InetSocketAddress(Configuration.getOpenServersIP(serverIndex),
    					Configuration.getOpenServersPort(serverIndex));
			openServerPollingInetAddress = address;
			socket = new Socket();
			openServerPollingSocket = socket;
			socket.connect(address, 6000);
			// 12 s equals three 4 s polling periods, so a single read blocks at most that long.
			socket.setSoTimeout(12000);	// 3 * 4" polling time
    		outOpen = new PrintWriter(
    				socket.getOutputStream(), true);
            inOpen = new OpenBufferedReader(
                    new InputStreamReader(
                    		socket.getInputStream()));
            inOpenLine = inOpen.readOpenFrame();
        	if (!inOpenLine.equals("*#*1##")) {
        		raldabex.errorLog("Handshake error (1) in OpenWebNet polling thread ("+ serverIndex +"): ["+ inOpenLine +"]");
        		try{outOpen.close();} catch(Exception unused) {};
        		try{inOpen.close();} catch(Exception unused) {};
        		try{socket.close();} catch(Exception unused) {};
        		return;
        	}
            // After the session request the gateway must answer with the same frame; a mismatch
            // only logs and sets quit, so the code still goes on to the factor step.
            outOpen.print("*99*0##");
            outOpen.flush();
            inOpenLine = inOpen.readOpenFrame();
            if (!inOpenLine.equals("*#*1##")) {
        		raldabex.errorLog("Handshake error (2) in OpenWebNet polling thread ("+ serverIndex +"): ["+ inOpenLine +"]");
        		quit = true;
        	} else  {
    			quit = false;
                raldabex.messageLog("OpenWebNet polling ["+ serverIndex +"] connection established");
        	}
        } catch (UnknownHostException e) {
        	raldabex.errorLog("OpenWebNetPolling - UnknownHostException resolving: "+ Configuration.openServersIP.elementAt(serverIndex));
        	try{outOpen.close();} catch(Exception unused) {};
        	try{inOpen.close();} catch(Exception unused) {};
        	return;
        } catch (IOException e) {
        	raldabex.errorLog("OpenWebNetPolling - Couldn't get I/O for OpenWebNet Server ["+ serverIndex +"]");
        	try{outOpen.close();} catch(Exception unused) {};
        	try{inOpen.close();} catch(Exception unused) {};
        	try{socket.close();} catch(Exception unused) {};
        	return;
        } catch (Exception e) {
        	raldabex.errorLog("OpenWebNetPolling - Generic exception for OpenWebNet Server ["+ serverIndex +"]");
        	try{outOpen.close();} catch(Exception unused) {};
        	try{inOpen.close();} catch(Exception unused) {};
        	try{socket.close();} catch(Exception unused) {};
        	return;
        }
        // get power multiplier
        int powerAdj = Configuration.powerAdj.elementAt(serverIndex).intValue();
        // A positive value is used directly as the factor, 0 asks the gateway, and a negative
        // value sets quit so no polling happens.
        if (powerAdj > 0) {
        	// fixed configured value
        	powerFactor = powerAdj;
        } else if (powerAdj == 0) {
        	// derive the factor from the voltage reported by the gateway
        	try {
                outOpen.print("*#3*10*1##");
                outOpen.flush();
                inOpenLine = inOpen.readOpenFrame();
                inOpen.readOpenFrame(); // this is supposed to be the response for the call;
                if(inOpenLine.startsWith("*#3*10*1*")) {
                	// The 9-character prefix and the trailing ## are stripped, e.g. *#3*10*1*230##
                	// gives 230 and a factor of 230 * 0.925 = 212.75; a non-numeric body throws
                	// and sets quit.
                	int volt = Integer.parseInt(inOpenLine.substring(9, inOpenLine.length() - 2));
                	powerFactor = volt * 0.925F;
                } else {
                	quit = true;
                }
            } catch (Exception e) {
            	quit = true;
            }
        } else {
        	quit = true;
        }
        // Logged even when quit is set, in which case the factor may still be 0.
        raldabex.messageLog("Power conversion factor ["+ serverIndex +"]: "+ powerFactor);
        
        // polling loop
        try {
            while (!quit) {
            	heartbeat = System.currentTimeMillis();
                outOpen.print("*#3*10*2##");
                outOpen.flush();
                inOpenLine = inOpen.readOpenFrame();
                if (Configuration.verboseLog) raldabex.messageLog("POLLING OWN: "+ serverIndex +" - " + inOpenLine);
                // The second read consumes the frame after the value, so the next poll starts on a
                // fresh reply; e.g. a reading of 5 with a factor of 212.75 stores
                // Math.round(1063.75) = 1064.
                if (inOpenLine.startsWith("*#3*10*2*")) {
                	int current = Integer.parseInt(inOpenLine.substring(9, inOpenLine.length() - 2));
                	inOpen.readOpenFrame(); // this is supposed to be the response for the call;
                	SystemState.powerSet(serverIndex, Math.round(current * powerFactor));
                	retries = 0;
                } else {
                	raldabex.errorLog("Handshake error (3,"+ retries +") in OpenWebNet polling loop ("+ serverIndex +"): ["+ inOpenLine +"]");
                	// retries is compared before the increment and reset by every good reading, so
                	// the loop ends on the fourth mismatch in a row, seen with retries 0, 1, 2 and
                	// 3.
                	if(retries++ >= 3) quit = true;
                }
                // The pause follows every poll, good or bad, and an interrupt only cuts it short.
                try {Thread.sleep(4000);} catch (InterruptedException unused) {};
            }
            // Also reached directly when quit was already true before the loop started.
            outOpen.close();
            inOpen.close();
            socket.close();
            return;
        } catch (Exception e) {
    		// Any exception in a poll, such as a malformed number in the reply, ends the thread
    		// with no reconnect.
    		raldabex.errorLog("OpenWebNetPolling - Exception in polling loop ["+ serverIndex +"]");
        	try{outOpen.close();} catch(Exception unused) {};
        	try{inOpen.close();} catch(Exception unused) {};
        	return;
        }
 	}
} // OpenWebNetPolling end
