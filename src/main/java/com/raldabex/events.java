/*
 * Loads rules from events.txt and runs them when triggers arrive. Each rule is an event
 * expression, a colon and a comma-separated action list, and the list may continue over later
 * lines. Loading tokenizes both parts and dry-runs every action in test mode. It then walks the
 * event once with a null trigger, so each atomic condition files the rule's position under its
 * trigger key in EventsIndex. eventsExec looks up the arriving key, re-evaluates the indexed rules
 * against arriving and stored state, then runs the actions of those that hold. The index and three
 * parallel rule lists are static and are swapped only under eventsMonitor.
 */
package com.raldabex;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Core code to interpret and run Raldabex's Event language
 */

public class events {

	/**
	 * Contains a reference to event tables used at run time.
	 */
	private static Hashtable<String,Vector<Integer>> EventsIndex=new Hashtable<String,Vector<Integer>>(); // Events index by trigger keyword
	/**
	 * Tokenized event expressions, one per loaded rule. A rule's position here is the number
	 * stored in EventsIndex, and ActionsList and EventsText hold the same rule at the same
	 * position, so all three must grow and shrink together.
	 */
	private static Vector<Vector<Token>> EventsList=new Vector<Vector<Token>>(); //Events code
	/**
	 * For each rule, its list of actions; each action is the token vector that actionTokenizer
	 * produced for it.
	 */
	private static Vector<Vector<Vector<Token>>> ActionsList=new Vector<Vector<Vector<Token>>>();
	/**
	 * Entries look like "[12] LIGHT 5 = ON": the source line number in brackets, followed by the
	 * event part only.
	 */
	private static Vector<String> EventsText=new Vector<String>(); // Event source (for feedback purposes)
	/**
	 * Modification time seen at the last load attempt. The -1 start value differs from any real
	 * time, so the first check of an existing file always loads it. It is set before parsing
	 * starts, so a file that failed to load is not retried until it changes again.
	 */
	private static long eventsFileLastModified=-1;
	/**
	 * Held while the index and rule lists are cleared or refilled, and while eventsExec copies
	 * matching rules; evaluation and actions run outside it.
	 */
	private static Object eventsMonitor=new Object();

	/**
	 * Logical operator codes stored in the accumulator next to the 0/1 truth values
	 */
	private static final int ACCEPTNOT=-2;
	/**
	 * The codes are negative so they can never be confused with the truth values 0 and 1 that
	 * share the accumulator with them.
	 */
	private static final int ACCEPTAND=-3;
	private static final int ACCEPTOR=-4;

	/**
	 * Trigger key codes
	 */
	static final String[] Keywords={"AUTOM","AUTOMGROUP","AUX","CAMERA","CAMERACOMMAND","DAY","DMX","DMXSTART","HSYCOSTART","IO","IOSTART","IR","LIGHT","LIGHTGROUP","NIGHT","OPENWEBNETSTART","PBX","SCENE","SECURITY","TIME","TIMER","USER","CAMERAREC","CAMERARECFULL","CEN","COMM","DMXTIMER","FRAME","LOG","MUSIC","TEMP","UISET","WAIT","SUNAZIMUTH","SUNELEVATION","POWER","LOCATION","PROGRAMTIMER","MAIL","DATALOGGER"};

	/**
	 * Trigger codes, used as indexes into Keywords.
	 * $VAR marks a variable instead of a keyword.
	 */
    public static final int $VAR=-2;
    /**
     * Each code equals the position of the same word in Keywords, so Keywords[LIGHT] is "LIGHT";
     * index keys are built from these words, for example Keywords[LIGHT] plus 12 gives LIGHT12.
     * $VAR lies outside the array and is never used to index it here.
     */
    public static final int AUTOM=0;
    public static final int AUTOMGROUP=1;
    public static final int AUX=2;
    public static final int CAMERA=3;
    public static final int CAMERACOMMAND=4;
    public static final int DAY=5;
    public static final int DMX=6;
    public static final int DMXSTART=7;
    public static final int HSYCOSTART=8;
    public static final int IO=9;
    public static final int IOSTART=10;
    public static final int IR=11;
    public static final int LIGHT=12;
    public static final int LIGHTGROUP=13;
    public static final int NIGHT=14;
    public static final int OPENWEBNETSTART=15;
    public static final int PBX=16;
    public static final int SCENE=17;
    public static final int SECURITY=18;
    public static final int TIME=19;
    public static final int TIMER=20;
    public static final int USER=21;
    public static final int CAMERAREC=22;
    public static final int CAMERARECFULL=23;
    public static final int CEN=24;
    public static final int COMM=25;
    public static final int DMXTIMER=26;
    public static final int FRAME=27;
    public static final int LOG=28;  
    public static final int MUSIC=29;
    public static final int TEMP=30;
    public static final int UISET=31;
    public static final int WAIT=32;
    public static final int SUNAZIMUTH=33;
    public static final int SUNELEVATION=34;
    public static final int POWER=35;
    public static final int LOCATION=36;
    public static final int PROGRAMTIMER=37;
    public static final int MAIL=38;
    public static final int DATALOGGER=39;
    
	/**
	 * Locate the index of the separator between the event and action parts of an event line.
	 * @param line string representation of entire event line.
	 * @return index of separator between event and action parts of line, or -1 if not found.
	 */
	private static int indexOfEventActionSeparator(String line) {
		// Returns the first colon met while outside double quotes, so a colon inside a quoted
		// value does not split the line; in USER "a:b" : LOG = x the colon after the closing quote
		// is found. A line with no such colon gives -1.
		int state=0; //0=normal, 2=inside quotes
		try {
			for (int i=0;i<line.length();i++) {
				switch (line.charAt(i)) {
				case ':':
					if (state==0) { return i; }
					break;
				case '"': state=(state==0) ? 2 : 0; break;
				}
			}
			return -1;
		}
		catch (Exception e) { return -1; }
	}
	
	/**
	 * Remove all comments from a string representation of an event line.
	 * trimComments() assumes balanced quotes, and will ignore # characters that occur within quotes.
	 * @param line string with the event line.
	 * @return string with the event line, trimmed and with all comments removed.
	 */
	private static String trimComments(String line) {
	    // Trimming first makes a line of only whitespace or only a comment come out empty, which
	    // eventsFileCheckLoad then skips. A # outside quotes ends the line and one inside quotes
	    // is kept, so LOG = "#1" # note becomes LOG = "#1".
	    String tline=line.trim();
		StringBuffer sb=new StringBuffer();
		int state=0; //0=normal, 2=inside quotes
		boolean trim=false;
		for (int i=0;i<tline.length() && !trim;i++) {
			char c;
			switch (c=tline.charAt(i)) {
			case '#':
				if (state==2) { sb.append(c); } else { trim=true; }
				break;
			case '"':
				sb.append(c);
				state=(state==0) ? 2 : 0;
				break;
			default:
				sb.append(c);
				break;
			}
		}
		// The final trim drops the spaces that stood before the removed comment.
		return sb.toString().trim();
	}
	
	/**
	 * Add a single line to the events and actions lists.
	 * @param eventExpr the string representation of the event 
	 * @param actions the string representation of the action list
	 * @param linenumber the source line number (for diagnostics)
	 * @throws Exception when an action check throws; an action list that cannot be tokenized is rejected and logged
	 */
	private static void addLine(String eventExpr, String actions, int linenumber) throws Exception {
		// Actions are tokenized and dry-run before the event is looked at, and the rule is stored
		// only if every action passes, so a rule with any bad action is dropped whole rather than
		// running in part.
		Vector<Token> event=null;
		Vector<Vector<Token>> action=null;
		boolean actionerror=false;
		// A null result makes actionerror true at once, so the validity loop below never touches
		// the missing list.
		action=actionTokenizer(actions); //returns null on syntax error
		actionerror=(action==null);
		// Each action runs with test set, which checks its form without sending anything; the loop
		// stops at the first action that fails.
		for (int actionIndex=0;!actionerror && actionIndex<action.size();actionIndex++) { //now check for validity
			actionerror=!actionExec(action.elementAt(actionIndex), true);
		}
		if (actionerror) {
			raldabex.errorLog(new StringBuilder("Error reading events.txt file: action format error, line: ").append(linenumber).append(" [").append(actions).append("]").toString());
		}
		else { //add event and action only if action is OK
			// The rule is appended before its event is checked because indexing needs its final
			// position, EventsList.size()-1. If eventTokenizer rejected the text and returned
			// null, the walk below throws on it and the rule is taken out again.
			event=eventTokenizer(eventExpr);
			EventsList.add(event); //add valid event to events list
			ActionsList.add(action);
			EventsText.add(new StringBuilder("[").append(linenumber).append("] ").append(eventExpr).toString());
			try {
				// With a null trigger and a position of zero or more, each atomic condition files
				// this position under its trigger key instead of being evaluated; a malformed
				// expression throws.
				eventCondition(null, 0, 0, null, event, EventsList.size()-1); //recursively walk tree from start, adding leaves to event index if applicable
			} catch (Exception e) {
				// Removing the last element of each list undoes the three appends above and keeps
				// the lists aligned by position.
				if (!EventsList.isEmpty()) { //if error, remove event action just added, so it won't get executed
					int pointer=EventsList.size()-1;
					EventsList.remove(pointer); 
					ActionsList.remove(pointer);
					EventsText.remove(pointer);
				}
				raldabex.errorLog(new StringBuilder("Error reading events.txt file: event format error, line: ").append(linenumber).append(" [").append(eventExpr).append("]").toString());
			}
		}
	}

	/**
	 *  Checks if events.txt has been modified since last load.
	 *  If yes, loads the new version, compiling its code into memory.
	 *  Also compiles action section code.
	 *  Event section code is compiled partially immediately, and in a 
	 *  final tree walking stage when code is executed (in eventsExec()).
	 *  @return 0 if no load has been necessary, 1 in case of successful
	 *  load or -1 in case of error.
	 */
	public static int eventsFileCheckLoad() {
		// The relative name resolves against the process working directory. File.lastModified
		// returns 0 when the file does not exist, which is the case handled next.
		File eventsFile=new File("events.txt");
		long t=eventsFile.lastModified();
		String fl=null;
		boolean multilineaction=false;
		StringBuffer actionbuffer=null;
		String eventstring=null;
		int line=0,eventsline=0;
		if (t==0) { //file missing: drop the events loaded before
			// Only an earlier successful read leaves a positive time, so a file that has never
			// existed returns 0 without touching the lists.
			if (eventsFileLastModified>0) {
				synchronized(eventsMonitor) {
					eventsFileLastModified=t;
					EventsList.clear();
					ActionsList.clear();
					EventsIndex.clear();
					EventsText.clear();
				}
				return 1;
			}
			else { return 0; }
		}
		// An unchanged timestamp means the rules in memory already match the file, so nothing is
		// parsed again.
		if (t==eventsFileLastModified) { return 0; }
		// All four collections are cleared and rebuilt while the lock is held, and eventsExec
		// copies under the same lock, so it never sees a partly loaded rule set.
		synchronized(eventsMonitor) {
			eventsFileLastModified=t;
			EventsList.clear();
			ActionsList.clear();
			EventsIndex.clear();
			EventsText.clear();
			try (BufferedReader fis=new BufferedReader(new FileReader(eventsFile))) {
				// Every physical line is counted, blank and comment lines included, so reported
				// numbers match the file.
				while ((fl=fis.readLine())!=null) {
					line++;
					fl=trimComments(fl);
					if (fl.length()>0) {
						// While an action list continues, each further non-empty line is appended
						// with no separator; the first one that does not end with a comma closes
						// the rule, which is added under the line where its event began.
						if (multilineaction) {
							actionbuffer.append(fl);
							if (!fl.endsWith(",")) {
								multilineaction=false;
								addLine(eventstring, actionbuffer.toString(), eventsline);
							}
						}
						else {
							eventsline=line; //event and action begin in same line -> initialize multiline pointer event line
							int sep=indexOfEventActionSeparator(fl);
							// A colon at position 0 would leave an empty event, so it is reported
							// as a missing separator, the same as no colon at all.
							if (sep>0) {
								eventstring=fl.substring(0,sep);
								// A trailing comma or a bare colon means the actions go on in the
								// next lines; for LIGHT 5 = ON : followed by LOG = "x", the buffer
								// starts empty and then receives LOG = "x".
								if (fl.endsWith(",") || fl.endsWith(":")) {
									actionbuffer=new StringBuffer(fl.substring(sep+1));
									multilineaction=true;
								}
								else {
									addLine(eventstring, fl.substring(sep+1), eventsline); //all in one line, we can call immediately
								}
							}
							else {
								raldabex.errorLog(new StringBuilder("Error reading events.txt file: missing event : action separator, line: ").append(eventsline).append(" [").append(fl).append("]").toString());
							}
						}
					}
				}
				return 1;
			}
			catch (Exception e) {
				// Any exception while reading, including one thrown out of addLine, discards every
				// rule from this file rather than keeping part of it. The timestamp stays set, so
				// later calls return 0 until the file changes.
				EventsList.clear(); //Bombed out on reading events file, clean memory
				ActionsList.clear();
				EventsIndex.clear();
				EventsText.clear();
				// fl is still null if the failure came before any line was read or after the final
				// read returned null; otherwise it holds the last line read, with its comment
				// removed.
				if (fl==null) {
					raldabex.errorLog(new StringBuilder("Error reading events.txt file: unrecoverable error, line: ").append(line).toString());
				}
				else {
					raldabex.errorLog(new StringBuilder("Error reading events.txt file: unrecoverable error, line: ").append(line).append(" [").append(fl).append("]").toString());
				}
				return -1;
			}
		}
	}

