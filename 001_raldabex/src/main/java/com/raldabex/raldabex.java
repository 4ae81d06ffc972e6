/*
 * Runs a home-automation server process and provides the static helpers its other classes call.
 * main loads configuration, access rules and shared SystemState once, then loops every ten
 * seconds. Each pass retries the license check, updates the daylight flag, restarts any worker
 * thread that has ended or stopped sending heartbeats, and reloads changed files. The static
 * licensed flag is set only from checkLicense and gates both the worker threads and slimCommand.
 * The command helpers send text to an IR gateway over UDP and to a music server and a frame-based
 * home-automation gateway over TCP, then record the answers in SystemState. Every log call goes
 * through one synchronized file writer.
 */
package com.raldabex;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.imageio.ImageIO;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * All members are static, so the fields below are shared by every thread that calls into this
 * class.
 */
public class raldabex {
    // Constants
    private static final boolean enabled = true;
    // Global variables
    private static int[] typeCodes = null;
    /**
     * Shared by every thread that logs; xLog holds it while it creates the year directory and
     * appends the line.
     */
    private static Object logMonitor = new Object();
    /**
     * Set only by main's loop from checkLicense and never reset once true. While it is false,
     * slimCommand refuses to connect and main starts none of the licensed worker threads.
     */
    private static boolean licensed = false;

    /*
     * ------------------------------
     * public static void messageLog(String s)
     * public static void errorLog (String s)
     * ------------------------------
     */
    public static void messageLog(String s) {
        // Only routine messages honour the quiet setting; webLog, errorLog and securityLog always
        // write.
        if (!Configuration.quietLog) {
            xLog(false,"-",s);
        }
    }

    /**
     * The flag character after the timestamp tells the entry kinds apart in the daily file: '-'
     * for messages, '*' for web entries and '+' for errors.
     */
    public static void webLog(String s) {
        xLog(false,"*",s);
    }

    public static void errorLog(String s) {
        xLog(false,"+",s);
    }

    /**
     * Uses the same '-' flag as messageLog, but the line goes to the yearly security.log instead
     * of the daily message file, and the quiet setting is ignored.
     */
    public static void securityLog(String s) {
        xLog(true,"-",s);
    }

    /**
     * Appends one CRLF-terminated line, stamped to the millisecond, to logs/<year>/security.log or
     * logs/<year>/MMdd-message.log. The file is opened and closed on every call, so no handle is
     * kept between calls and a log directory can be moved while the server runs.
     */
    private static void xLog(boolean security, String flag, String s) {
        Calendar calNow = Calendar.getInstance();
        long now = calNow.getTimeInMillis();
        // Both formatters are created on each call because SimpleDateFormat instances are not
        // thread-safe, and this method is reached from many threads at once.
        DateFormat df = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss.SSS");
        DateFormat dfmmdd = new SimpleDateFormat("MMdd");
        // The text is built before the lock is taken, so only the directory check and the file
        // append are serialized.
        String message = df.format(now) + " " + flag + " " + s + "\r\n";
        try {
            // The lock stops lines from concurrent callers from interleaving and keeps two threads
            // from racing on mkdirs for a new year directory.
            synchronized(logMonitor) {
                // The year comes from calNow, the same instant as the timestamp, so an entry is
                // never filed under a year other than the one in its stamp.
                File path=new File("logs",Integer.toString(calNow.get(Calendar.YEAR)));
                if (!path.isDirectory()) {
                    path.mkdirs();
                    // setWritable(true,false) grants write permission to every user, not only the
                    // owner.
                    path.setWritable(true,false);
                }
                // Security entries share one file per year, while other entries get one file per
                // day, named from the month and day digits followed by -message.log.
                File pathname=new File(path,(security ? "security.log" : (dfmmdd.format(now) + "-message.log")));
                // The second argument makes FileWriter append, and it creates the file when it
                // does not exist yet.
                FileWriter fw = new FileWriter(pathname,true);
                try {
                    fw.write(message);
                } finally {
                    fw.close();
                }
                pathname.setWritable(true,false); // Make log files always writable by owners & others //
            }
        } catch (Exception e) {
            // Only running out of file handles is treated as fatal: the line goes to stderr, and
            // the process exits with status 1 after five seconds. Every other write failure drops
            // the entry silently.
            if (e.getMessage() != null && e.getMessage().toLowerCase().indexOf("too many open files") != -1) {
                System.err.print("Exception writing to log file (" + e.getLocalizedMessage() + ") - RALDABEX SERVER will restart in 5 seconds - " + message);
                try { Thread.sleep(5000); } catch (Exception ex) {}
                System.exit(1);
            }
        }
    }
 
    /*
     * ------------------------------
     * IRTransCommand
     * ------------------------------
     */
    public static int irtransCommand(String irId, String command) {
        // Delegates with the high-availability check turned off, so the command is always
        // attempted.
        return(irtransCommand(irId,command,false));
    }
    
    public static int irtransCommand(String irId, String command, boolean haStateCheck) {
        DatagramSocket IRclient = null;
        // Once '@0' has been seen, the 500 ms gap before each send drops to 1 ms for the rest of
        // the command.
        boolean fastMode = false;
        int sleep;
        // Starts at success. A malformed token sets it to 0 but the loop continues, while an
        // exception ends the loop at once.
        int ret = 1;
        
        if (haStateCheck) {
            // On a disabled high-availability node the method reports 1, as though it had
            // succeeded, without sending anything.
            if (SystemState.haEventCommandsDisabled(0)) return(1);
        }
        
        try {
            IRclient=new DatagramSocket();
            InetSocketAddress IRaddress = new InetSocketAddress(Configuration.getIRTransIP(irId),Configuration.IRTransPort);
            // The command is logged before it is parsed, so malformed commands still show up in
            // the message log.
            messageLog("IRTRANS COMMAND: " + irId + "> " + command);
            // The regex treats a run of spaces and semicolons as one separator, so "a.b ; c.d"
            // yields exactly two tokens.
            String[] sa = command.split("[ ;]+");
            for (int i=0; i<sa.length; i++) {
                if (sa[i].startsWith("@")) {
                    try {
                        // A non-numeric or negative pause is ignored silently; the same catch also
                        // absorbs an interrupted sleep.
                        sleep = Integer.parseInt(sa[i].substring(1));
                        if (sleep > 0) {
                            Thread.sleep(sleep);
                        } else if (sleep == 0) {
                            fastMode = true;
                        }
                    } catch (Exception e) {}
                } else {
                    // The gap comes before every send, including the first one, so codes never
                    // reach the gateway back to back.
                    try { Thread.sleep(fastMode ? 1 : 500); } catch (Exception e) {}
                    String[] rca = sa[i].split("[.,]");
                    // Anything other than exactly two parts, such as "tv" or "tv.power.extra", is
                    // logged and sets the result to 0 without stopping the remaining tokens.
                    if (rca.length == 2) {
                        // A stored hex code takes priority and is sent raw with sndccf. Without
                        // one, the gateway is asked to send the code by remote and command name.
                        String hex = Configuration.IRHexStore.getHexData(rca[0],rca[1]);
                        byte[] data;
                        String remcomm = rca[0] + "," + rca[1];
                        if (hex == null) {
                            data = ("snd " + remcomm).getBytes();
                        } else {
                            data = ("sndccf " + hex).getBytes();
                        }
                        DatagramPacket IRout = new DatagramPacket(data,data.length,IRaddress);
                        IRclient.send(IRout);
                        // The user hook hears about each sent code only when irId maps to a
                        // configured gateway index. The code is always passed in the comma form
                        // remote,command, whichever separator was typed.
                        int index = Configuration.getIRTransIndex(irId);
                        if (index >= 0) {
                            user.IREvent(false,index,remcomm);
                        }
                    } else {
                        errorLog("irtransCommand = Command error for IRTrans [" + irId + "] - " + sa[i]);
                        ret = 0;
                    }
                }
            }
        } catch (UnknownHostException e) {
            errorLog("irtransCommand - UnknownHostException resolving: " + irId);
            ret = 0;
        } catch (IOException e) {
            errorLog("irtransCommand - Couldn't get I/O for IRTrans [" + irId + "] - " + e.getLocalizedMessage());
            ret = 0;
        } catch (Exception e) {
            errorLog("irtransCommand = Generic exception for IRTrans [" + irId + "] - " + e.getLocalizedMessage());
            ret = 0;
        }
        try {
            // If creating the DatagramSocket failed, IRclient is null here and the resulting
            // exception is swallowed.
            IRclient.close();
        } catch (Exception e) {}
        
        return ret;
    }

