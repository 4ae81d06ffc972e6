package com.raldabex;

import java.io.File;
import java.io.FileInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

/** Static class that handles user drivers.
 * 
 */
class PluginsWrapper {
	private static Properties p=new Properties();
	private static Hashtable<String, Object> pluginsMap=new Hashtable<String, Object>(); //the list of plugins (drivers used)
	private static Hashtable<String, Integer> pluginsType=new Hashtable<String, Integer>(); //the type of plugins
	public static final int TYPE_ELSNERP03=11;
	public static final int TYPE_YAMAHARXV67=12;
	
	/**
	 * Retieves all defined plugin, reads their configuration and creates necessary data.
	 * @param ailimit The maximum number of allowed plugins (0 means no limit)
	 */
	static void initialize(int ailimit) {
		int aiCounter=0;
		String name;
		try {
			//Bentel Security plugins
			File f=new File("bentel.ini");
			if (f.canRead()) {
				try (FileInputStream in = new FileInputStream(f)) { p.load(in); }
				Enumeration<?> e=p.propertyNames();
				while(e.hasMoreElements()) {
					String key=e.nextElement().toString();
					if (key.endsWith(".comm") || key.endsWith(".address")) {
						//we extract the ID.. ID is the first part of the property name (before . )
						name=key.substring(0,key.indexOf('.'));
						if (!pluginsMap.containsKey(name)) {
							// aiCounter is shared by all three families and counts every new ID,
							// including ones over the limit. With ailimit 2 and three IDs, the
							// third is counted but never created.
							aiCounter++;
							//check for reserved maximum plugins
							if ((ailimit != 0) && (aiCounter > ailimit)){
							} else {
								//create a Bentel object and add it to the list
								pluginsMap.put(name,new Bentel(name));
								// Type codes stored here are 1 Bentel, 2 Tecnoalarm, 3 ParadoxEVO;
								// the lookups and the switch in interceptUserKeys rely on them.
								pluginsType.put(name,1);
							}//endif
						} else {
							user.errorLog("BENTEL DRIVER - CONFIGURATION - DUPLICATE ID (SKIPPED): "+name);
						}//endif
					}//endif
				}//endwhile				
			}//endif
		} catch (Exception e) {
			user.errorLog("BENTEL DRIVER - CONFIGURATION - GENERIC EXCEPTION: "+e.getLocalizedMessage());
		}//end.try
		try {
			//Tecnoalarm plugins
			File f=new File("tecnoalarm.ini");
			if (f.canRead()) {
				p.clear();
				try (FileInputStream in = new FileInputStream(f)) { p.load(in); }
				Enumeration<?> e=p.propertyNames();
				while(e.hasMoreElements()) {
					String key=e.nextElement().toString();
					if (key.endsWith(".comm") || key.endsWith(".address")) {
						//we extract the ID.. ID is the first part of the property name (before . )
						name=key.substring(0,key.indexOf('.'));
						if (!pluginsMap.containsKey(name)) {
							aiCounter++;
							//check for reserved maximum plugins
							if ((ailimit != 0) && (aiCounter > ailimit)) {
							} else {
								//create a Tecnoalarm object and add it to the list
								pluginsMap.put(name,new Tecnoalarm(name));
								pluginsType.put(name,2);
							}//endif
						} else {
							user.errorLog("TECNOALARM DRIVER - CONFIGURATION - DUPLICATE ID (SKIPPED): "+name);
						}//endif
					}//endif
				}//endwhile				
			}//endif
		} catch (Exception e) {
			user.errorLog("TECNOALARM DRIVER - CONFIGURATION - GENERIC EXCEPTION: "+e.getLocalizedMessage());
		}//end.try
		try {
			//Paradox EVO plugins
			File f=new File("paradox.ini");
			if (f.canRead()) {
				p.clear();
				try (FileInputStream in = new FileInputStream(f)) { p.load(in); }
				Enumeration<?> e=p.propertyNames();
				while(e.hasMoreElements()) {
					String key=e.nextElement().toString();
					// Paradox IDs are recognised only by the .comm key, not by .address.
					if (key.endsWith(".comm")) {
						//we extract the ID.. ID is the first part of the property name (before . )
						name=key.substring(0,key.indexOf('.'));
						if (!pluginsMap.containsKey(name)) {
							aiCounter++;
							//check for reserved maximum plugins
							if ((ailimit != 0) && (aiCounter > ailimit)) {
							} else {
								//create a Paradox EVO object and add it to the list
								pluginsMap.put(name,new ParadoxEVO(name));
								pluginsType.put(name,3);
							}//endif
						} else {
							user.errorLog("PARADOX DRIVER - CONFIGURATION - DUPLICATE ID (SKIPPED): "+name);
						}//endif
					}//endif
				}//endwhile
			}//endif
		} catch (Exception e) {
			user.errorLog("PARADOX DRIVER - CONFIGURATION - GENERIC EXCEPTION: "+e.getLocalizedMessage());
		}//endtry
	}//end.initialize method

