/*
 * Controls a networked AV receiver by POSTing XML documents over HTTP to its
 * /YamahaRemoteControl/ctrl endpoint, and mirrors the receiver's state into the shared system
 * state and the GUI. The monitor method runs the thread loop. Each pass queries system power and,
 * while the system is on, the main zone, zones 2-4 and party mode; responseProcessor parses each
 * reply into cached fields and publishes only changed values through ioWrite, which also refreshes
 * the GUI through uiSet. Between passes the loop waits up to pollInterval on the transmit queue
 * for "address.function=value" commands, which commandExecutor turns into PUT documents. The
 * keypad method maps GUI key ids onto system-state writes through ioSet.
 */
package com.raldabex;

import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Holds the last value published for every receiver field; -1 or "" means not yet known, so the
 * first reading of each field always differs from the cache and is published.
 */
public class YamahaRX {
	private String serverName;
	private InetSocketAddress serverSocket;
	/**
	 * Set from the "gui" option in monitor; when false, the instance is not registered with the
	 * plugin wrapper and uiSet does nothing.
	 */
	private boolean guiSupport = true;
	// polling interval in ms
	private int pollInterval = 1000;
	// detected zones: 40 = not yet detected, 30 = zones 2-4, 20 = zones 2-3, 10 = zone 2 only
	private int model = 40;
	/**
	 * Transmit queue for this IO index, taken from Configuration when monitor starts; each item
	 * has the form "address.function=value", such as "main.volume=50".
	 */
	private ArrayBlockingQueue<String> ioqtx = null;
	
	// 0 = offline, 1 = online
	private int online = -1;
	// 0 = off, 1 = on
	private int systemOn = -1;
	/**
	 * Party mode: 0 = off, 1 = on, -1 until the first party-mode response has been parsed.
	 */
	private int party = -1;
	// 0 = off, 1 = on
	private int mainPower = -1;
	// minutes or 0 = off
	private int mainSleep = -1;
	// 0-100
	private int mainVolume = -1;
	// 0 = off, 1 = on
	private int mainMute = -1;
	// current input, normalized by formatEvent
	private String mainInput = "";
	// input name
	private String mainInputName = "";
	// 0 = off, 1 = on
	private int surroundStraight = -1;
	// 0 = off, 1 = on
	private int surroundEnhancer = -1;
	// current sound program, normalized by formatEvent
	private String surroundProgram = "";
	// 0 = off, 1 = on
	private int[] zonePower = {-1,-1,-1};
	// minutes or 0 = off
	private int[] zoneSleep = {-1,-1,-1};
	// 0-100
	private int[] zoneVolume = {-1,-1,-1};
	// 0 = off, 1 = on
	private int[] zoneMute = {-1,-1,-1};
	// current input per zone, normalized by formatEvent
	private String[] zoneInput = {"","",""};
	// input name
	private String[] zoneInputName = {"","",""};

	// replace pattern in command string
	private final static String replacePattern = "####";
	/**
	 * Replaced by an entry of replacementZone whose index is the zone number minus 2; zone
	 * commands contain it twice (opening and closing tag), and String.replace substitutes every
	 * occurrence.
	 */
	private final static String replaceZonePattern = "#ZZZ#";
	// replacement name for zone commands
	private final static String[] replacementZone = {"Zone_2", "Zone_3", "Zone_4"};

	
	/**
	 * Sent first on every poll pass; a reply starting with "<YAMAHA_AV" also serves as the test
	 * that the receiver is reachable.
	 */
	private final static String getPowerCmd = "<YAMAHA_AV cmd=\"GET\"><System><Power_Control><Power>GetParam</Power></Power_Control></System></YAMAHA_AV>";
	
	/**
	 * The reply is flattened by getParameters into dotted keys under ".Main_Zone.Basic_Status".
	 */
	private final static String getMainZoneStatusCmd = "<YAMAHA_AV cmd=\"GET\"><Main_Zone><Basic_Status>GetParam</Basic_Status></Main_Zone></YAMAHA_AV>";
	private final static String getZone2StatusCmd = "<YAMAHA_AV cmd=\"GET\"><Zone_2><Basic_Status>GetParam</Basic_Status></Zone_2></YAMAHA_AV>";
	
	/**
	 * The Mode reply updates the party field; the Target_Zone reply below passes the RC="0" check
	 * in responseProcessor but matches none of its branches, so it changes no state.
	 */
	private final static String getPartyModeCmd = "<YAMAHA_AV cmd=\"GET\"><System><Party_Mode><Mode>GetParam</Mode></Party_Mode></System></YAMAHA_AV>";
	private final static String getPartyModeTargetZoneCmd = "<YAMAHA_AV cmd=\"GET\"><System><Party_Mode><Target_Zone>GetParam</Target_Zone></Party_Mode></System></YAMAHA_AV>";
	private final static String getZone3StatusCmd = "<YAMAHA_AV cmd=\"GET\"><Zone_3><Basic_Status>GetParam</Basic_Status></Zone_3></YAMAHA_AV>";
	private final static String getZone4StatusCmd = "<YAMAHA_AV cmd=\"GET\"><Zone_4><Basic_Status>GetParam</Basic_Status></Zone_4></YAMAHA_AV>";

	/**
	 * PUT commands carry an XML declaration; commandExecutor counts them as successful only when
	 * the reply starts with the PUT RC="0" envelope.
	 */
	private final static String setPowerOnCmd = "<?xml version=\"1.0\" encoding=\"utf-8\"?><YAMAHA_AV cmd=\"PUT\"><System><Power_Control><Power>On</Power></Power_Control></System></YAMAHA_AV>";
	private final static String setPowerOffCmd = "<?xml version=\"1.0\" encoding=\"utf-8\"?><YAMAHA_AV cmd=\"PUT\"><System><Power_Control><Power>Standby</Power></Power_Control></System></YAMAHA_AV>";
	
	private final static String setPartyOnCmd = "<?xml version=\"1.0\" encoding=\"utf-8\"?><YAMAHA_AV cmd=\"PUT\"><System><Party_Mode><Mode>On</Mode></Party_Mode></System></YAMAHA_AV>";
	private final static String setPartyOffCmd = "<?xml version=\"1.0\" encoding=\"utf-8\"?><YAMAHA_AV cmd=\"PUT\"><System><Party_Mode><Mode>Off</Mode></Party_Mode></System></YAMAHA_AV>";
	
	private final static String setMainOnCmd = "<?xml version=\"1.0\" encoding=\"utf-8\"?><YAMAHA_AV cmd=\"PUT\"><Main_Zone><Power_Control><Power>On</Power></Power_Control></Main_Zone></YAMAHA_AV>";
	private final static String setMainOffCmd = "<?xml version=\"1.0\" encoding=\"utf-8\"?><YAMAHA_AV cmd=\"PUT\"><Main_Zone><Power_Control><Power>Standby</Power></Power_Control></Main_Zone></YAMAHA_AV>";
	/**
	 * The placeholder becomes "Off" or "<n> min", for example "30 min".
	 */
	private final static String setMainSleepCmd = "<?xml version=\"1.0\" encoding=\"utf-8\"?><YAMAHA_AV cmd=\"PUT\"><Main_Zone><Power_Control><Sleep>" + replacePattern + "</Sleep></Power_Control></Main_Zone></YAMAHA_AV>";
	/**
	 * The placeholder becomes an integer in the receiver's range -805 to 165, as computed in
	 * commandExecutor.
	 */
	private final static String setMainVolumeCmd = "<?xml version=\"1.0\" encoding=\"utf-8\"?><YAMAHA_AV cmd=\"PUT\"><Main_Zone><Volume><Lvl><Val>" + replacePattern + "</Val><Exp>1</Exp><Unit>dB</Unit></Lvl></Volume></Main_Zone></YAMAHA_AV>";
	private final static String setMainMuteOnCmd = "<?xml version=\"1.0\" encoding=\"utf-8\"?><YAMAHA_AV cmd=\"PUT\"><Main_Zone><Volume><Mute>On</Mute></Volume></Main_Zone></YAMAHA_AV>";
	private final static String setMainMuteOffCmd = "<?xml version=\"1.0\" encoding=\"utf-8\"?><YAMAHA_AV cmd=\"PUT\"><Main_Zone><Volume><Mute>Off</Mute></Volume></Main_Zone></YAMAHA_AV>";
	private final static String setMainSourceCmd = "<?xml version=\"1.0\" encoding=\"utf-8\"?><YAMAHA_AV cmd=\"PUT\"><Main_Zone><Input><Input_Sel>" + replacePattern + "</Input_Sel></Input></Main_Zone></YAMAHA_AV>";
	/**
	 * Only the scene number replaces the placeholder, for example "Scene 2".
	 */
	private final static String setMainSceneCmd = "<?xml version=\"1.0\" encoding=\"utf-8\"?><YAMAHA_AV cmd=\"PUT\"><Main_Zone><Scene><Scene_Load>Scene " + replacePattern + "</Scene_Load></Scene></Main_Zone></YAMAHA_AV>";
	private final static String setMainSurroundStraightOnCmd = "<?xml version=\"1.0\" encoding=\"utf-8\"?><YAMAHA_AV cmd=\"PUT\"><Main_Zone><Surround><Program_Sel><Current><Straight>On</Straight></Current></Program_Sel></Surround></Main_Zone></YAMAHA_AV>";
	/**
	 * Sets Straight to Off in the same document, so selecting a named program also leaves straight
	 * mode.
	 */
	private final static String setMainSurroundCmd = "<?xml version=\"1.0\" encoding=\"utf-8\"?><YAMAHA_AV cmd=\"PUT\"><Main_Zone><Surround><Program_Sel><Current><Straight>Off</Straight><Sound_Program>" + replacePattern + "</Sound_Program></Current></Program_Sel></Surround></Main_Zone></YAMAHA_AV>";
	private final static String setMainEnhancerOnCmd = "<?xml version=\"1.0\" encoding=\"utf-8\"?><YAMAHA_AV cmd=\"PUT\"><Main_Zone><Surround><Program_Sel><Current><Enhancer>On</Enhancer></Current></Program_Sel></Surround></Main_Zone></YAMAHA_AV>";
	private final static String setMainEnhancerOffCmd = "<?xml version=\"1.0\" encoding=\"utf-8\"?><YAMAHA_AV cmd=\"PUT\"><Main_Zone><Surround><Program_Sel><Current><Enhancer>Off</Enhancer></Current></Program_Sel></Surround></Main_Zone></YAMAHA_AV>";