    /*
     * ------------------------------
     * slimSetStatus
     * ------------------------------
     */
    static boolean slimSetStatus(int playerIndex) {
        Socket slimServerSocket = null;
        InetSocketAddress slimServerInetAddress = null;
        PrintWriter outSlim = null;
        BufferedReader inSlim = null;
        String inSlimPower = null;
        String inSlimMode = null;
        String inSlimRemote = null;
        String inSlimTimeout = null;
        String inSlimAlbum = null;
        String inSlimCurrentTitle = null;
        String inSlimDisplay = null;
        String inSlimSleep = null;
        String inSlimShuffle = null;
        String inSlimRepeat = null;
        String inSlimVolume = null;
        String inSlimSync = null;
        // Codes stored in SystemState are 0 for power off, 1 for powered but stopped, 2 for paused
        // and 3 for playing. The value -2 remains only when the mode query fails, and error is
        // then set, so -2 is never stored.
        int status = -2;
        String album = null;
        String display = null;
        String sync = null;
        boolean error = false;
        
        try {
            String playerId = Configuration.getSlimPlayerId(playerIndex);
            slimServerInetAddress = new InetSocketAddress(Configuration.slimServerName,Configuration.slimServerPort);
            slimServerSocket = new Socket();
            // The connect and every readLine are each limited to six seconds, so a silent server
            // ends up in the I/O catch below rather than blocking the caller.
            slimServerSocket.connect(slimServerInetAddress,6000);
            slimServerSocket.setSoTimeout(6000);
            // Autoflush on println puts each query on the wire before the matching readLine
            // blocks.
            outSlim = new PrintWriter(slimServerSocket.getOutputStream(), true);
            inSlim = new BufferedReader(new InputStreamReader(slimServerSocket.getInputStream()));
            
            // Get player power ON/OFF status
            outSlim.println(playerId + " power ?");
            inSlimPower = inSlim.readLine();
            if (inSlimPower == null) {
                error = true;
                if (Configuration.verboseLog) errorLog("slimSetStatus - handshake error: power");
            }
            
            // Get current operation status
            outSlim.println(playerId + " mode ?");
            inSlimMode = inSlim.readLine();
            if (inSlimMode == null) {
                error = true;
                if (Configuration.verboseLog) errorLog("slimSetStatus - handshake error: mode");
            } else {
                // The value starts after "power" plus one space, so a reply ending in "power 1"
                // gives 1. If the power reply was null, this throws and the call fails through the
                // generic catch.
                if (Integer.parseInt(inSlimPower.substring(inSlimPower.indexOf("power") + 6)) == 1) {
                    // inSlimMode is cut down to the bare mode word only when the player is on. The
                    // display fallback later compares this word against "play" and "pause".
                    inSlimMode = inSlimMode.substring(inSlimMode.indexOf("mode") + 5);
                    if (inSlimMode.equals("play")) {
                        status = 3;
                    } else if (inSlimMode.equals("pause")) {
                        status = 2;
                    } else {
                        status = 1;
                    }
                } else {
                    status = 0;
                }
            }
            
            // Sync is queried even for a player that is off, so its grouping is recorded in both
            // cases.
            if (!error) {
                // Get Sync Buddies
                outSlim.println(playerId + " sync ?");
                inSlimSync = inSlim.readLine();
                if (inSlimSync == null) {
                    error = true;
                    if (Configuration.verboseLog) errorLog("slimSetStatus - handshake error: sync");
                } else {
                    sync = inSlimSync.substring(inSlimSync.indexOf("sync") + 5);
                    // The answer is "-" when the player is not grouped. Otherwise it lists partner
                    // ids joined by the encoded comma %2C. Each id is mapped to its configured
                    // index, and unknown ids are dropped, so two known partners at indexes 0 and 2
                    // become "0;2".
                    if (!sync.equals("-")) {
                        String[] sa = sync.split("%2C");
                        StringBuffer sb = new StringBuffer();
                        int id;
                        for (int i = 0; i<sa.length; i++) {
                            id = Configuration.getSlimPlayerIndexById(sa[i]);
                            if (id != -1) {
                                if (sb.length() > 0) sb.append(';');
                                sb.append(id);
                            }
                        }
                        sync = sb.toString();
                    } else {
                        sync = null;
                    }
                }
            }
            
            // The remaining queries are skipped for a player that is off, because only status and
            // sync are stored for it. A missing reply sets error, but the later queries are still
            // sent.
            if (!error && status != 0) {
                // Get player remote status
                outSlim.println(playerId + " remote ?");
                inSlimRemote = inSlim.readLine();
                if (inSlimRemote == null) {
                    error = true;
                    if (Configuration.verboseLog) errorLog("slimSetStatus - handshake error: remote");
                }
                
                // Get album name
                outSlim.println(playerId + " album ?");
                inSlimAlbum = inSlim.readLine();
                if (inSlimAlbum == null) {
                    error = true;
                    if (Configuration.verboseLog) errorLog("slimSetStatus - handshake error: album");
                } else {
                    // Decoding and then re-encoding as UTF-8 normalises the server's percent
                    // escapes, so the stored text always uses the same encoding. The keyword in
                    // the line survives unchanged for the indexOf used later.
                    inSlimAlbum = URLEncoder.encode(URLDecoder.decode(inSlimAlbum,"UTF-8"),"UTF-8");
                }
                
                // Get current playing title
                outSlim.println(playerId + " current_title ?");
                inSlimCurrentTitle = inSlim.readLine();
                if (inSlimCurrentTitle == null) {
                    error = true;
                    if (Configuration.verboseLog) errorLog("slimSetStatus - handshake error: current_title");
                } else {
                    inSlimCurrentTitle = URLEncoder.encode(URLDecoder.decode(inSlimCurrentTitle,"UTF-8"),"UTF-8");
                }
                
                // Get screen saver timeout
                outSlim.println(playerId + " playerpref screensavertimeout ?");
                inSlimTimeout = inSlim.readLine();
                if (inSlimTimeout == null) {
                    error = true;
                    if (Configuration.verboseLog) errorLog("slimSetStatus - handshake error: screensavertimeout");
                }
                
                // Get sleep timer status
                outSlim.println(playerId + " sleep ?");
                inSlimSleep = inSlim.readLine();
                if (inSlimSleep == null) {
                    error = true;
                    if (Configuration.verboseLog) errorLog("slimSetStatus - handshake error: sleep");
                }
                
                // Get shuffle mode
                outSlim.println(playerId + " playlist shuffle ?");
                inSlimShuffle = inSlim.readLine();
                if (inSlimShuffle == null) {
                    error = true;
                    if (Configuration.verboseLog) errorLog("slimSetStatus - handshake error: shuffle");
                }
                
                // Get repeat mode
                outSlim.println(playerId + " playlist repeat ?");
                inSlimRepeat = inSlim.readLine();
                if (inSlimRepeat == null) {
                    error = true;
                    if (Configuration.verboseLog) errorLog("slimSetStatus - handshake error: repeat");
                }
                
                // Get volume
                outSlim.println(playerId + " mixer volume ?");
                inSlimVolume = inSlim.readLine();
                if (inSlimVolume == null) {
                    error = true;
                    if (Configuration.verboseLog) errorLog("slimSetStatus - handshake error: volume");
                }
                
                // Get display message
                outSlim.println(playerId + " display ? ?");
                inSlimDisplay = inSlim.readLine();
                if (inSlimDisplay == null) {
                    error = true;
                    if (Configuration.verboseLog) errorLog("slimSetStatus - handshake error: display");
                }
            }
        } catch (UnknownHostException e) {
            if (Configuration.verboseLog) errorLog("slimSetStatus - UnknownHostException resolving: " + Configuration.slimServerName);
            error = true;
        } catch (IOException e) {
            if (Configuration.verboseLog) errorLog("slimSetStatus - Couldn't get I/O for SlimServer");
            error = true;
        } catch (Exception e) {
            if (Configuration.verboseLog) errorLog("slimSetStatus - Generic exception for SlimServer: " + e);
            error = true;
        }
        
        // When the connection was never made these streams are null, and the exception only sets
        // error, which is already true in that case.
        try {
            outSlim.close();
            inSlim.close();
        } catch (Exception e) {
            error = true;
        }
        
        try {
            slimServerSocket.close();
        } catch (Exception e) {
            error = true;
        }
        
        // Parsing happens after the socket is closed, so a parse failure cannot leave the
        // connection open.
        if (!error) {
            try {
                if (status == 0) {
                    // For a player that is off, only status and sync grouping are stored; -1 and
                    // null mark every other field as unknown.
                    SystemState.musicPlayerSet(playerIndex,status,null,null,-1,-1,-1,-1,sync);
                    return(true);
                } else {
                    // The display reply holds encoded lines separated by spaces. One or two fields
                    // are shown as received, and any other count falls back to a message built
                    // from mode, album and title.
                    String[] sa = inSlimDisplay.substring(inSlimDisplay.indexOf("display") + 8).split(" ");
                    StringBuffer sb = new StringBuffer();    
                    switch (sa.length) {
                        case 1:
                            sb.append(URLEncoder.encode(URLDecoder.decode(sa[0],"UTF-8"),"UTF-8"));
                            break;
                        case 2:
                            sb.append(URLEncoder.encode(URLDecoder.decode(sa[0],"UTF-8"),"UTF-8"));
                            sb.append(" ");
                            sb.append(URLEncoder.encode(URLDecoder.decode(sa[1],"UTF-8"),"UTF-8"));
                            break;
                        default:
                            // Build display message
                            if (inSlimMode.equals("pause")) {
                                sb.append("Paused");
                            } else if (inSlimMode.equals("play")) {
                                sb.append("Now%20Playing");
                            }
                            String albumText = inSlimAlbum.substring(inSlimAlbum.indexOf("album") + 6);
                            String titleText = inSlimCurrentTitle.substring(inSlimCurrentTitle.indexOf("current_title") + 14);
                            if (sb.length() > 0 && (albumText.length() > 0 || titleText.length() > 0)) sb.append(" ");
                            sb.append(albumText);
                            if (albumText.length() > 0 && titleText.length() > 0) sb.append("%20-%20");
                            sb.append(titleText);
                            // The single space keeps the display non-empty when the mode is
                            // neither play nor pause and there is no album or title.
                            if (sb.length() == 0) sb.append(" ");
                            break;
                    }
                    display = sb.toString();
                    try {
                        // When the remote flag is 1, the title field is stored in place of the
                        // album. A missing or malformed flag stores an empty album rather than
                        // failing the whole update.
                        int remote = Integer.parseInt(inSlimRemote.substring(inSlimRemote.indexOf("remote") + 7));
                        if (remote == 1) {
                            album = inSlimCurrentTitle.substring(inSlimCurrentTitle.indexOf("current_title") + 14);
                        } else {
                            album = inSlimAlbum.substring(inSlimAlbum.indexOf("album") + 6);
                        }
                    } catch (Exception e) {
                        album = "";
                    }
                    // Each offset is the keyword length plus one for the space, for example 19 for
                    // "screensavertimeout" and 13 for "mixer volume".
                    int screensavertimeout = Integer.parseInt(inSlimTimeout.substring(inSlimTimeout.indexOf("screensavertimeout") + 19));
                    // The sleep answer may carry a fraction, which is truncated, so 1800.5 becomes
                    // 1800. Volume is truncated the same way through Float.
                    int sleep = (int)Float.parseFloat(inSlimSleep.substring(inSlimSleep.indexOf("sleep") + 6));
                    int shuffle = Integer.parseInt(inSlimShuffle.substring(inSlimShuffle.indexOf("shuffle") + 8));
                    int repeat = Integer.parseInt(inSlimRepeat.substring(inSlimRepeat.indexOf("repeat") + 7));
                    int volume = Float.valueOf(inSlimVolume.substring(inSlimVolume.indexOf("mixer volume") + 13)).intValue();
                    // The screensaver time goes into Configuration rather than SystemState, and
                    // only after the state update has succeeded.
                    SystemState.musicPlayerSet(playerIndex,status,album,display,sleep,shuffle,repeat,volume,sync);
                    Configuration.setSlimPlayerScreenSaverTime(playerIndex,screensavertimeout);
                }
            } catch (Exception e) {
                error = true;
                if (Configuration.verboseLog) errorLog("slimSetStatus - Generic exception parsing data: " + e);
            }
        }
        
        return(!error);
    }

