package com.raldabex;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

class SystemState
{
	// Executor used by event call processing
	private static final Executor exec = Executors.newCachedThreadPool();

	// Lock superglobal timestamp operations
	private static Object timeStampMonitor = new Object();

	// Lock PBX call entry table updates
	private static Object pbxSyncMonitor = new Object();

	// Lock superglobal variables updates/lookups (non-persistent version)
	private static Object variablesSyncMonitor = new Object();

	// Lock superglobal variables lookups (persistent version)
	private static Object variablesPersistentSyncMonitor = new Object();

	// HSQLDB connection to persistent superglobal variable table
	private static Connection raldabexDatabaseConnection = null;
	
	// Lock HSQLDB connection object
	private static Object raldabexDatabaseSyncMonitor = new Object();
	
	// Flag indicating persistent variables table has been initialized 
	private static boolean variablesTableInitialized = false;
	
	// Select statement for retrieving persistent superglobal variables
	private static PreparedStatement variablesSelectStatement = null;

	// Update statement for updating persistent superglobal variables
	private static PreparedStatement variablesUpdateStatement = null;

	// Insert statement for inserting persistent superglobal variables
	private static PreparedStatement variablesInsertStatement = null;

	// Time of most recently changed superglobal
	public static long timeStamp = 0;
	
	private static CAMObject [] camerasStatus;
	
	private static Hashtable<String, UIObject> uiObjects = new Hashtable<String, UIObject>();
	private static Hashtable<String, String> variables = new Hashtable<String, String>();
	private static Hashtable<String, Long> programTimerList = new Hashtable<String, Long>();
	private static Hashtable<String, Integer> programTimerRepeat = new Hashtable<String, Integer>();
	
	private static Vector<Long> locationMAC = new Vector<Long>();
	private static Vector<InetAddress> locationIP = new Vector<InetAddress>();
	private static Vector<Integer> locationZoneId = new Vector<Integer>();
	/**
	 * Ten slots, each holding {line ID, host, caller, called}. Empty slots have a null ID.
	 */
	private static String [][] pbxCallData = new String [10][4];
	private static int pbxCallIndex = 0;
	
	/**
	 * All music player arrays are indexed by player index and read or written only under
	 * timeStampMonitor.
	 */
	private static int [] musicPlayerStatus;
	private static String [] musicPlayerAlbum;
	private static String [] musicPlayerDisplay;
	private static long [] musicPlayerLastCommandTime;
	private static int [] musicPlayerVolume;
	private static int [] musicPlayerSleep;
	private static int [] musicPlayerShuffle;
	private static int [] musicPlayerRepeat;
	private static String [] musicPlayerSync;
	private static long [] musicPlayerTime;
	
/*
 * 
 * RALDABEX MOBILE PHONE CLIENT ARCHITECTURE METHODS (raldabex-phone)
 * 	
 */
	public static int locationClientGetZone(String mac)
	{
		try
		{
			int i;
			// locationMAC, locationIP and locationZoneId are parallel: one index refers to the
			// same client in all three. A MAC that fails to parse returns -1.
			i = locationMAC.indexOf(Long.valueOf(util.parseMacAddress(mac)));
			if (i < 0)
				return -1;
			else
				return locationZoneId.elementAt(i).intValue();
		}
		catch (Exception e)
		{
			return -1;
		}
	}

	public static String locationClientGetZoneId(InetAddress IP)
	{
		try
		{
			int ci;
			ci = locationIP.indexOf(IP);
			if (ci < 0)
				return null;
			else
			{
				int z = locationZoneId.elementAt(ci).intValue();
				// A negative zone ID means no zone, so no name is looked up.
				if (z < 0)
					return null;
				else
					return Configuration.getLocationName(z);
			}
		}
		catch (Exception e)
		{
			return null;
		}
	}

/*
 *
 * RALDABEX PBX ARCHITECTURE METHODS (raldabex-phone)
 *	
 */