	/**
	 * Both placeholders must be replaced before sending: the zone name for replaceZonePattern and,
	 * where present, the value for replacePattern.
	 */
	private final static String setZoneNOnCmd = "<?xml version=\"1.0\" encoding=\"utf-8\"?><YAMAHA_AV cmd=\"PUT\"><" + replaceZonePattern + "><Power_Control><Power>On</Power></Power_Control></" + replaceZonePattern + "></YAMAHA_AV>";
	private final static String setZoneNOffCmd = "<?xml version=\"1.0\" encoding=\"utf-8\"?><YAMAHA_AV cmd=\"PUT\"><" + replaceZonePattern + "><Power_Control><Power>Standby</Power></Power_Control></" + replaceZonePattern + "></YAMAHA_AV>";
	private final static String setZoneNSleepCmd = "<?xml version=\"1.0\" encoding=\"utf-8\"?><YAMAHA_AV cmd=\"PUT\"><" + replaceZonePattern + "><Power_Control><Sleep>" + replacePattern + "</Sleep></Power_Control></" + replaceZonePattern + "></YAMAHA_AV>";
	private final static String setZoneNMuteOnCmd = "<?xml version=\"1.0\" encoding=\"utf-8\"?><YAMAHA_AV cmd=\"PUT\"><" + replaceZonePattern + "><Volume><Mute>On</Mute></Volume></" + replaceZonePattern + "></YAMAHA_AV>";
	private final static String setZoneNMuteOffCmd = "<?xml version=\"1.0\" encoding=\"utf-8\"?><YAMAHA_AV cmd=\"PUT\"><" + replaceZonePattern + "><Volume><Mute>Off</Mute></Volume></" + replaceZonePattern + "></YAMAHA_AV>";
	private final static String setZoneNVolumeCmd = "<?xml version=\"1.0\" encoding=\"utf-8\"?><YAMAHA_AV cmd=\"PUT\"><" + replaceZonePattern + "><Volume><Lvl><Val>" + replacePattern + "</Val><Exp>1</Exp><Unit>dB</Unit></Lvl></Volume></" + replaceZonePattern + "></YAMAHA_AV>";
	private final static String setZoneNSourceCmd = "<?xml version=\"1.0\" encoding=\"utf-8\"?><YAMAHA_AV cmd=\"PUT\"><" + replaceZonePattern + "><Input><Input_Sel>" + replacePattern + "</Input_Sel></Input></" + replaceZonePattern + "></YAMAHA_AV>";
	private final static String setZoneNSceneCmd = "<?xml version=\"1.0\" encoding=\"utf-8\"?><YAMAHA_AV cmd=\"PUT\"><" + replaceZonePattern + "><Scene><Scene_Load>Scene " + replacePattern + "</Scene_Load></Scene></" + replaceZonePattern + "></YAMAHA_AV>";
		