	/**
	 * Main function of the events module.
	 * Performs matching on event index using the string representation of the
	 * event key, then executes corresponding actions for each matching event.
	 * @param eventkey the trigger key, keyword followed by the device name or number
	 * @param stateValue integer change of state value (varies depending on key)
	 * @param stateOther secondary integer state value (varies depending on key)
	 * @param stateText change of state string value (varies depending on key), or null
	 * @return 1 if at least one match has been found, 0 if none, -1 on error.
	 */
	public static int eventsExec(String eventkey,int stateValue, int stateOther, String stateText) {
		// Both are upper-cased because index keys are stored upper-case; the conditions themselves
		// compare ignoring case.
		String KEY=eventkey.toUpperCase();
		String STATE3=(stateText==null) ? null : stateText.toUpperCase();
		// Matching rules are copied into these local buffers under the lock and evaluated after it
		// is released, so slow actions never hold up a reload, and a reload during evaluation
		// cannot shift positions under the loops below.
		Vector<Vector<Token>> eventsbuffer=new Vector<Vector<Token>>();
		Vector<Vector<Vector<Token>>> actionsbuffer=new Vector<Vector<Vector<Token>>>();
		Vector<Vector<Token>> execbuffer=new Vector<Vector<Token>>();
		Vector<String> textbuffer=new Vector<String>();
		Vector<Integer> index;
		boolean matchedcondition=false;
		synchronized(eventsMonitor) {
			// A key that no rule mentions returns 0 at once without evaluating anything.
			if ((index=EventsIndex.get(KEY))==null) { return 0; }
			for (int k=0;k<index.size();k++) {
				int x=index.elementAt(k);
				eventsbuffer.add(EventsList.elementAt(x));
				actionsbuffer.add(ActionsList.elementAt(x));
				textbuffer.add(EventsText.elementAt(x)); //this is needed for diagnostics
			}
		}
		// Each rule filed under this key is evaluated in full with position -1, since the index
		// only says the rule mentions the key; its other conditions are read from stored state and
		// the whole expression decides.
		for (int i=0;i<eventsbuffer.size();i++) {
			try {
				Vector<Token> eventTokens=eventsbuffer.elementAt(i);
				if (eventCondition(KEY,stateValue,stateOther,STATE3,eventTokens,-1)) {
					matchedcondition=true;
					Vector<Vector<Token>> actions=actionsbuffer.elementAt(i);
					if (Configuration.userLog) {
						raldabex.messageLog(new StringBuilder("EVENTSCODE: ").append(textbuffer.elementAt(i)).toString());
					}
					// Actions are only queued here, and all rules are evaluated before any action
					// runs, so one rule's actions cannot change the state another rule's condition
					// sees for this same trigger.
					for (int a=0;a<actions.size();a++) {
						execbuffer.add(actions.elementAt(a));
					}
				}
			}
			catch (Exception e) {
				// An evaluation failure logs the rule and returns -1 before the execution loop, so
				// no action runs for this trigger, not even those already queued by earlier
				// matching rules.
				StringBuffer sb=new StringBuffer("EVENTSCODE EXCEPTION: ");
				sb.append(textbuffer.elementAt(i));
				sb.append(" [");
				sb.append(e.getLocalizedMessage());
				sb.append(']');
				raldabex.errorLog(sb.toString());
				return -1;
			}
		}
		// Queued actions run in rule order and then in written order within a rule; their results
		// are ignored, so one failing action does not stop the rest.
		for (int k=0;k<execbuffer.size();k++) {
			actionExec(execbuffer.elementAt(k),false);
		}
		return (matchedcondition ? 1 : 0);
	}

	/**
	 * Parses the string representation of the event expression, and returns
	 * a tokenized representation
	 * @param event the string representation of the event
	 * @return a vector corresponding to the event code, or null on error
	 */
	private static Vector<Token> eventTokenizer(String event) {
		// Token types made here: 0 bare word, 1 comparison operator, 2 quoted string, 3
		// parenthesis. For example LIGHT 5 >= "20" gives LIGHT(0), 5(0), >=(1), 20(2). Spaces and
		// tabs separate words outside quotes and are kept inside them.
		int state=0; //0 initial state, 1 in token, 2 in quote
		StringBuffer sb=null;
		Vector<Token> tokens=new Vector<Token>();
		try {
			for (int i=0;i<event.length();i++) {
				char c=event.charAt(i);
				switch (c) {
				case ' ':
				case (char)9:
					switch (state) {
					case 0: break;
					case 1:
						state=0;
						tokens.add(new Token(sb.toString(),0));
						break;
					case 2:
						sb.append(c);
						break;
					}
					break;
				case '=':
				case '>':
				case '<':
						String compop;
						// Outside quotes a following = is folded into the operator: == becomes =,
						// while >= and <= stay two characters, so = and == are the same test. An
						// operator as the very last character makes charAt(i+1) throw, and the
						// catch below turns that into null.
						if (state!=2 && event.charAt(i+1)=='=') { compop=(c=='=' ? "=" : Character.toString(c)+"="); i++; }
						else { compop=Character.toString(c); }
						// An operator right after a word ends that word first, so 5>=20 splits the
						// same as 5 >= 20.
						switch (state) {
						case 0:
							tokens.add(new Token(compop,1));
							break;
						case 1:
							state=0;
							tokens.add(new Token(sb.toString(),0));
							tokens.add(new Token(compop,1));
							break;
						case 2:
							sb.append(c);
							break;
						}
					break;
				case ')':
				case '(':
					switch (state) {
					case 0:
						tokens.add(new Token(Character.toString(c),3));
						break;
					case 1:
						state=0;
						tokens.add(new Token(sb.toString(),0));
						tokens.add(new Token(Character.toString(c),3));
						break;
					case 2:
						sb.append(c);
						break;
					}
					break;
				// A quote opens a string only between tokens; a quote inside a bare word, as in
				// ab"c, rejects the whole expression. The closing quote emits the string even when
				// it is empty.
				case '"':
					switch (state) {
					case 0:
						state=2;
						sb=new StringBuffer();
						break;
					case 1:
						return null;
					case 2: state=0;
						tokens.add(new Token(sb.toString(),2));
						break;
					}
					break;
				default:
					switch (state) {
					case 0:
						state=1;
						sb=new StringBuffer();
						sb.append(c);
						break;
					case 1:
					case 2:
						sb.append(c);
						break;
					}
					break;
				}
			}
			// Ending inside a word flushes it as the last token; ending inside an open quote
			// rejects the expression.
			switch (state) {
			case 0: return tokens;
			case 1: tokens.add(new Token(sb.toString(),0)); return tokens;
			case 2: return null;
			}
			return null;
		}
		catch (Exception e) {
			return null;
		}
	}

	/**
	 * Parses the string representation of an action list, and returns
	 * a vector of vector of tokens corresponding to each action
	 * @param actionstring the string representation of the action sequence
	 * @return a vector of vectors, or null on error
	 */
	private static Vector<Vector<Token>> actionTokenizer(String actionstring) {
		// Only = is an operator here (type 1), so <, > and + are ordinary word characters, and a
		// comma outside quotes ends an action. LIGHT 5 = ON, LOG = "a, b" gives [LIGHT, 5, =, ON]
		// and [LOG, =, "a, b"].
		int state=0; //0 initial state, 1 in token, 2 in quote
		StringBuffer sb=null;
		Vector<Vector<Token>> actions=new Vector<Vector<Token>>();
		Vector<Token> action=new Vector<Token>();
		try {
			for (int i=0;i<actionstring.length();i++) {
				char c=actionstring.charAt(i);
				switch (c) {
				case '=':
					switch (state) {
					case 0:	action.add(new Token(Character.toString(c),1));
						break;
					case 1:
						state=0;
						action.add(new Token(sb.toString(),0));
						action.add(new Token(Character.toString(c),1));
						break;
					case 2:
						sb.append(c);
						break;
					}
					break;
				case ',':
					switch (state) {
					case 0:
						// Empty actions, as from two commas in a row, are skipped rather than
						// stored.
						if (action.size()>0) {
							actions.add(action);
							action=new Vector<Token>();
						}
						break;
					case 1:
						state=0;
						action.add(new Token(sb.toString(),0));
						actions.add(action);
						action=new Vector<Token>();
						break;
					case 2:
						sb.append(c);
						break;
					}
					break;
				case ' ':
				case (char)9:
					switch (state) {
					case 0: break;
					case 1:
						state=0;
						action.add(new Token(sb.toString(),0));
						break;
					case 2:
						sb.append(c);
						break;
					}
					break;
				case '"':
					switch (state) {
					case 0:
						state=2;
						sb=new StringBuffer();
						break;
					case 1:
						return null;
					case 2: state=0;
						action.add(new Token(sb.toString(),2));
						break;
					}
					break;
				default:
					switch (state) {
					case 0:
						state=1;
						sb=new StringBuffer();
						sb.append(c);
						break;
					case 1:
					case 2:
						sb.append(c);
						break;
					}
					break;
				}
			}
			// After the last character an unfinished word is flushed and the pending action is
			// closed if it has tokens; an unterminated quote rejects the whole list.
			switch (state) {
			case 0:
				if (action.size()>0) { actions.add(action); } 
				return actions;
			case 1: action.add(new Token(sb.toString(),0)); actions.add(action); return actions;
			case 2: return null;
			}
			return null;
		}
		catch (Exception e) {
			return null;
		}
	}

	/**
	 * Recursively walks an event expression looking for matched events and adding their entries in event index.
	 * Events are divided in atomic statements, and each one of them returns a boolean (true or false).
	 * Logical operators AND, OR and NOT are then used to combine these values and arrive at the final event
	 * value, accepted or rejected.
	 * @param trigger the trigger key, or null while indexing
	 * @param stateValue the integer value of the arriving trigger.
	 * @param stateOther secondary integer value of the arriving trigger
	 * @param stateText the string representation of the arriving trigger value if applicable, else null.
	 * @param event tokenized representation of the event expression
	 * @param position number of the listable event (zero based), or -1 if no listing needs to take place
	 * @return a true or false value, calculated as indicated above
	 * @throws Exception on error
	 */
	
