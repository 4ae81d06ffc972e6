/*
 * Keeps one event-session connection open to the OpenWebNet gateway at a given server index and
 * turns each incoming frame into state updates and user callbacks. run connects and checks the
 * opening frame. After 2 seconds it hands getStatus and the startup events to a pooled thread,
 * while it reads frames itself until the stream ends or an exception occurs. Each frame is
 * filtered for high-availability beacons, dispatched by function code to SystemState setters, then
 * passed to the user and events hooks on the executor. The heartbeat and
 * getStatusFinishedTimeStamp fields hold the time of the last frame read and the end of the
 * initial status pass.
 */
package com.raldabex;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

class OpenWebNetMonitor extends Thread {
	/**
	 * Set to the current time on every frame read, beacon frames included, so it shows how long
	 * the stream has been silent.
	 */
	public long heartbeat = 0;
	/**
	 * Written only when getStatus runs to its end; an authentication failure returns early and
	 * leaves the previous value, initially 0.
	 */
	public long getStatusFinishedTimeStamp = 0;
	public Socket openServerMonitorSocket = null;
	private InetSocketAddress openServerMonitorInetAddress = null;
	private int serverIndex;
	/**
	 * A cached pool starts threads as needed, so queued callbacks may run concurrently and are not
	 * bound to the order in which frames arrived.
	 */
	private final Executor exec = Executors.newCachedThreadPool();

	public OpenWebNetMonitor(int serverIndex) {
		this.serverIndex = serverIndex;
	}
	
	// requests the initial status of each device class, retrying up to 3 times
	private void getStatus() {
		// The counter lives outside the loops so that i == 3 after a loop means all three attempts
		// failed without a break.
		int i;
    	
		// SECURITY
		for(i=0; i<3; i++) {
			// A positive status ends the retries, -1 aborts the whole status pass, and any other
			// value waits 10 s and tries again; with every try failing, each device class costs
			// about 30 s.
			int status = raldabex.openDeviceStatus(serverIndex, 5, 0);
			if (status > 0) break;
			if (status == -1) {
				raldabex.errorLog("OpenWebNetMonitor ["+ serverIndex +"] - SCS server requires authentication");
				return;
			}
			try { Thread.sleep(10000); } catch (Exception unused) {};
		}
		if(i == 3) raldabex.errorLog("OpenWebNetMonitor ["+ serverIndex +"] - Unable to retrieve SCS SECURITY status from server");
    	
		// LIGHTS
		for(i=0; i<3; i++) {
			int status = raldabex.openDeviceStatus(serverIndex, 1, 0);
			if (status > 0) break;
			if (status == -1) {
				raldabex.errorLog("OpenWebNetMonitor ["+ serverIndex +"] - SCS server requires authentication");
				return;
			}
			try { Thread.sleep(10000); } catch (Exception unused) {};
		}
		if(i == 3) raldabex.errorLog("OpenWebNetMonitor ["+ serverIndex +"] - Unable to retrieve SCS LIGHT status from server");
    	
		// AUTOMATION
		for(i=0; i<3; i++) {
			int status = raldabex.openDeviceStatus(serverIndex, 2, 0);
			if (status > 0) break;
			if (status == -1) {
				raldabex.errorLog("OpenWebNetMonitor ["+ serverIndex +"] - SCS server requires authentication");
				return;
			}
			try { Thread.sleep(10000); } catch (Exception unused) {};
		}
		if(i == 3) raldabex.errorLog("OpenWebNetMonitor ["+ serverIndex +"] - Unable to retrieve SCS AUTOM status from server");
    	
		// TEMPERATURE (only zones)
		if(Configuration.myhomeTempZones.elementAt(serverIndex).size() > 0) {
			// Only a positive status ends these retries, and the block runs only when zones are
			// configured for this server; the log below repeats the size test so a server without
			// zones is not reported.
			for(i=0; i<3; i++) {
				int status = raldabex.openDeviceStatus(serverIndex, 4, 0);	// zones
				if (status > 0) break;
				try { Thread.sleep(10000); } catch (Exception unused) {};
			}
		}
		if(i == 3 && Configuration.myhomeTempZones.elementAt(serverIndex).size() > 0) raldabex.errorLog("OpenWebNetMonitor ["+ serverIndex +"] - Unable to retrieve SCS TEMP status from server");
        
		getStatusFinishedTimeStamp = System.currentTimeMillis();	// only when I'm actually done!
	}