	// ************************************************
	// ioMonitor
	// 
	void monitor(int ioIndex, ioMonitor me) {
		// *** IO startup sequence
		
		// invalidate the initialized flag
		SystemState.ioServersInitializedSet(ioIndex, false);
		
		// initialize the i/o data structures
		serverName = Configuration.ioServersName.elementAt(ioIndex);
		// Name, address, options and queue are all looked up by the same ioIndex, so the
		// Configuration vectors must stay aligned.
		serverSocket = Configuration.ioServersTCPAddress.elementAt(ioIndex);
		// Captured once; commands are taken from this queue at the end of every loop pass.
		ioqtx = Configuration.ioQueueTx.elementAt(ioIndex);

		// log thread startup
		//
		raldabex.messageLog("ioMonitor - started [" + serverName + "] - socket: " + serverSocket);

		// get options
		String[] soa1 = Configuration.ioServersOptions.elementAt(ioIndex).split(",");
		// Options are comma-separated "name=value" pairs, for example "gui=false,pollinterval=2",
		// which gives guiSupport false and pollInterval 2000 ms; a name without "=" counts as
		// "true", and unknown names are ignored silently.
		for(int i=0; i < soa1.length; i++) {
			// An entry of just "=" splits into an empty array, so the length check skips it
			// instead of failing on soa2[0].
			String[] soa2 = soa1[i].split("=");
			if(soa2.length >= 1) {
				String o = soa2[0].trim().toLowerCase();
				String v = soa2.length == 1 ? "true" : soa2[1].trim().toLowerCase();
				if(o.equalsIgnoreCase("gui")) {
					if(v.equalsIgnoreCase("true")) {
						guiSupport = true;
					} else if(v.equalsIgnoreCase("false")) {
						guiSupport = false;
					} else {
						raldabex.errorLog("ioMonitor - ioServersOption format error [" + serverName + "] - gui ignored");
					}
				} else if(o.equalsIgnoreCase("pollinterval")) {
					try {
						// The option is given in seconds and stored in milliseconds; a non-numeric
						// value keeps the previous interval of 1000 ms.
						pollInterval = Integer.parseInt(v) * 1000;
					} catch (NumberFormatException e) {
						raldabex.errorLog("ioMonitor - ioServersOption format error [" + serverName + "] - pollinterval ignored");
					}
				}
			}
		}
			
		// call optional IOStartupEvent event in user code
		//
		try {
			// Exceptions from the user hook are only logged, so a failing hook does not stop the
			// monitor from starting.
			user.IOStartupEvent(ioIndex);
		} catch(Exception e) {
			raldabex.errorLog("ioMonitor - Exception in user event call: IOStartupEvent(" + ioIndex + ") - " + e);
		}

		// generate startup event - 0 for primary IO, secondary IO index for secondary IO's
		//
		if(ioIndex > 0)			
			events.eventsExec("IOSTART" + ioIndex, 0, 0, null);			
		else
			events.eventsExec("IOSTART", 0, 0, null);

		// generate startup event - always
		//
		events.eventsExec("IOSTART" + serverName, 0, 0, null);

		// if gui support requested, register the name mapping
		if(guiSupport)
			PluginsWrapper.register(serverName, 12, this);

		// establish current time for watchdog timer
		me.heartbeat = System.currentTimeMillis();

		// *** thread loop
		// 
		boolean err = false;
		// One pass is a status poll followed by a wait on the queue; a command ends the wait
		// early, and the next pass polls again right away, so the effect of a command is read back
		// without waiting a full interval.
		while(!me.quit) {
			try {
				
				// try to query the network for new events
				//
				StringBuffer sb = httpPostRead(getPowerCmd);
				// A null or empty reply skips status handling for this pass; the online flag is
				// left as it is, because it is set to 0 only in the cleanup after the loop.
				if(sb != null && !sb.toString().equals("")) {
					String s = sb.toString().trim();
					if(s.startsWith("<YAMAHA_AV")) {
						// network is online
						if(online != 1) {
							// Only the first transition to online publishes the connection and
							// marks the IO server as initialized.
							online = 1;
							// mark startup as complete
							ioWrite(serverName + ".connection", "online");
							SystemState.ioServersInitializedSet(ioIndex, true);
						}

						// process the response
						if(!responseProcessor(sb)) err = true;
						
						// zones are only queried if the system is powered on
						//
						if(systemOn == 1) {
							// get main zone status
							sb = httpPostRead(getMainZoneStatusCmd);
							// responseProcessor returns false for a null reply or one without the
							// GET RC="0" envelope; any such failure sets err, which withholds the
							// heartbeat for this pass.
							if(!responseProcessor(sb)) err = true;
							// get zone 2 status
							sb = httpPostRead(getZone2StatusCmd);
							if(!responseProcessor(sb)) err = true;
							// Zone detection with model starting at 40: if zone 3 fails first,
							// model becomes 10, and the model > 20 test right below then skips
							// zone 4 in the same pass; if zone 4 fails first, model becomes 20; if
							// zone 4 answers, model becomes 30. Once model is 10 or 20, the failed
							// zones are no longer queried.
							if(model > 10) {
								// get zone 3 status
								sb = httpPostRead(getZone3StatusCmd);
								if(!responseProcessor(sb)) {
									err = true;
									if(model == 40) model = 10;
								}
								if(model > 20) {
									// get zone 4 status
									sb = httpPostRead(getZone4StatusCmd);
									if(!responseProcessor(sb)) {
										err = true;
										if(model == 40) model = 20;
									} else
										model = 30;								
								}
							}
							// get party mode status
							sb = httpPostRead(getPartyModeCmd);
							// Both party queries run only while the system is on, so the party
							// field is not refreshed while the receiver is in standby.
							if(!responseProcessor(sb)) err = true;
							sb = httpPostRead(getPartyModeTargetZoneCmd);
							if(!responseProcessor(sb)) err = true;
						}
						// The watchdog heartbeat advances only when every query in this pass
						// succeeded; err is then cleared, including an error left by a command in
						// the previous pass.
						if(!err) me.heartbeat = System.currentTimeMillis();
						err = false;	
					}	
				}
				
				// wait for command or timeout
				String item = ioqtx.poll(pollInterval, TimeUnit.MILLISECONDS);
				// The item must contain a '.' and a later '=', because indexOf returns -1
				// otherwise and substring throws, which the catch below turns into the end of the
				// loop. Example: "z2.sleep=60" gives address "z2", function "sleep" and value
				// "60".
				if(item != null) {
					// execute command from the event
					//
					int pointidx = item.indexOf('.');
					// The '=' is searched for only after the dot, so dots inside the value are
					// kept.
					int equalidx = item.indexOf('=', pointidx);
					if(commandExecutor(item.substring(0,pointidx), 
							item.substring(pointidx+1,equalidx),
							item.substring(equalidx+1)) == true) {
						// commandExecutor returns true on failure; err then stays set into the
						// next pass and withholds that pass's heartbeat.
						err = true;
					}
				}

			} catch(Exception e) {
				// catch exceptions for each new thread loop
				//
				raldabex.errorLog("ioMonitor - Exception in thread loop [" + serverName + "] - " + e.getLocalizedMessage());
				// Any exception thrown during a pass ends the loop, because quit is the loop's
				// only exit condition.
				me.quit = true;
			}
		} // end thread loop
		
		// The stop is logged as an error so it appears in the error log.
		raldabex.errorLog("ioMonitor - quit [" + serverName + "]");		

		// *** cleanup code
		// 

		// change connection status to offline
		//
		if(online != 0) {
			// The offline state is published only if it was not already 0, so it is written once,
			// with the initialized flag cleared first.
			SystemState.ioServersInitializedSet(ioIndex, false);
			online = 0;			
			ioWrite(serverName + ".connection", "offline");
		}
	}

	// ************************************************
	// keypad API for gui access
	// 
	public String keypad(String id) {
		// Key presses are acted on only while the receiver is online; the method returns "" both
		// when the key was handled and when it was ignored, and null only after an exception.
		if(online == 1) {
			try {
				// Ids are dot-separated, such as "main.volume.up" or "z3.mute"; a key that needs a
				// third part but lacks one throws an index exception, which the catch below turns
				// into a null result.
				String[] keySp = id.split("\\.");
				if(keySp[0].equalsIgnoreCase("system")) {
					if(keySp[1].equalsIgnoreCase("power")) {
						// Toggles start from the cached state; while it is still -1 (unknown), no
						// case matches and nothing is written.
						switch(systemOn) {
						case 0:
							ioSet("system.power", "1");
							break;
						case 1:
							ioSet("system.power", "0");
							break;
						}
					} else if (keySp[1].equalsIgnoreCase("on")) {
						ioSet("system.power", "1");
					} else if (keySp[1].equalsIgnoreCase("off")) {
						ioSet("system.power", "0");
					} else if (keySp[1].equalsIgnoreCase("party")) {
						switch(party) {
						case 0:
							ioSet("system.party", "1");
							break;
						case 1:
							ioSet("system.party", "0");
							break;
						}
					}
				} else if(keySp[0].equalsIgnoreCase("main")) {
					if(keySp[1].equalsIgnoreCase("power")) {
						switch(mainPower) {
						case 0:
							ioSet("main.power", "1");
							break;
						case 1:
							ioSet("main.power", "0");
							break;
						}
					} else if (keySp[1].equalsIgnoreCase("on")) {
						ioSet("main.power", "1");
					} else if (keySp[1].equalsIgnoreCase("off")) {
						ioSet("main.power", "0");
					} else if (keySp[1].equalsIgnoreCase("sleep")) {
						// Each press advances the sleep timer 0 -> 30 -> 60 -> 90 -> 120 -> 0
						// minutes; any other cached value, including -1, writes nothing.
						switch(mainSleep) {
						case 0:
							ioSet("main.sleep", "30");
							break;
						case 30:
							ioSet("main.sleep", "60");
							break;
						case 60:
							ioSet("main.sleep", "90");
							break;
						case 90:
							ioSet("main.sleep", "120");
							break;
						case 120:
							ioSet("main.sleep", "0");
							break;
						}
					} else if (keySp[1].equalsIgnoreCase("volume")) {
						// A volume key value of "0" mutes instead of setting volume 0.
						if(keySp[2].equalsIgnoreCase("0")) {
							ioSet("main.mute", "1");
						} else if (keySp[2].equalsIgnoreCase("up")) {
							// Steps by 5 percent and clamps at both ends: 97 up gives 100 and 3
							// down gives 0.
							if (mainVolume <= 95) 
								ioSet("main.volume", String.valueOf(mainVolume + 5));
							else
								ioSet("main.volume", "100");							
						} else if (keySp[2].equalsIgnoreCase("down")) {
							if (mainVolume >= 5) 
								ioSet("main.volume", String.valueOf(mainVolume - 5));
							else
								ioSet("main.volume", "0");										
						} else {
							// Any other value is forwarded as is; commandExecutor later parses it
							// as a percentage and strips a trailing '%'.
							ioSet("main.volume", keySp[2]);
						}
					} else if (keySp[1].equalsIgnoreCase("mute")) {
						// Without a third part the key toggles mute; a third part other than "on"
						// or "off" is ignored.
						if(keySp.length == 2) {
							// toggle
							switch(mainMute) {
							case 0:
								ioSet("main.mute", "1");
								break;
							case 1:
								ioSet("main.mute", "0");
								break;
							}
						} else if(keySp[2].equalsIgnoreCase("off")) {
							ioSet("main.mute", "0");
						} else if(keySp[2].equalsIgnoreCase("on")) {
							ioSet("main.mute", "1");
						}
					} else if (keySp[1].equalsIgnoreCase("source")) {
						// Source, scene and surround values are passed through unchanged;
						// commandExecutor lowercases them and maps them to the receiver's names.
						ioSet("main.source", keySp[2]);
					} else if (keySp[1].equalsIgnoreCase("scene")) {
						ioSet("main.scene", keySp[2]);
					} else if (keySp[1].equalsIgnoreCase("surround")) {
						ioSet("main.surround", keySp[2]);
					} else if (keySp[1].equalsIgnoreCase("enhancer")) {
						if(keySp.length == 2) {
							// toggle
							switch(surroundEnhancer) {
							case 0:
								ioSet("main.enhancer", "1");
								break;
							case 1:
								ioSet("main.enhancer", "0");
								break;
							}
						} else if(keySp[2].equalsIgnoreCase("off")) {
							ioSet("main.enhancer", "0");
						} else if(keySp[2].equalsIgnoreCase("on")) {
							ioSet("main.enhancer", "1");
						}							
					}
				} else if(keySp[0].equalsIgnoreCase("z2") || keySp[0].equalsIgnoreCase("z3") || keySp[0].equalsIgnoreCase("z4")) {
					// specially process zones 2-4
					int zoneNr = Integer.parseInt(keySp[0].charAt(1) + "") - 2;
					// The zone index comes from the digit in the key, such as "z3" -> 3 - 2 = 1,
					// and indexes the per-zone arrays, which hold zones 2, 3 and 4 at 0, 1 and 2.
					if(keySp[1].equalsIgnoreCase("power")) {
						switch(zonePower[zoneNr]) {
						case 0:
							ioSet(keySp[0] + ".power", "1");
							break;
						case 1:
							ioSet(keySp[0] + ".power", "0");
							break;
						}
					} else if (keySp[1].equalsIgnoreCase("on")) {
						ioSet(keySp[0] + ".power", "1");
					} else if (keySp[1].equalsIgnoreCase("off")) {
						ioSet(keySp[0] + ".power", "0");
					} else if (keySp[1].equalsIgnoreCase("sleep")) {
						// Same sleep cycle as the main zone, read from this zone's cached value.
						switch(zoneSleep[zoneNr]) {
						case 0:
							ioSet(keySp[0] + ".sleep", "30");
							break;
						case 30:
							ioSet(keySp[0] + ".sleep", "60");
							break;
						case 60:
							ioSet(keySp[0] + ".sleep", "90");
							break;
						case 90:
							ioSet(keySp[0] + ".sleep", "120");
							break;
						case 120:
							ioSet(keySp[0] + ".sleep", "0");
							break;
						}
					} else if (keySp[1].equalsIgnoreCase("volume")) {
						if(keySp[2].equalsIgnoreCase("0")) {
							ioSet(keySp[0] + ".mute", "1");
						} else if (keySp[2].equalsIgnoreCase("up")) {
							// Same 5-percent steps and clamping as the main zone, based on this
							// zone's cached volume.
							if (zoneVolume[zoneNr] <= 95) 
								ioSet(keySp[0] + ".volume", String.valueOf(zoneVolume[zoneNr] + 5));
							else
								ioSet(keySp[0] + ".volume", "100");							
						} else if (keySp[2].equalsIgnoreCase("down")) {
							if (zoneVolume[zoneNr] >= 5) 
								ioSet(keySp[0] + ".volume", String.valueOf(zoneVolume[zoneNr] - 5));
							else
								ioSet(keySp[0] + ".volume", "0");										
						} else {
							ioSet(keySp[0] + ".volume", keySp[2]);
						}
					} else if (keySp[1].equalsIgnoreCase("mute")) {
						if(keySp.length == 2) {
							// toggle
							switch(zoneMute[zoneNr]) {
							case 0:
								ioSet(keySp[0] + ".mute", "1");
								break;
							case 1:
								ioSet(keySp[0] + ".mute", "0");
								break;
							}
						} else if(keySp[2].equalsIgnoreCase("off")) {
							ioSet(keySp[0] + ".mute", "0");
						} else if(keySp[2].equalsIgnoreCase("on")) {
							ioSet(keySp[0] + ".mute", "1");
						}
					} else if (keySp[1].equalsIgnoreCase("source")) {
						ioSet(keySp[0] + ".source", keySp[2]);
					} else if (keySp[1].equalsIgnoreCase("scene")) {
						ioSet(keySp[0] + ".scene", keySp[2]);
					}
				}
			} catch (Exception e) {
				// Logs and returns null so that the caller can tell a failed key from a handled
				// one.
				raldabex.errorLog("keypad - Exception in thread [" + serverName + "] - " + e.getLocalizedMessage());
				return null;
			}
		}
		return "";
	}