	// Register a PBX call data event
	public static boolean pbxCallSet(String id, String host, String caller, String called)
	{
		int foundindex = -1;
		boolean settingcaller = false;

		// Java monitors are reentrant, so the recursive calls below can take this lock again. They
		// pass both caller and called, which sends them down the dispatch branch. The stored entry
		// is left in the table.
		synchronized (pbxSyncMonitor)
		{
			try
			{
				// If caller and called are both passed on, 
				// simply execute event procedures and return
				if (caller != null &&
					caller.length() > 0 &&
					called != null &&
					called.length() > 0)
				{
					// In order to avoid synch problems user code (and the events routine that calls it)
					// is run on a new thread
					final String h = new String(host);
					final String cr = new String(caller);
					final String cd = new String(called);
					
					Runnable task = 
						new Runnable()
						{
							public void run()
							{
								try
								{
									boolean ret = user.PBXCallEvent(h, cr, cd);
									raldabex.messageLog("PBX CALL [" + h + "]: FROM: " + cr + " TO: " + cd + (ret?" [OK]":" [ERROR]"));
									events.eventsExec(("PBX" + cr), 0, 0, cd);
								}
								catch (Exception e)
								{
									raldabex.errorLog("Exception in user event call: PBXCallEvent()" + e);
								}
							}
						};

					// The task runs on a pool thread, possibly after the lock is released. The
					// true returned here does not depend on the user event succeeding.
					exec.execute(task);
					return true;
				}

				// Determine if caller or called is being set
				if (caller != null && caller.length() > 0)
					settingcaller = true;

				else if (called != null && called.length() > 0)
					settingcaller = false;

				// See if line ID already exists
				for (int i = 0; i < pbxCallData.length; i++)
				{
					// Empty slots never match because their ID is null. A null id throws and
					// returns false.
					if (id.equals(pbxCallData[i][0]))
					{
						foundindex = i;
						break;
					}
				}

				// If ID already exists, recurse into method to set old field
				if (foundindex >= 0 && settingcaller)
				{
					// Sanity check for caller not including a called field
					if (pbxCallData[foundindex][3] != null)
						return pbxCallSet(id, host, caller, pbxCallData[foundindex][3]);
					else
						return false;
				}
				else if (foundindex >= 0 && !settingcaller)
				{
					// Sanity check for called not including a caller field
					if (pbxCallData[foundindex][2] != null)
						return pbxCallSet(id, host, pbxCallData[foundindex][2], called);
					else
						return false;
				}

				// Else create a new line entry
				else if (foundindex == -1)
				{
					pbxCallData[pbxCallIndex][0] = new String(id);
					pbxCallData[pbxCallIndex][1] = new String(host);
					pbxCallData[pbxCallIndex][2] = (!settingcaller)?null:new String(caller);
					pbxCallData[pbxCallIndex][3] = (settingcaller)?null:new String(called);
					// The table is a ring of ten slots. After slot 9 the index wraps to 0, and the
					// next new line ID overwrites the oldest entry.
					pbxCallIndex = (pbxCallIndex < (pbxCallData.length - 1))?(pbxCallIndex + 1):0;
					return true;
				}
				else 
					return false;
			}
			catch (Exception e)
			{
				// Any exception, including a null host or a new entry with no caller and a null
				// called, returns false.
				return false;
			}
		}		
	}

/*
 *
 * RALDABEX EVENTS ARCHITECTURE METHODS (raldabex-events-kernel)
 *	
 */

	// Set a UI object
	public static boolean uiSet(String id, String attr, String value)
	{
		// Check for empty id/attribute
		try
		{
			// A null id or attr throws and is caught, so it is rejected like an empty one.
			if (id.length() < 1 || attr.length() < 1)
				return false;
		}
		catch (Exception e1)
		{
			return false;
		}

		synchronized (timeStampMonitor)
		{
			try
			{
				String key = id + "." + attr;
				// The stamp is taken and stored under the lock, together with the object update,
				// so waiters woken by notifyAll see matching value and time.
				timeStamp = currentTimeUnique();
				if (uiObjects.containsKey(key))
				{
					UIObject o = uiObjects.get(key);
					o.value = new String(value);
					o.time = timeStamp;
				}
				else
					uiObjects.put(key, new UIObject(value, timeStamp));
				timeStampMonitor.notifyAll();
				return true;
			}
			catch (Exception e)
			{
				return false;
			}
		}
	}