	private static boolean eventCondition(String trigger, int stateValue, int stateOther, String stateText, Vector<Token> event, int position) throws Exception {
		// Each finished atomic condition appends 1 or 0 to the accumulator, and each AND, OR or
		// NOT appends its code, giving a flat infix list for accumulatorComputer.
		Vector<Integer> accumulator=new Vector<Integer>();
		Vector<Token> innerevent=null;
		int type=-1;
		String left=null,oper=null,right1=null,right2=null;
		int state=0,bracket=0; //states:0=empty,1=keyword,2=left operand,3=operator,4=first right operand,5=second right operand,10=variable
		int tpos=0; //bracket: bracket level when processing parentheses, or zero if not;
		// Trace for LIGHT 12 = ON AND TIME: LIGHT moves to state 1, 12 to 2, = to 3, ON to 4; AND
		// then evaluates LIGHT 12 = ON and appends its value and ACCEPTAND; TIME moves to state 1,
		// and the end of input evaluates TIME alone.
		while (true) {
			if (tpos>=event.size()) {
				// At the end a pending condition is evaluated if its state is complete; ending
				// just after an operator or with an unclosed parenthesis throws.
				if (bracket==0) {
					switch(state) {
						case 1:
						case 2:
						case 10:
							accumulator.add(eventAtomic(trigger, stateValue, stateOther, stateText, position, type, left, null, null, null) ? 1 : 0);
							break;
						case 4:
							accumulator.add(eventAtomic(trigger, stateValue, stateOther, stateText, position, type, left, oper, right1, null) ? 1 : 0);
							break;
						case 0:
							break;
						default: throw new Exception();
					}
				}
				else { //malformed parentheses
					throw new Exception();
				}
				// During indexing every condition returns true, so this call still checks where
				// the operators stand and rejects forms such as AND at the start or NOT AND at
				// load time.
				try { return accumulatorComputer(accumulator); }
				catch (Exception e) { throw new Exception(); }
			}
			else {
				Token token=event.elementAt(tpos++);
				// Inside parentheses tokens are only collected while nested brackets are counted;
				// when the ) that closes level 1 arrives, the recursive call contributes one 0 or
				// 1, so a group acts as one condition. The position is passed down, so grouped
				// conditions are indexed too.
				if (bracket>0) {
					if (token.type==3) {
						if (token.data.equals("(")) { innerevent.add(token); bracket++; }
						else {
							if (bracket==1) {
								accumulator.add(eventCondition(trigger,stateValue,stateOther, stateText,innerevent,position) ? 1 : 0);
								bracket=0;
							}
							else { innerevent.add(token); bracket--; }
						}
					}
					else { innerevent.add(token); }
				}
				else {
					switch (token.type) {
					case 0:
						switch (state) {
						case 0:
							// Any word other than NOT, AND or OR starts a condition, and its
							// trigger type is taken from token.key.
							if (token.data.equalsIgnoreCase("NOT")) { accumulator.add(ACCEPTNOT); }
							else if (token.data.equalsIgnoreCase("AND")) { accumulator.add(ACCEPTAND); }
							else if (token.data.equalsIgnoreCase("OR")) { accumulator.add(ACCEPTOR); }
							else { state=1; type=token.key; }
							break;
						case 1:
							// A keyword followed directly by AND or OR is a condition with no
							// name, as DAY in DAY AND TIME; NOT here throws.
							if (token.data.equalsIgnoreCase("NOT")) { throw new Exception(); }
							else if (token.data.equalsIgnoreCase("AND")) { state=0; accumulator.add(eventAtomic(trigger, stateValue, stateOther, stateText, position, type, null, null, null, null) ? 1 : 0); accumulator.add(ACCEPTAND); }
							else if (token.data.equalsIgnoreCase("OR")) { state=0; accumulator.add(eventAtomic(trigger, stateValue, stateOther, stateText, position, type, null, null, null, null) ? 1 : 0); accumulator.add(ACCEPTOR); }
							else { left=new String(token.data); state=2; }
							break;
						// After a name only AND or OR may follow as a word; a value needs an
						// operator before it.
						case 2:
							if (token.data.equalsIgnoreCase("AND")) { state=0; accumulator.add(eventAtomic(trigger, stateValue, stateOther, stateText, position, type, left, null, null, null) ? 1 : 0); left=null; accumulator.add(ACCEPTAND); }
							else if (token.data.equalsIgnoreCase("OR")) { state=0; accumulator.add(eventAtomic(trigger, stateValue, stateOther, stateText, position, type, left, null, null, null) ? 1 : 0); left=null; accumulator.add(ACCEPTOR); }
							else { throw new Exception(); }
							break;
						// The first word after an operator is the compared value, such as ON in
						// LIGHT 12 = ON.
						case 3:
							state=4; right1=new String(token.data);
							break;
						// A further word that is not AND or OR is taken as a second value and
						// closes the condition at once, as in SECURITY 1 = ON 135 or TEMP 100 =
						// std 2.
						case 4:
							if (token.data.equalsIgnoreCase("AND")) { state=0; accumulator.add(eventAtomic(trigger, stateValue, stateOther, stateText, position, type, left, oper, right1, null) ? 1 : 0); right1=null; oper=null; left=null; accumulator.add(ACCEPTAND); }
							else if (token.data.equalsIgnoreCase("OR")) { state=0; accumulator.add(eventAtomic(trigger, stateValue, stateOther, stateText, position, type, left, oper, right1, null) ? 1 : 0); right1=null; oper=null; left=null; accumulator.add(ACCEPTOR); }
							else { state=0; right2=new String(token.data); accumulator.add(eventAtomic(trigger, stateValue, stateOther, stateText, position, type, left, oper, right1, right2) ? 1 : 0); right2=null; right1=null; oper=null; left=null; }
							break;
						default: throw new Exception();
						}
						break;
					// An operator is accepted only after a keyword, a name or a variable, so two
					// operators in a row throw.
					case 1:
						if (state==1 || state==2 || state==10) { state=3; oper=new String(token.data); }
						else { throw new Exception(); }
						break;
					// A quoted string may be the name after a keyword or either value, but cannot
					// start a condition.
					case 2:
						switch (state) {
						case 1: state=2; left=new String(token.data); break;
						case 3: state=4; right1=new String(token.data); break;
						case 4: state=0; right2=new String(token.data); accumulator.add(eventAtomic(trigger, stateValue, stateOther, stateText, position, type, left, oper, right1, right2) ? 1 : 0); right2=null; right1=null; oper=null; left=null; break;
						default: throw new Exception();
						}
						break;
					// A parenthesis may open only where a condition may start; a ) with no open
					// group also lands here and throws.
					case 3:
						if (state==0 && token.data.equals("(")) { innerevent=new Vector<Token>(); bracket=1;}
						else { throw new Exception(); }
						break;
					// Type 4 tokens start a variable condition whose type comes from token.key,
					// and in value positions they are replaced by the variable's current content
					// through operand.
					case 4:
						switch (state) {
						case 0: state=10; type=token.key; left=new String(token.data); break;
						case 3: state=4; right1=operand(token,null); break;
						case 4: state=0; right2=operand(token,null); accumulator.add(eventAtomic(trigger, stateValue, stateOther, stateText, position, type, left, oper, right1, right2) ? 1 : 0); right2=null; right1=null; oper=null; left=null; break;
						default: throw new Exception();
						}
						break;
					}
				}
			}
		}
	}

	/**
	 * Computes the event value using the given list of atomic values of truth
	 * and logical operators AND, OR and NOT.
	 * @param accumulator vector of integers containing atomic values 0 (false) or 1 (true) and logical operators.
	 * @return true or false, depending on the outcome of the logical computation given.
	 * @throws Exception on error
	 */
	private static boolean accumulatorComputer(Vector<Integer> accumulator) throws Exception {
		// Evaluates strictly left to right with no precedence: each value is folded into buffer
		// with the operator before it, so A OR B AND C means (A OR B) AND C. buffer is -1 until
		// the first value, operator is -1 when none is pending, and not is 1 after an odd number
		// of NOTs.
		int buffer=-1;
		int operator=-1;
		int not=-1;
		int data;
		for (int i=0;i<accumulator.size();i++) {
			data=accumulator.elementAt(i);
			switch (data) {
			case ACCEPTAND:
			case ACCEPTOR:
				// An operator needs a value before it and may not follow another operator or a
				// NOT, which rejects inputs like AND A or NOT OR B.
				if (operator==-1 && not==-1 && buffer!=-1) { operator=data; } else { throw new Exception(); }
				break;
			// Repeated NOTs cancel in pairs: one sets not to 1, a second to 0, a third back to 1.
			case ACCEPTNOT: not=(not==1) ? 0 : 1; break;
			// A 0 counts as true only under an odd NOT. Trace for A AND NOT B with A=1, B=0: [1,
			// -3, -2, 0] sets buffer to 1, then operator to AND, then not to 1, then buffer to 1,
			// so the result is true.
			case 0:
				switch (operator) {
				case ACCEPTAND: 
					buffer=(buffer==1 && not==1) ? 1 : 0;
					break;
				case ACCEPTOR:
					buffer=(buffer==1 || not==1) ? 1 : 0;
					break;
				case -1:
					buffer=(not==1) ? 1 : 0;
					break;
				}
				not=-1;
				operator=-1;
				break;
			// A 1 counts as true unless an odd NOT precedes it; both value branches then clear the
			// pending NOT and operator for the next value.
			case 1:
				switch (operator) {
				case ACCEPTAND: 
					buffer=(buffer==1 && not!=1) ? 1 : 0;
					break;
				case ACCEPTOR:
					buffer=(buffer==1 || not!=1) ? 1 : 0;
					break;
				case -1:
					buffer=(not==1) ? 0 : 1;
					break;
				}
				not=-1;
				operator=-1;
				break;
			default: throw new Exception();
			}
		}
		// A list that never held a value, including an empty one, leaves buffer at -1 and throws.
		switch (buffer) {
		case 1: return true;
		case 0: return false;
		default: throw new Exception();
		}
	}

	/**
	 * Evaluates and returns a string value for an operand.
	 * If it is a variable, looks for its contents and returns it.
	 * @param token tokenized representation of operand
	 * @param defaultValue the value to be returned in case token is a variable with null stored.
	 * @return the evaluated value of operand.
	 */
	private static String operand(Token token,String defaultValue) {
		// Type 4 tokens are read as variables through SystemState.varGet, with defaultValue when
		// the stored value is null; any other token yields a copy of its text. An exception gives
		// null, which comparator treats as a failed match on the right side.
		try {
			if (token.type==4) {
				String value=SystemState.varGet(token.data);
				return (value==null) ? defaultValue : SystemState.varGet(token.data);
			}
			else { return new String(token.data); }
		}
		catch (Exception e) {
			return null;
		}
	}

	/**
	 * Compares two operands. If they both are numeric, they are first converted to numeric values.
	 * They are then compared using the indicated operator (=, ==, <, >, >=, <=).
	 * If either one of them is not numeric, the comparison is made as if they are both strings.
	 * @param left the left side operand
	 * @param operator one of the following: =, ==, <, >, >=, <=.
	 * @param right the right side operand
	 * @return true or false, depending on the result of the computation
	 */
	private static boolean comparator(String left, String operator, String right) {
		// A missing right value never matches, while a missing left value becomes an empty string
		// and so is compared as text.
		if (right==null) { return false; }
		if (left==null) { left=""; }
		// The test is numeric only when both sides parse as numbers: 10 > 9 holds, while 10 > 9a
		// is compared as text, "10" against "9A", and fails because '1' sorts before '9'.
		try { 
			double dl=Double.parseDouble(left); 
			double dr=Double.parseDouble(right);
			if (operator.equals("=")) { return (dl==dr) ? true : false; }
			else if (operator.equals("==")) { return (dl==dr) ? true : false; }
			else if (operator.equals(">")) { return (dl>dr) ? true : false; }
			else if (operator.equals("<")) { return (dl<dr) ? true : false; }
			else if (operator.equals(">=")) { return (dl>=dr) ? true : false; }
			else if (operator.equals("<=")) { return (dl<=dr) ? true : false; }
			else { return false; } //should never occur
		}
		catch (Exception e) { //non-numeric operands are compared as case-insensitive strings
			// Text tests upper-case both sides, so on = ON holds and a < B compares A with B.
			if (operator.equals("=")) { return left.equalsIgnoreCase(right); }
			else if (operator.equals("==")) { return left.equalsIgnoreCase(right); }
			else if (operator.equals(">")) { return ((left.toUpperCase().compareTo(right.toUpperCase()))>0) ? true : false; }
			else if (operator.equals("<")) { return ((left.toUpperCase().compareTo(right.toUpperCase()))<0) ? true : false; }
			else if (operator.equals(">=")) { return ((left.toUpperCase().compareTo(right.toUpperCase()))>=0) ? true : false; }
			else if (operator.equals("<=")) { return ((left.toUpperCase().compareTo(right.toUpperCase()))<=0) ? true : false; }
			else { return false; } //should never occur
		}
	}
	