	// ************************************************
	// ioMonitor Helper Methods
	// 
	
	// command executor, returns true on error
	private boolean commandExecutor(String address, String function, String value) {
		// All three parts are lowercased, so matching is case-insensitive and free-form values
		// such as scene numbers are sent in lowercase.
		String addresslow = address.toLowerCase();
		String functionlow = function.toLowerCase();
		String valuelow = value.toLowerCase();
		
		// perform the command against the network
		StringBuffer sb = null;
		try {
			// A command that matches no branch leaves sb null, which the null check after the
			// branches reports as an error, so unknown commands return true.
			if(addresslow.equals("system")) {
				if(functionlow.equals("power")) {
					if(valuelow.equals("0")) {
						sb = httpPostRead(setPowerOffCmd);
					} else if(valuelow.equals("1")) {
						sb = httpPostRead(setPowerOnCmd);
					}
				} else if(functionlow.equals("party")) {
					if(valuelow.equals("0")) {
						sb = httpPostRead(setPartyOffCmd);
					} else if(valuelow.equals("1")) {
						sb = httpPostRead(setPartyOnCmd);
					}
				}
			} else if(addresslow.equals("main")) {
				if(functionlow.equals("power")) {
					if(valuelow.equals("0")) {
						sb = httpPostRead(setMainOffCmd);
					} else if(valuelow.equals("1")) {
						sb = httpPostRead(setMainOnCmd);
					}
				} else if(functionlow.equals("sleep")) {
					// "0" or "off" clears the timer; any other value is sent as "<value> min", for
					// example "90" -> "90 min", without checking it.
					if(valuelow.equals("0") || valuelow.equals("off")) {
						sb = httpPostRead(setMainSleepCmd.replace(replacePattern, "Off"));
					} else {
						sb = httpPostRead(setMainSleepCmd.replace(replacePattern, valuelow + " min"));							
					}					
				} else if(functionlow.equals("volume")) {
					// On the volume function, "on" unmutes and "off" mutes, so volume can be
					// switched like a channel.
					if(valuelow.equals("on")) {
						sb = httpPostRead(setMainMuteOffCmd);
					} else if(valuelow.equals("off")) {
						sb = httpPostRead(setMainMuteOnCmd);
					} else if(valuelow.equals("up")) {
						// one percent up, converted to the receiver's scale (-805 to 165)
						int val = mainVolume >= 100 ? 165 : ((mainVolume+1)*970/100)-805;
						// Example: mainVolume 50 gives (51*970/100)-805 = 494-805 = -311; unlike a
						// set value, it is not rounded to a multiple of 5.
						sb = httpPostRead(setMainVolumeCmd.replace(replacePattern, (val + "")));							
					} else if(valuelow.equals("down")) {
						// one percent down, converted to the receiver's scale (-805 to 165)
						int val = mainVolume <= 0 ? -805 : ((mainVolume-1)*970/100)-805;
						// Example: mainVolume 50 gives (49*970/100)-805 = 475-805 = -330; at 0 or
						// below, the minimum -805 is sent.
						sb = httpPostRead(setMainVolumeCmd.replace(replacePattern, (val + "")));							
					} else {
						// value is a percentage (0-100), scaled to -805 - 165 and rounded to steps of 5
						valuelow = valuelow.replace("%", "");
						// Example: "50%" gives 50*970/100 = 485, then 485-805 = -320. A
						// non-numeric value throws and makes the command fail.
						int valdB = ((Integer.parseInt(valuelow)*970)/100)-805;
						// Java's remainder takes the sign of the dividend, so negative values move
						// toward zero and positive ones down: 1% gives -796 -> -795, 90% gives 68
						// -> 65.
						valdB = valdB-(valdB%5);
						sb = httpPostRead(setMainVolumeCmd.replace(replacePattern, (valdB + "")));							
					}
				} else if(functionlow.equals("mute")) {
					if(valuelow.equals("1")) {
						sb = httpPostRead(setMainMuteOnCmd);
					} else if(valuelow.equals("0")) {
						sb = httpPostRead(setMainMuteOffCmd);
					}
				} else if(functionlow.equals("source")) {
					// Known source keys are mapped to receiver names, for example "netradio" ->
					// "NET RADIO"; unknown keys are sent unchanged in lowercase.
					String newValue = formatSource(valuelow);
					sb = httpPostRead(setMainSourceCmd.replace(replacePattern, newValue));
				} else if(functionlow.equals("scene")) {
					sb = httpPostRead(setMainSceneCmd.replace(replacePattern, valuelow));
				} else if(functionlow.equals("surround")) {
					// "straight" selects straight mode on its own; any other value is a sound
					// program name and also switches straight off.
					if(valuelow.equals("straight")) {
						sb = httpPostRead(setMainSurroundStraightOnCmd);
					} else {
						// Example: "2chstereo" -> "2ch Stereo"; names with no mapping are sent as
						// given.
						String newValue = formatSurround(valuelow);
						sb = httpPostRead(setMainSurroundCmd.replace(replacePattern, newValue));
					}
				} else if(functionlow.equals("enhancer")) {
					if(valuelow.equals("1")) {
						sb = httpPostRead(setMainEnhancerOnCmd);
					} else if(valuelow.equals("0")) {
						sb = httpPostRead(setMainEnhancerOffCmd);
					}
				}
			} else if(addresslow.equals("z2") || addresslow.equals("z3") || addresslow.equals("z4")) {
				// specially process zones 2-4
				int zoneNr = Integer.parseInt(addresslow.charAt(1) + "") - 2;
				// Maps "z2"/"z3"/"z4" to indexes 0-2 and to the XML element names Zone_2 to
				// Zone_4.
				String zoneStr = replacementZone[zoneNr];
				if(functionlow.equals("power")) {
					if(valuelow.equals("0")) {
						sb = httpPostRead(setZoneNOffCmd.replace(replaceZonePattern, zoneStr));
					} else if(valuelow.equals("1")) {
						sb = httpPostRead(setZoneNOnCmd.replace(replaceZonePattern, zoneStr));
					}
				} else if(functionlow.equals("sleep")) {
					if(valuelow.equals("0") || valuelow.equals("off")) {
						// Each zone command needs the value placeholder and then both zone-tag
						// occurrences replaced.
						sb = httpPostRead(setZoneNSleepCmd.replace(replacePattern, "Off").replace(replaceZonePattern, zoneStr));
					} else {
						sb = httpPostRead(setZoneNSleepCmd.replace(replacePattern, valuelow + " min").replace(replaceZonePattern, zoneStr));							
					}					
				} else if(functionlow.equals("volume")) {
					if(valuelow.equals("on")) {
						sb = httpPostRead(setZoneNMuteOffCmd.replace(replaceZonePattern, zoneStr));
					} else if(valuelow.equals("off")) {
						sb = httpPostRead(setZoneNMuteOnCmd.replace(replaceZonePattern, zoneStr));
					} else if(valuelow.equals("up")) {
						// one percent up, converted to the receiver's scale (-805 to 165)
						int val = zoneVolume[zoneNr] >= 100 ? 165 : ((zoneVolume[zoneNr]+1)*970/100)-805;
						// Same one-percent step as the main zone, using this zone's cached volume.
						sb = httpPostRead(setZoneNVolumeCmd.replace(replacePattern, (val + "")).replace(replaceZonePattern, zoneStr));							
					} else if(valuelow.equals("down")) {
						// one percent down, converted to the receiver's scale (-805 to 165)
						int val = zoneVolume[zoneNr] <= 0 ? -805 : ((zoneVolume[zoneNr]-1)*970/100)-805;
						sb = httpPostRead(setZoneNVolumeCmd.replace(replacePattern, (val + "")).replace(replaceZonePattern, zoneStr));							
					} else {
						// value is a percentage (0-100), scaled to -805 - 165 and rounded to steps of 5
						valuelow = valuelow.replace("%", "");
						int valdB = ((Integer.parseInt(valuelow)*970)/100)-805;
						// Same rounding toward a multiple of 5 as the main zone.
						valdB = valdB-(valdB%5);
						sb = httpPostRead(setZoneNVolumeCmd.replace(replacePattern, (valdB + "")).replace(replaceZonePattern, zoneStr));							
					}
				} else if(functionlow.equals("mute")) {
					if(valuelow.equals("1")) {
						sb = httpPostRead(setZoneNMuteOnCmd.replace(replaceZonePattern, zoneStr));
					} else if(valuelow.equals("0")) {
						sb = httpPostRead(setZoneNMuteOffCmd.replace(replaceZonePattern, zoneStr));
					}
				} else if(functionlow.equals("source")) {
					String newValue = formatSource(valuelow);
					sb = httpPostRead(setZoneNSourceCmd.replace(replacePattern, newValue).replace(replaceZonePattern, zoneStr));
				} else if(functionlow.equals("scene")) {
					sb = httpPostRead(setZoneNSceneCmd.replace(replacePattern, valuelow).replace(replaceZonePattern, zoneStr));
				} 					
			}
			// Reached for both a failed POST and a command that matched no branch.
			if(sb == null) throw new Exception("null response");
			String s = sb.toString().trim();				
			// Success requires the exact PUT reply envelope with return code 0; any other reply
			// counts as an error.
			if(!s.startsWith("<YAMAHA_AV rsp=\"PUT\" RC=\"0\">")) throw new Exception("error response");
		} catch(Exception e) {
			raldabex.errorLog("commandExecutor - Exception in thread [" + serverName + "] - " + e.getLocalizedMessage());					
			// Every failure, whether parsing, transport or receiver error, ends in this log line
			// and a true result.
			return true;
		}
		
		return false;
	}