	// Get a UI object
	public static String uiGet(String id, String attr)
	{
		try
		{
			// Keys are "id.attr". A missing key leaves o null, and the exception returns null.
			UIObject o = uiObjects.get(id + "." + attr);
			return o.value;
		}
		catch (Exception e)
		{
			return null;
		}
	}

	// Set a superglobal variable - low-level internal interface: no locks are acquired!
	private static void varSetInternal(String name, String value, boolean insert)
	{
		try
		{
			// Superglobal collection updated regardless of whether name ends in '!'
			variables.put(name, value);

			// Trigger any events that have been defined
			final String n = name, v = value;
			Runnable task = 
				new Runnable() {
					public void run() {
						events.eventsExec(n, 0, 0, v);
					}
				};
			// Each event is a separate task on a cached pool. Events for successive changes are
			// not guaranteed to run in the order the values were set.
			exec.execute(task);
			
			// Set superglobal variable in persistent table if name ends in '!'
			if (name.endsWith("!"))
				varSetPersistent(name, value, insert);
		}
		catch (Exception e)
		{
		}
	}
	
	// Set a superglobal variable
	public static void varSet(String name, String value)
	{
		synchronized (variablesSyncMonitor)
		{
			try
			{
				// Check if value is already the same
				String oldvalue = varGet(name);
				if (oldvalue == null || !oldvalue.equals(value))
					varSetInternal(name.toUpperCase(), value, (oldvalue == null)?true:false);
			}
			catch (Exception e)
			{
			}
		}
	}
	
	// Perform an operation on a superglobal variable
	public static void varSet(String name, String operand, String operator)
	{
		synchronized (variablesSyncMonitor)
		{
			try
			{
				// Get old value
				String oldvalue = varGet(name);

				// Use 'operand' to compute a new value using the old value as base value
				// If parsing either operand or base value fails, use string addition as operation
				Double doperand;
				String basevalue;
				try
				{
					// A numeric operand with no old value starts from "0", so '+' with "2" gives
					// "2". A non-numeric operand falls back to string concatenation, so "x" '+'
					// "abc" gives "xabc".
					doperand = Double.parseDouble(operand);
					basevalue = (oldvalue == null)?"0":oldvalue;
				}
				catch (Exception e)
				{
					doperand = null;
					basevalue = (oldvalue == null)?"":oldvalue;
				}

				Double dbase;
				try
				{
					// A numeric operand with a non-numeric old value also takes the string path,
					// so "x" '+' "3" gives "x3".
					dbase = Double.parseDouble(basevalue);
				}
				catch (Exception e)
				{
					dbase = null;
				}
				String newvalue;

				if (doperand != null && dbase != null)
				{
					switch (operator.charAt(0))
					{
					case '+': dbase += doperand;
						break;
					case '-': dbase -= doperand;
						break;
					// Double arithmetic never throws here: "5" '/' "0" stores "Infinity".
					case '/': dbase /= doperand;
						break;
					case '*': dbase *= doperand;
						break;
					case '%': dbase %= doperand;
						break;
					}
					newvalue = Double.toString(dbase);
					// Whole results drop the trailing ".0", so "5" + "3" gives "8". Exponent forms
					// stay as they are, for example "1.0E10".
					if (newvalue.endsWith(".0"))
						newvalue = newvalue.substring(0, newvalue.length() - 2); 
				}
				else
				{
					switch (operator.charAt(0))
					{
					case '+':
					case '.':
						newvalue = basevalue + operand;
						break;
					default:
						// Operators other than '+' and '.' leave the string unchanged, so no set
						// occurs.
						newvalue = basevalue;
					}
				}
					
				// If the value has changed, set it
				if (oldvalue == null || !oldvalue.equals(newvalue))
					varSetInternal(name.toUpperCase(), newvalue, (oldvalue == null)?true:false);
			}
			catch (Exception e)
			{
			}
		}
	}
	