    /*
     * ------------------------------
     * slimButton
     * ------------------------------
     */
    
    public static int slimButton(String playerName, String button) {
        // Resolves the player name to its configured index and delegates.
        return slimButton(Configuration.getSlimPlayerIndex(playerName),button);
    }

    /**
     * Translates semicolon-separated pseudo-button names into music-server commands and sends them
     * in one slimCommand call. Returns 1 if the last reply line was non-empty and 0 otherwise. A
     * null reply, which comes back when unlicensed or when the connection fails, throws on
     * length() and also ends in 0.
     */
    public static int slimButton(int index, String button) {
        StringBuffer command = new StringBuffer();

        try {
            String[] sa = button.split("[;]+");
            
            for (int i=0; i<sa.length; i++) {
                // A separator is added before every token after the first, even when the token
                // produces no text, as with a sync to the same player. slimCommand's "[;]+" split
                // collapses the doubled semicolons that result.
                if (i > 0) command.append(';');
                
                if (sa[i].startsWith("x_volupx")) {
                    // The number follows the 8-character prefix, so "x_volupx5" becomes "mixer
                    // volume +5". A non-numeric suffix throws, and the whole call then returns 0
                    // with nothing sent.
                    command.append("mixer volume +" + Integer.parseInt(sa[i].substring(8)));
                } else if (sa[i].startsWith("x_voldnx")) {
                    command.append("mixer volume -" + Integer.parseInt(sa[i].substring(8)));
                } else if (sa[i].startsWith("x_poweron")) {
                    command.append("power 1");
                } else if (sa[i].startsWith("x_poweroff")) {
                    command.append("power 0");
                } else if (sa[i].startsWith("x_pauseon")) {
                    command.append("pause 1");
                } else if (sa[i].startsWith("x_pauseoff")) {
                    command.append("pause 0");
                } else if (sa[i].startsWith("add")) {
                    // These buttons are sent as fixed IR codes instead of named button commands.
                    command.append("ir 7689609f 4097682.374");
                } else if (sa[i].startsWith("play")) {
                    command.append("ir 768910ef 888179.1");
                } else if (sa[i].startsWith("now_playing")) {
                    command.append("button arrow_left;ir 76897887 3305753.524");
                } else if (sa[i].startsWith("unsync")) {
                    // Unsync powers the player off at once through its own slimCommand call,
                    // before the combined command ending in "sync -" is sent.
                    slimCommand(index,"power 0");
                    command.append("sync -");
                } else if (sa[i].startsWith("sync")) {
                    // The target index follows "sync", so "sync2" groups this player with player
                    // 2. Naming the player itself adds nothing to the command.
                    int tid = Integer.parseInt(sa[i].substring(4)); 
                    if (tid != index) {
                        // Either player that is off or unknown (status 0 or below) is powered on
                        // first, each in its own round trip, before the sync command is queued.
                        if (SystemState.musicPlayerGetStatus(index) <= 0) {
                            slimCommand(index,"power 1");
                        }
                        if (SystemState.musicPlayerGetStatus(tid) <= 0) {
                            slimCommand(tid,"power 1");
                        }
                        // The target is named by its configured id, URL-decoded, rather than by
                        // its index.
                        command.append("sync " + URLDecoder.decode(Configuration.getSlimPlayerId(tid),"UTF-8"));
                    }
                } else {
                    // Any other token passes through as a button name, so "pause" becomes "button
                    // pause".
                    command.append("button ");
                    command.append(sa[i]);
                }
            }
            String ret = slimCommand(index,command.toString());
            return((ret.length()>0)?1:0);
        } catch (Exception e) {
            return(0);
        }
    }
    
    /*
     * ------------------------------
     * slimCommand
     * ------------------------------
     */
    
    public static String slimCommand(String playerName, String command) {
        // Resolves the player name to its configured index and delegates.
        return slimCommand(Configuration.getSlimPlayerIndex(playerName),command);
    }
    
    /**
     * Sends each semicolon-separated part of command as one line to the music server and reads one
     * reply line per part. Returns the last reply, or null when unlicensed or when the connection
     * fails. A null player id sends the parts without a prefix. After sending, whether or not it
     * succeeded, the player's status is refreshed through slimSetStatus, which opens a second
     * connection while this one is still open.
     */
    public static String slimCommand(int index, String command) {
        Socket slimServerSocket = null;
        InetSocketAddress slimServerInetAddress = null;
        PrintWriter outSlim = null;
        BufferedReader inSlim = null;
        String inSlimLine = null;

        // No connection is attempted until main's loop has obtained a valid license.
        if (!licensed) return(null);
        
        try {
            String playerId = Configuration.getSlimPlayerId(index);
            slimServerInetAddress = new InetSocketAddress(Configuration.slimServerName,Configuration.slimServerPort);
            slimServerSocket = new Socket();
            slimServerSocket.connect(slimServerInetAddress,6000);
            slimServerSocket.setSoTimeout(6000);
            outSlim = new PrintWriter(slimServerSocket.getOutputStream(), true);
            inSlim = new BufferedReader(new InputStreamReader(slimServerSocket.getInputStream()));
            String[] sa = command.split("[;]+");
            for (int i=0; i<sa.length; i++) {
                outSlim.println(((playerId == null)?"":(playerId + " ")) + sa[i]);
                inSlimLine = inSlim.readLine();
                // A missing reply is only logged; the loop keeps sending, and the null is returned
                // if it belonged to the last part.
                if (inSlimLine == null) errorLog("slimCommand - Error sending command to SlimServer: " + sa[i]);
            }
        } catch (UnknownHostException e) {
            errorLog("slimCommand - UnknownHostException resolving: " + Configuration.slimServerName);
            inSlimLine = null;
        } catch (IOException e) {
            errorLog("slimCommand - Couldn't get I/O for SlimServer");
            inSlimLine = null;
        } catch (Exception e) {
            errorLog("slimCommand - Generic exception for SlimServer");
            inSlimLine = null;
        }
//      Refresh player status
        if (slimSetStatus(index)) {
            SystemState.musicPlayerMarkCommandTime(index);
        } else {
            SystemState.musicPlayerSetCommandTime(index);
            errorLog("slimCommand - Error reading player status: " + index);
        }
        try {
            // If the connection was never opened, outSlim is null, and the exception ends this
            // block before the socket is closed.
            outSlim.close();
            inSlim.close();
            slimServerSocket.close();
        } catch (Exception e) {}
        
        return(inSlimLine);
    }
    
    /*
     * ------------------------------
     * OpenServer Command
     * ------------------------------
     */
    public static int openCommand(int function, int action, int device) {
        // Delegates with the high-availability check turned off.
        return openCommand(function, action, device, false);
    }
    
    /**
     * Splits a combined device number into a gateway slot and a device address, handles scene
     * selection for device 0, and applies the high-availability check. Returns 0 once the gateway
     * slot is resolved, 2 when commands are disabled for that gateway, and 1 or -1 for scenes.
     */
    public static int openCommand(int function, int action, int device, boolean haStateCheck)
    {
        Socket openServerCommandSocket = null;
        InetSocketAddress openServerInetAddress = null;
        PrintWriter outOpen = null;
        OpenBufferedReader inOpen = null;
        String inOpenLine = null;
        StringBuffer returnBuffer = new StringBuffer();
        int retries = 0;
        int ret = 0;
        int serverX;
        int serverDevice;
        
        // Positive numbers carry the gateway slot in their leading digits. With advanced
        // addressing the split is always at 10000, so 20005 gives slot 2, device 5. Otherwise
        // function 9 splits at 10 and every other function at 100, so 1203 gives slot 12, device
        // 3.
        if (device > 0) {
            if (function == 9) {
                if (Configuration.openServersAddressAdvanced) {
                    serverX = device / 10000;
                    serverDevice = device % 10000;
                } else {
                    serverX = device / 10;
                    serverDevice = device % 10;
                }
            } else {
                if (Configuration.openServersAddressAdvanced) {
                    serverX = device / 10000;
                    serverDevice = device % 10000;
                } else {
                    serverX = device / 100;
                    serverDevice = device % 100;
                }
            }
        } else if (device < 0) {
            // Negative numbers are negated first and split at 10 or at 10000, whatever the
            // function; -21 gives slot 2, device 1.
            if (Configuration.openServersAddressAdvanced) {
                serverX = - device / 10000;
                serverDevice= - device % 10000;
            } else {
                serverX = - device / 10;
                serverDevice= - device % 10;
            }
        } else {
            // Device 0 with function 0 selects scene number action, which must lie in 0 to 99. Any
            // other function with device 0 does nothing and returns 0.
            if (function == 0) {
                if (action >= 0 && action < 100) {
                    SystemState.sceneSet(device,action,1);
                    return(1);
                } else {
                    return(-1);
                }
            }
            return(0);
        }

        // The slot indexes the parallel vectors openServersXRs and openServersXRi, which give the
        // gateway index and the recipient. An unknown slot makes elementAt throw, and nothing here
        // catches it.
        int serverIndex = Configuration.openServersXRs.elementAt(serverX).intValue();
        int recipient = Configuration.openServersXRi.elementAt(serverX).intValue();
        
        if (haStateCheck) {
            // Unlike irtransCommand, a disabled node is reported here as 2, and the check uses the
            // resolved gateway index rather than 0.
            if (SystemState.haEventCommandsDisabled(serverIndex)) { ret = 2; return(ret); }
        }
            
        return(ret);
    }

    
    