	// publish system state update
	private void ioWrite(String name, String value) {
		// uiSet reads the cached fields, so callers must set a cached power field before calling
		// ioWrite for it: the GUI branch chosen for ".main.power" or ".zN.power" depends on the
		// new value.
		SystemState.ioWrite(name, value);
		uiSet(name, value);
		// Logs the event only when verbose or event logging is configured.
		if(Configuration.verboseLog || Configuration.eventsLog)		
			raldabex.messageLog("YAMAHARXV67 EVENT: " + name + " = " + value);				
	}

	// fast update GUI state
	private void uiSet(String name, String value) {
		// GUI elements are named by appending suffixes such as ".status", ".icon" or ".name" to
		// the state name; nothing is sent when GUI support is off.
		if(guiSupport) {
			// The connection element is visible only while the receiver is not online.
			if(name.equals(serverName + ".connection")) {
				// connection status
				if(value.equals("online")) {
					SystemState.uiSet(serverName + ".connection", "visible", "false");
				} else {
					SystemState.uiSet(serverName + ".connection", "visible", "true");
				}
			} else if(name.startsWith(serverName + ".system.")) {
				// do primary system power
				if(name.equals(serverName + ".system.power")) {
					// The party control is shown only while the system is powered on.
					if(value.equals("1")) {
						SystemState.uiSet(serverName + ".system.power", "text", "ON");					
						SystemState.uiSet(serverName + ".system.party", "visible", "true");					
						// note: ".icon" added to image to differentiate from text element in GUI.
						SystemState.uiSet(serverName + ".system.power.icon", "img", "on.png");					
					} else {
						SystemState.uiSet(serverName + ".system.power", "text", "OFF");					
						SystemState.uiSet(serverName + ".system.party", "visible", "false");					
						// note: ".icon" added to image to differentiate from text element in GUI.
						SystemState.uiSet(serverName + ".system.power.icon", "img", "off.png");					
					}
				} else if(name.equals(serverName + ".system.party")) {
					if(value.equals("1")) {
						SystemState.uiSet(serverName + ".system.party", "text", "ON");					
					} else {
						SystemState.uiSet(serverName + ".system.party", "text", "OFF");				
					}
				}
			} else if (mainPower == 1 && name.startsWith(serverName + ".main.")) {
				// process main zone events
				if(name.equals(serverName + ".main.volume")) {
					// Example: "45%" sets the slider value to "45" and the status text to "45%".
					value = value.replace("%", "");
					SystemState.uiSet(name, "value", value);
					SystemState.uiSet(name + ".status", "text", value + "%");		
				} else if(name.equals(serverName + ".main.mute")) {
					// Mute "1" sets the slider to "off" and the status to "MUTE"; mute "0"
					// restores both from the cached mainVolume.
					value = value.equals("1") ? "off" : mainVolume + "%";
					SystemState.uiSet(serverName + ".main.volume", "value", value);										
					value = value.equals("off") ? "MUTE" : mainVolume + "%";
					SystemState.uiSet(serverName + ".main.volume.status", "text", value);					
				} else if(name.equals(serverName + ".main.source")) {
					SystemState.uiSet(name, "text", formatSource(value));		
				} else if(name.equals(serverName + ".main.source.name")) {
					SystemState.uiSet(name, "text", formatSource(value));		
				} else if(name.equals(serverName + ".main.sleep")) {
					// Example: "off" shows "OFF" and "30" shows "30 min".
					value = value.equals("off") ? "OFF" : value + " min"; 
					SystemState.uiSet(name, "text", value);		
				} else if(name.equals(serverName + ".main.surround")) {
					SystemState.uiSet(name, "text", formatSurround(value));		
				} else if(name.equals(serverName + ".main.enhancer")) {
					value = value.equals("1") ? "ON" : "OFF"; 
					SystemState.uiSet(name, "text", value);		
				} else if(name.equals(serverName + ".main.power")) {
					// main is on so make visible
					SystemState.uiSet(serverName + ".main.power", "text", "ON");					
					// Main power on also marks the system as ON, because the system power display
					// can lag behind the zone.
					SystemState.uiSet(serverName + ".system.power", "text", "ON");					
					// note: ".icon" added to image to differentiate from text element in GUI.
					SystemState.uiSet(serverName + ".main.power.icon", "img", "on.png");					
					// Reveals every main zone control and restores the slider from the cached
					// volume.
					SystemState.uiSet(serverName + ".main.volume", "value", mainVolume + "%");										
					SystemState.uiSet(serverName + ".main.volume.status", "visible", "true");					
					SystemState.uiSet(serverName + ".main.sleep", "visible", "true");					
					SystemState.uiSet(serverName + ".main.surround", "visible", "true");					
					SystemState.uiSet(serverName + ".main.source", "visible", "true");					
					SystemState.uiSet(serverName + ".main.source.name", "visible", "true");					
					SystemState.uiSet(serverName + ".main.enhancer", "visible", "true");					
				}
			} else if(name.equals(serverName + ".main.power")) {
				// main is off so make invisible
				SystemState.uiSet(serverName + ".main.power", "text", "OFF");					
				// note: ".icon" added to image to differentiate from text element in GUI.
				SystemState.uiSet(serverName + ".main.power.icon", "img", "off.png");					
				// Hides the main zone controls and parks the volume slider at "off".
				SystemState.uiSet(serverName + ".main.volume", "value", "off");										
				SystemState.uiSet(serverName + ".main.volume.status", "visible", "false");					
				SystemState.uiSet(serverName + ".main.sleep", "visible", "false");					
				SystemState.uiSet(serverName + ".main.surround", "visible", "false");					
				SystemState.uiSet(serverName + ".main.source", "visible", "false");					
				SystemState.uiSet(serverName + ".main.source.name", "visible", "false");					
				SystemState.uiSet(serverName + ".main.enhancer", "visible", "false");					
			}
			// This test runs separately from the chain above, so names such as
			// "<server>.z3.volume" are handled here whatever the main zone state is.
			if(name.startsWith(serverName + ".z")) {
				// process zoneX events
				int zoneNr = 0;
				try {
					// The digit right after ".z" is the zone number; a non-digit ends processing.
					zoneNr = Integer.parseInt(name.charAt((serverName + ".z").length()) + "");
				} catch (Exception e) {
					return;
				}
				if(zoneNr < 2 || zoneNr > 4) return;
				// Zones follow the same rules as the main zone, without the surround and enhancer
				// controls.
				if(zonePower[zoneNr-2] == 1) {
					if(name.equals(serverName + ".z" + zoneNr + ".volume")) {
						value = value.replace("%", "");
						SystemState.uiSet(name, "value", value);
						SystemState.uiSet(name + ".status", "text", value + "%");		
					} else if(name.equals(serverName + ".z" + zoneNr + ".mute")) {
						value = value.equals("1") ? "off" :  zoneVolume[zoneNr-2] + "%";
						SystemState.uiSet(serverName + ".z" + zoneNr + ".volume", "value", value);										
						value = value.equals("off") ? "MUTE" :  zoneVolume[zoneNr-2] + "%";
						SystemState.uiSet(serverName + ".z" + zoneNr + ".volume.status", "text", value);					
					} else if(name.equals(serverName + ".z" + zoneNr + ".source")) {
						SystemState.uiSet(name, "text", formatSource(value));		
					} else if(name.equals(serverName + ".z" + zoneNr + ".source.name")) {
						SystemState.uiSet(name, "text", formatSource(value));		
					} else if(name.equals(serverName + ".z" + zoneNr + ".sleep")) {
						value = value.equals("off") ? "OFF" : value + " min"; 
						SystemState.uiSet(name, "text", value);		
					} else if(name.equals(serverName + ".z" + zoneNr + ".power")) {
						// zone is on so make visible
						SystemState.uiSet(serverName + ".z" + zoneNr + ".power", "text", "ON");					
						SystemState.uiSet(serverName + ".system.power", "text", "ON");					
						// note: ".icon" added to image to differentiate from text element in GUI.
						SystemState.uiSet(serverName + ".z" + zoneNr + ".power.icon", "img", "on.png");					
						SystemState.uiSet(serverName + ".z" + zoneNr + ".volume", "value", zoneVolume[zoneNr-2] + "%");										
						SystemState.uiSet(serverName + ".z" + zoneNr + ".volume.status", "visible", "true");					
						SystemState.uiSet(serverName + ".z" + zoneNr + ".sleep", "visible", "true");					
						SystemState.uiSet(serverName + ".z" + zoneNr + ".source", "visible", "true");					
						SystemState.uiSet(serverName + ".z" + zoneNr + ".source.name", "visible", "true");					
					}
				} else {
					// While a zone is off, only its power event is handled; it hides the zone's
					// controls.
					if(name.equals(serverName + ".z" + zoneNr + ".power")) {
						// zone is off so make invisible
						SystemState.uiSet(serverName + ".z" + zoneNr + ".power", "text", "OFF");					
						// note: ".icon" added to image to differentiate from text element in GUI.
						SystemState.uiSet(serverName + ".z" + zoneNr + ".power.icon", "img", "off.png");					
						SystemState.uiSet(serverName + ".z" + zoneNr + ".volume", "value", "off");										
						SystemState.uiSet(serverName + ".z" + zoneNr + ".volume.status", "visible", "false");					
						SystemState.uiSet(serverName + ".z" + zoneNr + ".sleep", "visible", "false");					
						SystemState.uiSet(serverName + ".z" + zoneNr + ".source", "visible", "false");					
						SystemState.uiSet(serverName + ".z" + zoneNr + ".source.name", "visible", "false");					
					}
				}
			}
		}
	}
	