	// Get a superglobal variable
	public static String varGet(String id)
	{
		synchronized (variablesSyncMonitor)
		{
			try
			{
				if (id.endsWith("!"))
				{
					String ID = id.toUpperCase();
			
					// Search superglobal variables collection first
					String value = variables.get(ID);
					if (value != null)
						return value;
			
					// Failing that, search persistent variables database
					value = varGetPersistent(ID);
					if (value != null)
						variables.put(ID, value);  // Save value for future searches
					return value;
				}
				else if (id.endsWith("$"))
				{
					// Dynamic superglobal
					String ID = id.toUpperCase();
					if (ID.startsWith("$TIME"))
					{
						if (ID.equals("$TIME$"))
							return Long.toString(System.currentTimeMillis() / 1000);
						else if (id.charAt(5) == ':' && id.length() > 7)
						{
							Calendar cal = Calendar.getInstance();
							StringBuffer sb = new StringBuffer();

							// Decode time format
							for (int i=6; i < (id.length() - 1); i++)
							{
								int field, c;
								switch(c = id.charAt(i))
								{
									case 'h': 
										field = cal.get(Calendar.HOUR_OF_DAY);
										if (field < 10)
											sb.append('0');
										sb.append(field);
										break;
									case 'm': 
										field = cal.get(Calendar.MINUTE);
										if (field < 10)
											sb.append('0');
										sb.append(field);
										break;
									case 's': 
										field = cal.get(Calendar.SECOND);
										if (field < 10)
											sb.append('0');
										sb.append(field);
										break;
									default : sb.append((char)c);
								}
							}
							return sb.toString();
						}
					}
					else if (ID.startsWith("$DATE:"))
					{
						if (id.length() > 7)
						{
							Calendar cal = Calendar.getInstance();
							StringBuffer sb = new StringBuffer();

							// Decode date format
							for (int i=6; i < (id.length() - 1); i++)
							{
								int field, c;
								switch(c = id.charAt(i))
								{
									case 'd': 
										field = cal.get(Calendar.DAY_OF_MONTH);
										if (field < 10)
											sb.append('0');
										sb.append(field);
										break;
									case 'm': 
										// Calendar.MONTH counts from 0, so 1 is added. Day 5 of
										// month 3 with "$DATE:d/m$" gives "05/03".
										field = cal.get(Calendar.MONTH) + 1;
										if (field < 10)
											sb.append('0');
										sb.append(field);
										break;
									case 'y': 
										sb.append(cal.get(Calendar.YEAR));
										break;
									default: sb.append((char)c);
								}
							}
							return sb.toString();
						}
					}
					else if (ID.equals("$SUNSET$"))
						return Long.toString(util.getNextSunset(System.currentTimeMillis(), false) / 1000);
					else if (ID.equals("$SUNRISE$"))
						return Long.toString(util.getNextSunrise(System.currentTimeMillis(), false) / 1000);
					else if (ID.equals("$POWER$"))
						return Long.toString(powerGet(0));		
					else
						return null;
					// Reached for a $TIME or $DATE prefix whose format part is absent or
					// malformed.
					return null;
				}
				else
					return variables.get(id.toUpperCase());
			}
			catch (Exception e)
			{
				return null;
			}
		}
	}

	// Private method to get superglobals from persistent table
	private static String varGetPersistent(String id)
	{
		synchronized (variablesPersistentSyncMonitor)
		{

			// Create HSQLDB connection if it doesn't exist
			synchronized (raldabexDatabaseSyncMonitor)
			{
				try
				{
					if (raldabexDatabaseConnection == null)
					{
						raldabexDatabaseConnection = DriverManager.getConnection("jdbc:hsqldb:file:data/raldabex;hsqldb.write_delay_millis=100", "raldabex", "<db-password>");
						raldabexDatabaseConnection.setAutoCommit(true);
					}
				}
				catch (Exception e)
				{
					// On failure the connection is cleared and null is returned. Nothing is
					// cached, so the next lookup retries.
					raldabexDatabaseConnection = null;
					return null;
				}
			}

			// Create variables table in HSQLDB database if it doesn't exist
			if (!variablesTableInitialized)
			{
				try
				{
					// Attempt to create variables table
					// (throws an exception if it already exists)
					raldabexDatabaseConnection.createStatement().execute("create cached table variables (id varchar(255) not null unique, value varchar(65536))");
				}
				catch (Exception e)
				{
				}

				try
				{
					// Create select, insert and update prepared statements
					variablesSelectStatement = raldabexDatabaseConnection.prepareStatement("select value from variables where id = ?");
					variablesInsertStatement = raldabexDatabaseConnection.prepareStatement("insert into variables values (?, ?)");
					variablesUpdateStatement = raldabexDatabaseConnection.prepareStatement("update variables set value=? where id=?");
					variablesTableInitialized = true;
				}
				catch (Exception e)
				{
					// variablesTableInitialized stays false, so the next lookup reopens the
					// connection and prepares the statements again.
					raldabexDatabaseConnection = null;
					return null;
				}
			}

			// Lookup requested value
			try
			{
				variablesSelectStatement.setString(1, id);
				ResultSet rs = variablesSelectStatement.executeQuery();
				if (!rs.next())
					return null;
				String value = rs.getString(1);
				rs.close();
				return value;
			}
			catch (Exception e)
			{
			}
			return null;
		}
	}
	