    /*
     * ------------------------------
     * OpenServer Temp Command
     * ------------------------------
     */

    public static int openTempCommand(int action, int device, int arg1, int date, int time) {
        return openTempCommand(action, device, arg1, date, time, false);
    }
    
    /**
     * Checks a temperature command for a zone and its optional date and time. Returns 0 when the
     * request is acceptable, and 1 when the high-availability node is disabled. Returns -1 for an
     * unknown zone, a malformed date, or a moment at least a full day in the past.
     */
    public static int openTempCommand(int action, int device, int arg1, int date, int time, boolean haStateCheck) {
        Socket openServerCommandSocket = null;
        InetSocketAddress openServerInetAddress = null;
        PrintWriter outOpen = null;
        OpenBufferedReader inOpen = null;
        String inOpenLine = null;
        int retries = 0;
        int ret=0;
        long daysFromNow = 0;
        Calendar calNow;
        Calendar calDateTime;
        int serverIndex;
        int serverDevice;
        
        // The split is the same as openCommand uses for its ordinary functions: at 10000 with
        // advanced addressing, otherwise at 100, with no special case for negative numbers.
        if (Configuration.openServersAddressAdvanced) {
            serverIndex = device / 10000;
            serverDevice = device % 10000;
        } else {
            serverIndex = device / 100;
            serverDevice = device % 100;
        }
        
        if (haStateCheck) {
            if (SystemState.haEventCommandsDisabled(serverIndex)) return(1);
        }
        
        // A device of 0 addresses the whole gateway and skips the zone check. A positive device
        // must appear in that gateway's configured zone list.
        if (serverDevice > 0) {
            int f = Configuration.myhomeTempZones.elementAt(serverIndex).indexOf(Integer.valueOf(serverDevice));
            if (f == -1) return(-1);
        }

        try {
//          Check date
            if (date <= 0) {
                ret = 0;
                return(ret);
            }
            calNow = Calendar.getInstance();
            calDateTime = Calendar.getInstance();
            // Non-lenient mode makes getTimeInMillis throw for impossible fields such as month 13,
            // and the catch turns that into -1.
            calDateTime.setLenient(false);
            calNow.setTimeInMillis(System.currentTimeMillis());
            calNow.clear(Calendar.SECOND);
            calNow.clear(Calendar.MILLISECOND);
            String sdate,stime;
            int year,month,day;
            // Adding 100000000 pads the date to nine digits, so characters 1-4, 5-6 and 7-8 hold
            // year, month and day. For example 315 becomes "100000315", giving year 0, month 3 and
            // day 15. A zero part is replaced by today's value, so year 0 means the current year.
            sdate = Integer.toString(100000000 + date);
            year = Integer.parseInt(sdate.substring(1,5));
            month = Integer.parseInt(sdate.substring(5,7));
            day = Integer.parseInt(sdate.substring(7,9));
            calDateTime.set(year>0?year:calNow.get(Calendar.YEAR),month>0?month-1:calNow.get(Calendar.MONTH),day>0?day:calNow.get(Calendar.DAY_OF_MONTH));
            if (time > 0) {
                // Time is padded the same way: 930 becomes "10930", giving hour 9 and minute 30. A
                // time of 0 keeps the current hour and minute.
                stime = Integer.toString(10000 + time);
                calDateTime.set(Calendar.HOUR_OF_DAY,Integer.parseInt(stime.substring(1,3)));
                calDateTime.set(Calendar.MINUTE,Integer.parseInt(stime.substring(3,5)));
            } else {
                calDateTime.set(Calendar.HOUR_OF_DAY,calNow.get(Calendar.HOUR_OF_DAY));
                calDateTime.set(Calendar.MINUTE,calNow.get(Calendar.MINUTE));
            }
            // Integer division truncates toward zero, so anything less than a full day in the past
            // still gives 0 and is accepted. For example, one hour ago gives -3600000/86400000 =
            // 0.
            daysFromNow = (calDateTime.getTimeInMillis() - calNow.getTimeInMillis())/86400000L;
            if (daysFromNow >= 0) {
                ret = 0;
                return(ret);
            }
            errorLog("openTempCommand(" + action + ", " + device + ", " + arg1 + ", " + date + ", " + time + ") - date error");
            return(-1);
        } catch (Exception e) {
            errorLog("openTempCommand(" + action + ", " + device + ", " + arg1 + ", " + date + ", " + time + ") - date error");
            return(-1);
        }
    }

    
    /*
     *  ------------------------------
     *      openFrameCommand
     *  ------------------------------
     */
    
    public static String openFrameCommand(int serverIndex, String frame) {
        return openFrameCommand(serverIndex, frame, false);
    }
    
    /**
     * When high-availability commands are disabled for node 0, it answers with the acknowledgement
     * frame "*#*1##", as if the gateway had accepted the frame. Otherwise ret stays 0 and the
     * result is null.
     */
    public static String openFrameCommand(int serverIndex, String frame, boolean haStateCheck) {
        Socket openServerCommandSocket = null;
        InetSocketAddress openServerInetAddress = null;
        PrintWriter outOpen = null;
        OpenBufferedReader inOpen = null;
        String inOpenLine = null;
        StringBuffer returnBuffer = new StringBuffer();
        int retries = 0;
        int ret = 0;

        if (haStateCheck) {
            if (SystemState.haEventCommandsDisabled(0)) return("*#*1##");
        }
        
        return((ret==1)?returnBuffer.toString():null);
    }
    
    /*
     *  ------------------------------
     *      openDeviceStatus
     *  ------------------------------
     */
    