	// write system state only
	private void ioSet(String name, String value) {
		// Prefixes the server name and writes only to system state; the GUI is refreshed when a
		// later poll reads the change back from the receiver.
		SystemState.ioSet(serverName + "." + name, value);
	}
	
	// get IP address from InetSocketAddress class
	private String getIP(InetSocketAddress socket) {
		// InetAddress.toString returns "hostname/address"; the text after the slash is the numeric
		// address, and with no hostname the string begins with the slash.
		String s = socket.getAddress().toString();
		return s.substring(s.indexOf('/') + 1);
	}

	/**
	 * Builds the control URL from the configured address and port on every call and posts the
	 * document as text/xml.
	 */
	private StringBuffer httpPostRead(String data) throws MalformedURLException {
		return util.httpPostRead
			(new URL("http", getIP(serverSocket), serverSocket.getPort(), "/YamahaRemoteControl/ctrl"),
					"text/xml",
					data,
					null, null);
	}

	/**
	 * Returns true for any reply with the GET RC="0" envelope, even one whose content matches no
	 * branch below, and false for null or any other reply.
	 */
	private boolean responseProcessor(StringBuffer data) {
		if(data == null) return false;
		String s = data.toString().trim();				
		if(s.startsWith("<YAMAHA_AV rsp=\"GET\" RC=\"0\">")) {
			// get parameters
			s = substringBetween(s, "<YAMAHA_AV rsp=\"GET\" RC=\"0\">", "</YAMAHA_AV>").trim();
			if(s.startsWith("<Main_Zone>")) {
				HashMap<String,String> prms = new HashMap<String,String>(17);
				// Keys start with "." because the parent is empty, for example
				// ".Main_Zone.Basic_Status.Volume.Mute". The lookups below expect every element
				// they read to be present, because get returns null for a missing key.
				getParameters(s, "", prms);
				// PROCESS MAIN ZONES
				// power
				if(prms.get(".Main_Zone.Basic_Status.Power_Control.Power").equalsIgnoreCase("On")) {
					// Each field is published only when it differs from the cache, so a steady
					// receiver generates no events.
					if(mainPower != 1) {
						mainPower = 1;
						ioWrite(serverName + ".main.power", "1");									
					}
				} else {
					if(mainPower != 0) {
						mainPower = 0;
						ioWrite(serverName + ".main.power", "0");									
					}
				}
				// process the various fields for the main power zone since it is on...
				if(mainPower == 1) {
					// sleep
					if(prms.get(".Main_Zone.Basic_Status.Power_Control.Sleep").equalsIgnoreCase("Off")) {
						// A sleep string other than Off or 30, 60, 90 or 120 min leaves the cached
						// value unchanged.
						if(mainSleep != 0) {
							ioWrite(serverName + ".main.sleep", "off");									
							mainSleep = 0;
						}
					} else if(prms.get(".Main_Zone.Basic_Status.Power_Control.Sleep").equalsIgnoreCase("30 min")) {
						if(mainSleep != 30) {
							ioWrite(serverName + ".main.sleep", "30");									
							mainSleep = 30;
						}
					} else if(prms.get(".Main_Zone.Basic_Status.Power_Control.Sleep").equalsIgnoreCase("60 min")) {
						if(mainSleep != 60) {
							ioWrite(serverName + ".main.sleep", "60");									
							mainSleep = 60;
						}
					} else if(prms.get(".Main_Zone.Basic_Status.Power_Control.Sleep").equalsIgnoreCase("90 min")) {
						if(mainSleep != 90) {
							ioWrite(serverName + ".main.sleep", "90");									
							mainSleep = 90;
						}
					} else if(prms.get(".Main_Zone.Basic_Status.Power_Control.Sleep").equalsIgnoreCase("120 min")) {
						if(mainSleep != 120) {
							ioWrite(serverName + ".main.sleep", "120");									
							mainSleep = 120;
						}
					}
					// volume
					// -805 to 165, scaled to 0-100
					int valInt = Integer.parseInt(prms.get(".Main_Zone.Basic_Status.Volume.Lvl.Val"));
					// Readings outside -805..165 are ignored. Example: -320 gives (485*100)/970 =
					// 50, the same 50 that a "50%" command set; -805 maps to 0 and 165 maps to
					// 100.
					if(valInt >= -805 && valInt <= 165) {
						valInt = ((valInt+805)*100)/970;
						if(valInt != mainVolume)  {
							ioWrite(serverName + ".main.volume", valInt + "%");									
							mainVolume = valInt;
						}
					}
					// mute
					if(prms.get(".Main_Zone.Basic_Status.Volume.Mute").equalsIgnoreCase("On")) {
						if(mainMute != 1) {
							ioWrite(serverName + ".main.mute", "1");									
							mainMute = 1;
						}
					} else {
						if(mainMute != 0) {
							ioWrite(serverName + ".main.mute", "0");									
							mainMute = 0;
						}
					}
					// main input
					String input = prms.get(".Main_Zone.Basic_Status.Input.Input_Sel");
					// Normalized with formatEvent, such as "NET RADIO" -> "netradio", which
					// matches the keys of formatSource, so uiSet can turn it back into the display
					// name.
					input = formatEvent(input);
					if(!mainInput.equals(input)) {
						ioWrite(serverName + ".main.source", input);									
						mainInput = input;
					}
					// input name
					String inputName = prms.get(".Main_Zone.Basic_Status.Input.Current_Input_Sel_Item.Title");
					// The input title is published as the receiver reports it, without
					// normalization.
					if(!mainInputName.equals(inputName)) {
						ioWrite(serverName + ".main.source.name", inputName);									
						mainInputName = inputName;
					}
					// surround straight
					if(prms.get(".Main_Zone.Basic_Status.Surround.Program_Sel.Current.Straight").equalsIgnoreCase("On")) {
						// When straight mode turns on, only "straight" is published; the program
						// is not.
						if(surroundStraight != 1) {
							ioWrite(serverName + ".main.surround", "straight");									
							surroundStraight = 1;
						}
					} else {
						// surround program
						String surroundPrgm = prms.get(".Main_Zone.Basic_Status.Surround.Program_Sel.Current.Sound_Program");
						surroundPrgm = formatEvent(surroundPrgm);
						// Leaving straight mode forces the program to be republished even if it
						// did not change, so that "straight" is replaced in the state.
						if(!surroundProgram.equals(surroundPrgm) || surroundStraight != 0) {
							ioWrite(serverName + ".main.surround", surroundPrgm);									
							surroundProgram = surroundPrgm;								
							surroundStraight = 0;
						}
					}
					// surround enhancer
					if(prms.get(".Main_Zone.Basic_Status.Surround.Program_Sel.Current.Enhancer").equalsIgnoreCase("On")) {
						// Published as "1"/"0", which uiSet shows as ON/OFF.
						if(surroundEnhancer != 1) {
							ioWrite(serverName + ".main.enhancer", "1");									
							surroundEnhancer = 1;
						}
					} else {
						if(surroundEnhancer != 0) {
							ioWrite(serverName + ".main.enhancer", "0");									
							surroundEnhancer = 0;
						}
					}
				}
			} else if(s.startsWith("<Zone_")) {
				// The character after "<Zone_" is the zone number, for example "<Zone_3>" -> 3,
				// stored at index 1.
				int zoneNum = Integer.parseInt(s.charAt(6)+"");
				// The argument is only an initial capacity; the map grows with the number of
				// elements in the reply.
				HashMap<String,String> prms = new HashMap<String,String>(14);
				getParameters(s, "", prms);
				// PROCESS ZoneX Status
				// power
				if(prms.get(".Zone_" + zoneNum + ".Basic_Status.Power_Control.Power").equalsIgnoreCase("On")) {
					if(zonePower[zoneNum-2] != 1) {
						zonePower[zoneNum-2] = 1;
						ioWrite(serverName + ".z" + zoneNum + ".power", "1");									
					}
				} else {
					if(zonePower[zoneNum-2] != 0) {
						zonePower[zoneNum-2] = 0;
						ioWrite(serverName + ".z" + zoneNum + ".power", "0");									
					}
				}
				// process the various fields for the current power zone since it is on...
				if(zonePower[zoneNum-2] == 1) {
					// sleep
					if(prms.get(".Zone_" + zoneNum + ".Basic_Status.Power_Control.Sleep").equalsIgnoreCase("Off")) {
						if(zoneSleep[zoneNum-2] != 0) {
							ioWrite(serverName + ".z" + zoneNum + ".sleep", "off");									
							zoneSleep[zoneNum-2] = 0;
						}
					} else if(prms.get(".Zone_" + zoneNum + ".Basic_Status.Power_Control.Sleep").equalsIgnoreCase("30 min")) {
						if(zoneSleep[zoneNum-2] != 30) {
							ioWrite(serverName + ".z" + zoneNum + ".sleep", "30");									
							zoneSleep[zoneNum-2] = 30;
						}
					} else if(prms.get(".Zone_" + zoneNum + ".Basic_Status.Power_Control.Sleep").equalsIgnoreCase("60 min")) {
						if(zoneSleep[zoneNum-2] != 60) {
							ioWrite(serverName + ".z" + zoneNum + ".sleep", "60");									
							zoneSleep[zoneNum-2] = 60;
						}
					} else if(prms.get(".Zone_" + zoneNum + ".Basic_Status.Power_Control.Sleep").equalsIgnoreCase("90 min")) {
						if(zoneSleep[zoneNum-2] != 90) {
							ioWrite(serverName + ".z" + zoneNum + ".sleep", "90");									
							zoneSleep[zoneNum-2] = 90;
						}
					} else if(prms.get(".Zone_" + zoneNum + ".Basic_Status.Power_Control.Sleep").equalsIgnoreCase("120 min")) {
						if(zoneSleep[zoneNum-2] != 120) {
							ioWrite(serverName + ".z" + zoneNum + ".sleep", "120");									
							zoneSleep[zoneNum-2] = 120;
						}
					}
					// volume
					// -805 to 165, scaled to 0-100
					int valInt = Integer.parseInt(prms.get(".Zone_" + zoneNum + ".Basic_Status.Volume.Lvl.Val"));
					if(valInt >= -805 && valInt <= 165) {
						valInt = ((valInt+805)*100)/970;
						if(valInt != zoneVolume[zoneNum-2])  {
							ioWrite(serverName + ".z" + zoneNum + ".volume", valInt + "%");									
							zoneVolume[zoneNum-2] = valInt;
						}
					}
					// mute
					if(prms.get(".Zone_" + zoneNum + ".Basic_Status.Volume.Mute").equalsIgnoreCase("On")) {
						if(zoneMute[zoneNum-2] != 1) {
							ioWrite(serverName + ".z" + zoneNum + ".mute", "1");									
							zoneMute[zoneNum-2] = 1;
						}
					} else {
						if(zoneMute[zoneNum-2] != 0) {
							ioWrite(serverName + ".z" + zoneNum + ".mute", "0");									
							zoneMute[zoneNum-2] = 0;
						}
					}
					// zone input
					String input = prms.get(".Zone_" + zoneNum + ".Basic_Status.Input.Input_Sel");
					input = formatEvent(input);
					if(!zoneInput[zoneNum-2].equals(input)) {
						ioWrite(serverName + ".z" + zoneNum + ".source", input);									
						zoneInput[zoneNum-2] = input;
					}
					// input name
					String inputName = prms.get(".Zone_" + zoneNum + ".Basic_Status.Input.Current_Input_Sel_Item.Title");
					if(!zoneInputName[zoneNum-2].equals(inputName)) {
						ioWrite(serverName + ".z" + zoneNum + ".source.name", inputName);									
						zoneInputName[zoneNum-2] = inputName;
					}
				}								
			} else if(s.startsWith("<System>")) {
				// System replies hold either Power_Control or Party_Mode and are unwrapped one tag
				// at a time.
				s = substringBetween(s, "<System>", "</System>").trim();
				if(s.startsWith("<Power_Control>")) {
					s = substringBetween(s, "<Power_Control>", "</Power_Control>").trim();
					s = substringBetween(s, "<Power>", "</Power>").trim();
					// When the system is not on, the zones are not polled, so their power is
					// forced to 0 here; zones 3 and 4 are cleared only when model is 20 or 30,
					// which means detection has confirmed zone 3 and, for model 30, zone 4.
					if(s.equalsIgnoreCase("On")) {
						if(systemOn != 1) {
							systemOn = 1;							
							ioWrite(serverName + ".system.power", "1");		
						}
					} else {
						if(systemOn != 0) {
							systemOn = 0;							
							ioWrite(serverName + ".system.power", "0");		
						}
						if(mainPower != 0) {
							mainPower = 0;
							ioWrite(serverName + ".main.power", "0");
						}
						if(zonePower[0] != 0) {
							zonePower[0] = 0;
							ioWrite(serverName + ".z2.power", "0");	
						}
						if(model == 20 || model == 30) {
							if(zonePower[1] != 0) {
								zonePower[1] = 0;
								ioWrite(serverName + ".z3.power", "0");	
							}
							if(model == 30) {
								if(zonePower[2] != 0) {
									zonePower[2] = 0;
									ioWrite(serverName + ".z4.power", "0");		
								}
							}
						}
					}
				} else if(s.startsWith("<Party_Mode>")) {
					// Only the Mode element is read; the Target_Zone reply falls through and
					// changes nothing.
					s = substringBetween(s, "<Party_Mode>", "</Party_Mode>").trim();
					if(s.startsWith("<Mode>")) {
						s = substringBetween(s, "<Mode>", "</Mode>").trim();
						if(s.equalsIgnoreCase("On")) {
							if(party != 1) {
								ioWrite(serverName + ".system.party", "1");
								party = 1;
							}
						} else {
							if(party != 0) {
								ioWrite(serverName + ".system.party", "0");							
								party = 0;
							}
						}
					}
				}
			}
			// Returned for every successful GET reply, whether or not its content was recognized.
			return true;
		}
		return false;
	}
	