	// Private method to add/update superglobal to persistent table 
	private static void varSetPersistent(String id, String value, boolean insert)
	{
		synchronized (variablesPersistentSyncMonitor)
		{
			try
			{
				// insert is true when no earlier value was found in memory or in the table. Any
				// failure drops the write, and the in-memory value stays set.
				if (insert)
				{
					variablesInsertStatement.setString(1, id);
					variablesInsertStatement.setString(2, value);
					variablesInsertStatement.execute();
				}
				else
				{
					// Parameter order follows the SQL: value is 1 and id is 2.
					variablesUpdateStatement.setString(2, id);
					variablesUpdateStatement.setString(1, value);
					variablesUpdateStatement.execute();
				}
			}
			catch (Exception e)
			{
			}
		}
	}

	// Set a program timer on the program timer list
	public static void programTimerSet(String name, int seconds)
	{
		if (seconds < 0 || name == null)
			return;
		String key = name.toUpperCase();
		synchronized (programTimerList)
		{
			// An existing timer is left untouched. Use programTimerReset to move it.
			if (!programTimerList.containsKey(key))
				programTimerList.put(key, System.currentTimeMillis() + (seconds * 1000L));
		}
	}
	
	// Clear a program timer on the program timer list
	public static void programTimerClear(String name)
	{
		if (name == null)
			return;
		String key = name.toUpperCase();
		synchronized (programTimerList)
		{
			programTimerList.remove(key);
			programTimerRepeat.remove(key);
		}
	}
	
	// Reset a program timer on the program timer list
	public static void programTimerReset(String name, int seconds)
	{
		if (seconds < 0 || name == null)
			return;
		String key = name.toUpperCase();
		synchronized (programTimerList)
		{
			// The repeat setting is kept, so a repeating timer stays repeating after a reset.
			programTimerList.put(key, System.currentTimeMillis() + (seconds * 1000L));
		}
	}
	
	// Set a repeatable program timer on the program timer list
	public static void programTimerRepeat(String name, int seconds)
	{
		if (seconds < 0 || name == null)
			return;
		String key = name.toUpperCase();
		synchronized (programTimerList)
		{
			programTimerList.put(key, System.currentTimeMillis() + (seconds * 1000L));
			// A repeat of 0 seconds makes the timer due on every call.
			programTimerRepeat.put(key, Integer.valueOf(seconds));
		}
	}
	
	// Retrieve program timers that are due
	// Timers that have expired are deleted (unless they are repeatable)
	public static String [] programTimerDue()
	{
		synchronized (programTimerList)
		{
			int size = programTimerList.size();
			if (size > 0)
			{
				long now = System.currentTimeMillis();
				ArrayList<String> al = new ArrayList<String>();
				Enumeration<String> names = programTimerList.keys();
				while (names.hasMoreElements())
				{
					String key = names.nextElement();
					long duetime = programTimerList.get(key).longValue();

					if (duetime <= now)
					{
						al.add(key);
						// Reset repeatable timer; otherwise delete it
						Integer repeat = programTimerRepeat.get(key);
						if (repeat != null)
							programTimerList.put(key, duetime + (repeat.intValue() * 1000L));
						else
							programTimerList.remove(key);
					}
				}
				if (al.size() > 0)
				{
					String [] ra = new String [al.size()];
					for (int i=0; i < ra.length; i++)
						ra[i] = al.get(i);
					return ra;
				}
			}
			// Returns null rather than an empty array when nothing is due.
			return null;
		}
	}
	