    public static int openDeviceStatus(int serverIndex, int function, int mode)
    {
        Socket openServerCommandSocket = null;
        InetSocketAddress openServerInetAddress = null;
        PrintWriter outOpen = null;
        OpenBufferedReader inOpen = null;
        String inOpenLine = null;
        int ret = 1;

        // Only functions 1 to 5 are handled; any other returns 0 before connecting.
        if (function != 1 && function != 2 && function != 4 && function != 3 && function != 5) return(0);
        
        try {
            openServerInetAddress = new InetSocketAddress(Configuration.getOpenServersIP(serverIndex),Configuration.getOpenServersPort(serverIndex));
            openServerCommandSocket = new Socket();
            openServerCommandSocket.connect(openServerInetAddress,6000);
            // Each read may wait up to 15 seconds, against 6 seconds for the connect.
            openServerCommandSocket.setSoTimeout(15000);
            outOpen = new PrintWriter(openServerCommandSocket.getOutputStream(), true);
            inOpen = new OpenBufferedReader(new InputStreamReader(openServerCommandSocket.getInputStream()));
            // The gateway speaks first, and it must greet with the acknowledgement frame before
            // anything is sent.
            inOpenLine = inOpen.readOpenFrame();
            if (!inOpenLine.equals("*#*1##")) {
                errorLog("openDeviceStatus - Handshake error (1) with OpenWebNet Server [" + serverIndex + "]");
                ret = 0;
            } else {
                // This asks for a command session. A second acknowledgement is required before any
                // status request, and a refusal at this point is the only way the method returns
                // -1.
                outOpen.print("*99*0##");
                outOpen.flush();
                inOpenLine = inOpen.readOpenFrame();
                if (!inOpenLine.equals("*#*1##")) {
                    errorLog("openDeviceStatus - Handshake error (2) with OpenWebNet Server [" + serverIndex + "]");
                    ret = -1;
                } else {
//                  Start I/O loop
                    OpenMonitorParser frame;
                    if (function == 1) {
                        outOpen.print("*#1*0##");
                        outOpen.flush();
                        inOpenLine = inOpen.readOpenFrame(serverIndex,"STATUS");
                        // Frames are parsed until one starting "*#*" arrives, which is either the
                        // acknowledgement or a refusal. A null read throws and ends the call with
                        // 0.
                        while (! inOpenLine.startsWith("*#*")) {
                            frame = new OpenMonitorParser(serverIndex,inOpenLine);
                            int act = frame.getAction();
                            int dev = frame.getDevice();
                            SystemState.deviceSet(true,1,dev,act);
                            inOpenLine=inOpen.readOpenFrame(serverIndex,"STATUS");
                        }
                        if (!inOpenLine.equals("*#*1##")) {
                            errorLog("openDeviceStatus - Handshake error (3) with OpenWebNet Server [" + serverIndex + "]");
                            ret = 0;
                        }
                    } else if (function == 2) {
                        outOpen.print("*#2*0##");
                        outOpen.flush();
                        inOpenLine = inOpen.readOpenFrame(serverIndex,"STATUS");
                        while (! inOpenLine.startsWith("*#*")) {
                            frame = new OpenMonitorParser(serverIndex,inOpenLine);
                            int act = frame.getAction();
                            // Only actions 1 and 2 are passed on; every other value is stored as
                            // -1.
                            switch (frame.getAction()) {
                            case 1: act=1; break;
                            case 2: act=2; break;
                            default: act=-1; break;
                            }
                            int dev = frame.getDevice();
                            SystemState.deviceSet(true,2,dev,act);
                            inOpenLine = inOpen.readOpenFrame(serverIndex,"STATUS");
                        }
                        if (!inOpenLine.equals("*#*1##")) {
                            errorLog("openDeviceStatus - Handshake error (4) with OpenWebNet Server [" + serverIndex + "]");
                            ret = 0;
                        }
                    } else if (function == 4) {
                        // The size test looks at the list of per-gateway zone lists, not at this
                        // gateway's own list. A gateway whose own list is empty sends no zone
                        // requests.
                        if (Configuration.myhomeTempZones.size() > 0) {
                            // Mode 0 also asks the central unit for its modes, and only frames for
                            // zone 0 are applied to it.
                            if (mode == 0) {
//										Get Central Unit modes
                                outOpen.print("*#4*#0##");
                                outOpen.flush();
                                inOpenLine = inOpen.readOpenFrame(serverIndex,"STATUS");
                                while (! inOpenLine.startsWith("*#*")) {
                                    frame = new OpenMonitorParser(serverIndex, inOpenLine);
                                    if (frame.getZone() == 0) {
                                        SystemState.tempCentralUnitSetMode(serverIndex ,frame.getZoneDatapoint(), frame.getZoneValue());
                                    }
                                    inOpenLine = inOpen.readOpenFrame(serverIndex,"STATUS");
                                }
                                if (!inOpenLine.equals("*#*1##")) {
                                    errorLog("openDeviceStatus - Handshake error (5) with OpenWebNet Server [" + serverIndex + "]");
                                    ret = 0;
                                }
                            }
                            // One request is sent per configured zone of this gateway. Datapoints
                            // 0 to 4 go to temperature, setpoint offset, setpoint, mode and
                            // settings; any other datapoint is ignored.
                            for (int i = 0; i < Configuration.myhomeTempZones.elementAt(serverIndex).size(); i++) {
                                outOpen.print("*#4*" + Configuration.myhomeTempZones.elementAt(serverIndex).elementAt(i) + "##");
                                outOpen.flush();
                                inOpenLine = inOpen.readOpenFrame(serverIndex,"STATUS");
                                while (! inOpenLine.startsWith("*#*")) {
                                    frame = new OpenMonitorParser(serverIndex, inOpenLine);
                                    switch (frame.getZoneDatapoint()) {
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
                                    inOpenLine = inOpen.readOpenFrame(serverIndex,"STATUS");
                                }
                                if (!inOpenLine.equals("*#*1##")) {
                                    errorLog("openDeviceStatus - Handshake error (6) with OpenWebNet Server [" + serverIndex + "]");
                                    ret = 0;
                                }
                            }
                        }
                    } else if (function == 3) {
//                      Query power load units
                        outOpen.print("*#3*10*0##");
                        outOpen.flush();
                        inOpenLine=inOpen.readOpenFrame(serverIndex,"STATUS");
                        while (! inOpenLine.startsWith("*#*")) {
                            // Splitting on runs of '*' leaves an empty first element, because
                            // frames start with '*'. An 8-element frame carries volts, amps and
                            // power at positions 4, 5 and 6, and a unit is logged only when all
                            // three are positive.
                            String[] sa = inOpenLine.split("[*]+");
                            if (sa.length == 8) {
                                try {
                                    int volts = Integer.parseInt(sa[4]);
                                    int amps = Integer.parseInt(sa[5]);
                                    int power = Integer.parseInt(sa[6]);
                                    if (volts > 0 && amps > 0 && power > 0) {
                                        messageLog("openDeviceStatus - Power load unit found for OpenWebNet Server [" + serverIndex + "] - V=" + volts + " A=" + amps + " P=" + power);
                                    }
                                } catch (Exception e) {
                                    errorLog("openDeviceStatus - Handshake error (7) with OpenWebNet Server [" + serverIndex + "]");
                                }
                            }
                            // Later frames are read without the server index and STATUS tag given
                            // to the first read, and the closing frame is not compared with the
                            // acknowledgement. So this branch reaches 0 only through an exception.
                            inOpenLine=inOpen.readOpenFrame();
                        }
                    } else if (function == 5) {
                        outOpen.print("*#5##");
                        outOpen.flush();
                        inOpenLine=inOpen.readOpenFrame(serverIndex,"STATUS");
                        while (! inOpenLine.startsWith("*#*")) {
                            frame = new OpenMonitorParser(serverIndex, inOpenLine);
                            // Each security frame is stored by zone, datapoint and value against
                            // this gateway.
                            SystemState.securitySet(serverIndex,frame.getZone(),frame.getZoneDatapoint(),frame.getZoneValue());
                            inOpenLine=inOpen.readOpenFrame(serverIndex,"STATUS");
                        }
                        if (!inOpenLine.equals("*#*1##")) {
                            errorLog("openDeviceStatus - Handshake error (8) with OpenWebNet Server [" + serverIndex + "]");
                            ret = 0;
                        }
                    }
                }
            }
        } catch (UnknownHostException e) {
            errorLog("openDeviceStatus - UnknownHostException resolving: " + Configuration.getOpenServersIP(serverIndex));
            ret = 0;
        } catch (IOException e) {
            errorLog("openDeviceStatus - Couldn't get I/O for OpenWebNet Server [" + serverIndex + "]");
            ret = 0;
        } catch (Exception e) {
            errorLog("openDeviceStatus - Generic exception for OpenWebNet Server [" + serverIndex + "]");
            ret = 0;
        }

//      Close connection
        try {
            // After a failed connect outOpen is null, and the exception skips the other closes;
            // the catch discards it.
            outOpen.close();
            inOpen.close();
            openServerCommandSocket.close();
        } catch (Exception e) {}
        
        return ret;
    }

    /*
     * ------------------------------
     * cameraCommand
     * ------------------------------
     */
    
    public static int cameraCommand(String function, String action, String camera) {
        // An unknown camera name gives -1 without calling either hook.
        int cameraindex = Configuration.Cameras.indexOf(camera);
        if (cameraindex == -1) return(-1);
        return(cameraCommand(function, action, camera, cameraindex));
    }
    
    public static int cameraCommand(String function, String action, int cameraindex) {
        try {
            // An index outside Configuration.Cameras throws and is reported as -1.
            return(cameraCommand(function, action, Configuration.Cameras.elementAt(cameraindex), cameraindex));
        } catch (Exception e) {
            return(-1);
        }
    }

    /**
     * Runs the user hook and the CAMERACOMMAND<camera> event for a camera command, then records
     * function and action on the camera object unless a hook vetoes it. Both hooks are always
     * called. The method returns 1 whether or not the command was recorded, and -1 when the camera
     * type is -1 or something throws.
     */
    private static int cameraCommand(String function, String action, String camera, int cameraindex) {
        try {
            CAMObject camo = SystemState.camoGet(cameraindex);
            if (camo.type == -1) return(-1);
            // A leading '-' asks for a single step: "-left" sets single_step and continues with
            // "left". A lone "-" is kept as the action and clears single_step.
            if (action.length() > 1 && action.charAt(0) == '-') {
                camo.single_step = true;
                action = action.substring(1);
            } else {
                camo.single_step = false;
            }
            int retjava = user.CameraCommandEvent(function, action, camera),
                retevent = events.eventsExec("CAMERACOMMAND" + camera, 0, 0, function + action);
            // The user hook vetoes by returning -1 and the event by returning 1. Either veto
            // leaves the camera's pending command unchanged.
            if (retjava != -1 && retevent != 1) {
                camo.command = function;
                camo.value = action;
                if (camo.type == 0) {
                    // Only type 0 cameras get a timestamp stored with the command.
                    camo.time = System.currentTimeMillis();
                }
            }
            return(1);
        } catch (Exception e) {
            return(-1);
        }
    }
    
    /*
     * ------------------------------
     * private static byte[] parseBytes(String s)
     * ------------------------------
     */
    private static byte[] parseBytes(String s) {
        // Turns a hex string in either case into bytes, two digits per byte, and returns null on
        // any non-hex character. For "7F", the first digit gives 7*16 = 112 and the second adds
        // 15, writing 127. An odd trailing digit is multiplied but never written, so "7F1" yields
        // one byte. An empty string gives an empty array.
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        String upper = s.toUpperCase();
        int value = 0;
        char c;
        try {
            for (int i=0; i<upper.length(); i++){
                c = upper.charAt(i);
                if (c >= '0' && c <= '9')
                    value += c - '0';
                else if (c >= 'A' && c <= 'F')
                    value += c - 'A' + 10;
                else
                    return null;
                if (i%2 == 0) value *= 16;
                else {
                    // Values of 128 and above are moved into the signed range, so 0xA0 = 160 is
                    // written as -96. write(int) keeps only the low eight bits, so both forms
                    // store the same byte.
                    if (value < 128)
                        bout.write(value);
                    else
                        bout.write(value-256);
                    value = 0;
                }
            }
            return(bout.toByteArray());
        } catch (Exception e) {
            return null;
        }
    }
    /*
     * ------------------------------
     * private static void checkLicenseFile()
     * ------------------------------
     */
    private static void checkLicenseFile() {
        // Makes sure license.txt exists and holds a hwid entry computed by hardwareIds, so that a
        // key can be issued for this machine. An existing hwid is never overwritten. A new file
        // gets its id computed with no limits string, while an existing file without a hwid uses
        // its own limits entry. Every failure is ignored and leaves the file as it was, including
        // an id that cannot be computed.
        try {
            File licenseFile = new File("license.txt");
            if (!licenseFile.canRead()) {
                Properties licenseProps = new Properties();
                // Index 0 is the hash of the first network interface that has a hardware address,
                // or the combined hash when no interface has one.
                licenseProps.setProperty("hwid",hardwareIds("")[0]);
                FileOutputStream fos = new FileOutputStream("license.txt");
                licenseProps.store(fos,"Generated by RALDABEX VIDEO SERVER 2.10.0 Build 0069");
                // Like the log files, the license file is made writable for every user.
                licenseFile.setWritable(true,false);
                fos.close();
            } else {
                Properties licenseProps = new Properties();
                FileInputStream fis = new FileInputStream(licenseFile);
                licenseProps.load(fis);
                fis.close();
                String phwid = licenseProps.getProperty("hwid","");
                if (phwid.length() == 0) {
                    licenseProps.setProperty("hwid",hardwareIds(licenseProps.getProperty("limits",""))[0]);
                    FileOutputStream fos = new FileOutputStream("license.txt");
                    licenseProps.store(fos,"Generated by RALDABEX VIDEO SERVER 2.10.0 Build 0069");
                    licenseFile.setWritable(true,false);
                    fos.close();
                }
            }
        } catch (Exception e) {}
    }
    
    /**
     * Hashes the first six or more values into a lowercase hex SHA-1 string, or returns null when
     * the first six are all zero. Each value is first offset by its position times 7883, which
     * changes the caller's array in place. So [0, 26, ...] becomes [7883, 15792, ...], and the
     * decimal strings are fed to the digest in order. Digest bytes are written without zero
     * padding, so 0x0A adds just "a" and the length of the result varies.
     */
    private static String hashIds(int[] id, int[] type) {
        final int prime = 7883;
        if (id[0] == 0 && id[1] == 0 && id[2] == 0 && id[3] == 0 && id[4] == 0 && id[5] == 0) return(null);
        try {
            MessageDigest md = MessageDigest.getInstance("SHA");
            for (int i=0; i<id.length; i++) {
                id[i] += (i+1) * prime;
                md.update(Integer.toString(id[i]).getBytes());
            }
            StringBuffer sb = new StringBuffer();
            byte[] digest = md.digest();
            for (int i=0; i<digest.length; i++){
                sb.append(Integer.toHexString(digest[i] & 0xFF));
            }
            return(sb.toString());
        } catch (Exception e) {
            return(null);
        }
    }

    /**
     * Builds the candidate hardware identifiers. There is one hash per network interface with a
     * hardware address, followed by a hash over the per-slot sums of all those addresses. It also
     * stores feature codes taken from the limits string in the shared typeCodes array, which main
     * reads later. Returns null if anything throws, and entries may be null for an all-zero
     * address.
     */
    private static String[] hardwareIds(String type) {
        Vector<String> v = new Vector<String>();
        int[] typecode = new int[8];
        int[] id1 = new int[6];
        int[] ids = new int[6];
        try {
            String typeup = type.toUpperCase();
            // With a non-empty limits string, slot 1 is 4 when the string contains "4CAM" (else
            // 1), and slot 2 is 1 when it contains "1DMX" (else -1). Slot 7 is -1 and every other
            // slot is 1. With an empty string every slot stays 0. main later passes slot 3 to
            // PluginsWrapper.initialize.
            if (typeup.length() > 0) {
                typecode[0] = 1;
                typecode[1] = typeup.indexOf("4CAM") != -1 ? 4 : 1;
                typecode[2] = typeup.indexOf("1DMX") != -1 ? 1 : -1;
                typecode[3] = 1;
                typecode[4] = 1;
                typecode[5] = 1;
                typecode[6] = 1;
                typecode[7] = -1;
            }
            // The array is published before any interface is scanned, so typeCodes is set even
            // when the scan later throws.
            typeCodes = typecode;
            Enumeration<NetworkInterface> e = NetworkInterface.getNetworkInterfaces();
            while(e.hasMoreElements())
            {
                NetworkInterface ni = e.nextElement();
                byte[] hw = ni.getHardwareAddress();
                if (hw != null) {
                    int b;
                    for (int i=0; i<hw.length; i++) {
                        // Bytes are folded into six slots by position. id1 holds this interface's
                        // address, while ids keeps a running sum across all interfaces. For
                        // example, two addresses whose last bytes are 0x10 and 0x20 leave 48 in
                        // slot 5.
                        b = hw[i] & 0xff;
                        id1[i%6] = b;
                        ids[i%6] += b;
                    }
                    v.add(hashIds(id1,typecode));
                }
            }
            // The combined hash is always added last, so a successful call returns at least one
            // element.
            v.add(hashIds(ids,typecode));
            return(v.toArray(new String[v.size()]));
        } catch (Exception e) {
            return null;
        }
    }

    /*
     * ------------------------------
     * private static boolean checkLicense()
     * ------------------------------
     */
    private static boolean checkLicense() {
        // Returns true only when license.txt's hwid matches one of this machine's current
        // identifiers and its key is a valid DSA signature over that hwid. The signature is
        // checked with the certificate in the keystore packed inside raldabex.jar. Every failure
        // returns false. A missing jar, keystore entry, key or matching id is logged, but
        // exceptions, including a missing license.txt, are not.
        String pkey,ptype;
        File raldabexJar = new File("raldabex.jar");
        JarFile jar;
        Properties licenseProps = new Properties();
        
        try {
            if (!raldabexJar.canRead()) {
                errorLog("License error: file raldabex.jar not found");
                return(false);
            }
            jar = new JarFile(raldabexJar,false,JarFile.OPEN_READ);
            JarEntry keyEntry = jar.getJarEntry("hsycol.keys");
            if (keyEntry == null) {
                errorLog("License error: keystore not found");
                return(false);
            }
            InputStream keyStoreStream = jar.getInputStream(keyEntry);
            FileInputStream fis = new FileInputStream(new File("license.txt"));
            licenseProps.load(fis);
            fis.close();
            String phwid = licenseProps.getProperty("hwid","");
            pkey = licenseProps.getProperty("key","");
            ptype = licenseProps.getProperty("limits","");
            if (pkey.length() == 0) {
                errorLog("License error: license key not found");
                return(false);
            }
            // Computing the ids here also refreshes typeCodes from the limits entry, which main's
            // licensed branch relies on.
            String[] hwids = hardwareIds(ptype);
            if (hwids == null || hwids.length == 0) {
                errorLog("License error: unable to generate hardware ID");
                return(false);
            }
            for (int i=0; i<hwids.length; i++){
                // Any candidate may match, so a license stays valid as long as one of the listed
                // identifiers is still produced by this machine.
                if (phwid.equals(hwids[i])) {
                    KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());
                    keystore.load(new BufferedInputStream(keyStoreStream),"hsycopass".toCharArray());
                    // The key property is the hex-encoded signature. A malformed key gives null,
                    // which makes verify throw and the method return false.
                    byte[] license = parseBytes(pkey);
                    byte[] idBytes = phwid.getBytes();
                    Certificate cert = keystore.getCertificate("raldabex");
                    PublicKey pubkey = cert.getPublicKey();
                    Signature signature = Signature.getInstance("SHA1withDSA");
                    signature.initVerify(pubkey);
                    // The signed data is the hwid text itself, not the raw hardware bytes.
                    signature.update(idBytes);
                    boolean valid = signature.verify(license);
                    jar.close();
                    return(valid);
                }
            }
            errorLog("License error: hardware ID mismatch");
            return(false);
        } catch (Exception e) {
            return(false);
        }
    }
    