	private String substringBetween(String s, String start, String end) {
		// Uses the first occurrence of each marker. Example: ("<a>x</a>", "<a>", "</a>") gives
		// "x"; if the end marker is missing or comes before the start, substring throws.
		int startIdx = s.indexOf(start) + start.length();
		int endIdx = s.indexOf(end);
		return s.substring(startIdx, endIdx);
	}
	
	// flattens nested XML elements into dotted keys, e.g. ".Main_Zone.Basic_Status.Volume.Mute"
	private void getParameters(String cmd, String parent, HashMap<String, String> prms) {
		// Flattens nested elements recursively: "<A><B>1</B><C>x</C></A>" with an empty parent
		// yields ".A.B" = "1" and ".A.C" = "x". Elements must have no attributes and no
		// self-closing form, because the tag name is everything between the first '<' and the
		// first '>'.
		cmd = cmd.trim();
		if(!cmd.startsWith("<")) {
			// no fields present, param value
			prms.put(parent, cmd);
		} else {
			do {
				String nextField = substringBetween(cmd, "<", ">");
				String innerBlock = substringBetween(cmd, "<" + nextField + ">", "</" + nextField + ">");
				getParameters(innerBlock, parent + "." + nextField, prms);
				// Removes the element just handled from the front of the text; the loop ends when
				// the sibling elements have been consumed exactly.
				cmd = cmd.substring(("<" + nextField + ">" + innerBlock + "</" + nextField + ">").length());
			} while(!cmd.equals(""));
		}
	}
	