	// Get an instance of the status of an CAM Object
	public static CAMObject camoGet(int camid)
	{
		try
		{
			// An out-of-range index, or an array not yet allocated, returns null.
			return camerasStatus[camid]; 
		}
		catch(Exception e)
		{
			return null;
		}
	}

/*
 * Update music player status fields
 *
 * status =			-2 to keep the current status
 * album =			null clears the field, an empty string keeps the current value
 * display =		null clears the field, an empty string keeps the current value
 * sync	=			IDs of synchronized players, ;-separated
 *					(null clears the field, an empty string keeps the current value)
 *
 * When any field changes, timeStamp and musicPlayerTime are updated
 * and threads waiting on timeStampMonitor are notified.
 */
	public static void musicPlayerSet(int playerindex, int status, String album, String display, int sleep, int shuffle, int repeat, int volume, String sync)
	{
		boolean changed = false;

		synchronized (timeStampMonitor)
		{
			// A status of -2 keeps the current value.
			if (status != -2 && status != musicPlayerStatus[playerindex]) 
			{
				// The previous status is kept so that a change from -1 fires no events.
				int prevStatus = musicPlayerStatus[playerindex];
				musicPlayerStatus[playerindex] = status;
				changed = true;
				
				// Fire the status events unless the previous status was -1
				if (prevStatus != -1)
				{
					final int s = status;
					final int pi = playerindex;
					Runnable task =
						new Runnable()
						{
							public void run()
							{
								try
								{
									user.SlimStatusEvent(pi, s);
								}
								catch (Exception e) 
								{
									raldabex.errorLog("Exception in user event call: SlimStatusEvent()" + e);
								}
								events.eventsExec(("PLAYER" + pi), s, 0, null);
							}
						};
				
					exec.execute(task);
				}
			}
			
			if (album == null)
			{
				if (musicPlayerAlbum[playerindex] != null)
				{
					musicPlayerAlbum[playerindex] = null;
					changed = true;
				}
			}
			else if (album.length() > 0 && !album.equals(musicPlayerAlbum[playerindex]))
			{ 
				musicPlayerAlbum[playerindex] = album;
				changed = true;
			}
			
			if (display == null)
			{
				if (musicPlayerDisplay[playerindex] != null) 
				{
					musicPlayerDisplay[playerindex] = null;
					changed = true;
				}
			}
			else if (display.length() > 0 && !display.equals(musicPlayerDisplay[playerindex]))
			{
				musicPlayerDisplay[playerindex] = display;
				changed = true;
			}
			
			// The int fields have no keep value and are always compared and stored. An
			// out-of-range playerindex throws to the caller.
			if (sleep != musicPlayerSleep[playerindex])
			{
				musicPlayerSleep[playerindex] = sleep;
				changed = true;
			}
			
			if (shuffle != musicPlayerShuffle[playerindex])
			{
				musicPlayerShuffle[playerindex] = shuffle;
				changed = true;
			}
			
			if (repeat != musicPlayerRepeat[playerindex])
			{
				musicPlayerRepeat[playerindex] = repeat;
				changed = true;
			}
			
			if (volume != musicPlayerVolume[playerindex])
			{
				musicPlayerVolume[playerindex] = volume;
				changed = true;
			}
			
			if (sync == null)
			{
				if (musicPlayerSync[playerindex] != null)
				{
					musicPlayerSync[playerindex] = null;
					changed = true;
				}
			}
			else if (sync.length() > 0 && !sync.equals(musicPlayerSync[playerindex]))
			{
				musicPlayerSync[playerindex] = sync;
				changed = true;
			}
			
			if (changed)
			{
				timeStamp = currentTimeUnique();
				musicPlayerTime[playerindex] = timeStamp;
				timeStampMonitor.notifyAll();
			}
		}
	}

	// Commit the current time to the last command time array
	public static void musicPlayerSetCommandTime(int playerindex)
	{
		synchronized (timeStampMonitor)
		{
			musicPlayerLastCommandTime[playerindex] = System.currentTimeMillis();
		}
	}

	// Mark the last command time by storing it as a negative value
	// (marked players are checked for the screen-saver time)
	public static void musicPlayerMarkCommandTime(int playerindex)
	{
		synchronized (timeStampMonitor)
		{
			// Math.abs keeps a second mark negative. A time of 0 stays 0 and is never refreshed.
			musicPlayerLastCommandTime[playerindex] = -Math.abs(musicPlayerLastCommandTime[playerindex]);
		}
	}
	
