/*
 * Decodes one monitor frame in the constructor and exposes the result through six getters. The
 * prefix (*0*, *15*, *1*, *2*, *9*, *25*, *5*, *4*, *#4*) picks the branch that fills function,
 * action, device or the zone fields. Device and zone numbers are made global by adding a
 * per-server or per-interface offset scaled by a multiplier that depends on
 * Configuration.openServersAddressAdvanced. A frame not ending in "##", an unknown prefix or a
 * parse error leaves the untouched fields at UNDEF, so callers should check getFunction before
 * reading anything else.
 */
package com.raldabex;

/* Converts an OpenServer monitor frame into function, action, device and zone values. */

class OpenMonitorParser {
	// Function Values
	public final static int UNDEF = -1;			// Undefined
	public final static int CEN = 15;			// CEN Events
	public final static int SCENE = 0;			// Scenes
	public final static int LIGHT = 1;			// Lights
	public final static int AUTOM = 2;			// Automation
	public final static int POWER = 3;			// Power Actuator
	public final static int TEMP = 4;			// Temperature Controls
	public final static int SECURITY = 5;		// Security Controls
	public final static int AUX = 9;			// Auxiliary

	// Action Values
	public final static int TOGGLE = -2;		// Toggle
	public final static int OFF = 0;			// Off
	public final static int ON = 1;				// On
	public final static int UP = 1;				// Up (Lights/Automation)
	public final static int DOWN = 2;			// Down (Lights/Automation)

	// TEMP ZoneDatapoint Values
	public final static int ZONE_TEMP = 0;
	public final static int ZONE_SETPOINTOFF = 1;
	public final static int ZONE_SETPOINT = 2;
	public final static int ZONE_MODE = 3;
	public final static int ZONE_SETTINGS = 4;

	// CU Mode Values
	public final static int CU_OFF = 10;
	public final static int CU_PROTECTION = 2;
	public final static int CU_MANUAL = 3;
	public final static int CU_HOLIDAY = 4;
	public final static int CU_STANDARD = 5;
	public final static int CU_VACATION = 6;
	public final static int CU_SCENARIO = 7;

	// Security Datapoints
	public final static int SEC_STATUS = 0;
	public final static int SEC_MODE = 1;
	public final static int SEC_BATTERY = 2;
	public final static int SEC_POWER = 3;
	public final static int SEC_DELAY = 4;
	public final static int SEC_SILENT = 5;
	public final static int SEC_ZONES = 11;			
	public final static int SEC_ALARM_MASTER = 15;	
	public final static int SEC_ALARM_TAMPER = 16;	
	public final static int SEC_ALARM_PANIC = 17;	
	public final static int SEC_ALARM_AUX = 12;		

	/**
	 * All six results start at UNDEF and are set only by the constructor; any field a branch does
	 * not reach keeps -1.
	 */
	private int function = UNDEF;
	private int action = UNDEF;
	private int device = UNDEF;
	private int zonedatapoint = UNDEF;
	private int zonevalue = UNDEF;
	private int zone = UNDEF;