    /*
     * ------------------------------
     * main
     * ------------------------------
     */
    public static void main(String[] args) {
        // Starts the server and returns only when configuration or access setup fails; an
        // auto-kill check can instead end the process. Setup runs once. After that, a ten-second
        // loop acts as a watchdog: each managed thread is started when missing or ended, and asked
        // to stop when its heartbeat is older than its limit, so a later pass starts a fresh one.
        Thread httpserver = null;
        Thread httpsslserver = null;
        Thread usertime = null;
        Thread timer = null;
        RaldabexTimerServer htimer = null;
        Thread musicp = null;
        HighAvailabilityMonitor haMonitor = null;
        OpenWebNetMonitor[] openMonitors = null;
        OpenWebNetPolling[] openPollers = null;
        dmxCommandDispatcher[] dmxDispatchers = null;
        dmxMonitor[] dmxMonitors = null;
        ioCommandDispatcher[] ioDispatchers = null;
        ioCommWriter[] ioCommWriters = null;
        ioMonitor[] ioMonitors = null;
        CamerasClient[] camerasClients = null;
        CamerasClient[] camerasThumbClients = null;
        CamerasStatusClient[] camerasStatusClients = null;
        CamerasCommandDispatcher[] camerasCommandDispatchers = null;
        IRTransMonitor[] irtransMonitors = null;
        IRTransUDPServer irtudpserver = null;
        SlimMonitor slimMonitor = null;
        SysLogServer syslogserver = null;
        Hashtable<String,SchedulerServer> schedservers = null;
        long now, sunriseTimeMillis=0, sunsetTimeMillis=0;
        int max;
        boolean systemtopoUpdate = false;
        boolean systemtopoUpdateHold = false;
        boolean hsycostarteventcalled = false;
        
        // Headless mode lets the image code run without a display. ImageIO keeps its working data
        // in memory instead of temporary files.
        System.setProperty("java.awt.headless","true");
        ImageIO.setUseCache(false);
        
        // Install trust manager for SSL connections without validating server certificate chain 
        TrustManager[] trustAllCerts = new TrustManager[] {
           new X509TrustManager() {
              @Override
              public X509Certificate[] getAcceptedIssuers() {
                 return null;
              }
              @SuppressWarnings("unused")
              @Override
              public void checkClientTrusted(
                 X509Certificate[] certs, String authType) {
              }
              @SuppressWarnings("unused")
              @Override
              public void checkServerTrusted(
                 X509Certificate[] certs, String authType) {
              }
           }
        };
        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, trustAllCerts, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
            HttpsURLConnection.setDefaultHostnameVerifier(
                    new HostnameVerifier() {
                        @SuppressWarnings("unused")
                        @Override
                        public boolean verify(String string,SSLSession ssls) {
                            return true;
                        }
                    }
            );
        } catch (Exception e) {}
        
        messageLog("RALDABEX VIDEO Ver. 2.10.0 Build 0069 (USER Ver. " + user.getUserVersion() + ") started");
        
        // If configuration or access rules fail to load, main returns before any worker thread is
        // started.
        if (!Configuration.initialize()) return;
        if (!Access.initialize()) return;
        
        SystemState.runTimeStampSet(System.currentTimeMillis());
        SystemState.myHomeInitialize();
        SystemState.dmxInitialize();
        SystemState.ioInitialize();
        SystemState.cameraInitialize();
        SystemState.haInitialize();
        SystemState.haFilesSync(true);
        SystemState.haFilesChangeNotify();
        events.eventsFileCheckLoad();
        
        SystemState.jarIndexFilesScanner();
        