	/**
	 * Compute and return atomic value of an atomic event condition, or add it to the events index.
	 * @param trigger the trigger key
	 * @param stateValue the arriving integer parameter value
	 * @param stateOther the arriving secondary integer parameter value, if applicable
	 * @param stateText the arriving string parameter value, if applicable
	 * @param position position no. of the event to be indexed, or -1 to evaluate the condition
	 * @param type index to the Keywords array indicating the event trigger
	 * @param left the first operand
	 * @param oper the operator
	 * @param right1 the second operand
	 * @param right2 the third operand
	 * @return the atomic event result (true or false)
	 * @throws Exception on error while indexing
	 */
	private static boolean eventAtomic(String trigger, int stateValue, int stateOther, String stateText, int position, int type, String left, String oper, String right1, String right2) throws Exception {
		// With position -1 the condition is evaluated against the arriving trigger and stored
		// state; otherwise the first branch is skipped and the switch further down only files
		// position under the condition's trigger key.
		String key;
		if (position==-1) { //compute real value
			// Any exception inside this try, such as a name that is not a number or a null value,
			// makes the condition false instead of failing the rule.
			try {
				boolean triggermatch,isTrigger;
				int intvalue,curValue;
				switch (type) {
				// For a variable the trigger key is its own name: when it is the trigger its new
				// value arrives as stateText, otherwise the stored value is read, and a bare
				// variable with no operator is true only while it is the trigger.
				case $VAR:
					triggermatch=trigger.equalsIgnoreCase(left);
					if (oper==null) { return triggermatch; }
					else if (triggermatch) { return comparator(stateText,oper,right1); }
					else { return comparator(SystemState.varGet(left),oper,right1); }
				case AUTOM:
				case AUTOMGROUP:
					// Reparsing the number makes AUTOM 012 and AUTOM 12 both build AUTOM12; groups
					// read stored state under the negated number, so AUTOMGROUP 3 reads
					// deviceGet(-3).
					key=new StringBuilder(Keywords[type]).append(Integer.parseInt(left.toUpperCase())).toString();
					isTrigger=key.equalsIgnoreCase(trigger);
					if (isTrigger) { curValue=stateValue; }
					else { curValue=SystemState.deviceGet((type==AUTOM) ? Integer.parseInt(left) : -Integer.parseInt(left)); }
					// A state of -1 makes the condition false. With = the states 1 to 4 match UP,
					// DOWN, OFFUP and OFFDOWN; any other operator is false.
					if (curValue==-1) { return false; }
					if (oper==null) { return isTrigger; }
					if (oper.equals("=")) {
						switch (curValue) {
						case 1: return "UP".equalsIgnoreCase(right1);
						case 2: return "DOWN".equalsIgnoreCase(right1);
						case 3: return "OFFUP".equalsIgnoreCase(right1);
						case 4: return "OFFDOWN".equalsIgnoreCase(right1);
						default: return false;
						}
					}
					else { return false; }
				case IO:
						// IO names stay text and are not reparsed as numbers; a null value is
						// false, and otherwise the value goes to comparator, numerically where
						// both sides allow it.
						key=new StringBuilder(Keywords[type]).append(left.toUpperCase()).toString();
						isTrigger=key.equalsIgnoreCase(trigger);
						String stringvalue;
						if (isTrigger) { stringvalue=stateText; }
						else { stringvalue=SystemState.ioGet(left); }
						if (stringvalue==null) { return false; }
						if (oper==null) { return isTrigger; }
						else { return comparator(stringvalue,oper,right1); }
				case USER:
				case PBX:
				case IR:
				case CAMERACOMMAND:
					// These triggers have no stored state: with no value the condition holds only
					// while this is the trigger, and with one the arriving text must also equal it
					// ignoring case, so USER door = open fires only for that text.
					key=new StringBuilder(Keywords[type]).append(left).toString();
					if (right1==null) { return key.equalsIgnoreCase(trigger); }
					else { 
						if (key.equalsIgnoreCase(trigger) && right1.equalsIgnoreCase(stateText)) { return true; }
						else { return false; }
					}
				// With = ON a triggered channel needs a level above 0 and stateOther at 0 or
				// below, while a stored channel only needs a level above 0; OFF means level 0, and
				// other values or operators compare the level numerically, as in DMX 5 > 128.
				case DMX:
					key=new StringBuilder(Keywords[type]).append(Integer.parseInt(left.toUpperCase())).toString();
					triggermatch=key.equalsIgnoreCase(trigger);
					if (triggermatch) { intvalue=stateValue; }
					else { intvalue=SystemState.dmxGet(Integer.parseInt(left)); }
					if (intvalue==-1) { return false; }
					if (oper==null) { return triggermatch; }
					if (oper.equals("=")) {
						if (right1.equalsIgnoreCase("ON")) {
							return triggermatch ? (intvalue>0 && stateOther<=0) : (intvalue>0);
						}
						else if (right1.equalsIgnoreCase("OFF")) {
							return ((intvalue==0) ? true : false);
						}
						else { return comparator(Integer.toString(intvalue),oper,right1); }
					}
					else { return comparator(Integer.toString(intvalue),oper,right1); }
				// Only = can be true: OFF matches state 0 and ON matches state 1.
				case AUX:
					key=new StringBuilder(Keywords[type]).append(Integer.parseInt(left.toUpperCase())).toString();
					isTrigger=key.equalsIgnoreCase(trigger);
					if (isTrigger) { curValue=stateValue; }
					else { curValue=SystemState.auxGet(Integer.parseInt(left)); }
					if (curValue==-1) { return false; }
					if (oper==null) { return isTrigger; }
					if (oper.equals("=")) {
						switch (curValue) {
						case 0: return (("OFF".equalsIgnoreCase(right1)) ? true : false);
						case 1: return (("ON".equalsIgnoreCase(right1)) ? true : false);
						default: return false;
						}
					}
					else { return false; }
				// Both sides reduce to ON or OFF: an arriving 0 or a stored false state counts as
				// OFF and anything else as ON, and the written value must be that word.
				case TIMER:
					key=new StringBuilder(Keywords[type]).append(left.toUpperCase()).toString();
					isTrigger=key.equalsIgnoreCase(trigger);
					curValue=(isTrigger) ? stateValue : (SystemState.userTimerGetState(left) ? 1 : 0);
					return (right1.equalsIgnoreCase((curValue==0) ? "OFF" : "ON"));
				// A program timer condition holds only at the moment its own trigger arrives.
				case PROGRAMTIMER:
					key=new StringBuilder(Keywords[type]).append(left.toUpperCase()).toString();
					return key.equalsIgnoreCase(trigger);
				// Bare TIME matches the TIME trigger. TIME > 0730 compares the current HHmm
				// numerically, so at 08:15 "0815" is greater and it holds; a value of another
				// length is compared with the current Unix time in seconds.
				case TIME:
					if (left==null) {
						if (oper==null) { return Keywords[type].equalsIgnoreCase(trigger); }
						else {
							if (right1.length()==4) {
							    String t=new SimpleDateFormat("HHmm").format(System.currentTimeMillis());
							    return comparator(t,oper,right1);
							}
							else { //compare against epoch seconds
								String t=String.valueOf(System.currentTimeMillis()/1000);
								return comparator(t,oper,right1);
							}
						}
					}
					else {
						// TIME 0730 written without an operator is true only during the minute
						// whose HHmm text equals 0730 exactly.
						String t=new SimpleDateFormat("HHmm").format(System.currentTimeMillis());
					    return t.equals(left);
					}
				// DAY holds when daylightGet returns 1 and NIGHT for any other value, whatever the
				// trigger.
				case DAY:
					if (SystemState.daylightGet()==1) { return true; }
					return false;
				case NIGHT:
					if (SystemState.daylightGet()!=1) { return true; }
					return false;
				// The name is turned into a camera index through Configuration and its recording
				// status is read for the current time.
				case CAMERA:
					return SystemState.cameraRecStatus(System.currentTimeMillis(), Configuration.getCameraIndex(left));
				case TEMP:
					// A number divisible by 100 names central unit number/100, whose mode is
					// tested; any other number names a zone whose temperature is compared. TEMP
					// with no number becomes TEMP0, central unit 0.
					int intparam=(left==null) ? 0 : Integer.parseInt(left);
					key=new StringBuilder(Keywords[type]).append(intparam).toString();
					if (intparam%100==0) {
						// winter holds when the stored unit mode is positive and summer when it is
						// negative; when this key is the trigger with stateValue 0, the arriving
						// text decides instead.
						if (right1.equalsIgnoreCase("winter")) {
						    if (key.equalsIgnoreCase(trigger) && stateValue==0) { return (stateText.equalsIgnoreCase(right1)); }
					    	else if (SystemState.tempCentralUnitGetMode(intparam/100)>0) { return true; }
							return false;
						}
						else if (right1.equalsIgnoreCase("summer")) {
						    if (key.equalsIgnoreCase(trigger) && stateValue==0) { return (stateText.equalsIgnoreCase(right1)); }
							else if (SystemState.tempCentralUnitGetMode(intparam/100)<0) { return true; }
							return false;
						}
						else {
						    // Other words are matched against the absolute mode, taken from the
						    // trigger when it carries a nonzero stateValue and otherwise from
						    // storage: 2 or 6 is prot, 3 man, 4 holiday, 10 off, and 5 is std only
						    // when the number in right2 equals stateOther or the stored settings.
						    if (key.equalsIgnoreCase(trigger) && stateValue!=0) { 
								switch (Math.abs(stateValue)) {
								case 2:
								case 6: return right1.equalsIgnoreCase("prot");
								case 3: return right1.equalsIgnoreCase("man");
								case 4: return right1.equalsIgnoreCase("holiday");
								case 5: 
									if (right1.equalsIgnoreCase("std")) {
										if (stateOther==Integer.parseInt(right2)) { return true; }
										return false;
									}
									return false;
								case 10: return right1.equalsIgnoreCase("off");
								default: return false;
						    	}
						    }
				    		else {
				    			switch (Math.abs(SystemState.tempCentralUnitGetMode(intparam/100))) {
				    			case 2: case 6: return right1.equalsIgnoreCase("prot");
				    			case 3: return right1.equalsIgnoreCase("man");
				    			case 5:
				    				if (right1.equalsIgnoreCase("std")) {
				    					if (Integer.parseInt(right2)==SystemState.tempCentralUnitGetSettings(intparam/100)) { return true; }
				    					return false;
				    				}
				    				return false;
				    			case 4: return right1.equalsIgnoreCase("holiday");
				    			case 10: return right1.equalsIgnoreCase("off");
				    			default: return false;
				    			}
				    		}
						}
					}
					else {
					    // Zone values are in tenths of a degree: 218 becomes 21.8, so TEMP 12 >
					    // 21.5 holds.
					    double doublevalue=(key.equalsIgnoreCase(trigger) ? stateValue : SystemState.tempZoneGetTemp(intparam))/10.0; 
					    return comparator(String.valueOf(doublevalue),oper,right1);					
					}
				case HSYCOSTART:
					return Keywords[type].equalsIgnoreCase(trigger);
				case DMXSTART:
				case OPENWEBNETSTART:
				case IOSTART:
					// With no number or 0 these use the bare keyword as key, so DMXSTART and
					// DMXSTART 0 both match DMXSTART.
					if (left==null || left.equals("0")) { key=Keywords[type]; }
					else { key=new StringBuilder(Keywords[type]).append(left.toUpperCase()).toString(); }
					return key.equalsIgnoreCase(trigger);
				case SECURITY:
					// A missing partition means 0; a partition name that is not a number is marked
					// -1 and handled by the plugin branch below.
					int partition;
					if (left==null) { partition=0; }
					else {
						try { partition=Integer.parseInt(left); }
						catch (Exception e) { partition=-1; }
					}
					if (partition!=-1) {
						// ON needs securityGet with code 1 to return 1 for the partition, and when
						// a second value is given, each of its digits names a zone: 135 checks
						// zones 1, 3 and 5 and fails if any reads 0.
						if (right1.equalsIgnoreCase("ON")) {
							if (right2==null) {
								if (SystemState.securityGet(partition,1,0)==1) { return true; }
								else { return false; }
							}
							else {
								if (SystemState.securityGet(partition,1,0)==1) {
									for (int i=0;i<right2.length();i++) {
										if (SystemState.securityGet(partition,11,right2.charAt(i)-'0')==0) { return false; } //every listed zone must be set
									}
									return true;
								}
								else { return false; }
							}
						}
						else if (right1.equalsIgnoreCase("OFF")) {
							if (SystemState.securityGet(partition,1,0)==0) { return true; }
							else { return false; }
						}
						else if (right1.equalsIgnoreCase("ALARM")) {
							// ALARM, AUX, PANIC and TAMPER each query their own code with the
							// second value as an optional number, 0 when absent, and hold when the
							// result is positive.
							if (SystemState.securityGet(partition,15,(right2==null) ? 0 : Integer.parseInt(right2))>0) { return true; }
							else { return false; }
						}
						else if (right1.equalsIgnoreCase("AUX")) {
							if (SystemState.securityGet(partition,12,(right2==null) ? 0 : Integer.parseInt(right2))>0) { return true; }
							else { return false; }
						}
						else if (right1.equalsIgnoreCase("PANIC")) {
							if (SystemState.securityGet(partition,17,(right2==null) ? 0 : Integer.parseInt(right2))>0) { return true; }
							else { return false; }
						}
						else if (right1.equalsIgnoreCase("TAMPER")) {
							if (SystemState.securityGet(partition,16,(right2==null) ? 0 : Integer.parseInt(right2))>0) { return true; }
							else { return false; }
						}
						else { return false; }
					}
					else { //non-numeric name: security system handled by a plugin
						// For a named system the plugin type chooses which io values are read,
						// with names built as name.partition.n.disarmed and the like; each type
						// needs both a state word and a number.
						switch (PluginsWrapper.getPlugInType(left)) {
						case 1:
							if (right1!=null && right2!=null) {
								if (right1.equalsIgnoreCase("ON")) {
									return (SystemState.ioGet(new StringBuilder(left).append(".partition.").append(right2).append(".disarmed").toString()).equals("0"));
								}
								else if (right1.equalsIgnoreCase("OFF")) {
									return (SystemState.ioGet(new StringBuilder(left).append(".partition.").append(right2).append(".disarmed").toString()).equals("1"));					
								}
								else if (right1.equalsIgnoreCase("ALARM")) {
									return (SystemState.ioGet(new StringBuilder(left).append(".partition.").append(right2).append(".alarm").toString()).equals("1"));
								}
								else { return false; }
							}
							else { return false; }
						case 2:
							if (right1!=null && right2!=null) {
								if (right1.equalsIgnoreCase("ON")) {
									return !(SystemState.ioGet(new StringBuilder(left).append(".program.").append(right2).append(".status").toString()).equals("off"));
								}
								else if (right1.equalsIgnoreCase("OFF")) {
									return (SystemState.ioGet(new StringBuilder(left).append(".program.").append(right2).append(".status").toString()).equals("off"));
								}
								else if (right1.equalsIgnoreCase("ALARM")) {
									return (SystemState.ioGet(new StringBuilder(left).append(".program.").append(right2).append(".alarm").toString()).equals("1"));
								}
								else { return false; }
							}
							else { return false; }
						case 3:
							if (right1!=null && right2!=null) {
								if (right1.equalsIgnoreCase("ON")) {
									return !(SystemState.ioGet(new StringBuilder(left).append(".area.").append(right2).append(".mode").toString()).equals("disarmed"));
								}
								else if (right1.equalsIgnoreCase("OFF")) {
									return (SystemState.ioGet(new StringBuilder(left).append(".area.").append(right2).append(".mode").toString()).equals("disarmed"));
								}
								else if (right1.equalsIgnoreCase("ALARM")) {
									return (SystemState.ioGet(new StringBuilder(left).append(".area.").append(right2).append(".status").toString()).equals("alarm"));
								}
								else { return false; }
							}
							else { return false; }
						default:
							return false;
						}
					}
				// OFF means the client is in no zone (-1) and ON that it is in one; any other word
				// is compared with its current zone name, or with the arriving text when
				// triggered. Names are lower-cased for the lookup.
				case LOCATION:
					key=new StringBuilder(Keywords[type]).append(left.toUpperCase()).toString();
					isTrigger=key.equalsIgnoreCase(trigger);
				    if (right1.equalsIgnoreCase("OFF")) {
				    	return isTrigger ? (stateValue==0): (SystemState.locationClientGetZone(left.toLowerCase())==-1);
				    }
				    else if (right1.equalsIgnoreCase("ON")) {
				    	return isTrigger ? (stateValue==1) : (SystemState.locationClientGetZone(left.toLowerCase())>=0);
				    }
				    else {
				    	try {
				    		return isTrigger ? right1.equalsIgnoreCase(stateText) : right1.equalsIgnoreCase(Configuration.getLocationName(SystemState.locationClientGetZone(left.toLowerCase())));
				    	}
				    	catch (Exception e) { return false; }
				    }
				case SUNAZIMUTH:
					triggermatch=Keywords[type].equalsIgnoreCase(trigger);
					// A bare SUNAZIMUTH matches only its trigger; with an operator the arriving or
					// stored angle is compared numerically.
					if (left==null && oper==null) { return triggermatch; }
					curValue=triggermatch ? stateValue : SystemState.sunAzimuthGet();
					return comparator(String.valueOf(curValue),oper,right1);
				case SUNELEVATION:
					triggermatch=Keywords[type].equalsIgnoreCase(trigger);
					if (left==null && oper==null) { return triggermatch; }
					curValue=triggermatch ? stateValue : SystemState.sunElevationGet();
					return comparator(String.valueOf(curValue),oper,right1);
				case LIGHT:
				case LIGHTGROUP:
					key=new StringBuilder(Keywords[type]).append(Integer.parseInt(left.toUpperCase())).toString();
					isTrigger=key.equalsIgnoreCase(trigger);
					if (isTrigger) { curValue=stateValue; }
					else { curValue=SystemState.deviceGet((type==LIGHT) ? Integer.parseInt(left) : -Integer.parseInt(left)); }
					// Follows the DMX rules, plus FAULT, which matches only the state value 19;
					// other values are compared numerically.
					if (curValue==-1) { return false; }
					if (oper==null) { return isTrigger; }
					if (oper.equals("=")) {
						if (right1.equalsIgnoreCase("ON")) {
							return isTrigger ? (curValue>0 && stateOther<=0) : (curValue>0);
						}
						else if (right1.equalsIgnoreCase("OFF")) {
							return ((curValue==0) ? true : false);
						}
						else if (right1.equalsIgnoreCase("FAULT")) {
							return ((curValue==19) ? true : false);
						}
						else { return comparator(Integer.toString(curValue),oper,right1); }
					}
					else { return comparator(Integer.toString(curValue),oper,right1); }
				case POWER:
					// POWER or POWER 0 uses the bare key; when not triggered the value read from
					// powerGet is compared.
					key=(left==null || left.equals("0")) ? Keywords[type] : new StringBuilder(Keywords[type]).append(left.toUpperCase()).toString();
					if (key.equalsIgnoreCase(trigger)) { return comparator(String.valueOf(stateValue),oper,right1); }
					else {
						return comparator(String.valueOf(SystemState.powerGet((left==null) ? 0 : Integer.parseInt(left))),oper,right1);
					}
				case SCENE:
					// A scene condition holds only while its own trigger arrives; the number is
					// reparsed as for AUTOM.
					int scene=Integer.parseInt(left.toUpperCase());
					key=new StringBuilder(Keywords[type]).append(scene).toString();
					return key.equalsIgnoreCase(trigger);
				case FRAME:
					// The arriving frame text must equal the written value exactly, case included.
					key=(left==null || left.equals("0")) ? Keywords[type] : new StringBuilder(Keywords[type]).append(left.toUpperCase()).toString();
					if (key.equalsIgnoreCase(trigger)) { return right1.equals(stateText); }
					else { return false; }
				// Status -1 is neither ON nor OFF: ON is any status other than 0 and -1, OFF is 0,
				// PLAY is 3 and PAUSE is 2.
				case MUSIC:
					key=new StringBuilder(Keywords[type]).append(left.toUpperCase()).toString();
					if (key.equalsIgnoreCase(trigger)) { curValue=stateValue; }
					else { curValue=SystemState.musicPlayerGetStatus(Integer.parseInt(left)); }
					if (right1.equalsIgnoreCase("ON")) {
						if (curValue==0 || curValue==-1) { return false; }
						else { return true; }
					}
					else if (right1.equalsIgnoreCase("OFF")) {
						if (curValue==0) { return true; }
						else { return false; }
					}
					else if (right1.equalsIgnoreCase("PLAY")) {
						if (curValue==3) { return true; }
						else { return false; }
					}
					else if (right1.equalsIgnoreCase("PAUSE")) {
						if (curValue==2) { return true; }
						else { return false; }
					}
					else { return false; }
				default: return false; //indicates not relevant
				}
			} catch (Exception e) { return false; }
		}
		// Indexing pass: the key built here must equal the upper-cased key eventsExec receives, so
		// LIGHT 012 is filed under LIGHT12. Checks here throw to reject a rule at load time, such
		// as a CAMERA name with no configured camera.
		switch (type) { //index the event under its trigger key
		case $VAR:
			key=left.toUpperCase();
			break;
		case AUTOM: 
		case AUTOMGROUP:
		case AUX:
		case DMX:
		case LIGHT:
		case LIGHTGROUP:
		case SCENE: 
			key=new StringBuilder(Keywords[type]).append(Integer.parseInt(left.toUpperCase())).toString();
			break;
		case CAMERA:
			if (Configuration.getCameraIndex(left)==-1) { throw new Exception(); }
			key=new StringBuilder(Keywords[type]).append(left.toUpperCase()).toString();
			break;
		case CAMERACOMMAND:
		case IR:
		case PBX:
		case USER:
			// These conditions are either a bare name or name = value; any other operator, or an
			// operator with no value, is rejected.
			if (right1==null) {
				if (oper!=null) { throw new Exception(); }
				}
			else { if (!oper.equals("=")) { throw new Exception(); } }
			key=new StringBuilder(Keywords[type]).append(left.toUpperCase()).toString();
			break;
		case DAY:
		case HSYCOSTART:
		case NIGHT:
		case TIME:
			key=Keywords[type];
			break;
		case DMXSTART:
		case IOSTART:	
		case OPENWEBNETSTART:
		case SECURITY:
		case POWER:
			if (left==null || left.equals("0")) { key=Keywords[type]; }
			else { key=new StringBuilder(Keywords[type]).append(left.toUpperCase()).toString(); }
			break;
		case IO:
		case TIMER:
		case MUSIC:
		case LOCATION:
		case PROGRAMTIMER:
			key=new StringBuilder(Keywords[type]).append(left.toUpperCase()).toString();
			break;
		case FRAME:
			// A frame condition must compare with = against a value.
			if (!oper.equals("=") || right1==null) { throw new Exception(); }
			if (left==null || left.equals("0")) { key=Keywords[type]; }
			else { key=new StringBuilder(Keywords[type]).append(left.toUpperCase()).toString(); }
			break;
		case TEMP:
			int intvalue=(left==null) ? 0 : Integer.parseInt(left);
			key=new StringBuilder(Keywords[type]).append(intvalue).toString();
			// A central unit needs a mode word, and a zone value must parse as a number, so TEMP
			// 12 > warm fails to load.
			if (intvalue%100==0) { if (right1==null) { throw new Exception(); }}
			else { Double.parseDouble(right1); } //zone temperatures must be numeric
			break;
		case SUNAZIMUTH:
		case SUNELEVATION:
			// Sun conditions must take the form keyword, operator, value; a name together with an
			// operator is rejected.
			if (left!=null && oper!=null) { throw new Exception(); }
			key=Keywords[type];
			break;
		// Words such as LOG, WAIT or MAIL have no case here, so they can only serve as actions;
		// used as conditions they make the rule fail to load.
		default: throw new Exception();
		}
		// A position is stored once per key, so a rule naming the same trigger twice is still
		// evaluated only once when it arrives.
		if (EventsIndex.containsKey(key)) {
			Vector<Integer> p=EventsIndex.get(key);
			if (!p.contains(position)) {
				p.add(position);
				EventsIndex.put(key, p);
			}
		}
		else {
			Vector<Integer> p=new Vector<Integer>();
			p.add(position);
			EventsIndex.put(key, p);
		}
		// Returning true keeps the accumulator all ones during indexing, so only the shape of the
		// expression is checked.
		return true; //index impact only
	}