	/**
	 * Turns a case-insensitive source key into the receiver's input name; the same mapping serves
	 * commands and GUI text, and unknown names are returned unchanged.
	 */
	private String formatSource(String source) {
		if(source.equalsIgnoreCase("av1"))
			return "AV1";
		if(source.equalsIgnoreCase("av2"))
			return "AV2";
		if(source.equalsIgnoreCase("av3"))
			return "AV3";
		if(source.equalsIgnoreCase("av4"))
			return "AV4";
		if(source.equalsIgnoreCase("av5"))
			return "AV5";
		if(source.equalsIgnoreCase("av6"))
			return "AV6";
		if(source.equalsIgnoreCase("av7"))
			return "AV7";
		if(source.equalsIgnoreCase("tuner"))
			return "TUNER";
		if(source.equalsIgnoreCase("phono"))
			return "PHONO";
		if(source.equalsIgnoreCase("vaux"))
			return "V-AUX";
		if(source.equalsIgnoreCase("multich"))
			return "MULTI CH";
		if(source.equalsIgnoreCase("ipod"))
			return "iPod";
		if(source.equalsIgnoreCase("pc"))
			return "PC";
		if(source.equalsIgnoreCase("netradio"))
			return "NET RADIO";
		if(source.equalsIgnoreCase("usb"))
			return "USB";
		if(source.equalsIgnoreCase("audio1"))
			return "AUDIO1";
		if(source.equalsIgnoreCase("audio2"))
			return "AUDIO2";
		if(source.equalsIgnoreCase("audio3"))
			return "AUDIO3";
		if(source.equalsIgnoreCase("audio4"))
			return "AUDIO4";
		return source;
	}
	
	/**
	 * Turns a case-insensitive program key, the form produced by formatEvent, into the program's
	 * display name; unknown keys are returned unchanged.
	 */
	private String formatSurround(String mode) {
		if(mode.equalsIgnoreCase("hallinmunich"))
			return "Hall in Munich";
		if(mode.equalsIgnoreCase("hallinvienna"))
			return "Hall in Vienna";
		if(mode.equalsIgnoreCase("chamber"))
			return "Chamber";
		if(mode.equalsIgnoreCase("cellarclub"))
			return "Cellar Club";
		if(mode.equalsIgnoreCase("theroxytheatre"))
			return "The Roxy Theatre";
		if(mode.equalsIgnoreCase("thebottomline"))
			return "The Bottom Line";
		if(mode.equalsIgnoreCase("sports"))
			return "Sports";
		if(mode.equalsIgnoreCase("actiongame"))
			return "Action Game";
		if(mode.equalsIgnoreCase("roleplayinggame"))
			return "Roleplaying Game";
		if(mode.equalsIgnoreCase("musicvideo"))
			return "Music Video";
		if(mode.equalsIgnoreCase("standard"))
			return "Standard";
		if(mode.equalsIgnoreCase("spectacle"))
			return "Spectacle";
		if(mode.equalsIgnoreCase("scifi"))
			return "Sci-Fi";
		if(mode.equalsIgnoreCase("adventure"))
			return "Adventure";
		if(mode.equalsIgnoreCase("drama"))
			return "Drama";
		if(mode.equalsIgnoreCase("monomovie"))
			return "Mono Movie";
		if(mode.equalsIgnoreCase("2chstereo"))
			return "2ch Stereo";
		if(mode.equalsIgnoreCase("7chstereo"))
			return "7ch Stereo";
		if(mode.equalsIgnoreCase("surrounddecoder"))
			return "Surround Decoder";
		return mode;
	}
	
	/**
	 * Builds the event form of a receiver name by lowercasing it and removing spaces and hyphens,
	 * for example "Hall in Munich" -> "hallinmunich" and "V-AUX" -> "vaux"; both patterns are
	 * plain characters, so replaceAll acts as a literal replace.
	 */
	private String formatEvent(String mode) {
		mode = mode.toLowerCase();
		mode = mode.replaceAll(" ", "");
		mode = mode.replaceAll("-", "");
		return mode;
	}
	
	
}