	/** Simple method to add (or update if already exists) a Yamaha plugin object to the plugins list
	 * 
	 * @param id is the ID of the plugin to add
	 * @param type is the plugin type (only TYPE_YAMAHARXV67 is accepted)
	 * @param o is the object to add
	 */
	static void register(String id, int type, Object o) {
		// Any type other than TYPE_YAMAHARXV67 is ignored without notice.
		switch(type) {
			case TYPE_YAMAHARXV67:
				// Holding the map's lock makes the two puts appear together to other blocks
				// synchronized on pluginsMap.
				synchronized(pluginsMap) {
					pluginsMap.put(id, o);
					pluginsType.put(id, type);
				}//endsync
				break;
		}//endswich
	}//end.register method
	
	
	static boolean interceptUserKeys(String remparam, String idparam) {
		//remparam could be in format zone.verb, so we do the split
		if (pluginsType.size() > 0) {
			String rem,id;
			int sep=remparam.indexOf('.');
			// sep < 1 covers both no dot and a leading dot; the whole remparam is then the plugin
			// ID.
			if (sep < 1) {
				rem=remparam;
				id=idparam;
			} else {
				rem=remparam.substring(0,sep);
				// Example: remparam "alarm1.arm" with idparam "3" gives rem "alarm1" and id
				// "arm.3".
				id=remparam.substring(sep+1)+'.'+idparam;
			}//endif
			// Returns true only when rem names a plugin with one of the four handled types; any
			// other type falls through to false.
			Integer type=pluginsType.get(rem);
			if (type != null) {
				switch(type) {
					case 1:
						((Bentel)pluginsMap.get(rem)).keypad(id);
						return true;
					case 2:
						((Tecnoalarm)pluginsMap.get(rem)).keypad(id);
						return true;
					case 3:
						((ParadoxEVO)pluginsMap.get(rem)).keypad(id);
						return true;
					case TYPE_YAMAHARXV67:
						((YamahaRX)pluginsMap.get(rem)).keypad(id);
						return true;
				}//endswich
			}//endif
		}//endif
		return false;
	}//end.interceptUserKeys method
	
	/** Retrieves the type of a defined plugin, given its ID.
	 * 
	 * @param id of the plugin asked
	 * @return The type of plugin
	 */
	static int getPlugInType(String id) {
		try {
			// An unknown ID makes get return null, and the unboxing exception yields -1.
			return pluginsType.get(id).intValue();
		} catch (Exception e) {
			//if not found return -1
			return -1;
		}//end.try
	}//end.getPlugInType method
	
	/** Retrieves a defined Bentel plugin, given its ID.
	 * 
	 * @param id of the plugin asked
	 * @return The Bentel object or null if not found
	 */
	static Bentel getBentelPlugIn(String id) {
		try {
			// An ID registered under a different type also returns null, not just an unknown one.
			return pluginsType.get(id).intValue() == 1?(Bentel)pluginsMap.get(id):null;
		} catch (Exception e) {
			//if not found return null
			return null;
		}//end.try
	}//end.getBentelPlugIn method
	
	/** Retrieves a defined Paradox EVO plugin, given its ID.
	 * 
	 * @param id	of the plugin asked
	 * @return The ParadoxEVO object or null if not found
	 */
	static ParadoxEVO getParadoxEVOPlugIn(String id) {
		try {
			return pluginsType.get(id).intValue() == 3?(ParadoxEVO)pluginsMap.get(id):null;
		} catch (Exception e) {
			//if not found return null
			return null;
		}//end.try
	}//end.getParadoxEVOPlugIn method
	
	/** Retrieves a defined Tecnoalarm plugin, given its ID.
	 * 
	 * @param id	of the plugin asked
	 * @return The TECNOALARM object or null if not found
	 */
	static Tecnoalarm getTecnoalarmPlugIn(String id) {
		try {
			return pluginsType.get(id).intValue() == 2?(Tecnoalarm)pluginsMap.get(id):null;
		} catch (Exception e) {
			//if not found return null
			return null;
		}//end.try
	}//end.getTecnoalarmPlugIn method
	
}//end.class