    @Override
	public void run() {
    	
        PrintWriter outOpen = null;
        OpenBufferedReader inOpen = null;
        String inOpenLine = null;
        long tempStatusPollingTimer = 0;
        String haFrameCheck;
        String haFrameIgnore;
        
		// set up the right frames to check or ignore depending on server mode
        switch(Configuration.haMode) {
        // With haMode 1 the slave beacon is checked and the master beacon dropped, with -1 the
        // reverse; any other mode leaves both null, so no frame is treated as a beacon.
        case 1:
    		haFrameCheck = Configuration.haSlaveBeacon;
    		haFrameIgnore = Configuration.haMasterBeacon;
        	break;
        case -1:
    		haFrameCheck = Configuration.haMasterBeacon;
    		haFrameIgnore = Configuration.haSlaveBeacon;
        	break;
        default:
    		haFrameCheck = null;
    		haFrameIgnore = null;
        	break;
        }        

        // check for server
        try {
        	// get connection to the OpenWebNet gateway
        	openServerMonitorInetAddress = new InetSocketAddress(Configuration.getOpenServersIP(serverIndex),
					Configuration.getOpenServersPort(serverIndex));
        	openServerMonitorSocket = new Socket();
        	// The connect waits at most 6 s; the 5-minute read timeout then bounds how long a
        	// silent connection can block a read.
        	openServerMonitorSocket.connect(openServerMonitorInetAddress, 6000);
        	openServerMonitorSocket.setSoTimeout(300000);	// 5' time out to recover from silent socket disconnects
        	outOpen = new PrintWriter(
        			openServerMonitorSocket.getOutputStream(), true);
        	inOpen = new OpenBufferedReader(
        			new InputStreamReader(
        					openServerMonitorSocket.getInputStream()));
        	// handshake
        	inOpenLine = inOpen.readOpenFrame();	// *#*1##
        	// The gateway must open with exactly this frame; anything else closes the streams and
        	// socket and ends the thread before any status or startup work.
        	if (!inOpenLine.equals("*#*1##")) {
        		raldabex.errorLog("OpenWebNetMonitor ["+ serverIndex +"] - Handshake error (1) in OpenWebNet monitor thread: ["+ inOpenLine +"]");
        		try{outOpen.close();} catch(Exception unused) {};
        		try{inOpen.close();} catch(Exception unused) {};
        		try{openServerMonitorSocket.close();} catch(Exception unused) {};
        		return;
        	}
        	// No reply is read here, so whatever follows goes straight to the monitor loop.
        	outOpen.print("*99*1##");
        	outOpen.flush();
        } catch (UnknownHostException e) {
        	raldabex.errorLog("OpenWebNetMonitor ["+ serverIndex +"] - UnknownHostException resolving: "+ Configuration.getOpenServersIP(serverIndex));
        	// In these handlers outOpen or inOpen may still be null, and each close sits in its
        	// own try so a failure on one does not skip the other.
        	try{outOpen.close();} catch(Exception unused) {};
        	try{inOpen.close();} catch(Exception unused) {};
        	return;
        } catch (IOException e) {
        	raldabex.errorLog("OpenWebNetMonitor ["+ serverIndex +"] - Couldn't get I/O for OpenWebNet Server: "+ e.getLocalizedMessage());
        	try{outOpen.close();} catch(Exception unused) {};
        	try{inOpen.close();} catch(Exception unused) {};
        	return;
        } catch (Exception e) {
        	raldabex.errorLog("OpenWebNetMonitor ["+ serverIndex +"] - Generic exception: "+ e.getLocalizedMessage());
        	try{outOpen.close();} catch(Exception unused) {};
        	try{inOpen.close();} catch(Exception unused) {};
        	return;
        }

        // get status... and user startup event after 2 seconds, in a separate thread. this is only done once!
        Runnable task = new Runnable() {
        	@Override
			public void run() {
        		// The delay and the status pass run on the executor, so the monitor loop is
        		// already reading frames while getStatus and its 10 s retries run.
        		try {Thread.sleep(2000);} catch (Exception unused) {};
    			getStatus();
    	        try {user.OpenWebNetMonitorStartupEvent(serverIndex);} catch (Exception ee) {raldabex.errorLog("Exception in user event call: OpenWebNetMonitorStartupEvent("+ serverIndex +")" + ee);}
    	        // Server 0 uses the bare event name and any other index appends it, e.g. index 2
    	        // gives OPENWEBNETSTART2.
    	        if(serverIndex > 0) events.eventsExec("OPENWEBNETSTART"+ serverIndex, 0, 0, null);
    	        else events.eventsExec("OPENWEBNETSTART", 0, 0, null);
        	}
        };
        exec.execute(task);
        
        raldabex.messageLog("OpenWebNet monitor ["+ serverIndex +"] - Connection established");

        // monitor loop
        try {
        	// A null frame means the stream ended and leads to the connection-lost path after the
        	// loop.
        	while ((inOpenLine = inOpen.readOpenFrame()) != null) {
        		heartbeat = System.currentTimeMillis();

				// high availability beacon frames
				if (haFrameCheck != null && haFrameCheck.equals(inOpenLine)) {
					// check frame: update the beacon timer for the current server
					SystemState.haBeaconTimeSet(serverIndex);
					// Beacon frames stop here after the heartbeat update, so they are never
					// logged, parsed or passed to user callbacks.
					continue;
				} else if (haFrameIgnore != null && haFrameIgnore.equals(inOpenLine)) {
					// don't do anything if ignored frame
					continue;
				}
				
        		if (Configuration.verboseLog || Configuration.eventsLog) {
                	raldabex.messageLog("MONITOR OWN: "+ serverIndex +" - " + inOpenLine);
        		}
        		// repeat temp requests every 8"
        		if(tempStatusPollingTimer > 0 && heartbeat > (tempStatusPollingTimer + 8000)) {
        			// The timer is armed by a central-unit mode change and, while nonzero, moved
        			// to the time of the newest function-4 frame. One temperature refresh is sent
        			// only when a later frame arrives more than 8000 ms after that, e.g. armed at
        			// 100000, a frame at 108001 fires the request and disarms it.
        			tempStatusPollingTimer = 0;
        			raldabex.openDeviceStatus(serverIndex, 4, 1);
        		}
				// Each frame is parsed once and routed by function code; codes without a branch
				// leave isParsed false but still reach the user callback.
				OpenMonitorParser frame = new OpenMonitorParser(serverIndex, inOpenLine);
				int function = frame.getFunction();
				boolean isParsed = false;
                if (function == 1) {
                    SystemState.deviceSet(false, 1, frame.getDevice(), frame.getAction());
                    isParsed = true;
                } else if(function == 9) {
                    SystemState.auxSet(frame.getDevice(), frame.getAction());
                    isParsed = true;
                } else if(function == 0 || function == 15) {
                    SystemState.sceneSet(frame.getDevice(), frame.getAction(), 1);
                	isParsed = true;
                } else if(function == 2) {
                	int action = frame.getAction();
                	int device = frame.getDevice();
                	// Action 0 is resolved from the stored state: a device at 2 becomes 4, one at
                	// 1 becomes 3, and any other state is written back unchanged; a nonzero action
                	// is stored as given.
                	if(action == 0) {
                		// new state derived from the current one
                		if(SystemState.deviceGet(device) == 2) {
                            SystemState.deviceSet(false, 2, device, 4);
                		} else if(SystemState.deviceGet(device) == 1){
                            SystemState.deviceSet(false, 2, device, 3);
                		} else {
                			// in doubt... update with same state
                            SystemState.deviceSet(false, 2, device, SystemState.deviceGet(device));
                		}
                	} else {
                        SystemState.deviceSet(false, 2, device, action);
                	}
                    isParsed = true;
                } else if(function == 5){
                	SystemState.securitySet(serverIndex, frame.getZone(), frame.getZoneDatapoint(), frame.getZoneValue());
                	isParsed = true;
                } else if(function == 4){
                	// A positive zone goes to one setter per datapoint 0 to 4 and other datapoints
                	// are ignored; zone 0 or below goes to the central unit, whose true return
                	// arms the temperature refresh timer.
                	if(frame.getZone() > 0) {
                		// zone temperature 
                        switch(frame.getZoneDatapoint()) {
                        case 0:
                        	SystemState.tempZoneSetTemp(frame.getZone(), frame.getZoneValue());
                        	break;
                        case 1:
                        	SystemState.tempZoneSetSetpointOffset(frame.getZone(), frame.getZoneValue());
                        	break;
                        case 2:
                        	SystemState.tempZoneSetSetpoint(frame.getZone(), frame.getZoneValue());
                        	break;
                        case 3:
                        	SystemState.tempZoneSetMode(frame.getZone(), frame.getZoneValue());
                        	break;
                        case 4:
                        	SystemState.tempZoneSetSettings(frame.getZone(), frame.getZoneValue());
                        	break;
                        }
                	} else {
                		// central unit temperature and mode(s)
                		if(SystemState.tempCentralUnitSetMode(serverIndex, frame.getZoneDatapoint(), frame.getZoneValue())) tempStatusPollingTimer = heartbeat;
                	}
                	if(tempStatusPollingTimer != 0) tempStatusPollingTimer = heartbeat;	// push back request
                	isParsed = true;
                }

                // user function (fork so that it won't be blocking for the OpenWebNet monitor thread)
                final String fi = isParsed ? "y":"n";	// effectively final copy of isParsed
                // inOpenLine is reassigned on every read, so the task captures its own copy of
                // this frame.
                final String fl = new String(inOpenLine);

    			// Running the callbacks on the executor keeps a slow or throwing user hook from
    			// stalling the reader; their exceptions are logged inside the task.
    			task = new Runnable() {
    				@Override
                    public void run() {
                    	try {user.OpenEventFrame(serverIndex, fi.equals("y") ? true : false, fl);} catch (Exception ee) {raldabex.errorLog("Exception in user event call: OpenEventFrame("+ serverIndex +")" + ee);}
                        // As with the startup event, only a nonzero index is appended to the name,
                        // e.g. FRAME3 for index 3.
                        if(serverIndex > 0) events.eventsExec("FRAME"+ serverIndex, 0, 0, fl);
                        else events.eventsExec("FRAME", 0, 0, fl);
    				}
    			};
    	        exec.execute(task);
        	}	// server loop
    		
			// Reached only at end of stream; an exception while closing falls to the catch below.
			raldabex.errorLog("OpenWebNetMonitor ["+ serverIndex +"] - Connection lost");
            outOpen.close();
            inOpen.close();
            openServerMonitorSocket.close();
            return;
        } catch (Exception e) {
    		// Any exception in reading, parsing or dispatch ends the thread here; nothing in this
    		// class reconnects.
    		raldabex.errorLog("OpenWebNetMonitor ["+ serverIndex +"] - Exception in monitor loop");
        	try{outOpen.close();} catch(Exception unused) {};
        	try{inOpen.close();} catch(Exception unused) {};
        	return;
        }    		
	}
} // OpenWebNetMonitor end