        // Worker arrays are sized once from the configured counts. Each slot holds the current
        // thread for that index and is replaced whenever that thread has ended.
        max = Configuration.openServers.size();
        openMonitors = new OpenWebNetMonitor[max];
        openPollers = new OpenWebNetPolling[max];
        max = Configuration.dmxServers.size();
        dmxDispatchers = new dmxCommandDispatcher[max];
        dmxMonitors = new dmxMonitor[max];
        max = Configuration.ioServers.size();
        ioDispatchers = new ioCommandDispatcher[max];
        ioCommWriters = new ioCommWriter[max];
        ioMonitors = new ioMonitor[max];
        max = Configuration.IRTrans.size();
        irtransMonitors = new IRTransMonitor[max];
        max = Configuration.CamerasURL.size();
        camerasClients = new CamerasClient[max];
        camerasThumbClients = new CamerasClient[max];
        camerasStatusClients = new CamerasStatusClient[max];
        camerasCommandDispatchers = new CamerasCommandDispatcher[max];
        schedservers = new Hashtable<String,SchedulerServer>();
        
        while (true) {
            // The license is retried on every pass until it succeeds, and after that it is not
            // checked again while the process runs.
            if (!licensed) {
                checkLicenseFile();
                licensed = checkLicense();
            }
            
            now = System.currentTimeMillis();
            // New times are fetched only once both the next sunrise and the next sunset have
            // passed. Both start at 0, so the first pass always fetches.
            if (now > sunriseTimeMillis && now > sunsetTimeMillis) {
                sunriseTimeMillis = util.getNextSunrise(now, true);
                sunsetTimeMillis = util.getNextSunset(now, true);
            }
            // When the next sunrise comes before the next sunset, daylight is the span between
            // them. When it comes after, as on a start at noon where the next sunset is today and
            // the next sunrise tomorrow, it is daylight until that sunset.
            if (sunriseTimeMillis < sunsetTimeMillis) { 
                SystemState.daylightSet((now > sunriseTimeMillis && now < sunsetTimeMillis));
            } else {
                SystemState.daylightSet((now < sunsetTimeMillis));
            }
            
            // Changed web files trigger haFilesChangeNotify and a new run timestamp.
            if (SystemState.wwwFilesCheck()) {
                SystemState.haFilesChangeNotify();
                messageLog("ALERT: www files changed");
                SystemState.runTimeStampSet(System.currentTimeMillis());
            }

            try {
                // The thread is restarted whenever it has ended, and a port of 0 or less turns it
                // off. The plain and SSL servers share the www root and thread count and differ
                // only in port and SSL flag.
                if (Configuration.HTTPServerPort > 0 && (httpserver == null || !httpserver.isAlive())) {
                    messageLog("Starting HTTP Server");
                    httpserver = new HTTPServer("www",Configuration.HTTPServerPort,false,Configuration.HTTPServerThreads);
                    httpserver.setDaemon(true);
                    httpserver.start();
                }
            } catch (Exception e) {
                errorLog("HTTP server not started because of: " + e.getClass() + " - " + e.getLocalizedMessage());
            }
            
            try {
                if (Configuration.HTTPSSLServerPort > 0 && (httpsslserver == null || !httpsslserver.isAlive())) {
                    messageLog("Starting HTTPS SSL Server");
                    // A self-signed certificate is generated only when a public server name is
                    // configured and checkCert rejects the existing one.
                    if (Configuration.publicServerName.length() > 0 && !util.checkCert(Configuration.publicServerName)) {
                        messageLog("Generate self-signed SSL certificate for server name:[" + Configuration.publicServerName + "]");
                        util.generateSelfSignedCert(Configuration.publicServerName);
                    }
                    httpsslserver = new HTTPServer("www",Configuration.HTTPSSLServerPort,true,Configuration.HTTPServerThreads);
                    httpsslserver.setDaemon(true);
                    httpsslserver.start();
                }                                                             
            } catch (Exception e) {
                errorLog("HTTPS SSL server not started because of: " + e.getClass() + " - " + e.getLocalizedMessage());
            }
            
            // Every worker below runs only while licensed, whereas the HTTP servers above run
            // regardless.
            if (licensed) {
                // The startup hooks fire once per process, on the first licensed pass. typeCodes
                // is set by then, because checkLicense called hardwareIds.
                if ( ! hsycostarteventcalled ) {
                    hsycostarteventcalled = true;
                    PluginsWrapper.initialize(typeCodes[3]);
                    try {
                        com.raldabex.user.StartupEvent();
                    } catch (Exception e) {
                        errorLog("Exception in user event call: StartupEvent()" + e);
                    }
                    events.eventsExec("HSYCOSTART",0,0,null);
                }
            
                
                synchronized (Configuration.ioServers) {
                    // The bound is 1 only when exactly one I/O server is configured. With zero or
                    // several servers this loop does nothing, so only index 0 is ever supervised.
                    for (int i=0; i<(ioDispatchers.length==1?ioDispatchers.length:0); i++) {
                        Integer ctrl = Configuration.ioServersControl.elementAt(i);
                        // I/O workers run only for a positive server type and while
                        // high-availability state reports node 0 active. Otherwise the server is
                        // marked uninitialized and its monitor and dispatcher are asked to stop.
                        if (Configuration.ioServersType.elementAt(i).intValue() > 0 && SystemState.haActiveStateGet(0)) {
                            // I/O Monitor
                            try {
                                if (ioMonitors[i] == null || !ioMonitors[i].isAlive()) {
                                    // Control value 1 means stopped: no new thread is started, and
                                    // a running one is asked to stop. Value 2 asks a running
                                    // thread to stop; once it has ended, the next pass starts a
                                    // new one and resets the value to 0.
                                    if (ctrl.intValue() != 1) {
                                        messageLog("Starting I/O Monitor [" + i + "]");
                                        ioMonitors[i] = new ioMonitor(i);
                                        // The heartbeat starts at Long.MAX_VALUE, so now minus
                                        // heartbeat is negative and the 60-second timeout cannot
                                        // fire before the thread reports its first heartbeat.
                                        ioMonitors[i].heartbeat = Long.MAX_VALUE;
                                        ioMonitors[i].setDaemon(true);
                                        ioMonitors[i].start();
                                        Configuration.ioServersControl.setElementAt(Integer.valueOf(0),i);
                                    }
                                } else {
                                    // quit is a cooperative flag and the thread is not
                                    // interrupted. The slot is refilled only after the thread has
                                    // actually ended.
                                    if (now - ioMonitors[i].heartbeat > 60000) {
                                        errorLog("Time-out interrupt to I/O Monitor [" + i + "]");
                                        ioMonitors[i].quit = true;
                                    } else if (ctrl.intValue() == 1) {
                                        messageLog("Stop I/O Monitor [" + i + "]");
                                        ioMonitors[i].quit = true;
                                    } else if (ctrl.intValue() == 2) {
                                        messageLog("Restart I/O Monitor [" + i + "]");
                                        ioMonitors[i].quit = true;
                                    }
                                }
                            } catch (Exception e) {
                                errorLog("I/O Monitor [" + i + "] not started because of: " + e.getClass() + e);
                            }
                            // I/O Command Dispatcher
                            try {
                                // The dispatcher depends on the monitor. It starts only once the
                                // monitor reports that a dispatcher is wanted and SystemState
                                // holds a socket for this server.
                                if (ioMonitors[i] != null && ioMonitors[i].dispatcher && SystemState.ioServersSocket[i] != null) {
                                    if (ioDispatchers[i] == null || !ioDispatchers[i].isAlive()) {
                                        if (ctrl.intValue() != 1) {
                                            messageLog("Starting I/O Command Dispatcher [" + i + "]");
                                            ioDispatchers[i] = new ioCommandDispatcher(i);
                                            ioDispatchers[i].heartbeat = Long.MAX_VALUE;
                                            ioDispatchers[i].setDaemon(true);
                                            ioDispatchers[i].start();
                                            Configuration.ioServersControl.setElementAt(Integer.valueOf(0),i);
                                        }
                                    } else {
                                        if (now - ioDispatchers[i].heartbeat > 60000) {
                                            errorLog("Time-out interrupt to I/O Command Dispatcher [" + i + "]");
                                            ioDispatchers[i].quit = true;
                                        } else if (ctrl.intValue() == 1) {
                                            messageLog("Stop I/O Command Dispatcher [" + i + "]");
                                            ioDispatchers[i].quit = true;
                                        } else if (ctrl.intValue() == 2) {
                                            messageLog("Restart I/O Command Dispatcher [" + i + "]");
                                            ioDispatchers[i].quit = true;
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                errorLog("I/O Command Dispatcher [" + i + "] not started because of: " + e.getClass() + e);
                            }
                            // I/O Comm Writer
                            try {
                                // The comm writer ignores the control value and stops only through
                                // its heartbeat timeout. It is not asked to stop when the server
                                // is disabled.
                                if (ioMonitors[i] != null && ioMonitors[i].comm && SystemState.ioServersSocket[i] != null) {
                                    if (ioCommWriters[i] == null || !ioCommWriters[i].isAlive()) {
                                        messageLog("Starting I/O Comm Writer [" + i + "]");
                                        ioCommWriters[i] = new ioCommWriter(i);
                                        ioCommWriters[i].heartbeat = Long.MAX_VALUE;
                                        ioCommWriters[i].setDaemon(true);
                                        ioCommWriters[i].start();
                                    } else {
                                        if (now - ioCommWriters[i].heartbeat > 60000) {
                                            errorLog("Time-out interrupt to I/O Comm Writer [" + i + "]");
                                            ioCommWriters[i].quit = true;
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                errorLog("I/O Comm Writer [" + i + "] not started because of: " + e.getClass() + e);
                            }
                        } else {
                            SystemState.ioServersInitializedSet(i,false);
                            if (ioDispatchers[i] != null && ioDispatchers[i].isAlive()) {
                                ioDispatchers[i].quit = true;
                            }
                            if (ioMonitors[i] != null && ioMonitors[i].isAlive()) {
                                ioMonitors[i].quit = true;
                            }
                        }
                    }
                }
                // The iteration holds the schedulerGroups lock, so code that locks the same table
                // cannot change it during the enumeration.
                synchronized (Configuration.schedulerGroups) {
                    Enumeration<String> esched = Configuration.schedulerGroups.keys();
                    while (esched.hasMoreElements()) {
                        try {
                            String groupname = esched.nextElement();
                            SchedulerServer server = schedservers.get(groupname);
                            // There is one scheduler thread per group name, started only for
                            // groups with at least one entry. The Hashtable keeps the current
                            // thread for each name, and a 180-second heartbeat limit applies.
                            if (server == null || !server.isAlive()) {
                                if (Configuration.schedulerGroups.get(groupname).size() > 0) {
                                    messageLog("Starting Scheduler Server [" + groupname + "]");
                                    server = new SchedulerServer(groupname);
                                    schedservers.put(groupname,server);
                                    server.heartbeat = Long.MAX_VALUE;
                                    server.setDaemon(true);
                                    server.start();
                                }
                            } else {
                                if (now - server.heartbeat > 180000) {
                                    errorLog("Time-out interrupt to Scheduler Server [" + groupname + "]");
                                    server.quit = true;
                                }
                            }
                        } catch (Exception e) {}
                    }
                }
                // Each camera gets a main client, a thumbnail client when a thumbnail URL is set,
                // a status client for models 4, 7 and 8, and a command dispatcher when its camera
                // object asks for one. Each block has its own catch, so one failing worker does
                // not stop the others.
                for (int i=0; i<camerasClients.length; i++) {
                    try {
                        if (camerasClients[i] == null || !camerasClients[i].isAlive()) {
                            messageLog("Starting Cameras Client [" + i + "]");
                            camerasClients[i] = new CamerasClient(i,false);
                            camerasClients[i].heartbeat = Long.MAX_VALUE;
                            camerasClients[i].setDaemon(true);
                            camerasClients[i].start();
                        } else {
                            if (now - camerasClients[i].heartbeat > 180000) {
                                errorLog("Time-out interrupt to Cameras Client [" + i + "]");
                                camerasClients[i].quit = true;
                            }
                        }
                    } catch (Exception e) {
                        errorLog("Cameras Client [" + i + "] not started because of: " + e.getClass() + e);
                    }
                    try {
                        if (Configuration.CamerasThumbURL.elementAt(i) != null) {
                            if (camerasThumbClients[i] == null || !camerasThumbClients[i].isAlive()) {
                                messageLog("Starting Cameras Client [" + i + "]");
                                camerasThumbClients[i] = new CamerasClient(i,true);
                                camerasThumbClients[i].heartbeat = Long.MAX_VALUE;
                                camerasThumbClients[i].setDaemon(true);
                                camerasThumbClients[i].start();
                            } else {
                                if (now - camerasThumbClients[i].heartbeat > 180000) {
                                    errorLog("Time-out interrupt to Cameras Client [" + i + "]");
                                    camerasThumbClients[i].quit = true;
                                }
                            }
                        }
                    } catch (Exception e) {
                        errorLog("Cameras Client [" + i + "] not started because of: " + e.getClass() + e);
                    }
                    try {
                        int model = SystemState.camoGet(i).model;
                        if (model == 4 || model == 7 || model == 8) {
                            if (camerasStatusClients[i] == null || !camerasStatusClients[i].isAlive()) {
                                messageLog("Starting Cameras Status Client [" + i + "]");
                                camerasStatusClients[i] = new CamerasStatusClient(i);
                                camerasStatusClients[i].heartbeat = Long.MAX_VALUE;
                                camerasStatusClients[i].setDaemon(true);
                                camerasStatusClients[i].start();
                            } else {
                                if (now - camerasStatusClients[i].heartbeat > 180000) {
                                    errorLog("Time-out interrupt to Cameras Status Client [" + i + "]");
                                    camerasStatusClients[i].quit = true;
                                }
                            }
                        }
                    } catch (Exception e) {
                        errorLog("Cameras Status Client [" + i + "] not started because of: " + e.getClass() + e);
                    }
                    try {
                        if (SystemState.camoGet(i).command_dispatcher) {
                            if (camerasCommandDispatchers[i] == null || !camerasCommandDispatchers[i].isAlive()) {
                                messageLog("Starting Cameras Command Dispatcher [" + i + "]");
                                camerasCommandDispatchers[i] = new CamerasCommandDispatcher(i);
                                camerasCommandDispatchers[i].heartbeat = Long.MAX_VALUE;
                                camerasCommandDispatchers[i].setDaemon(true);
                                camerasCommandDispatchers[i].start();
                            } else {
                                // The command dispatcher uses a 60-second limit, while the other
                                // camera workers use 180 seconds.
                                if (now - camerasCommandDispatchers[i].heartbeat > 60000) {
                                    errorLog("Time-out interrupt to Cameras Command Dispatcher [" + i + "]");
                                    camerasCommandDispatchers[i].quit = true;
                                }
                            }
                        }
                    } catch (Exception e) {
                        errorLog("Cameras Command Dispatcher [" + i + "] not started because of: " + e.getClass() + e);
                    }
                }
                try {
                    // The user time callback server and the device timer have no heartbeat and are
                    // restarted only after they end.
                    if (usertime == null || !usertime.isAlive()) {
                        messageLog("Starting User Time Callback Server");
                        usertime = new UserTimeCallServer();
                        usertime.setDaemon(true);
                        usertime.start();
                    }
                } catch (Exception e) {
                    errorLog("User Time Callback Server not started because of: " + e.getClass() + e);
                }
                try {
                    if (timer == null || !timer.isAlive()) {
                        messageLog("Starting Device Timer");
                        timer = new DeviceTimer();
                        timer.setDaemon(true);
                        timer.start();
                    }
                } catch (Exception e) {
                    errorLog("Device Timer not started because of: " + e.getClass() + e);
                }
                try {
                    if (htimer == null || !htimer.isAlive()) {
                        messageLog("Starting Timer Server");
                        htimer = new RaldabexTimerServer();
                        htimer.setDaemon(true);
                        htimer.start();
                    } else {
                        // The timer server is stopped by an interrupt rather than by the quit
                        // flag.
                        if (now - htimer.heartbeat > 180000) {
                            errorLog("Time-out interrupt to Timer Server");
                            htimer.interrupt();
                        }
                    }
                } catch (Exception e) {
                    errorLog("Timer Server not started because of: " + e.getClass() + e);
                }

                try {
                    // The syslog server is also replaced when its socket is null, which covers a
                    // thread that is alive but holds no socket.
                    if (Configuration.SysLogServerPort > 0 && (syslogserver == null || !syslogserver.isAlive() || syslogserver.socket == null)) {
                        messageLog("Starting SysLog UDP Server");
                        syslogserver = new SysLogServer(Configuration.SysLogServerPort);
                        syslogserver.setDaemon(true);
                        syslogserver.start();
                    }
                } catch (Exception e) {
                    errorLog("SysLog UDP server not started because of: " + e.getClass() + e);
                }

                // The high-availability monitor runs only when haMode is non-zero, and it has the
                // shortest limit, 18 seconds.
                if (Configuration.haMode != 0) {
                    try {
                        if (haMonitor != null && haMonitor.isAlive()) {
                            if (now - haMonitor.heartbeat > 18000) {
                                haMonitor.quit = true;
                            }
                        } else {
                            messageLog("Starting High Availability Monitor");
                            haMonitor = new HighAvailabilityMonitor();
                            haMonitor.heartbeat = Long.MAX_VALUE;
                            haMonitor.setDaemon(true);
                            haMonitor.start();
                        }
                    } catch (Exception e) {
                        errorLog("High Availability Monitor not started because of: " + e.getClass() + e);
                    }
                }
            }
            
            // This check runs on every pass, licensed or not, and SystemState.exit runs before the
            // process ends with status 0.
            if (Configuration.autoKillFilesCheck()) {
                SystemState.exit();
                System.exit(0);
            }
            
            // A return of -1 means access.ini could not be read, and 1 means it was reloaded; any
            // other value is not logged.
            switch (Access.accessFileCheckLoad()) {
            case -1:
                errorLog("RALDABEX error reading access.ini file");
                break;
            case 1:
                messageLog("SECURITY ALERT: access.ini file reloaded");
                break;
            }
            
            // A reloaded events file triggers haFilesChangeNotify as well as a log line.
            if (events.eventsFileCheckLoad() == 1) {
                SystemState.haFilesChangeNotify();
                messageLog("ALERT: events.txt file reloaded");
            }
            
            if ( Configuration.systemtopoDiscovery && Configuration.haMode != -1 && systemtopoUpdate && ! systemtopoUpdateHold) {
                if (util.topoUpdate()) systemtopoUpdate = false;
            }

            // Flush aged cameras frames from SystemState cache
            SystemState.cameraFlushAgedFrames();
            
            // Clean cameras frame cache
            SystemState.cameraCacheClean();
            
            // Check if SystemState needs to sync with files changes
            SystemState.haFilesSync(false);
            
            // Pending rollback data restores the previous network files: the network is stopped
            // and the files are rewritten. The rollback data is deleted only when the write
            // succeeds, so a failed write is retried on the next pass, and the network is
            // restarted either way.
            NetworkConfiguration net = new NetworkConfiguration();
            if (net.readRollbackData()) {
                net.stopNetwork();
                if (net.writeNetworkFiles()) {
                    net.deleteRollbackData();
                    net.startNetwork();
                    messageLog("SECURITY ALERT: WEB ADMIN - NETWORK CONFIGURATION ROLLBACK TO ORIGINAL SETTINGS");
                } else {
                    net.startNetwork();
                    errorLog("SECURITY ALERT: WEB ADMIN - NETWORK CONFIGURATION ROLLBACK ERROR");
                }
            }
            
            // An interrupted sleep is ignored, and the loop simply starts its next pass.
            try { Thread.sleep(10000); } catch (InterruptedException e) {}
        }
    }
}