	// Reset command time 
	public static void musicPlayerResetCommandTime(int playerindex)
	{
		synchronized (timeStampMonitor)
		{
			musicPlayerLastCommandTime[playerindex] = 0;
		}
	}

	// Get music player status
	public static int musicPlayerGetStatus(int playerindex)
	{
		synchronized (timeStampMonitor)
		{
			return musicPlayerStatus[playerindex];
		}
	}
	
	// Get synch'ed players (if any) for given player index
	// May return null
	public static Vector<Integer> musicPlayerGetSync(int playerindex)
	{
		synchronized (timeStampMonitor) 
		{
			try
			{
				String sync = musicPlayerSync[playerindex];
				if (sync == null)
					return null;
	
				// A malformed ID anywhere in the list returns null, not a partial list.
				String [] sa = sync.split(";");
				Vector<Integer> ids = new Vector<Integer>();
				for (int i=0; i < sa.length; i++)
					ids.add(Integer.parseInt(sa[i]));
				return ids;
			}
			catch (Exception e) 
			{
				return null;
			}
		}
	}

	// Make a list of players to refresh from the stored last command times
	// A positive command time in the past adds the player index to the list
	// A negative (marked) command time adds the negated player index once the screen-saver time has elapsed
	public static Vector<Integer> musicPlayerRefreshList()
	{
		Vector<Integer> rv = new Vector<Integer>();
		long now = System.currentTimeMillis();

		synchronized (timeStampMonitor)
		{
			for (int i=0; i < musicPlayerLastCommandTime.length; i++)
			{
				long time;
				// A positive time in the past lists the player as i.
				if ((time = musicPlayerLastCommandTime[i]) > 0 &&
					 time < now)
				{
					rv.add(i);
				}
				else if (time < 0)
				{
					// Check screen-saver time
					long sst = Configuration.getSlimPlayerScreenSaverTime(i);
					// A marked time is stored negated, so subtracting it adds the mark's age back.
					// With a mark of 1,000,000 ms and a screen-saver time of 30, the player is
					// listed as -i once now passes 31,000 + 1,000,000 = 1,031,000.
					if (sst > 0 && ((1000 * (1 + Configuration.getSlimPlayerScreenSaverTime(i))) - time) < now)
						rv.add(-i);
				}
			}
		}
		return rv;
	}
	
/* 
 * 
 * Initialize a data logger object
 * 
 * Returns:		true on success, false on failure
 * 
 */
	public static boolean dataLoggerInit(String type, String name, double counterUpperLimit, int decimals, int hourInterval)
	{
		try
		{
			DataLogger.init(type, name, counterUpperLimit, decimals, hourInterval);
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

/* 
 * 
 * Refresh a data logger entry
 * 
 * Returns:		true on success, false on failure
 * 
 */
	public static boolean dataLoggerRefresh(String name)
	{
		try
		{
			DataLogger.refresh(name);
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}	
	
/* 
 * 
 * Update a data logger entry
 * 
 * Returns:		true on success, false on failure
 * 
 */
	public static boolean dataLoggerUpdate(String name, double value)
	{
		try
		{
			DataLogger.update(name, value);
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}
	
/* 
 * 
 * Clear a data logger entry
 * 
 * Returns:		true on success, false on failure
 * 
 */
	public static boolean dataLoggerClear(String name)
	{
		try
		{
			DataLogger.clear(name);
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

/* 
 * 
 * Save specified data logger objects as a log ("log") or as statistics ("stat")
 * 
 * Returns:		true on success, false on failure or unknown type
 * 
 */
	public static boolean dataLoggerSave(String type, String [] names, String path, boolean timestamp)
	{
		try
		{
			// The type is matched case-insensitively. The timestamp flag is used only for "log".
			if (type.equalsIgnoreCase("log"))
			{
				DataLogger.saveLog(names, path, timestamp);
				return true;
			}
			else if (type.equalsIgnoreCase("stat"))
			{
				DataLogger.saveStat(names, path);
				return true;
			}
			else
				return false;
		}
		catch (Exception e)
		{
			return false;
		}
	}
}