	/**
	 * Runs a single action, or only checks its syntax when test is true.
	 * @param tokens tokenized representation of the action
	 * @param test true to validate the action without running it
	 * @return true if the action is valid and has been run, false otherwise
	 */
	private static boolean actionExec(Vector<Token> tokens, boolean test) {
		// Each action is run with test true at load, where it must reach its return without
		// sending commands, and with test false whenever its rule fires. Most device actions share
		// one form: keyword, one or more device numbers, =, a value, and sometimes extra values
		// after it.
		int key;
		int action=0;
		int operatorindex=-1;
		int param=-1;
		String name;
		String device;
		String startchar=null;
		String left=null,right1=null,right2=null;
		ArrayList<Integer> channels;
		channels=new ArrayList<Integer>();
		try {
			// A leading variable token makes this a variable action: name, an operator from = + -
			// * / %, then value tokens.
			if (tokens.elementAt(0).type==4) { //variable
				if (test) {
					// At load the value must be non-empty, a quoted value is allowed only with =
					// or +, and the operator must be one of the six single characters.
					if (tokens.elementAt(2).data.length()==0) { return false; } //no zero value allowed
					if (tokens.elementAt(2).type==2 && "=+".indexOf(tokens.elementAt(1).data)==-1) { return false; } //string value only allowed with = and +
					if (tokens.elementAt(1).data.length()==1 && "=+-*/%".indexOf(tokens.elementAt(1).data)!=-1) { return true; }
					else { return false; }
				}
				else {
					StringBuffer sb=new StringBuffer();
			        // The value is every token from the third on, each resolved by operand and
			        // joined without spaces; an unset variable adds an empty string, and an empty
			        // total is stored as null.
			        for (int i=2;i<tokens.size();i++) {
			        	sb.append(operand(tokens.elementAt(i),""));
			        }
			        String value=(sb.length()>0) ? sb.toString() : null;
					if (tokens.elementAt(1).data.equals("=")) {
						SystemState.varSet(tokens.elementAt(0).data, value);
						return true;
					}
					else {
						// For operators other than =, a quoted first value passes "." to varSet in
						// place of the operator token.
						if (tokens.elementAt(2).type==2) {
							SystemState.varSet(tokens.elementAt(0).data, value, ".");
						}
						else {
							SystemState.varSet(tokens.elementAt(0).data, value, tokens.elementAt(1).data);
						}
						return true;
					}
				}
			}
			else {
				key=tokens.elementAt(0).key;
			}
			// The action is chosen by token.key, the same code that indexes Keywords.
			switch (key) {
			case PROGRAMTIMER:
				// The last = at index 1 or later is found; the tokens before it are timer names,
				// lower-cased, and the word after it picks SET, CLEAR, REPEAT or RESET, each but
				// CLEAR needing a non-negative amount.
				for (int i=tokens.size()-1;i>0 && operatorindex==-1;i--) {
					if (tokens.elementAt(i).data.equals("=")) { operatorindex=i; }
				}
				if (operatorindex<1) { return false; } 
				name=tokens.elementAt(operatorindex+1).data;
				if (name.equalsIgnoreCase("SET")) {
					action=0;
					param=Integer.parseInt(operand(tokens.elementAt(operatorindex+2),"0"));
					if (param<0) { return false; }
				}
				else if (name.equalsIgnoreCase("CLEAR")) {
					action=1;
				}
				else if (name.equalsIgnoreCase("REPEAT")) {
					action=2;
					param=Integer.parseInt(operand(tokens.elementAt(operatorindex+2),"0"));
					if (param<0) { return false; }
				}
				else if (name.equalsIgnoreCase("RESET")) {
					action=3;
					param=Integer.parseInt(operand(tokens.elementAt(operatorindex+2),"0"));
					if (param<0) { return false; }
				}
				else { return false; }
				if (!test) {
					for (int d=1;d<operatorindex;d++) {
						switch (action) {
						case 0:
							SystemState.programTimerSet(tokens.elementAt(d).data.toLowerCase(),param);
							break;
						case 1:
							SystemState.programTimerClear(tokens.elementAt(d).data.toLowerCase());
							break;
						case 2:
							SystemState.programTimerRepeat(tokens.elementAt(d).data.toLowerCase(),param);
							break;
						case 3:
							SystemState.programTimerReset(tokens.elementAt(d).data.toLowerCase(),param);
							break;
						}
					}
				}
				return true;
			case AUTOM:
				// The last = must be at index 2 or later, so at least one device precedes it. For
				// AUTOM 3 4 = UP, operatorindex is 3, action 1, and devices 3 and 4 each get the
				// command.
				for (int i=tokens.size()-1;i>1 && operatorindex==-1;i--) {
					if (tokens.elementAt(i).data.equals("=")) { operatorindex=i; }
				}
				if (operatorindex<2) { return false; } 
				right1=operand(tokens.elementAt(operatorindex+1),"stop");
				if (right1.equalsIgnoreCase("UP")) { action=1; }
				else if (right1.equalsIgnoreCase("DOWN")) { action=2; }
				else if (right1.equalsIgnoreCase("STOP")) { action=0; }
				else if (right1.equalsIgnoreCase("FLIP")) {
					// FLIP reads the first listed device: states 1 or 2 give action 0, 3 gives
					// DOWN, 4 gives UP and any other state DOWN; that one choice is sent to all
					// listed devices.
					key=Integer.parseInt(tokens.elementAt(1).data);
					switch (SystemState.deviceGet(key)) {
					case 1:
					case 2: action=0; break;
					case 3: action=2; break;
					case 4: action=1; break;
					default: action=2; break;
					}
				}
				else if (right1.toUpperCase().startsWith("AUTOM")) {
					// AUTOM = AUTOM 7 maps device 7's state: 1 or 3 becomes action 2, 2 or 4
					// becomes action 1, other states pass through and a negative one is dropped by
					// the action>=0 check.
					right2=operand(tokens.elementAt(operatorindex+2),"0");
					key=Integer.parseInt(right2);
					if (key>0) {
						action=SystemState.deviceGet(key);
						switch (action) {
						case 1:
						case 3:	action=2; break;
						case 2:
						case 4: action=1; break;
						}
					}
					else { return false; }
				}
				else { return false; }
				// Each device token must be a positive integer even at load, so a name where a
				// number belongs rejects the action.
				for (int i=1;i<operatorindex;i++) {
					try { key=Integer.parseInt(tokens.elementAt(i).data); if (key<1) { return false; }
					}
					catch (Exception e) { return false; }
					if (!test && action>=0) { raldabex.openCommand(2,action, key,true); }
				}
				return true;
			case AUTOMGROUP:
				for (int i=tokens.size()-1;i>1 && operatorindex==-1;i--) {
					if (tokens.elementAt(i).data.equals("=")) { operatorindex=i; }
				}
				if (operatorindex<2) { return false; } 
				right1=operand(tokens.elementAt(operatorindex+1),"stop");
				if (right1.equalsIgnoreCase("UP")) { action=1; }
				else if (right1.equalsIgnoreCase("DOWN")) { action=2; }
				else if (right1.equalsIgnoreCase("STOP")) { action=0; }
				else if (right1.equalsIgnoreCase("FLIP")) {
					key=Integer.parseInt(tokens.elementAt(1).data);
					// Groups use the negated group number both to read state and to send the
					// command.
					switch (SystemState.deviceGet(-key)) {
					case 1:
					case 2: action=0; break;
					case 3: action=2; break;
					case 4: action=1; break;
					default: action=2; break;
					}
				}
				else if (right1.toUpperCase().startsWith("AUTOM")) {
					right2=operand(tokens.elementAt(operatorindex+2),"0");
					key=Integer.parseInt(right2);
					if (key>0) {
						action=SystemState.deviceGet(key);
						switch (action) {
						case 1:
						case 3:	action=2; break;
						case 2:
						case 4: action=1; break;
						}
					}
					else { return false; }
				}
				else { return false; }
				for (int i=1;i<operatorindex;i++) {
					try { key=Integer.parseInt(tokens.elementAt(i).data); if (key<1) { return false; }
					}
					catch (Exception e) { return false; }
					if (!test && action>=0) { raldabex.openCommand(2,action, -key,true); }
				}
				return true;
			case AUX:
				for (int i=tokens.size()-1;i>1 && operatorindex==-1;i--) {
					if (tokens.elementAt(i).data.equals("=")) { operatorindex=i; }
				}
				if (operatorindex<2) { return false; } 
				// Only ON and OFF are accepted; an unset variable value falls back to off.
				right1=operand(tokens.elementAt(operatorindex+1),"off");
				if (right1.equalsIgnoreCase("ON")) { action=1; }
				else if (right1.equalsIgnoreCase("OFF")) { action=0; }
				else { return false; }
				for (int i=1;i<operatorindex;i++) {
					try { key=Integer.parseInt(tokens.elementAt(i).data); if (key<1) { return false; }
					}
					catch (Exception e) { return false; }
					if (!test && action>=0) { raldabex.openCommand(9,action, key,true); }
				}
				return true;
			case LIGHT:
				for (int i=tokens.size()-1;i>1 && operatorindex==-1;i--) {
					if (tokens.elementAt(i).data.equals("=")) { operatorindex=i; }
				}
				if (operatorindex<2) { return false; } 
				right1=operand(tokens.elementAt(operatorindex+1),"off");
				if (right1.equalsIgnoreCase("ON")) { action=1; }
				else if (right1.equalsIgnoreCase("OFF")) { action=0; }
				else if (right1.equalsIgnoreCase("FLIP")) {
					// FLIP turns the lights on when the first listed one reads 0 and off
					// otherwise.
					key=Integer.parseInt(tokens.elementAt(1).data);
					if (SystemState.deviceGet(key)==0) { action=1; } else { action=0; }
				}
				else if (right1.toUpperCase().startsWith("LIGHT")) {
					// LIGHT = LIGHT 7 sends light 7's state, and a state of -1 sends nothing; a
					// plain number is sent as the action value itself, so LIGHT 5 = 7 sends 7.
					right2=operand(tokens.elementAt(operatorindex+2),"0");
					key=Integer.parseInt(right2);
					if (key>0) { action=SystemState.deviceGet(key); }
					else { return false; }
				}
				else { 
					try { action=Integer.parseInt(right1); }
					catch (Exception e) { return false; }
				}
				for (int i=1;i<operatorindex;i++) {
					try { key=Integer.parseInt(tokens.elementAt(i).data); if (key<1) { return false; }
					}
					catch (Exception e) { return false; }
					if (!test && action>=0) { raldabex.openCommand(1,action, key,true); }
				}
				return true;
			case LIGHTGROUP:
				for (int i=tokens.size()-1;i>1 && operatorindex==-1;i--) {
					if (tokens.elementAt(i).data.equals("=")) { operatorindex=i; }
				}
				if (operatorindex<2) { return false; } 
				right1=operand(tokens.elementAt(operatorindex+1),"off");
				if (right1.equalsIgnoreCase("ON")) { action=1; }
				else if (right1.equalsIgnoreCase("OFF")) { action=0; }
				else if (right1.equalsIgnoreCase("FLIP")) {
					key=Integer.parseInt(tokens.elementAt(1).data);
					if (SystemState.deviceGet(-key)==0) { action=1; } else { action=0; }
				}
				else if (right1.toUpperCase().startsWith("LIGHT")) {
					right2=operand(tokens.elementAt(operatorindex+2),"0");
					key=Integer.parseInt(right2);
					if (key>0) { action=SystemState.deviceGet(key); }
					else { return false; }
				}
				else { 
					try { action=Integer.parseInt(right1); }
					catch (Exception e) { return false; }
				}
				for (int i=1;i<operatorindex;i++) {
					try { key=Integer.parseInt(tokens.elementAt(i).data); if (key<1) { return false; }
					}
					catch (Exception e) { return false; }
					if (!test && action>=0) { raldabex.openCommand(1,action, -key,true); }
				}
				return true;
			// IO values are text: ON writes 1, OFF 0, FLIP writes 1 only when the first io reads
			// 0, IO = IO name copies another io's value, and anything else is written as given. A
			// null copied value writes nothing.
			case IO:			 
				startchar=null;
				for (int i=tokens.size()-1;i>1 && operatorindex==-1;i--) {
					if (tokens.elementAt(i).data.equals("=")) { operatorindex=i; }
				}
				if (operatorindex<2) { return false; } 
				right1=operand(tokens.elementAt(operatorindex+1),"off");
				if (right1.equalsIgnoreCase("ON")) { startchar="1"; }
				else if (right1.equalsIgnoreCase("OFF")) { startchar="0"; }
				else if (right1.equalsIgnoreCase("FLIP")) {
					String iostate=SystemState.ioGet(tokens.elementAt(1).data);
					if (iostate!=null && Integer.parseInt(iostate)==0) { startchar="1"; } else { startchar="0"; }
				}
				else if (right1.toUpperCase().startsWith("IO")) {
					right2=operand(tokens.elementAt(operatorindex+2),"");
					startchar=SystemState.ioGet(right2);
				}
				else {
					try { startchar=right1;	}
					catch (Exception e) { return false; }
				}
				for (int i=1;i<operatorindex;i++) {
					try { name=tokens.elementAt(i).data; }
					catch (Exception e) { return false; }
					if (!test && startchar!=null) { SystemState.ioSet(name, startchar); }
				}
				return true;
			case DMX:
				// Unlike the other cases this scans forward, collecting channels up to the first
				// =; a token like 1-4 expands to channels 1, 2, 3 and 4.
				for (int i=1;i<tokens.size() && operatorindex==-1;i++) {
					if (tokens.elementAt(i).data.equals("=")) { operatorindex=i; }
					else {
						int dashPosition=tokens.elementAt(i).data.indexOf('-');
						if (dashPosition>0) { //channel range
							int from=Integer.parseInt(tokens.elementAt(i).data.substring(0,dashPosition).trim());
							int to=Integer.parseInt(tokens.elementAt(i).data.substring(dashPosition+1).trim());
							for (int j=from;j<=to;j++) { channels.add(Integer.valueOf(j)); }
						}	
						else { channels.add(Integer.parseInt(tokens.elementAt(i).data)); }
					}
				}
				if (operatorindex<2) { return false; } 
				right1=operand(tokens.elementAt(operatorindex+1),"off");
				int flip;
				// FLIP on several channels moves them together: if any is lit all go off, else if
				// any has a stored memory all go to their memories, else all go to 255. Channels
				// 1-3 at 0 with no memory give flip 2, so each is set to 255.
				if (right1.equalsIgnoreCase("FLIP") && channels.size()>1) {
					flip=1;
				    for (int i=0;i<channels.size();i++) {
						if (SystemState.dmxGet(channels.get(i))>0) { //at least one is ON
							flip=0; break; // so this group will go OFF
						}
	                }
				    if (flip==1) { //all are OFF
					    flip=2;
					    for (int i=0;i<channels.size();i++) {
						    if (SystemState.dmxMemGet(channels.get(i))>0) { //at least one has a memory
							    flip=1; break; // so this group will go to memory
						    }
	                    }
				    }
				}
				else { flip=-1; } //single channel or no flip
				// For each channel, -1 is the state sent for OFF, and -2 and -4 select merge and
				// unmerge instead of a level.
				for (int i=0;i<channels.size();i++) {
					int state;
			    	try {
			    		key=channels.get(i).intValue();
			    		if (key<1) { return false; }
			    		if (right1.equalsIgnoreCase("ON")) { state=SystemState.dmxMemGet(key); }
			    		else if (right1.equalsIgnoreCase("OFF")) { state=-1; }
			    		else if (right1.equalsIgnoreCase("FLIP")) {
			    			switch (flip) {
			    			// A single channel flips on its own: at level 0 it goes to its memory,
			    			// otherwise off.
			    			case -1: if (SystemState.dmxGet(key)==0) { state=SystemState.dmxMemGet(key); } else { state=-1; } break;
			    			case 0: state=-1; break;
			    			case 1: state=SystemState.dmxMemGet(key); break;
			    			case 2: state=255; break;
			    			default: return false;
			    			}
			    		}
			    		else if (right1.equalsIgnoreCase("MERGE")) { state=-2; }
			    		else if (right1.equalsIgnoreCase("UNMERGE")) { state=-4; }
			    		else if (right1.toUpperCase().startsWith("DMX")) {
			    			// DMX = DMX 9 copies channel 9's current level to every listed
			    			// channel.
			    			right2=operand(tokens.elementAt(operatorindex+2),"0");
			    			int rightdevice=Integer.parseInt(right2);
			    			if (rightdevice<=0) { return false; }
			    			state=SystemState.dmxGet(rightdevice);
			    		}
			    		else {
			    			try { state=Integer.parseInt(right1); }
			    			catch (Exception e) { return false; }
			    		}
    				}
    				catch (Exception e) { return false; }
    				if (!test) {
    					if (state==-2) { SystemState.dmxMerge(key,true);	}
    					else if (state==-4) { SystemState.dmxMerge(key,false);	}
    					else { SystemState.dmxSet(key,state); }
    				}
				}
				return true;
			case DMXTIMER:
				// Same form as PROGRAMTIMER, with PRESET instead of REPEAT; targets must parse as
				// channel numbers, which is checked at load too.
				for (int i=tokens.size()-1;i>0 && operatorindex==-1;i--) {
					if (tokens.elementAt(i).data.equals("=")) { operatorindex=i; }
				}
				if (operatorindex<1) { return false; } 
				name=tokens.elementAt(operatorindex+1).data;
				if (name.equalsIgnoreCase("SET")) {
					action=0;
					param=Integer.parseInt(operand(tokens.elementAt(operatorindex+2),"0"));
					if (param<0) { return false; }
				}
				else if (name.equalsIgnoreCase("CLEAR")) {
					action=1;
				}
				else if (name.equalsIgnoreCase("PRESET")) {
					action=2;
					param=Integer.parseInt(operand(tokens.elementAt(operatorindex+2),"0"));
					if (param<0) { return false; }
				}
				else if (name.equalsIgnoreCase("RESET")) {
					action=3;
					param=Integer.parseInt(operand(tokens.elementAt(operatorindex+2),"0"));
					if (param<0) { return false; }
				}
				else { return false; }
				for (int d=1;d<operatorindex;d++) {
					key=Integer.parseInt(tokens.elementAt(d).data);
					if (!test) {
						switch (action) {
						case 0:
							SystemState.dmxOffTimerSet(key,param);	
							break;
						case 1:
							SystemState.dmxOffTimerClear(key);
							break;
						case 2:
							SystemState.dmxOffTimerPreset(key,param);
							break;
						case 3:
							SystemState.dmxOffTimerReset(key,param);
							break;
						}
					}
				}
				return true;
			case TIMER:
				// Same form as DMXTIMER, acting on device off-timers instead of channel timers.
				for (int i=tokens.size()-1;i>0 && operatorindex==-1;i--) {
					if (tokens.elementAt(i).data.equals("=")) { operatorindex=i; }
				}
				if (operatorindex<1) { return false; } 
				name=tokens.elementAt(operatorindex+1).data;
				if (name.equalsIgnoreCase("SET")) {
					action=0;
					param=Integer.parseInt(operand(tokens.elementAt(operatorindex+2),"0"));
					if (param<0) { return false; }
				}
				else if (name.equalsIgnoreCase("CLEAR")) {
					action=1;
				}
				else if (name.equalsIgnoreCase("PRESET")) {
					action=2;
					param=Integer.parseInt(operand(tokens.elementAt(operatorindex+2),"0"));
					if (param<0) { return false; }
				}
				else if (name.equalsIgnoreCase("RESET")) {
					action=3;
					param=Integer.parseInt(operand(tokens.elementAt(operatorindex+2),"0"));
					if (param<0) { return false; }
				}
				else { return false; }
				for (int d=1;d<operatorindex;d++) {
					key=Integer.parseInt(tokens.elementAt(d).data);
					if (!test) {
						switch (action) {
						case 0:
							SystemState.deviceOffTimerSet(key,param);	
							break;
						case 1:
							SystemState.deviceOffTimerClear(key);
							break;
						case 2:
							SystemState.deviceOffTimerPreset(key,param);
							break;
						case 3:
							SystemState.deviceOffTimerReset(key,param);
							break;
						}
					}
				}
				return true;
			case CEN:
				// The last two digits are the action and the rest the key, so 1203 sends action 3
				// to 12. A token shorter than three characters cannot be split and rejects the
				// action.
				left=tokens.elementAt(1).data;
				key=Integer.parseInt(left.substring(0,left.length()-2));
				action=Integer.parseInt(left.substring(left.length()-2));
				if (!test) { raldabex.openCommand(15,action,key, true); }
				return true;
			case SCENE:
				// Scenes use the same split: 402 is action 2 for scene 4.
				left=tokens.elementAt(1).data;
				key=Integer.parseInt(left.substring(0,left.length()-2));
				action=Integer.parseInt(left.substring(left.length()-2));
				if (!test) { raldabex.openCommand(0,action,key, true); }
				return true;
			case CAMERA:
				// ON, OFF, RECON and RECOFF switch modes; a non-negative number is passed to
				// cameraRecTrigger instead. Camera names are used as written.
				action=-1;
				for (int i=tokens.size()-1;i>1 && operatorindex==-1;i--) {
					if (tokens.elementAt(i).data.equals("=")) { operatorindex=i; }
				}
				if (operatorindex<2) { return false; } 
				right1=operand(tokens.elementAt(operatorindex+1),"off");
				if (right1.equalsIgnoreCase("ON")) { action=1; }
				else if (right1.equalsIgnoreCase("OFF")) { action=2; }
				else if (right1.equalsIgnoreCase("RECON")) { action=3; }
				else if (right1.equalsIgnoreCase("RECOFF")) { action=4; }
				else {
					try { param=Integer.parseInt(right1); action=0; }
					catch (Exception e) { return false; }
					if (param<0) { return false; }
				}
				if (!test) {
					for (int i=1;i<operatorindex;i++) {
						left=tokens.elementAt(i).data;
						switch (action) {
						case 0: SystemState.cameraRecTrigger(left, "EVENTS", param,false); break;
						case 1: SystemState.cameraMode(left, true); break;
						case 2: SystemState.cameraMode(left, false); break;
						case 3: SystemState.cameraRecMode(left, true); break;
						case 4: SystemState.cameraRecMode(left, false); break;
						}
					}
				}
				return true;
			case USER:
				// Accepts USER name = value or USER name alone; both go through operand, so
				// variables may supply them.
				if (tokens.size()==4 && tokens.elementAt(2).data.equals("=")) {
					left=operand(tokens.elementAt(1),"");
					right1=operand(tokens.elementAt(3),"");
				}
				else if (tokens.size()==2) {
					left=operand(tokens.elementAt(1),"");
					right1="";
				}
				else { return false; }
				if (!test) {
					// The command is dispatched by Configuration.userCommandMode, then the same
					// USER key is fed back into eventsExec, so rules on this user name run before
					// this action returns.
					switch (Configuration.userCommandMode) {
					case 1: user.userCommand(left,right1); break;
					case 2: user.userCommand(null,left,right1); break;
					default: user.virtualRemote(left, right1); break;
					}
					// An empty value is passed on as null, the same as a bare USER trigger with no
					// text.
					if (right1.length()>0) {
						eventsExec(new StringBuilder(Keywords[USER]).append(left).toString(),0,0,right1);
					}
					else {
						eventsExec(new StringBuilder(Keywords[USER]).append(left).toString(),0,0,null);
					}
				}
				return true;
			case IR:
				// Only IR name = code is accepted; the code is sent as written, while the name
				// goes through operand.
				if (tokens.size()==4 && tokens.elementAt(2).data.equals("=")) {
					if (!test) {
						left=operand(tokens.elementAt(1),"");
						raldabex.irtransCommand(left,tokens.elementAt(3).data);
					}
					return true;
				}
				else { return false; }
			case MAIL: //MAIL <recipients> = <from> <subject> <body lines>
				// Needs at least one recipient before the last =, and after it a from, a subject
				// and at least one body line, each resolved by operand; one mail is sent per
				// recipient.
				for (int i=tokens.size()-1;i>1 && operatorindex==-1;i--) {
					if (tokens.elementAt(i).data.equals("=")) { operatorindex=i; }
				}
				if (operatorindex<2 || tokens.size()-operatorindex<4) { return false; }
				String subject,from;
				from=operand(tokens.elementAt(operatorindex+1),"");
				subject=operand(tokens.elementAt(operatorindex+2),"");
				Vector<String> body=new Vector<String>();
				for (int i=operatorindex+3;i<tokens.size();i++) {
					body.add(operand(tokens.elementAt(i),""));
				}
				if (!test) {
					for (int i=1;i<operatorindex;i++) {
						userBase.sendMail(operand(tokens.elementAt(i),""),from,subject,body);
					}
				}
				return true;
			case CAMERAREC:
			case CAMERARECFULL:
				// The value after = must be a non-negative integer; CAMERARECFULL differs only in
				// the last argument given to cameraRecTrigger.
				for (int i=tokens.size()-1;i>1 && operatorindex==-1;i--) {
					if (tokens.elementAt(i).data.equals("=")) { operatorindex=i; }
				}
				if (operatorindex<2) { return false; }
				try {
					right1=operand(tokens.elementAt(operatorindex+1),"0");
					param=Integer.parseInt(right1);
				}
				catch (Exception e) {
					return false;
				}
				if (param<0) { return false; }
				if (!test) {
					for (int i=1;i<operatorindex;i++) {
						SystemState.cameraRecTrigger(tokens.elementAt(i).data,"EVENTS",param,(key==CAMERARECFULL));
					}
				}
				return true;
			case WAIT:
				// The value is in seconds and may be fractional, so WAIT = 1.5 sleeps 1500 ms on
				// the thread that called eventsExec, delaying every later queued action.
				if (tokens.size()==3 && tokens.elementAt(1).data.equals("=")) {
					right1=operand(tokens.elementAt(2),"0");
					long millis;
					try {
						millis=Math.round(1000.0*Double.parseDouble(right1));
					} 
					catch (Exception e) { return false; }
					if (!test) { Thread.sleep(millis); }
					return true;
				}
				else { return false; }
			case UISET:
				// The left side is split at its first dot into id and attribute, both lower-cased:
				// UISET Panel.Color = red gives panel and color. No dot makes substring throw and
				// rejects the action; at run time a false from uiSet is passed back.
				if (tokens.size()==3 || tokens.size()==4) {
					if (!tokens.elementAt(2).data.equals("=")) { return false; }
					left=operand(tokens.elementAt(1),"."); //use . to avoid empty
					right1=tokens.size()==3 ? "" : operand(tokens.elementAt(3),"");
					int sep=left.indexOf('.');
					String id=left.substring(0,sep).toLowerCase();
					String attr=left.substring(sep+1).toLowerCase();
					if (!test) {
					    if (!SystemState.uiSet(id, attr, right1)) { return false; }
					}
				    else if (id.length()<1 || attr.length()<1) { return false; }
					return true;
				}
				else { return false; }
			case FRAME:
				// The optional number before = is passed to openFrameCommand, 0 when omitted; each
				// value after = must start with * and end with ##, and the first one that does not
				// stops the action.
				if (tokens.elementAt(1).data.equals("=")) { operatorindex=1; param=0; }
				else if (tokens.elementAt(2).data.equals("=")) { operatorindex=2; param=Integer.parseInt(tokens.elementAt(1).data); if (param<0) { return false; } }
				else { return false; }
				for (int i=operatorindex+1;i<tokens.size();i++) {
					right1=operand(tokens.elementAt(i),"");
					if (right1.startsWith("*") && right1.endsWith("##")) { if (!test) { raldabex.openFrameCommand(param, right1, true); } }
					else { return false ; }
				}
				return true;
			case MUSIC:
				for (int i=tokens.size()-1;i>1 && operatorindex==-1;i--) {
					if (tokens.elementAt(i).data.equals("=")) { operatorindex=i; }
				}
				if (operatorindex<2) { return false; }
				right1=operand(tokens.elementAt(operatorindex+1),"off");
				action=-1;
		        if (right1.equalsIgnoreCase("OFF")) { action=0; }
		        else if (right1.equalsIgnoreCase("ON")) { action=1; }
		        else if (right1.equalsIgnoreCase("PLAY")) { action=2; }
		        else { return false; }
				// Each listed device gets a button command string for OFF, ON or PLAY.
				if (!test) {
					for (int i=1;i<operatorindex;i++) {
						device=tokens.elementAt(i).data;
						switch (action) {
						case 0: raldabex.slimButton(device,"x_poweroff"); break;
						case 1: raldabex.slimButton(device,"x_poweron"); break;
						case 2: raldabex.slimButton(device,"now_playing;play"); break;
						}
					}
				}
				return true;
			case COMM:
				// COMM port = data writes the data token as written; only the port name goes
				// through operand.
				if (tokens.size()==4 && tokens.elementAt(2).data.equals("=")) {
					if (!test) {
						left=operand(tokens.elementAt(1),"");
						util.writeComm(left,tokens.elementAt(3).data);
					}
					return true;
				}
				else { return false; }
			case LOG: 
				// Values after = are resolved and each is followed by one space, so LOG = "a" $x
				// logs a, a space, the variable's value and a trailing space.
				if (tokens.elementAt(1).data.equals("=")) {
					if (!test) {
						StringBuffer sb=new StringBuffer();
						for (int i=2;i<tokens.size();i++) {
							sb.append(operand(tokens.elementAt(i),""));
							sb.append(' ');
						}
						raldabex.messageLog(sb.toString());
					}
					return true;
				}
				else { return false; }
			case TEMP:
				for (int i=tokens.size()-1;i>0 && operatorindex==-1;i--) {
					if (tokens.elementAt(i).data.equals("=")) { operatorindex=i; }
				}
				if (operatorindex<1) { return false; } 
				right1=operand(tokens.elementAt(operatorindex+1),"off");
				// Words map to action codes: OFF 0, PROT 1, AUTO 3 with no program, STD 3 with
				// program 1 to 3, HOLIDAY 5 with 1 to 3; any other value is a setpoint in tenths
				// sent with action 2, so 21.5 becomes 215.
				if (right1.equalsIgnoreCase("OFF")) { action=0; }
				else if (right1.equalsIgnoreCase("PROT")) { action=1; }
				else if (right1.equalsIgnoreCase("AUTO")) { action=3; }
				else if (right1.equalsIgnoreCase("STD")) { 
					action=3;
					right2=operand(tokens.elementAt(operatorindex+2),"0");
					param=Integer.parseInt(right2);
					if (param<1 || param>3) { return false; }
				}
				else if (right1.equalsIgnoreCase("HOLIDAY")) {
					action=5;
					right2=operand(tokens.elementAt(operatorindex+2),"0");
					param=Integer.parseInt(right2);
					if (param<1 || param>3) { return false; }
				}
				else {
					try { action=2; param=Math.round(10.0F*Float.parseFloat(right1)); }
					catch (Exception e) { return false; }
				}
				try {
					if (operatorindex>1) {
						for (int i=1;i<operatorindex;i++) {
							key=Integer.parseInt(tokens.elementAt(i).data);
							// Numbers divisible by 100 are central units: AUTO is refused for
							// them, while STD and HOLIDAY are refused for anything else.
							if (key<0 || (action==3 && param==-1 && key%100==0) || (action==3 && param!=-1 && key%100!=0) || (action==5 && key%100!=0)) { return false; }
							if (!test && action>=0) { raldabex.openTempCommand(action,key, param,0,0, true); }
						}
						return true;
					}
					else {
						// With no device listed the command goes to device 0, which cannot take
						// AUTO.
						if (action==3 && param==-1) { return false; }
						if (!test && action>=0) { raldabex.openTempCommand(action,0, param,0,0,true); }
						return true;
					}
				}
				catch (Exception e) { return false; }
		    case DATALOGGER:
		    	// tokens.size()-operatorindex counts the = and every token after it, which tells
		    	// the forms apart. For DATALOGGER d1 = init counter 0.5 2, operatorindex is 2 and
		    	// the count 5, so minvalue is 0.5, decimals 2 and hints stays 1.
		    	for (int i=tokens.size()-1;i>1 && operatorindex==-1;i--) {
					if (tokens.elementAt(i).data.equals("=")) { operatorindex=i; }
				}
				if (operatorindex<2) { return false; } 
				if (tokens.elementAt(operatorindex+1).data.equalsIgnoreCase("init")) {
					String type=tokens.elementAt(operatorindex+2).data;
					double minvalue=0.0;
					int decimals=0;
					int hints=1;
					if (type.equalsIgnoreCase("counter")) {
						switch (tokens.size()-operatorindex) {
						case 3: break;
						case 4:
							minvalue=Double.parseDouble(tokens.elementAt(operatorindex+3).data); 
							break;
						case 5:
							minvalue=Double.parseDouble(tokens.elementAt(operatorindex+3).data); 
							decimals=Integer.parseInt(tokens.elementAt(operatorindex+4).data);
							break;
						case 6:
							minvalue=Double.parseDouble(tokens.elementAt(operatorindex+3).data); 
							decimals=Integer.parseInt(tokens.elementAt(operatorindex+4).data);
							hints=Integer.parseInt(tokens.elementAt(operatorindex+5).data);
							break;
						default: return false;
						}
					}
					else if (type.equalsIgnoreCase("range")) {
						switch (tokens.size()-operatorindex) {
						case 3:
							break;
						case 4:
							decimals=Integer.parseInt(tokens.elementAt(operatorindex+3).data);
							break;
						case 5:
							decimals=Integer.parseInt(tokens.elementAt(operatorindex+3).data);
							hints=Integer.parseInt(tokens.elementAt(operatorindex+4).data);
							break;
						default: return false;
						}
					}
					else { return false; }
					if (!test) {
					    for (int i=1;i<operatorindex;i++) {
					    	SystemState.dataLoggerInit(type, tokens.elementAt(i).data,minvalue,decimals,hints);
					    }
					}
					return true;
				}
				else if (tokens.elementAt(operatorindex+1).data.equalsIgnoreCase("refresh")) {
					if (tokens.size()-operatorindex==2) {
						if (!test) {
						    for (int i=1;i<operatorindex;i++) {
						    	SystemState.dataLoggerRefresh(tokens.elementAt(i).data);
						    }
						}
						return true;
					}
					else { return false; }
				}
				else if (tokens.elementAt(operatorindex+1).data.equalsIgnoreCase("clear")) {
					if (tokens.size()-operatorindex==2) {
						if (!test) {
						    for (int i=1;i<operatorindex;i++) {
						    	SystemState.dataLoggerClear(tokens.elementAt(i).data);
						    }
						}
						return true;
					}
					else { return false; }
				}
				else if (tokens.elementAt(operatorindex+1).data.equalsIgnoreCase("file")) {
					// file takes log or stat followed by a path, and log may add the word
					// timestamp; all names before = go together into one save call.
					String type=tokens.elementAt(operatorindex+2).data;
					String path=tokens.elementAt(operatorindex+3).data;
					boolean timestamp=false;
					String names[];
					if (type.equalsIgnoreCase("log")) {
						switch (tokens.size()-operatorindex) {
						case 4: break; //no timestamp
						case 5: if (tokens.elementAt(operatorindex+4).data.equalsIgnoreCase("timestamp")) { timestamp=true; }
						        else { return false; }
						        break;
						default: return false;
						}
					}
					else if (type.equalsIgnoreCase("stat")) {
						if (tokens.size()-operatorindex!=4) { return false; }
					}
					else { return false; }
					names=new String[operatorindex-1];
					for (int i=0;i<names.length;i++) {
						names[i]=tokens.elementAt(i+1).data;
					}
					if (!test) {
						SystemState.dataLoggerSave(type,names,path,timestamp);
					}
					return true;
				}
				else if (tokens.size()-operatorindex==2) { //update with a value: DATALOGGER <names> = <value>
					// A single value after = is parsed as a number and sent to every listed
					// logger.
					if (!test) {
						double updatevalue=Double.parseDouble(operand(tokens.elementAt(operatorindex+1),"0")); 
				        for (int i=1;i<operatorindex;i++) {
				        	SystemState.dataLoggerUpdate(tokens.elementAt(i).data,updatevalue);
				        }
					}
			        return true;
				}
				else if (tokens.size()-operatorindex==3) { //update from an io: DATALOGGER <names> = IO <name>
					// Here the word after = must be the IO keyword, code 9, and the named io's
					// value must parse as a number.
					if (!test) {
						Token token=tokens.elementAt(operatorindex+1);
						if (token.type==0 && token.key==9) {
							double updatevalue=Double.parseDouble(SystemState.ioGet(operand(tokens.elementAt(operatorindex+2),""))); 
					        for (int i=1;i<operatorindex;i++) {
					        	SystemState.dataLoggerUpdate(tokens.elementAt(i).data,updatevalue);
					        }
						}
					    else { return false; }
					}
					return true;
				}
				else { return false; }
		    // Keywords with no case here, such as DAY or TIME, are not actions and fail.
		    default: return false;
			}
		}
		catch (Exception e) { //this can happen when non-integer is used when int must be, like auto=bubu
			// At load this turns any thrown error into false, so addLine reports the rule as an
			// action format error.
			return false;
		}
	}

}