	public OpenMonitorParser(final int server, final String openmessage) {
		// mul scales single-device and zone offsets and smul scales group and AUX offsets. Both
		// are 10000 in advanced addressing; otherwise they are 100 and 10.
		int mul;
		int smul;
		if (Configuration.openServersAddressAdvanced == true) {
			mul = 10000;
			smul = 10000;
		} else {
			mul = 100;
			smul = 10;
		}

		try {
			// Without the "##" terminator nothing is parsed, and every getter returns UNDEF.
			if (openmessage.endsWith("##") != true) return;

			// SCENE EVENT
			//===================================================================================================================
			if (openmessage.startsWith("*0*")) {
				final int pos = openmessage.indexOf('*',3);
				// Keeps the action field to at most two digits before the next '*'. If no '*'
				// follows, pos is -1, and the substring throws into the catch.
				if (pos < 6) {
					final int action = Integer.parseInt(openmessage.substring(3,pos));
					if (action > 0 && action < 33) {
						final String remainder = openmessage.substring(pos + 1,openmessage.length() - 2);
						final int pos4 = remainder.indexOf("#4#");
						// pos4 > 0 means the device part is followed by "#4#" and an interface
						// number. That number is looked up in the per-server openServersXi list,
						// and its index picks the base in openServersXs; an unknown interface
						// gives scs -1, and nothing is set.
						if (pos4 > 0) {
							final String where = remainder.substring(pos4 + 3);
							final int scs = Configuration.openServersXi.elementAt(server).
							indexOf(Integer.valueOf(Integer.parseInt(where)));
							if (scs >= 0) {
								final String devicestr = remainder.substring(0,pos4);
								final int len = devicestr.length();
								// Plain addressing takes exactly two digits and advanced takes
								// four. Example without advanced: "23" with base 1 gives 23 +
								// 1*100 = 123. With advanced, "0312" and base 2 give 312 + 20000 =
								// 20312.
								if ((len == 2 && !Configuration.openServersAddressAdvanced) || (len == 4 && Configuration.openServersAddressAdvanced)) {
									function = OpenMonitorParser.SCENE;
									this.action = action;
									device = Integer.parseInt(devicestr) + (
											Configuration.openServersXs.elementAt(server).elementAt(scs).intValue() * mul);
								} else if (len == 2 && Configuration.openServersAddressAdvanced) {
									function = OpenMonitorParser.SCENE;
									this.action = action;
									device = (devicestr.charAt(0) - '0') * 100 + (devicestr.charAt(1) - '0') + (
											Configuration.openServersXs.elementAt(server).elementAt(scs).intValue() * mul);
								}
							}
						} else {
							// Without "#4#" the whole remainder is the device, and element 0 of
							// the server's openServersXs list supplies the base.
							final String devicestr = remainder;
							final int len = devicestr.length();
							if ((len == 2 && !Configuration.openServersAddressAdvanced) || (len == 4 && Configuration.openServersAddressAdvanced)) {
								function = OpenMonitorParser.SCENE;
								this.action = action;
								device = Integer.parseInt(devicestr) + (
										Configuration.openServersXs.elementAt(server).elementAt(0).intValue() * mul);
							} else if (len == 2 && Configuration.openServersAddressAdvanced) {
								function = OpenMonitorParser.SCENE;
								this.action = action;
								device = (devicestr.charAt(0) - '0') * 100 + (devicestr.charAt(1) - '0') + (
										Configuration.openServersXs.elementAt(server).elementAt(0).intValue() * mul);
							}
						}
					}
				}
			}

			// CEN EVENT
			//===================================================================================================================
			else if (openmessage.startsWith("*15*")) {
				final int pos = openmessage.indexOf('*',4);
				final int action = Integer.parseInt(openmessage.substring(4,pos));
				// CEN frames take actions 1 to 99, allow any action length, and otherwise decode
				// the device exactly like the scene branch.
				if (action > 0 && action < 100) {
					final String remainder = openmessage.substring(pos + 1,openmessage.length() - 2);
					final int pos4 = remainder.indexOf("#4#");
					if (pos4 > 0) {
						final String where = remainder.substring(pos4 + 3);
						final int scs = Configuration.openServersXi.elementAt(server).
						indexOf(Integer.valueOf(Integer.parseInt(where)));
						if (scs >= 0) {
							final String devicestr = remainder.substring(0,pos4);
							final int len = devicestr.length();
							if ((len == 2 && !Configuration.openServersAddressAdvanced) || (len == 4 && Configuration.openServersAddressAdvanced)) {
								function = OpenMonitorParser.CEN;
								this.action = action;
								device = Integer.parseInt(devicestr) + (
										Configuration.openServersXs.elementAt(server).elementAt(scs).intValue() * mul);
							} else if (len == 2 && Configuration.openServersAddressAdvanced) {
								function = OpenMonitorParser.CEN;
								this.action = action;
								device = (devicestr.charAt(0) - '0') * 100 + (devicestr.charAt(1) - '0') + (
										Configuration.openServersXs.elementAt(server).elementAt(scs).intValue() * mul);
							}
						}
					} else {
						final String devicestr = remainder;
						final int len = devicestr.length();
						if ((len == 2 && !Configuration.openServersAddressAdvanced) || (len == 4 && Configuration.openServersAddressAdvanced)) {
							function = OpenMonitorParser.CEN;
							this.action = action;
							device = Integer.parseInt(devicestr) + (
									Configuration.openServersXs.elementAt(server).elementAt(0).intValue() * mul);
						} else if (len == 2 && Configuration.openServersAddressAdvanced) {
							function = OpenMonitorParser.CEN;
							this.action = action;
							device = (devicestr.charAt(0) - '0') * 100 + (devicestr.charAt(1) - '0') + (
									Configuration.openServersXs.elementAt(server).elementAt(0).intValue() * mul);
						}
					}
				}
			}

			// LIGHTS EVENT
			//===================================================================================================================
			else if (openmessage.startsWith("*1*")) {
				final int pos = openmessage.indexOf('*',3);
				final String actionStr = openmessage.substring(3,pos);
				final int pos2 = actionStr.indexOf('#');
				// Only the part of the action before a '#' is kept. The field is set before the
				// range check, so an out-of-range action stays readable while function stays
				// UNDEF.
				if (pos2 > 0) action = Integer.parseInt(actionStr.substring(0,pos2));
				else action = Integer.parseInt(actionStr);

				// Only actions up to 10 or exactly 19 are decoded; any other value leaves device
				// and function unset.
				if (action <= 10 || action == 19) {
					boolean group = false;
					String remainder;
					// A '#' right after the action marks a group address. It is stripped and sets
					// group, so the number is decoded as a group below.
					if (openmessage.charAt(pos + 1) == '#') {
						remainder = openmessage.substring(pos + 2,openmessage.length() - 2);
						group = true;
					} else remainder = openmessage.substring(pos + 1,openmessage.length() - 2);
					final int pos4 = remainder.indexOf("#4#");
					if (pos4 > 0) {
						final String where = remainder.substring(pos4 + 3);
						final int scs = Configuration.openServersXi.elementAt(server).
						indexOf(Integer.valueOf(Integer.parseInt(where)));
						if (scs >= 0) {
							final String devicestr = remainder.substring(0,pos4);
							int len = devicestr.length();
							// A group must be one digit and is returned negated with the smul
							// offset. Example without advanced: "#5" with base 1 gives -(5 + 1*10)
							// = -15.
							if (group) {
								if (len == 1) {
									function = OpenMonitorParser.LIGHT;
									device = -(Integer.parseInt(devicestr) + (
											Configuration.openServersXs.elementAt(server).elementAt(scs).intValue() * smul));
								}
							} else if ((len == 2 && !Configuration.openServersAddressAdvanced) || (len == 4 && Configuration.openServersAddressAdvanced)) {
								function = OpenMonitorParser.LIGHT;
								device = Integer.parseInt(devicestr) + (
										Configuration.openServersXs.elementAt(server).elementAt(scs).intValue() * mul);
							} else if (len == 2 && Configuration.openServersAddressAdvanced) {
								function = OpenMonitorParser.LIGHT;
								device = (devicestr.charAt(0) - '0') * 100 + (devicestr.charAt(1) - '0') + (
										Configuration.openServersXs.elementAt(server).elementAt(scs).intValue() * mul);
							}
						}
					} else {
						final String devicestr = remainder;
						int len = devicestr.length();
						if (group) {
							if (len == 1) {
								function = OpenMonitorParser.LIGHT;
								device = -(Integer.parseInt(devicestr) + (
										Configuration.openServersXs.elementAt(server).elementAt(0).intValue() * smul));
							}
						} else if ((len == 2 && !Configuration.openServersAddressAdvanced) || (len == 4 && Configuration.openServersAddressAdvanced)) {
							function = OpenMonitorParser.LIGHT;
							device = Integer.parseInt(devicestr) + (
									Configuration.openServersXs.elementAt(server).elementAt(0).intValue() * mul);
						} else if (len == 2 && Configuration.openServersAddressAdvanced) {
							function = OpenMonitorParser.LIGHT;
							device = (devicestr.charAt(0) - '0') * 100 + (devicestr.charAt(1) - '0') + (
									Configuration.openServersXs.elementAt(server).elementAt(0).intValue() * mul);
						}
					}
				}
			}
			// AUTOMATION EVENT
			//===================================================================================================================
			else if (openmessage.startsWith("*2*")) {
				final int pos = openmessage.indexOf('*',3);
				// Automation has no action range check, so any integer is stored. The address
				// rules (group, two or four digits, "#4#" interface) match the lights branch.
				action = Integer.parseInt(openmessage.substring(3,pos));
				boolean group = false;
				String remainder;
				if (openmessage.charAt(pos + 1) == '#') {
					remainder = openmessage.substring(pos + 2,openmessage.length() - 2);
					group = true;
				} else remainder = openmessage.substring(pos + 1,openmessage.length() - 2);
				final int pos4 = remainder.indexOf("#4#");
				if (pos4 > 0) {
					final String where = remainder.substring(pos4 + 3);
					final int scs = Configuration.openServersXi.elementAt(server).
					indexOf(Integer.valueOf(Integer.parseInt(where)));
					if (scs >= 0) {
						final String devicestr = remainder.substring(0,pos4);
						int len = devicestr.length();
						if (group) {
							if (len == 1) {
								function = OpenMonitorParser.AUTOM;
								device = -(Integer.parseInt(devicestr) + (
										Configuration.openServersXs.elementAt(server).elementAt(scs).intValue() * smul));
							}
						} else if ((len == 2 && !Configuration.openServersAddressAdvanced) || (len == 4 && Configuration.openServersAddressAdvanced)) {
							function = OpenMonitorParser.AUTOM;
							device = Integer.parseInt(devicestr) + (
									Configuration.openServersXs.elementAt(server).elementAt(scs).intValue() * mul);
						} else if (len == 2 && Configuration.openServersAddressAdvanced) {
							function = OpenMonitorParser.AUTOM;
							device = (devicestr.charAt(0) - '0') * 100 + (devicestr.charAt(1) - '0') + (
									Configuration.openServersXs.elementAt(server).elementAt(scs).intValue() * mul);
						}
					}
				} else {
					final String devicestr = remainder;
					int len = devicestr.length();
					if (group) {
						if (len == 1) {
							function = OpenMonitorParser.AUTOM;
							device = -(Integer.parseInt(remainder) + (
									Configuration.openServersXs.elementAt(server).elementAt(0).intValue() * smul));
						}
					} else if ((len == 2 && !Configuration.openServersAddressAdvanced) || (len == 4 && Configuration.openServersAddressAdvanced)) {
						function = OpenMonitorParser.AUTOM;
						device = Integer.parseInt(devicestr) + (
								Configuration.openServersXs.elementAt(server).elementAt(0).intValue() * mul);
					} else if (len == 2 && Configuration.openServersAddressAdvanced) {
						function = OpenMonitorParser.AUTOM;
						device = (devicestr.charAt(0) - '0') * 100 + (devicestr.charAt(1) - '0') + (
								Configuration.openServersXs.elementAt(server).elementAt(0).intValue() * mul);
					}
				}
			}
			// AUX EVENT
			//===================================================================================================================
			else if (openmessage.startsWith("*9*")) {
				final int pos = openmessage.indexOf('*',3);
				function = OpenMonitorParser.AUX;
				action = Integer.parseInt(openmessage.substring(3,pos));
				// The AUX offset uses the server index itself, not an openServersXs base. Example
				// without advanced: device "3" on server 2 gives 3 + 2*10 = 23.
				device = Integer.parseInt(openmessage.substring(pos + 1,openmessage.length() - 2)) + (server * smul);
			}

			// AUX EVENT reported as *25* messages (advanced addressing only)
			else if (Configuration.openServersAddressAdvanced && openmessage.startsWith("*25*")) {
				final int pos = openmessage.indexOf('*',4);
				final String what = openmessage.substring(4,pos);
				final String where = openmessage.substring(pos + 1,openmessage.length() - 2);

				// Only the four listed what values with a where starting with '3' are decoded. The
				// leading '3' is dropped from where before the server offset is added.
				if ((what.equals("31#1") || what.equals("31#0") ||
						what.equals("32#1") || what.equals("32#0")) && where.startsWith("3")) {
					function = OpenMonitorParser.AUX;
					// charAt(1) is the second digit of the first number, so "31#..." gives action
					// 1 and "32#..." gives action 0, whatever follows the '#'.
					action = what.charAt(1) == '1' ? 1 : 0;
					device = Integer.parseInt(where.substring(1)) + (server * smul);
				}
			}

			// SECURITY EVENT
			//===================================================================================================================
			else if (openmessage.startsWith("*5*")) {
				final int pos = openmessage.indexOf('*',3);
				function = OpenMonitorParser.SECURITY;
				// Every security frame sets function to SECURITY. Codes not listed (such as 2, 3
				// or 14) leave the zone fields at UNDEF.
				switch (Integer.parseInt(openmessage.substring(3,pos))) {
				case 0: zone = UNDEF; zonedatapoint = OpenMonitorParser.SEC_STATUS; zonevalue = 0; break;
				case 1: zone = UNDEF; zonedatapoint = OpenMonitorParser.SEC_STATUS; zonevalue = 1; break;
				case 4: zone = UNDEF; zonedatapoint = OpenMonitorParser.SEC_BATTERY; zonevalue = 2; break;
				case 5: zone = UNDEF; zonedatapoint = OpenMonitorParser.SEC_BATTERY; zonevalue = 0; break;
				case 6: zone = UNDEF; zonedatapoint = OpenMonitorParser.SEC_POWER; zonevalue = 1; break;
				case 7: zone = UNDEF; zonedatapoint = OpenMonitorParser.SEC_POWER; zonevalue = 0; break;
				case 8: zone = UNDEF; zonedatapoint = OpenMonitorParser.SEC_MODE; zonevalue = 1; break;
				case 9: zone = UNDEF; zonedatapoint = OpenMonitorParser.SEC_MODE; zonevalue = 0; break;
				case 10: zone = UNDEF; zonedatapoint = OpenMonitorParser.SEC_BATTERY; zonevalue = 1; break;
				// The zone is the single character at index 7. For "*5*11*#3##" that character is
				// '3', so zone is 3, with no server offset.
				case 11: zone = Integer.parseInt(openmessage.substring(7,8)); zonedatapoint = OpenMonitorParser.SEC_ZONES; zonevalue = 1; break;
				case 12: case 31: zone = Integer.parseInt(openmessage.substring(7,8)); zonedatapoint = OpenMonitorParser.SEC_ALARM_AUX; zonevalue = 1; break;
				case 13: zone = Integer.parseInt(openmessage.substring(7,8)); zonedatapoint = OpenMonitorParser.SEC_ALARM_AUX; zonevalue = 0; break;
				case 15: zone = Integer.parseInt(openmessage.substring(7,8)); zonedatapoint = OpenMonitorParser.SEC_ALARM_MASTER; zonevalue = 1; break;
				case 16: zone = Integer.parseInt(openmessage.substring(7,8)); zonedatapoint = OpenMonitorParser.SEC_ALARM_TAMPER; zonevalue = 1; break;
				case 17: zone = Integer.parseInt(openmessage.substring(7,8)); zonedatapoint = OpenMonitorParser.SEC_ALARM_PANIC; zonevalue = 1; break;
				case 18: zone = Integer.parseInt(openmessage.substring(7,8)); zonedatapoint = OpenMonitorParser.SEC_ZONES; zonevalue = 0; break;
				}
			}

			// TEMPERATURE EVENT
			//===================================================================================================================
			else if (openmessage.startsWith("*4*")) {
				// A frame with "*#" but no "*#0" after index 3 is a per-zone mode report. For
				// "*4*1*#5##", value is 1 and zone is 5 plus server*mul.
				if (openmessage.indexOf("*#0",3) == -1 && openmessage.indexOf("*#") > 0) {
					final int pos = openmessage.indexOf("*#",3);
					zonevalue = Integer.parseInt(openmessage.substring(3,pos));
					zone = Integer.parseInt(openmessage.substring(pos + 2,openmessage.length() - 2)) + (server * mul);
					zonedatapoint = OpenMonitorParser.ZONE_MODE;
					function = OpenMonitorParser.TEMP;
				} else {
					// Dropping the last five characters leaves the middle code. For "*4*103*#0##"
					// this gives "103". All zone-0 reports set zone 0 and have no server offset.
					final String remainder = openmessage.substring(3,openmessage.length() - 5);
					if (remainder.equals("103")) {
						zone = 0;
						function = OpenMonitorParser.TEMP;
						zonedatapoint = 10;
						zonevalue = -1;
					} else if (remainder.equals("203")) {
						zone = 0;
						function = OpenMonitorParser.TEMP;
						zonedatapoint = -10;
						zonevalue = -1;
					} else if (remainder.equals("102")) {
						zone = 0;
						function = OpenMonitorParser.TEMP;
						zonedatapoint = OpenMonitorParser.ZONE_SETPOINT;
						zonevalue = -1;
					} else if (remainder.equals("202")) {
						zone = 0;
						function = OpenMonitorParser.TEMP;
						zonedatapoint = -OpenMonitorParser.ZONE_SETPOINT;
						zonevalue = -1;
					} else if (remainder.startsWith("110#")) {
						zone = 0;
						function = OpenMonitorParser.TEMP;
						zonedatapoint = OpenMonitorParser.ZONE_MODE;
						zonevalue = Integer.parseInt(remainder.substring(4));
					} else if (remainder.startsWith("210#")) {
						zone = 0;
						function = OpenMonitorParser.TEMP;
						zonedatapoint = -OpenMonitorParser.ZONE_MODE;
						zonevalue = Integer.parseInt(remainder.substring(4));
					} else if (remainder.startsWith("115#")) {
						zone = 0;
						function = OpenMonitorParser.TEMP;
						zonedatapoint = OpenMonitorParser.ZONE_SETTINGS;
						zonevalue = -1;
					} else if (remainder.startsWith("215#")) {
						zone = 0;
						function = OpenMonitorParser.TEMP;
						zonedatapoint = -OpenMonitorParser.ZONE_SETTINGS;
						zonevalue = -1;
					} else if (remainder.startsWith("110")) {
						zone = 0;
						function = OpenMonitorParser.TEMP;
						zonedatapoint = 5;
						zonevalue = Integer.parseInt(remainder.substring(3));
					} else if (remainder.startsWith("210")) {
						zone = 0;
						function = OpenMonitorParser.TEMP;
						zonedatapoint = -5;
						zonevalue = Integer.parseInt(remainder.substring(3));
					} else if (remainder.startsWith("13") && remainder.length() == 5) {
						zone = 0;
						function = OpenMonitorParser.TEMP;
						zonedatapoint = 6;
						zonevalue = Integer.parseInt(remainder.substring(2)) - 1;
					} else if (remainder.startsWith("23") && remainder.length() == 5) {
						zone = 0;
						function = OpenMonitorParser.TEMP;
						zonedatapoint = -6;
						zonevalue = Integer.parseInt(remainder.substring(2));
					} else if (remainder.startsWith("12") && remainder.length() == 4) {
						zone = 0;
						function = OpenMonitorParser.TEMP;
						zonedatapoint = 7;
						zonevalue = Integer.parseInt(remainder.substring(2));
					} else if (remainder.startsWith("22") && remainder.length() == 4) {
						zone = 0;
						function = OpenMonitorParser.TEMP;
						zonedatapoint = -7;
						zonevalue = Integer.parseInt(remainder.substring(2));
					}
				}
			}

			// SET TEMPERATURE EVENT
			//===================================================================================================================
			else if (openmessage.startsWith("*#4*")) {
				int pos;
				// Each datapoint marker is searched from index 5, and the first match in this
				// order wins. The zone is the text between "*#4*" and the marker.
				if ((pos = openmessage.indexOf("*0*",5)) > 0) {
					zone = Integer.parseInt(openmessage.substring(4,pos));
					// Zones of 100 or more are not offset and set no function. The raw number
					// stays in zone while function stays UNDEF.
					if (zone < 100) {
						zone += server * mul;
						// For "*#4*5*0*0215##" the value is "0215", which gives 215 with
						// ZONE_TEMP.
						zonevalue = Integer.parseInt(openmessage.substring(pos + 3,openmessage.length() - 2));
						zonedatapoint = OpenMonitorParser.ZONE_TEMP;
						function = OpenMonitorParser.TEMP;
					}
				} else if ((pos = openmessage.indexOf("*12*",5)) > 0) {
					zone = Integer.parseInt(openmessage.substring(4,pos));
					if (zone < 100) {
						zone += server * mul;
						// Here the value ends four characters before the end. For
						// "*#4*5*12*0215*3##" this cuts off "*3##" and gives 215, stored with
						// datapoint ZONE_TEMP + 1.
						zonevalue = Integer.parseInt(openmessage.substring(pos + 4,openmessage.length() - 4));
						zonedatapoint = OpenMonitorParser.ZONE_TEMP + 1;
						function = OpenMonitorParser.TEMP;
					}
				} else if ((pos = openmessage.indexOf("*13*",5)) > 0) {
					zone = Integer.parseInt(openmessage.substring(4,pos));
					if (zone < 100) {
						zone += server * mul;
						zonevalue = Integer.parseInt(openmessage.substring(pos + 4,openmessage.length() - 2));
						zonedatapoint = OpenMonitorParser.ZONE_SETTINGS;
						function = OpenMonitorParser.TEMP;
					}
				} else if ((pos = openmessage.indexOf("*14*",5)) > 0) {
					zone = Integer.parseInt(openmessage.substring(4,pos));
					if (zone < 100) {
						zone += server * mul;
						// Same trimming as the *12* case, but the value is stored with datapoint
						// ZONE_TEMP + 2.
						zonevalue = Integer.parseInt(openmessage.substring(pos + 4,openmessage.length() - 4));
						zonedatapoint = OpenMonitorParser.ZONE_TEMP + 2;
						function = OpenMonitorParser.TEMP;
					}
				} else if ((pos = openmessage.indexOf("#0#30*",4)) > 0 ||
						(pos = openmessage.indexOf("#0#31*",4)) > 0) {
					// these frames are recognised but not handled
				}
			}
		}
		catch (Exception e) {
			// Any parse or index error, including a null frame, ends decoding. Fields set before
			// the error keep their values; for example, a lights action may be set while device
			// stays UNDEF.
			return;
		}
	}

	public int getFunction() { return function; }
	public int getAction() { return action; }
	public int getDevice() { return device; }
	public int getZone() { return zone; }
	public int getZoneDatapoint() { return zonedatapoint; }
	public int getZoneValue() { return zonevalue; }
}
