/*
 * Runs a home-automation server. main loads configuration and state, then every 10 seconds retries
 * the license check, updates daylight, restarts dead or stale worker threads, reloads changed
 * files and applies any pending network rollback. The static command methods reach devices over
 * short-lived connections: UDP datagrams to IR gateways, line-based TCP queries to a music server,
 * and OpenWebNet frames wrapped in the '*#*1##' acknowledgement handshake. The licensed flag, set
 * by main through checkLicense, gates slimCommand, the OpenWebNet command retry loops and worker
 * start-up, while hardwareIds leaves the per-feature caps main reads in licenseLimits.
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

public class raldabex {

   private static final boolean DEBUG = false;

   /**
    * Lock held by xLog around directory creation and the file append, so concurrent loggers cannot
    * interleave partial lines in one file or race to create the same year folder.
    */
   private static Object logMonitor = new Object();
   /**
    * Per-feature caps built from the license limits text. Each hardwareIds call replaces them, and
    * they are null before the first call. main reads elements 0, 1, 2, 3, 4, 6 and 7 only after
    * licensed is true, and licensed can only become true after checkLicense has called
    * hardwareIds.
    */
   private static int[] licenseLimits = null;
   /**
    * Assigned only by the main loop from checkLicense, and only while it is still false, so once
    * true it stays true for the process. While false, slimCommand returns null and the OpenWebNet
    * command loops never make an attempt.
    */
   private static boolean licensed = false;

   /**
    * Ordinary activity goes to the daily message file with flag '-'. Configuration.quietLog
    * suppresses it entirely but does not affect webLog or errorLog.
    */
   static public void messageLog(String s) {
      if (!Configuration.quietLog) {
         xLog(false, "-", s);
      }
   }


   /**
    * Goes to the same daily message file as messageLog but with flag '*', and it ignores
    * Configuration.quietLog.
    */
   static public void webLog(String s) {
      xLog(false, "*", s);
   }


   /**
    * Flag '+' in the daily message file; never suppressed, so errors still appear when quietLog is
    * set.
    */
   static public void errorLog(String s) {
      xLog(false, "+", s);
   }


   /**
    * Goes to the single yearly security.log instead of a daily file. It shares the '-' flag with
    * messageLog, so only the file tells security entries apart.
    */
   static public void securityLog(String s) {
      xLog(true, "-", s);
   }


   /**
    * Formats one line as timestamp, flag and text ending in CRLF, and appends it to
    * logs/<year>/security.log or logs/<year>/MMdd-message.log. The year and day come from the same
    * Calendar reading as the timestamp, so a line written around midnight lands in the file that
    * matches its own stamp. Write failures are swallowed, except that running out of file handles
    * ends the process.
    */
   static private void xLog(boolean security, String flag, String s) {
      Calendar calNow = Calendar.getInstance();
      long now = calNow.getTimeInMillis();
      // Both formatters are created on each call. SimpleDateFormat instances must not be shared
      // between threads without locking, and this formatting runs outside logMonitor.
      DateFormat df = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss.SSS");
      DateFormat dfmmdd = new SimpleDateFormat("MMdd");
      // Built before the lock is taken. The same text is reused in the stderr notice if the write
      // fails.
      String message = df.format(now) + " " + flag + " " + s + "\r\n";
    
      try {
         // The directory check, the creation and the append all happen under one lock. Without it,
         // two threads could race on mkdirs or mix their lines together.
         synchronized (logMonitor) {
            File path = new File("logs", Integer.toString(calNow.get(Calendar.YEAR)));
            if (!path.isDirectory()) {
               path.mkdirs();
               // setWritable(true, false) grants write permission to every user, not only the
               // owner, so processes under other accounts can also append here.
               path.setWritable(true, false);
            }
            // Security entries accumulate in one file per year. Every other entry goes to a file
            // per day, named by two digits of month and two of day followed by -message.log.
            File pathname = new File(path, security ? "security.log" : dfmmdd.format(now) + "-message.log");
            // Opened in append mode and closed in the finally block, so the handle is released
            // even when write throws, which matters given the open-files check below.
            FileWriter fw = new FileWriter(pathname, true);
            try {
               fw.write(message);
            } finally {
               fw.close();
            }
            pathname.setWritable(true, false);
         }
      }
      catch (Exception e) {
         // Only file-handle exhaustion is fatal: the lost line is printed to stderr, the thread
         // waits 5 seconds and the process exits with status 1. Any other failure drops the line
         // without notice.
         if (e.getMessage().toLowerCase().indexOf("too many open files") != -1) {
            System.err.print("Exception writing to log file (" + e.getLocalizedMessage() + ") - RALDABEX SERVER will restart in 5 seconds - " + message);
            try { Thread.sleep(5000); } catch (Exception ee) {}
            System.exit(1);
         }
      }
   }


   /*************************************************************
    * 
    *   IRTRANS
    * 
    *************************************************************/

   public static int irtransCommand(String irId, String command) { return irtransCommand(irId, command, false); }

   public static int irtransCommand(String irId, String command, boolean haStateCheck) {
      DatagramSocket     IRclient      = null;
      DatagramPacket     IRout         = null;
      InetSocketAddress  IRaddress     = null;
      byte[]             data;
      boolean            fastMode      = false;
      int                ret           = 1;

      // With haStateCheck set and commands disabled for index 0, it reports 1 as if the sequence
      // had succeeded, but nothing is sent.
      if (haStateCheck && SystemState.haEventCommandsDisabled(0)) return 1;

      try {

         // One unbound UDP socket is reused for every packet of the sequence and closed once at
         // the end.
         IRclient = new DatagramSocket();

         // The gateway address is resolved once, and every datagram goes to
         // Configuration.IRTransPort on that host.
         IRaddress = new InetSocketAddress(Configuration.getIRTransIP(irId), Configuration.IRTransPort);
         messageLog("IRTRANS COMMAND: " + irId + "> " + command);
         // Runs of spaces and semicolons count as one separator, so 'a;;b' and 'a b' both give two
         // tokens.
         String[] sa = command.split("[ ;]+");

         for (int i = 0; i < sa.length; i++) {
            // Delay tokens never send anything. A negative or non-numeric value after '@' is
            // ignored by the empty catch.
            if (sa[i].startsWith("@")) {
               try {
                  int sleep = Integer.parseInt(sa[i].substring(1));
                  if (sleep > 0) {
                     Thread.sleep(sleep);
                  }
                  else if (sleep == 0) {
                     // Fast mode stays on for every later token in this call and cuts the pause
                     // before each send from 500 ms to 1 ms. No token turns it back off.
                     fastMode = true;
                  }
               } catch (Exception e) {}
            }
            else {
               // The pause comes before each send, including the first, so even a single command
               // takes at least 500 ms unless an '@0' came before it.
               try { Thread.sleep(fastMode ? 1 : 500); } catch (Exception e) {}
               // Exactly one '.' or ',' is required. 'tv.power.on' gives three parts and 'tv'
               // gives one; both take the error branch, and later tokens are still processed.
               String rca[] = sa[i].split("[.,]");
               if (rca.length == 2) {
                  // A stored hex code wins: the gateway then receives 'sndccf <hex>', and
                  // otherwise 'snd remote,command'. The text is turned into bytes with the
                  // platform default charset.
                  String hex = Configuration.IRHexStore.getHexData(rca[0], rca[1]);
                  String remcomm = rca[0] + "," + rca[1];
                  if (hex == null) data = ("snd "    + remcomm).getBytes();
                  else             data = ("sndccf " + hex).getBytes();
                  IRout = new DatagramPacket(data, data.length, IRaddress);
                  IRclient.send(IRout);
                  // The user IR event fires only when the gateway has a configuration index. It
                  // always receives the comma form, even when the token used a dot.
                  int index = Configuration.getIRTransIndex(irId);
                  if (index >= 0) user.IREvent(false, index, remcomm);
               }
               else {
                  errorLog("irtransCommand = Command error for IRTrans [" + irId + "] - " + sa[i]);
                  // A bad token marks the whole call as failed, but the loop keeps sending the
                  // remaining tokens.
                  ret = 0;
               }
            }
         }
      } catch (UnknownHostException e) {
         // Any exception stops the sequence at that point. Packets already sent stay sent, and the
         // result is 0.
         errorLog("irtransCommand - UnknownHostException resolving: " + irId);
         ret = 0;
      } catch (IOException e) {
         errorLog("irtransCommand - Couldn't get I/O for IRTrans [" + irId + "] - " + e.getLocalizedMessage());
         ret = 0;
      } catch (Exception e) {
         errorLog("irtransCommand = Generic exception for IRTrans [" + irId + "] - " + e.getLocalizedMessage());
         ret = 0;
      }

      // Runs on every path. If DatagramSocket creation failed, IRclient is null, and the resulting
      // exception is swallowed.
      try { IRclient.close(); } catch (Exception e) {}

      return ret; 

   }


   /*************************************************************
    * 
    *   SLIMSERVER
    * 
    *************************************************************/

   static boolean slimSetStatus(int playerIndex) {
      // Queries the music server about one player over a fresh connection and pushes the parsed
      // state into SystemState. It returns true only when every query was answered and every field
      // parsed. Each reply echoes the request followed by the value, so a value starts at
      // indexOf(keyword) plus the keyword length plus one for the space. For 'power' that offset
      // is +6, so a reply ending 'power 1' yields '1'.
      Socket               slimServerSocket           = null;
      InetSocketAddress    slimServerInetAddress      = null;
      PrintWriter          outSlim                    = null;
      BufferedReader       inSlim                     = null;
      String               inSlimPower                = null;
      String               inSlimMode                 = null; 
      String               inSlimRemote               = null;
      String               inSlimTimeout              = null;
      String               inSlimAlbum                = null;
      String               inSlimCurrentTitle         = null;
      String               inSlimDisplay              = null;
      String               inSlimSleep                = null;
      String               inSlimShuffle              = null;
      String               inSlimRepeat               = null;
      String               inSlimVolume               = null;
      String               inSlimSync                 = null;
      // Status codes: -2 until the mode reply is read, 0 for power off, 1 for any mode other than
      // play or pause, 2 for pause and 3 for play.
      int                  status                     = -2;
      String               album                      = null;
      String               display                    = null;
      String               sync                       = null;
      int                  remote;
      String               a;
      String               t;
      boolean              error                      = false;

      try {
         String playerId = Configuration.getSlimPlayerId(playerIndex);

         slimServerInetAddress = new InetSocketAddress(Configuration.slimServerName, Configuration.slimServerPort);
         slimServerSocket = new Socket();
         // Connect and read waits are each capped at 6 seconds, so a silent server makes readLine
         // throw and the call report failure instead of waiting indefinitely.
         slimServerSocket.connect(slimServerInetAddress, 6000);
         slimServerSocket.setSoTimeout(6000);
         // Autoflush on println sends each query line immediately, and the strict
         // write-then-readLine order below depends on that.
         outSlim = new PrintWriter(slimServerSocket.getOutputStream(), true);
         inSlim = new BufferedReader(new InputStreamReader(slimServerSocket.getInputStream()));

         outSlim.println(playerId + " power ?");
         inSlimPower = inSlim.readLine();
         // A null line means end of stream. error is recorded, but the mode query is still sent.
         if (inSlimPower == null) {
            error = true;
            if (Configuration.verboseLog) errorLog("slimSetStatus - handshake error: power");
         }

         outSlim.println(playerId + " mode ?");
         inSlimMode = inSlim.readLine();
         if (inSlimMode == null) {
            error = true;
            if (Configuration.verboseLog) errorLog("slimSetStatus - handshake error: mode");
         }
         else {
            // Power is parsed before mode is trimmed. 'power 1' leads to the mode check, and any
            // other number gives status 0. If the power reply was null this line throws, and the
            // generic catch sets error.
            if (Integer.parseInt(inSlimPower.substring(inSlimPower.indexOf("power") + 6)) == 1) {
               inSlimMode = inSlimMode.substring(inSlimMode.indexOf("mode") + 5);
               if (inSlimMode.equals("play")) status = 3;
               else if (inSlimMode.equals("pause")) status = 2;
               else status = 1;
            }
            else {
               status = 0;
            }
         }

         // Sync is read even for a powered-off player, because the status-0 path below still
         // stores the sync group.
         if (!error) {
            outSlim.println(playerId +" sync ?");
            inSlimSync = inSlim.readLine();
            if (inSlimSync == null) {
               error = true;
               if (Configuration.verboseLog) errorLog("slimSetStatus - handshake error: sync");
            }
            else {
               // 'sync -' means no group and becomes null. Otherwise member ids arrive joined by
               // an encoded comma '%2C'. Each id is mapped to its configured index, unknown ids
               // (-1) are dropped, and the rest are joined with ';'. Example: members mapping to
               // indexes 2 and 5 plus one unknown id give '2;5'.
               sync = inSlimSync.substring(inSlimSync.indexOf("sync") + 5);
               if (!sync.equals("-")) {
                  String[] sa = sync.split("%2C");
                  StringBuffer sb = new StringBuffer();
                  for (int i = 0; i < sa.length; i++) {
                     int id = Configuration.getSlimPlayerIndexById(sa[i]);
                     if (id != -1) {
                        if (sb.length() > 0) sb.append(';');
                        sb.append(id);
                     }
                  }
                  sync = sb.toString();
               }
               else {
                  sync = null;

               }

            }
         }

         // The detail queries are skipped for a powered-off player. Those reply strings stay null,
         // so the status-0 path below must not read them.
         if (!error  && status != 0) {
            outSlim.println(playerId +" remote ?");
            inSlimRemote = inSlim.readLine();
            if (inSlimRemote == null) {
               error = true;
               if (Configuration.verboseLog) errorLog("slimSetStatus - handshake error: remote");
            }

            outSlim.println(playerId +" album ?");
            inSlimAlbum = inSlim.readLine();
            if (inSlimAlbum == null) {
               error = true;
               if (Configuration.verboseLog) errorLog("slimSetStatus - handshake error: album");
            }
            else {
               // Decoding and then re-encoding the whole reply line normalizes it to UTF-8 URL
               // encoding. A space becomes a single '+', so the later offset of keyword length
               // plus one still lands just after 'album'.
               inSlimAlbum = URLEncoder.encode(URLDecoder.decode(inSlimAlbum, "UTF-8"), "UTF-8");
            }

            outSlim.println(playerId +" current_title ?");
            inSlimCurrentTitle = inSlim.readLine();
            if (inSlimCurrentTitle == null) {
               error = true;
               if (Configuration.verboseLog) errorLog("slimSetStatus - handshake error: current_title");
            }
            else {
               // Same normalization as the album. The later offset of 14 is 'current_title' (13
               // characters) plus the encoded separator.
               inSlimCurrentTitle = URLEncoder.encode(URLDecoder.decode(inSlimCurrentTitle, "UTF-8"), "UTF-8");
            }


            // The screen saver timeout is stored later through Configuration, not through
            // musicPlayerSet.
            outSlim.println(playerId +" playerpref screensavertimeout ?");
            inSlimTimeout = inSlim.readLine();
            if (inSlimTimeout == null) {
               error = true;
               if (Configuration.verboseLog) errorLog("slimSetStatus - handshake error: screensavertimeout");
            }

            outSlim.println(playerId +" sleep ?");
            inSlimSleep = inSlim.readLine();
            if (inSlimSleep == null) {
               error = true;
               if (Configuration.verboseLog) errorLog("slimSetStatus - handshake error: sleep");
            }

            outSlim.println(playerId +" playlist shuffle ?");
            inSlimShuffle = inSlim.readLine();
            if (inSlimShuffle == null) {
               error = true;
               if (Configuration.verboseLog) errorLog("slimSetStatus - handshake error: shuffle");
            }

            outSlim.println(playerId +" playlist repeat ?");
            inSlimRepeat = inSlim.readLine();
            if (inSlimRepeat == null) {
               error = true;
               if (Configuration.verboseLog) errorLog("slimSetStatus - handshake error: repeat");
            }

            outSlim.println(playerId +" mixer volume ?");
            inSlimVolume = inSlim.readLine();
            if (inSlimVolume == null) {
               error = true;
               if (Configuration.verboseLog) errorLog("slimSetStatus - handshake error: volume");
            }

            // 'display ? ?' asks for both display lines. Their words are split apart further down.
            outSlim.println(playerId +" display ? ?");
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

      // After a failed connect these references are null, so close throws here and sets error,
      // which is already true in that case.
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

      // Parsing happens only after the socket is closed, and any exception during it turns the
      // result into false.
      if (!error) { 
         try {

            // A powered-off player is stored with null album and display and with -1 for sleep,
            // shuffle, repeat and volume; only the sync group is kept.
            if (status == 0) {
               SystemState.musicPlayerSet(playerIndex, status, null, null, -1, -1, -1, -1, sync);         
               return true;
            }

            // The text after 'display ' is split on single spaces. One or two parts are the
            // display lines, each normalized to UTF-8 URL encoding and joined by a space. Any
            // other count falls to the default, which builds its own text.
            String[] sa = inSlimDisplay.substring(inSlimDisplay.indexOf("display") + 8).split(" ");
            StringBuffer sb = new StringBuffer();
            switch (sa.length) {
               case 1:
                  sb.append(URLEncoder.encode(URLDecoder.decode(sa[0], "UTF-8"), "UTF-8"));
                  break;

               case 2:
                  sb.append(URLEncoder.encode(URLDecoder.decode(sa[0], "UTF-8"), "UTF-8"));
                  sb.append(" ");
                  sb.append(URLEncoder.encode(URLDecoder.decode(sa[1], "UTF-8"), "UTF-8"));
                  break;

              // The text is 'Paused' or 'Now%20Playing', then a space if an album or title
              // follows, then the album, then '%20-%20' only when both exist, then the title.
              // Example: mode play, album A and an empty title give 'Now%20Playing A'. When
              // everything is empty a single space is stored, so the display is never empty.
              default :
                 if (inSlimMode.equals("pause")) {
                    sb.append("Paused");
                 }
                 else if (inSlimMode.equals("play")) {
                    sb.append("Now%20Playing");
                 }
   
                 a = inSlimAlbum.substring(inSlimAlbum.indexOf("album") + 6);
                 t = inSlimCurrentTitle.substring(inSlimCurrentTitle.indexOf("current_title") + 14);
                 if (sb.length() > 0 && (a.length() > 0 || t.length() > 0)) {
                    sb.append(" ");
                 }
                 sb.append(a);
                 if (a.length() > 0 && t.length() > 0) {
                    sb.append("%20-%20");
 
                 }
                 sb.append(t);
                 if (sb.length() == 0) sb.append(" ");
                 break;
            }
            display = sb.toString();

            try {
               // With 'remote 1' the current title stands in for the album; otherwise the album
               // text is used. A missing or malformed remote reply leaves album as an empty string
               // instead of failing the whole update.
               remote = Integer.parseInt(inSlimRemote.substring(inSlimRemote.indexOf("remote") + 7));
               if (remote == 1) album = inSlimCurrentTitle.substring(inSlimCurrentTitle.indexOf("current_title") + 14);
               else album             = inSlimAlbum.substring(inSlimAlbum.indexOf("album") + 6);
            } catch (Exception e) {
               album = "";
            }
            // Each offset is the keyword length plus one: 'screensavertimeout' 18+1, 'shuffle'
            // 7+1, 'repeat' 6+1, 'mixer volume' 12+1.
            int screensavertimeout  = Integer.parseInt(inSlimTimeout.substring(inSlimTimeout.indexOf("screensavertimeout") + 19));
            // Sleep and volume may carry decimals, so they are parsed as floats and truncated
            // toward zero: '90.5' gives 90.
            int sleep               = (int)Float.parseFloat(inSlimSleep.substring(inSlimSleep.indexOf("sleep") + 6));
            int shuffle             = Integer.parseInt(inSlimShuffle.substring(inSlimShuffle.indexOf("shuffle") + 8));
            int repeat              = Integer.parseInt(inSlimRepeat.substring(inSlimRepeat.indexOf("repeat") + 7));
            int volume              = Float.valueOf(inSlimVolume.substring(inSlimVolume.indexOf("mixer volume") + 13)).intValue();
            SystemState.musicPlayerSet(playerIndex, status, album, display, sleep, shuffle, repeat, volume, sync);         

            Configuration.setSlimPlayerScreenSaverTime(playerIndex, screensavertimeout);

         } catch (Exception e) {
            error = true; 
            if (Configuration.verboseLog)
               errorLog("slimSetStatus - Generic exception parsing data: " + e);
         }
      }

      return !error;

   }


   /**
    * Resolves the name to its configured index once; the index form does all the work.
    */
   public static int slimButton(String playerName, String button) {
      return slimButton(Configuration.getSlimPlayerIndex(playerName), button);
   }


   /**
    * Translates ';'-separated button names into one ';'-joined command for the player and sends it
    * through slimCommand. Returns 1 when the last reply line is non-empty, and 0 otherwise. Names
    * are matched by prefix in this order, so a token starting with 'play' maps to the play entry
    * even if more text follows. Unrecognized names pass through as 'button <name>'.
    */
   public static int slimButton(int index, String button) {
      StringBuffer command = new StringBuffer();
      try {

         String sa[] = button.split("[;]+");
         for (int i = 0; i < sa.length; i++) {
            if (i > 0) command.append(';');

            // 'x_volupx' and 'x_voldnx' are 8 characters long, so the rest must be an integer
            // step: 'x_volupx5' becomes 'mixer volume +5'. A non-numeric step throws, and the call
            // returns 0 before the combined command is sent.
            if (sa[i].startsWith("x_volupx")) {
               command.append("mixer volume +" +  Integer.parseInt(sa[i].substring(8)));
            }
            else if (sa[i].startsWith("x_voldnx")) {
               command.append("mixer volume -" +  Integer.parseInt(sa[i].substring(8)));
            }
            else if (sa[i].startsWith("x_poweron")) {
               command.append("power 1");
            }
            else if (sa[i].startsWith("x_poweroff")) {
               command.append("power 0");
            }
            else if (sa[i].startsWith("x_pauseon")) {
               command.append("pause 1");
            }
            else if (sa[i].startsWith("x_pauseoff")) {
               command.append("pause 0");
            }
            else if (sa[i].startsWith("add")) {
               // The 'add', 'play' and 'now_playing' names send fixed ir lines exactly as written.
               command.append("ir 7689609f 4097682.374");
            }
            else if (sa[i].startsWith("play")) {
               command.append("ir 768910ef 888179.1");
            }
            else if (sa[i].startsWith("now_playing")) {
               // This entry contains its own ';', so slimCommand later sends 'button arrow_left'
               // and the ir line as two separate requests.
               command.append("button arrow_left;ir 76897887 3305753.524");
            }
            else if (sa[i].startsWith("unsync")) {
               // unsync powers the player off at once over a separate connection, then adds 'sync
               // -' to the batch. The power change therefore happens before any earlier tokens in
               // the batch are sent.
               raldabex.slimCommand(index, "power 0");
               command.append("sync -");
            }
            else if (sa[i].startsWith("sync")) {
               // 'sync<n>' joins player n. Either player is powered on first when its stored
               // status is 0 or below, and the target's configured id is URL-decoded before
               // sending. Syncing a player to itself adds nothing, and the extra ';' this leaves
               // is collapsed by slimCommand's '[;]+' split.
               int tid = Integer.parseInt(sa[i].substring(4));
               if (tid != index) {
                  if (SystemState.musicPlayerGetStatus(index) <= 0) slimCommand(index, "power 1");
                  if (SystemState.musicPlayerGetStatus(tid) <= 0) slimCommand(tid, "power 1");
                  command.append("sync " + URLDecoder.decode(Configuration.getSlimPlayerId(tid), "UTF-8"));
               }
            }
            else {
               command.append("button ");
               command.append(sa[i]);
            }
         }
         // slimCommand returns null when unlicensed or after a connection error. ret.length() then
         // throws, and the catch turns that into 0.
         String ret = slimCommand(index, command.toString());
         return ret.length() > 0 ? 1 : 0;
      }
      catch (Exception e) {
         return 0;

      }
   }


   public static String slimCommand(String playerName, String command) {
      return slimCommand(Configuration.getSlimPlayerIndex(playerName), command);
   }


   /**
    * Sends each ';'-separated part as its own request line, prefixed by the player id when there
    * is one, and reads exactly one reply line per request. Returns the last reply, or null when
    * unlicensed or after a connection error. Example: 'power 1;pause 0' sends two lines and
    * returns the reply to 'pause 0'.
    */
   public static String slimCommand(int index, String command) {
      Socket slimServerSocket = null;
      InetSocketAddress slimServerInetAddress = null;
      PrintWriter outSlim = null;
      BufferedReader inSlim = null;
      String inSlimLine = null;
  
      // Returns before connecting and before the status refresh, so an unlicensed call changes no
      // player state.
      if (!licensed) return null;

      try {

         String playerId = Configuration.getSlimPlayerId(index);

         slimServerInetAddress = new InetSocketAddress(Configuration.slimServerName, Configuration.slimServerPort);
         slimServerSocket = new Socket();
         slimServerSocket.connect(slimServerInetAddress, 6000);
         slimServerSocket.setSoTimeout(6000);
         outSlim = new PrintWriter(slimServerSocket.getOutputStream(), true);
         inSlim = new BufferedReader(new InputStreamReader(slimServerSocket.getInputStream()));

         String[] sa = command.split("[;]+");
         for (int i = 0; i < sa.length; i++) {
            // With a null player id the part is sent with no prefix.
            outSlim.println((playerId == null ? "" : playerId + " ") + sa[i]);
            inSlimLine = inSlim.readLine();
            // A missing reply is logged, but the loop goes on. inSlimLine ends up null whenever
            // the last part got no reply.
            if (inSlimLine == null) {
               errorLog("slimCommand - Error sending command to SlimServer: " + sa[i]);
            }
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

      // Refresh the player status after the command
      if (slimSetStatus(index)) {
         // On success the command time is marked; on failure musicPlayerSetCommandTime is called
         // instead and the failure is logged. The refresh opens a second connection while this one
         // is still open, because the close below comes afterwards.
         SystemState.musicPlayerMarkCommandTime(index);
      }
      else {
         SystemState.musicPlayerSetCommandTime(index);
         errorLog("slimCommand - Error reading player status: " + index);
      }

      try {
         outSlim.close();
         inSlim.close();
         slimServerSocket.close();
      } catch (Exception e) {}

      return inSlimLine;
 
   }


   /*************************************************************
    * 
    *   OPENSERVERS
    * 
    *************************************************************/

   public static int openCommand(int function, int action, int device) { return openCommand(function, action, device, false); }

   /**
    * Sends one OpenWebNet frame built from function, action and device. Returns 1 when the gateway
    * acknowledges it, 0 after repeated handshake mismatches or when unlicensed, -1 on a socket
    * error or bad scene action, and 2 when high-availability commands are disabled for the target
    * server. Device 0 never reaches a gateway.
    */
   public static int openCommand(int function, int action, int device, boolean haStateCheck) {
      Socket                  openServerCommandSocket    = null;
      InetSocketAddress       openServerInetAddress      = null; 
      PrintWriter             outOpen                    = null; 
      OpenBufferedReader      inOpen                     = null; 
      String                  inOpenLine                 = null;
      StringBuffer            comsb                      = new StringBuffer();
      int                     retries                    = 0;
      int                     ret                        = 0;
      int                     serverX;
      int                     serverDevice;
      int                     serverIndex;
      int                     serverInterface;
      
      // A positive device packs a server slot and a local address. With advanced addressing the
      // slot is device / 10000 and the address device % 10000. Otherwise function 9 uses /10 and
      // %10, and every other function uses /100 and %100. Example: function 1 with basic device
      // 312 gives slot 3 and address 12.
      if (device > 0) {
         if (function == 9 ) {
            if (Configuration.openServersAddressAdvanced) { serverX = device / 10000; serverDevice = device % 10000; }
            else                                          { serverX = device /    10; serverDevice = device %    10; }
         }
         else {
            if (Configuration.openServersAddressAdvanced) { serverX = device / 10000; serverDevice = device % 10000; }
            else                                          { serverX = device /   100; serverDevice = device %   100; }
         }
      }
      else if (device >= 0){
         // With device 0, function 0 and an action from 0 to 99 are passed to SystemState.sceneSet
         // and return 1. Function 0 with an action outside that range returns -1, and any other
         // function returns 0.
         if (function == 0) {
            if (action >= 0 && action < 100) {
               SystemState.sceneSet(device, action, 1);
               return 1;
            }
            else {
               return -1;
            }
         }
         else {
            return 0;
         }
      }
      else {
         // A negative device is negated and split the same way, but basic mode uses /10 for every
         // function. The sign is kept to select the '#' address form below. Example: -25 in basic
         // mode gives slot 2 and address 5.
         if (Configuration.openServersAddressAdvanced) { serverX = -device / 10000; serverDevice = -device % 10000; }
         else                                          { serverX = -device /    10; serverDevice = -device %    10; }
      }
      // The slot indexes two parallel vectors holding the physical server index and the interface
      // number. A slot outside them throws here, before any try block, straight to the caller.
      serverIndex = Configuration.openServersXRs.elementAt(serverX).intValue();
      serverInterface = Configuration.openServersXRi.elementAt(serverX).intValue();

      // Checked per physical server and reported as 2 without connecting.
      if (haStateCheck && SystemState.haEventCommandsDisabled(serverIndex)) return 2;

      // At most four attempts, and only a handshake mismatch (ret 0) leads to another one. Success
      // sets 1 and any exception sets -1, and both end the loop. When licensed is false the body
      // never runs and 0 is returned.
      while (licensed && ret == 0 && (retries++ < 4)) {
         try {
     
            openServerInetAddress = new InetSocketAddress(Configuration.getOpenServersIP(serverIndex), Configuration.getOpenServersPort(serverIndex));
            openServerCommandSocket = new Socket();
            openServerCommandSocket.connect(openServerInetAddress, 6000);
            openServerCommandSocket.setSoTimeout(6000);
            outOpen = new PrintWriter(openServerCommandSocket.getOutputStream(), true);
            inOpen = new OpenBufferedReader(new InputStreamReader(openServerCommandSocket.getInputStream()));

            // HANDSHAKE 1
            inOpenLine = inOpen.readOpenFrame();
            // The gateway opens with the acknowledgement frame '*#*1##'. Anything else is a
            // mismatch and is retried on a new connection.
            if (!inOpenLine.equals("*#*1##")) {
               errorLog("openCommand(" + function + ", " + action + ", " + device + ") - Handshake error (1," + retries + ") with OpenWebNet Server: [" + inOpenLine + "]");
               ret = 0;
            }
            else {

               // HANDSHAKE 2
               outOpen.print("*99*0##");
               // The frame is written with print and flushed by hand, because PrintWriter
               // autoflush fires only on println and these frames have no line ending. The reply
               // must again be the acknowledgement before the command goes out.
               outOpen.flush();
               inOpenLine = inOpen.readOpenFrame();
               if (!inOpenLine.equals("*#*1##")) {
                  errorLog("openCommand(" + function + ", " + action + ", " + device + ") - Handshake error (2," + retries + ") with OpenWebNet Server: [" + inOpenLine + "]");
                  ret = 0;
               }
               else {

                  // ACTION
                  comsb.setLength(0);
                  // Function 15 with an action below 10 pads the action to two digits: action 3
                  // gives '*15*03*'. Other cases give '*function*action*', except that function 0
                  // with a negative action becomes '*0*<-action>#0*', so -5 gives '*0*5#0*'.
                  if (function == 15 && action < 10) {
                     comsb.append('*');
                     comsb.append(function);
                     comsb.append("*0");
                     comsb.append(action);
                     comsb.append('*');
                  }
                  else {
                     comsb.append('*');
                     comsb.append(function);
                     comsb.append('*');
                     if (function == 0 && action < 0) {
                        comsb.append(-action);
                        comsb.append("#0");
                     }
                     else {
                        comsb.append(action);
                     }
                     comsb.append('*');
                  }
                  
                  // WHERE
                  if (function == 0 && serverDevice < 10) comsb.append('0');
                  // For function 0, an address below 10 has just been padded with '0'. A negative
                  // device then writes '#' and the address, so basic -25 adds '#5'.
                  if (device < 0) {
                     comsb.append('#');
                     comsb.append(serverDevice);
                  }
                  else {
                     // Lighting and Automation protocol (1 and 2) can use extended device address notation
                     if (Configuration.openServersAddressAdvanced && (function == 1 || function == 2)) {
                        // Advanced lighting and automation addresses split into a = address / 100
                        // and p = address % 100. If a is 0 to 9 and p is 1 to 9, they are written
                        // as two digits, so 305 becomes '35'. Otherwise each is zero-padded to two
                        // digits, so 1012 stays '1012' and 300 becomes '0300'.
                        int a = serverDevice / 100;
                        int p = serverDevice % 100;
                        if (a >= 0 && a <= 9 && p >= 1 && p <= 9) {
                           comsb.append(a);
                           comsb.append(p);
                        }
                        else {
                           if (a < 10) comsb.append('0');
                           comsb.append(a);
                           if (p < 10) comsb.append('0');
                           comsb.append(p);
                        }
                     }
                     else {
                        comsb.append(serverDevice);
                     }
                  }
                  // For functions 0, 1 and 2, a non-zero interface appends '#4#' and the interface
                  // as at least two digits. Full example: function 1, action 1, basic device 312
                  // and interface 0 give '*1*1*12##'; interface 3 would give '*1*1*12#4#03##'.
                  if ((function == 0 || function == 1 || function == 2) && serverInterface > 0) {
                     comsb.append("#4#");
                     if (serverInterface < 10) comsb.append('0');
                     comsb.append(serverInterface);
                  }
                  comsb.append("##");
                  outOpen.print(comsb.toString());
                  outOpen.flush();

                  // HANDSHAKE 3
                  inOpenLine = inOpen.readOpenFrame();
                  // Only an acknowledgement after the command counts as success. Any other reply
                  // is a mismatch, and the next attempt repeats the whole connection and command.
                  if (!inOpenLine.equals("*#*1##")) {
                     errorLog("openCommand(" + function + ", " + action + ", " + device + ") - Handshake error (3," + retries + ") with OpenWebNet Server: [" + inOpenLine + "]");
                     ret = 0;
                  }
                  else {
                     ret = 1;
                  }
               }
            }
         } catch (UnknownHostException e) {
            errorLog("openCommand - UnknownHostException resolving: " + Configuration.getOpenServersIP(serverIndex));
            ret = -1;
         } catch (IOException e) {
            errorLog("openCommand - Couldn't get I/O for OpenWebNet Server [" + serverIndex + "]");
            ret = -1;
         } catch (Exception e) {
            errorLog("openCommand - Generic exception for OpenWebNet Server [" + serverIndex + "]");
            ret = -1;
         }

         // Each attempt closes its own connection before the next one starts. Failures while
         // closing are ignored.
         try {
            outOpen.close();
            inOpen.close();
            openServerCommandSocket.close();
         } catch (Exception e) {}

      }

      return ret; 

   }


   // Parameter date (yyyyMMdd), time (HHmm)
   public static int openTempCommand(int action, int device, int arg1, int date, int time) { return openTempCommand(action, device, arg1, date, time, false); }

   /**
    * Sends one temperature-control frame after the same two-step acknowledgement handshake, with
    * up to four attempts on a mismatch. The server index is device / 10000 or / 100, used directly
    * without openCommand's slot table. Returns 1 on acknowledgement, and also 1 without sending
    * when HA commands are disabled. Returns -1 for an unknown zone, bad date, out-of-range
    * argument, unknown action or socket error, and 0 after repeated mismatches or when unlicensed.
    */
   public static int openTempCommand(int action, int device, int arg1, int date, int time, boolean haStateCheck) {
      Socket                  openServerCommandSocket    = null;
      InetSocketAddress       openServerInetAddress      = null; 
      PrintWriter             outOpen                    = null; 
      OpenBufferedReader      inOpen                     = null; 
      String                  inOpenLine                 = null;
      int                     retries                    = 0;
      int                     ret                        = 0;
      int                     serverIndex;
      int                     serverDevice;
      long                    daysFromNow                = 0;
      
      if (Configuration.openServersAddressAdvanced) { serverIndex = device / 10000; serverDevice = device % 10000; }
      else                                          { serverIndex = device /   100; serverDevice = device %   100; }

      if (haStateCheck && SystemState.haEventCommandsDisabled(serverIndex)) return 1;

      // A positive zone must appear in this server's configured temperature zone list. Zone 0
      // skips the check.
      if (serverDevice > 0 && Configuration.myhomeTempZones.elementAt(serverIndex).indexOf(serverDevice) == -1) {
         return -1;
      }

      //***************************************************************************
      // date management temperature function
      try {
          if (date > 0) {
             Calendar calNow = Calendar.getInstance();
             Calendar calDateTime = Calendar.getInstance();
             // Non-lenient, so an impossible date such as month 13 or day 30 of February throws
             // when the time is computed, and the call returns -1.
             calDateTime.setLenient(false);
             calNow.setTimeInMillis(System.currentTimeMillis());
             calNow.clear(Calendar.SECOND);
             calNow.clear(Calendar.MILLISECOND);
             // Adding 100000000 forces nine digits, so fixed substrings find year, month and day
             // even when leading parts are zero. Each zero part takes today's value. Example: date
             // 315 gives '100000315': year 0 (so the current year), month 3, day 15.
             String sdate = Integer.toString(100000000 + date);
             int y = Integer.parseInt(sdate.substring(1, 5));
             int m = Integer.parseInt(sdate.substring(5, 7));
             int d = Integer.parseInt(sdate.substring(7, 9));
             calDateTime.set((y > 0 ?  y     :calNow.get(Calendar.YEAR)),
                             (m > 0 ? (m-1) : calNow.get(Calendar.MONTH)),
                             (d > 0 ?  d     :calNow.get(Calendar.DAY_OF_MONTH)));
             if (time > 0) {
                // 10000 + time fixes the hour and minute positions the same way: 930 gives
                // '10930', which is hour 09 and minute 30. A time of 0 keeps the current hour and
                // minute.
                String stime = Integer.toString(10000 + time);
                calDateTime.set(Calendar.HOUR_OF_DAY, Integer.parseInt(stime.substring(1, 3)));
                calDateTime.set(Calendar.MINUTE,      Integer.parseInt(stime.substring(3, 5)));
             }
             else {
                calDateTime.set(Calendar.HOUR_OF_DAY, calNow.get(Calendar.HOUR_OF_DAY));
                calDateTime.set(Calendar.MINUTE,      calNow.get(Calendar.MINUTE));
             }
             // The difference in whole days, with the division truncating toward zero. Seven days
             // and some hours ahead gives 7, and only a negative result is rejected.
             daysFromNow = (calDateTime.getTimeInMillis() - calNow.getTimeInMillis()) / (1000 * 60 * 60 * 24);
             if (daysFromNow < 0) {
                errorLog("openTempCommand(" + action + ", " + device + ", " + arg1 + ", " + date + ", " + time + ") - date error");
                return -1;
             }
          }
      }
      catch (Exception e) {
         errorLog("openTempCommand(" + action + ", " + device + ", " + arg1 + ", " + date + ", " + time + ") - date error");
         return -1;
      }

      // Same retry rule as openCommand: only a handshake mismatch repeats, and an unlicensed call
      // returns 0 without connecting.
      while (licensed && ret == 0 && (retries++ < 4)) {
         try {
     
            openServerInetAddress = new InetSocketAddress(Configuration.getOpenServersIP(serverIndex), Configuration.getOpenServersPort(serverIndex));
            openServerCommandSocket = new Socket();
            openServerCommandSocket.connect(openServerInetAddress, 6000);
            openServerCommandSocket.setSoTimeout(6000);
            outOpen = new PrintWriter(openServerCommandSocket.getOutputStream(), true);
            inOpen = new OpenBufferedReader(new InputStreamReader(openServerCommandSocket.getInputStream()));

            // HANDSHAKE 1
            inOpenLine = inOpen.readOpenFrame();
            if (!inOpenLine.equals("*#*1##")) {
               errorLog("openTempCommand(" + action + ", " + device + ", " + arg1 + ", " + date + ", " + time + ") - Handshake error (1," + retries + ") with OpenWebNet Server: [" + inOpenLine + "]");
               ret = 0;
            }
            else {

               // HANDSHAKE 2
               outOpen.print("*99*0##");
               outOpen.flush();
               inOpenLine = inOpen.readOpenFrame();
               if (!inOpenLine.equals("*#*1##")) {
                  errorLog("openTempCommand(" + action + ", " + device + ", " + arg1 + ", " + date + ", " + time + ") - Handshake error (2," + retries + ") with OpenWebNet Server: [" + inOpenLine + "]");
                  ret = 0;
               }
               else {

                  // TEMPERATURE FUNCTIONS
                  switch (action) {
                  case 0  : // set setpoint manual
                     outOpen.print("*4*303*#" + serverDevice + "##");
                     break;
                  case 1  : // set program auto
                     // A zone is addressed as '#<zone>'. For zone 0, the central unit mode held in
                     // SystemState chooses the frame: above 0 sends '*4*102*#0##', otherwise
                     // '*4*202*#0##'.
                     if (serverDevice > 0) {
                        outOpen.print("*4*302*#" + serverDevice + "##");
                     }
                     else {
                        if (SystemState.tempCentralUnitGetMode(serverIndex) > 0) {
                           outOpen.print("*4*102*#0##");
                        }
                        else {
                           outOpen.print("*4*202*#0##");
                        }
                     }
                     break;    
                  case 2  : // set setpoint
                     // The setpoint is sent as four digits in '*#4*#<zone>*#14*<value>*3##': 215
                     // gives '0215', 21 gives '0021' and 5 gives '0005'. Above 500 or below 0 sets
                     // -1, so no frame is written.
                     if (arg1 > 500) ret = -1;
                     else if (arg1 > 99)  outOpen.print("*#4*#" + serverDevice + "*#14*0" + arg1 + "*3##");
                     else if (arg1 > 9)   outOpen.print("*#4*#" + serverDevice + "*#14*00" + arg1 + "*3##");
                     else if (arg1 >= 0)  outOpen.print("*#4*#" + serverDevice + "*#14*000" + arg1 + "*3##");
                     else                 ret = -1;
                     break;
                  case 3  : // set program action
                     if (serverDevice > 0) {
                        outOpen.print("*4*311*#" + serverDevice + "##");
                     }
                     else {
                        // arg1 is appended after '*4*310' as written, with no width check.
                        outOpen.print("*4*310" + arg1 + "*#0##");
                     }
                     break;                  
                  case 4  : // set scenario action
                     // Scenarios 1 to 16 are sent as two digits after '*4*32': 5 gives
                     // '*4*3205*#0##' and 12 gives '*4*3212*#0##'. 0, negative values and values
                     // above 16 give -1.
                     if (arg1 > 16) ret = -1;
                     else if (arg1 > 9)   outOpen.print("*4*32" + arg1 + "*#0##");
                     else if (arg1 > 0)   outOpen.print("*4*320" + arg1 + "*#0##");
                     else ret = -1;
                     break;
                  case 5  : // device unlock
                     outOpen.print("*4*315#310" +  arg1 + "*#0##");
                     break;
                  case 6  : // day unlock
                     // The day count must be below 254 and is sent as three digits: 1001 + days
                     // with its first digit dropped pads it, so 7 days gives '1008', then '008',
                     // then '*4*33008#310<arg1>*#0##'. Without a date, daysFromNow stays 0 and
                     // gives '000'.
                     if (daysFromNow < 254) {
                        outOpen.print("*4*33" + Long.toString(1001 + daysFromNow).substring(1) + "#310" + arg1 + "*#0##");
                     }
                     else {
                        errorLog("openTempCommand(" + action + ", " + device + ", " + arg1 + ", " + date + ", " + time + ") - date error");
                        ret = -1;
                     }
                     break;
                  default : 
                     errorLog("openTempCommand(" + action + ", " + device + ", " + arg1 + ", " + date + ", " + time + ") - Unknown action");
                     ret = -1;
                  }

                  // A rejected argument has already set -1. That skips the final acknowledgement
                  // read and also ends the retry loop, since ret is no longer 0.
                  if (ret != -1) {
                     outOpen.flush();

                     // HANDSHAKE 3
                     inOpenLine = inOpen.readOpenFrame();
                     if (!inOpenLine.equals("*#*1##")) {
                        errorLog("openTempCommand(" + action + ", " + device + ", " + arg1 + ", " + date + ", " + time + ") - Handshake error (3," + retries + ") with OpenWebNet Server: [" + inOpenLine + "]");
                        ret = 0;
                     }
                     else {
                        ret = 1;
                     }
                  }
               }
            }
         } catch (UnknownHostException e) {
            errorLog("UnknownHostException resolving: " + Configuration.getOpenServersIP(0));
            ret = -1;
         } catch (IOException e) {
            errorLog("openTempCommand - Couldn't get I/O for OpenWebNet Server");
            ret = -1;
         } catch (Exception e) {
            errorLog("openTempCommand - Generic exception for OpenWebNet Server ");
            ret = -1;
         }

         try {
            outOpen.close();
            inOpen.close();
            openServerCommandSocket.close();
         } catch (Exception e) {}

      }

      return ret; 

   }


   /**
    * Convenience form that never applies the high-availability check.
    */
   public static String openFrameCommand(int serverIndex, String frame) { return openFrameCommand(serverIndex, frame, false); }

   /**
    * Sends a raw frame supplied by the caller after the handshake and collects every reply frame
    * up to and including '*#*1##' or '*#*0##', joined by commas. A negative final reply still
    * counts as a completed exchange. Example: replies F1, F2 and an acknowledgement give
    * 'F1,F2,*#*1##'. Returns null on a socket error, repeated handshake failure or when
    * unlicensed. With HA commands disabled it returns '*#*1##' without connecting.
    */
   public static String openFrameCommand(int serverIndex, String frame, boolean haStateCheck) {
      Socket                  openServerCommandSocket    = null;
      InetSocketAddress       openServerInetAddress      = null; 
      PrintWriter             outOpen                    = null; 
      OpenBufferedReader      inOpen                     = null; 
      String                  inOpenLine                 = null;
      StringBuffer            returnBuffer               = new StringBuffer();
      int                     retries                    = 0;
      int                     ret                        = 0;
      
      if (haStateCheck && SystemState.haEventCommandsDisabled(0)) return "*#*1##";

      while (licensed && ret == 0 && (retries++ < 4)) {
         try {
     
            openServerInetAddress = new InetSocketAddress(Configuration.getOpenServersIP(serverIndex), Configuration.getOpenServersPort(serverIndex));
            openServerCommandSocket = new Socket();
            openServerCommandSocket.connect(openServerInetAddress, 6000);
            openServerCommandSocket.setSoTimeout(6000);
            outOpen = new PrintWriter(openServerCommandSocket.getOutputStream(), true);
            inOpen = new OpenBufferedReader(new InputStreamReader(openServerCommandSocket.getInputStream()));

            // HANDSHAKE 1
            inOpenLine = inOpen.readOpenFrame();
            if (!inOpenLine.equals("*#*1##")) {
               errorLog("openFrameCommand(" + serverIndex + ", " + frame + ") - Handshake error (1," + retries + ") with OpenWebNet Server: [" + inOpenLine + "]");
               ret = 0;
            }
            else {

               // HANDSHAKE 2
               outOpen.print("*99*0##");
               outOpen.flush();
               inOpenLine = inOpen.readOpenFrame();
               if (!inOpenLine.equals("*#*1##")) {
                  errorLog("openFrameCommand(" + serverIndex + ", " + frame + ") - Handshake error (2," + retries + ") with OpenWebNet Server: [" + inOpenLine + "]");
                  ret = 0;
               }
               else {

                  // Execute frame
                  outOpen.print(frame);
                  outOpen.flush();
                  inOpenLine = null;
                  // inOpenLine is reset to null first so the loop reads at least once. A closed
                  // stream raises an IOException, which makes the result null.
                  while (!"*#*1##".equals(inOpenLine) && !"*#*0##".equals(inOpenLine)) {
                     inOpenLine = inOpen.readOpenFrame();
                     if (inOpenLine == null) throw new IOException("connection closed");
                     // returnBuffer is never cleared between attempts. A retry happens only after
                     // a handshake mismatch, before anything has been appended.
                     if (returnBuffer.length() > 0)
                        returnBuffer.append(',');
                     returnBuffer.append(inOpenLine);
                  }

                  ret = 1;
               }
            }
         } catch (UnknownHostException e) {
            errorLog("openFrameCommand - UnknownHostException resolving: " + Configuration.getOpenServersIP(serverIndex));
            ret = -1;
         } catch (IOException e) {
            errorLog("openFrameCommand - Couldn't get I/O for OpenWebNet Server [" + serverIndex + "]");
            ret = -1;
         } catch (Exception e) {
            errorLog("openFrameCommand - Generic exception for OpenWebNet Server [" + serverIndex + "]");
            ret = -1;
         }

         try {
            outOpen.close();
            inOpen.close();
            openServerCommandSocket.close();
         } catch (Exception e) {}

      }

      return ret == 1 ? returnBuffer.toString() : null; 

   }


   /**
    * Reads the current state of one category from a server in a single attempt and writes each
    * reported item into SystemState: function 1 lights, 2 automation, 3 power readings, 4
    * temperature, 5 security. Each request is answered by status frames ending with one that
    * starts '*#*'. Returns 1 when everything ended with an acknowledgement, 0 on a mismatch or
    * exception, and -1 when the second handshake fails.
    */
   public static int openDeviceStatus(int serverIndex, int function, int mode) {
      Socket                  openServerCommandSocket    = null;
      InetSocketAddress       openServerInetAddress      = null; 
      PrintWriter             outOpen                    = null; 
      OpenBufferedReader      inOpen                     = null; 
      OpenMonitorParser       frame;
      String                  inOpenLine                 = null;
      String[]                sa;
      int                     act;
      int                     ret;
      int                     v, c, p;
      int                     zone;
      
      ret = 1;

      // Any other function returns 0 before a connection is opened.
      if (function != 1 && function != 2 && function != 4 && function != 3 && function != 5) return 0; 

      try {
     
         openServerInetAddress = new InetSocketAddress(Configuration.getOpenServersIP(serverIndex), Configuration.getOpenServersPort(serverIndex));
         openServerCommandSocket = new Socket();
         openServerCommandSocket.connect(openServerInetAddress, 6000);
         // Reads may wait 15 seconds here, against 6 in the command methods.
         openServerCommandSocket.setSoTimeout(15000);
         outOpen = new PrintWriter(openServerCommandSocket.getOutputStream(), true);
         inOpen = new OpenBufferedReader(new InputStreamReader(openServerCommandSocket.getInputStream()));

         // HANDSHAKE 1
         inOpenLine = inOpen.readOpenFrame();
         if (!inOpenLine.equals("*#*1##")) {
            errorLog("openDeviceStatus - Handshake error (1) with OpenWebNet Server [" + serverIndex + "]");
            ret = 0;
         }
         else {

            // HANDSHAKE 2
            outOpen.print("*99*0##");
            outOpen.flush();
            inOpenLine = inOpen.readOpenFrame();
            // The second handshake is the only failure reported as -1 instead of 0.
            if (!inOpenLine.equals("*#*1##")) {
               errorLog("openDeviceStatus - Handshake error (2) with OpenWebNet Server [" + serverIndex + "]");
               ret = -1;
            }
            else {

               if (function == 1) {

                  // READ INITIAL LIGHT STATUS               
                  outOpen.print("*#1*0##");
                  outOpen.flush();

                  inOpenLine = inOpen.readOpenFrame(serverIndex, "STATUS");
                  // Any frame starting with '*#*' ends the dump. Only the exact acknowledgement
                  // keeps ret at 1, so after a negative reply the frames already read are still
                  // applied but 0 is returned.
                  while (!inOpenLine.startsWith("*#*")) {
                     frame = new OpenMonitorParser(serverIndex, inOpenLine);
                     act = frame.getAction();
                     int dev = frame.getDevice();
                     SystemState.deviceSet(true, 1, dev, act);
                     inOpenLine = inOpen.readOpenFrame(serverIndex, "STATUS");
                  }

                  if (!inOpenLine.equals("*#*1##")) {
                     errorLog("openDeviceStatus - Handshake error (3) with OpenWebNet Server [" + serverIndex + "]");
                     ret = 0;
                  }

               }
               else if (function == 2) {

                  // READ INITIAL AUTOMATION STATUS               
                  outOpen.print("*#2*0##");
                  outOpen.flush();

                  inOpenLine = inOpen.readOpenFrame(serverIndex, "STATUS");
                  while (!inOpenLine.startsWith("*#*")) {
                     frame = new OpenMonitorParser(serverIndex, inOpenLine);
                     act = frame.getAction();
                     // Automation states other than 1 and 2 are stored as -1. This mapping
                     // overwrites the act value read on the line above.
                     switch (frame.getAction()) {
                     case  1 : act=1; break;
                     case  2 : act=2; break;
                     default : act=-1;
                     }

                     int dev = frame.getDevice();
                     SystemState.deviceSet(true, 2, dev, act);
                     inOpenLine = inOpen.readOpenFrame(serverIndex, "STATUS");
                  }

                  if (!inOpenLine.equals("*#*1##")) {
                     errorLog("openDeviceStatus - Handshake error (4) with OpenWebNet Server [" + serverIndex + "]");
                     ret = 0;
                  }

               }
               else if (function == 4) {

                  // READ INITIAL TEMPERATURE STATUS
                  if (Configuration.myhomeTempZones.size() > 0) {

                     // The outer check only requires the zone table to be non-empty. The central
                     // unit query runs only for mode 0, and its frames are applied only when they
                     // report zone 0.
                     if (mode == 0) {
                        // Central Unit
                        outOpen.print("*#4*#0##");
                        outOpen.flush();
   
                        inOpenLine = inOpen.readOpenFrame(serverIndex, "STATUS");
                        while (!inOpenLine.startsWith("*#*")) {
                           frame = new OpenMonitorParser(serverIndex, inOpenLine);
                           if (frame.getZone() == 0) SystemState.tempCentralUnitSetMode(serverIndex, frame.getZoneDatapoint(), frame.getZoneValue());
                           inOpenLine = inOpen.readOpenFrame(serverIndex, "STATUS");
                        }
                        
                        if (!inOpenLine.equals("*#*1##")) {
                           errorLog("openDeviceStatus - Handshake error (5) with OpenWebNet Server [" + serverIndex + "]");
                           ret = 0;
                        }
   
                     }
   
                     // Temperature probes
                     for (int i = 0; i < Configuration.myhomeTempZones.elementAt(serverIndex).size(); i++) {

                        // Each configured zone of this server is queried separately and has its
                        // own '*#*' terminator. Datapoints 0 to 4 go to the temperature, offset,
                        // setpoint, mode and settings setters, and any other datapoint is ignored.
                        // A mismatch on one zone sets 0, but the remaining zones are still read.
                        outOpen.print("*#4*" + Configuration.myhomeTempZones.elementAt(serverIndex).elementAt(i) + "##");
                        outOpen.flush();
   
                        inOpenLine = inOpen.readOpenFrame(serverIndex, "STATUS");
                        while (!inOpenLine.startsWith("*#*")) {
                           frame = new OpenMonitorParser(serverIndex, inOpenLine);
                           zone = frame.getZone();
                           switch (frame.getZoneDatapoint()) {
                           case 0 : SystemState.tempZoneSetTemp(zone, frame.getZoneValue());          break;
                           case 1 : SystemState.tempZoneSetSetpointOffset(zone, frame.getZoneValue()); break;
                           case 2 : SystemState.tempZoneSetSetpoint(zone, frame.getZoneValue());      break;
                           case 3 : SystemState.tempZoneSetMode(zone, frame.getZoneValue());          break;
                           case 4 : SystemState.tempZoneSetSettings(zone, frame.getZoneValue());      break;
                           }
                           inOpenLine = inOpen.readOpenFrame(serverIndex, "STATUS");
                        }
                        if (!inOpenLine.equals("*#*1##")) {
                           errorLog("openDeviceStatus - Handshake error (6) with OpenWebNet Server [" + serverIndex + "]");
                           ret = 0;
                        }
                     }
                  }
   
               }
               else if (function == 3) {

                  // READ INITIAL POWER MANAGEMENT
                  outOpen.print("*#3*10*0##");
                  outOpen.flush();

                  inOpenLine = inOpen.readOpenFrame(serverIndex, "STATUS");
                  while (!inOpenLine.startsWith("*#*")) {
                     // Power frames are split on runs of '*', so a leading '*' leaves element 0
                     // empty. Only frames with exactly 8 elements are read, taking elements 4, 5
                     // and 6 as voltage, current and power. A reading is logged only when all
                     // three are positive, and SystemState is not updated here.
                     sa = inOpenLine.split("[*]+");
                     if (sa.length==8) {
                        try {
                           v = Integer.parseInt(sa[4]);
                           c = Integer.parseInt(sa[5]);
                           p = Integer.parseInt(sa[6]);
                           if(v > 0 && c > 0 && p > 0) {
                              messageLog("openDeviceStatus - Power load unit found for OpenWebNet Server [" + serverIndex + "] - V=" + v + " A=" + c + " P=" + p);
                           }
                        } catch (Exception e) {
                           errorLog("openDeviceStatus - Handshake error (7) with OpenWebNet Server [" + serverIndex + "]");
                        }
                     }
                     // This loop reads with the plain readOpenFrame, and its terminating frame is
                     // not compared with the acknowledgement, so function 3 returns 1 whenever no
                     // exception occurs.
                     inOpenLine = inOpen.readOpenFrame();
                  }

               }
               else if (function == 5) {

                  // READ SECURITY STATUS               
                  outOpen.print("*#5##");
                  outOpen.flush();

                  inOpenLine = inOpen.readOpenFrame(serverIndex, "STATUS");
                  while (!inOpenLine.startsWith("*#*")) {
                     frame = new OpenMonitorParser(serverIndex, inOpenLine);
                     // Every security frame is stored as zone, datapoint and value for this
                     // server, without filtering.
                     SystemState.securitySet(serverIndex, frame.getZone(), frame.getZoneDatapoint(), frame.getZoneValue());
                     inOpenLine = inOpen.readOpenFrame(serverIndex, "STATUS");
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

      try {
         outOpen.close();
         inOpen.close();
         openServerCommandSocket.close();
      } catch (Exception e) {}

      return ret; 

   }


   /*************************************************************
    * 
    *   Camera commands
    * 
    *************************************************************/
   public static int cameraCommand(String function, String action, String camera) {
      // Returns -1 when the name is not in Configuration.Cameras. Otherwise the name's position in
      // that list is the index used with SystemState.
      int cameraindex = Configuration.Cameras.indexOf(camera) ;
      if (cameraindex == -1) return -1;
      return cameraCommand(function, action, camera, cameraindex);
   }


   public static int cameraCommand(String function, String action, int cameraindex) {
      try {
         // An index outside Configuration.Cameras makes elementAt throw, which is reported as -1.
         return cameraCommand(function, action, Configuration.Cameras.elementAt(cameraindex), cameraindex);
      }
      catch (Exception e) {
         return -1;
      }
   }


   /**
    * Returns -1 for a camera of type -1 or on any exception, and 1 otherwise.
    */
   private static int cameraCommand(String function, String action, String camera, int cameraindex) {
      int retjava;
      int retevent;

      try {

         CAMObject camo = SystemState.camoGet(cameraindex);
         if (camo.type == -1) return -1;

         // A leading '-' on an action longer than one character sets single_step and is stripped:
         // '-left' becomes 'left' with single_step true, while '-' alone stays as it is with
         // single_step false.
         if (action.length() > 1 && action.charAt(0) == '-') {
            camo.single_step = true;
            action = action.substring(1);
         }
         else {
            camo.single_step = false;
         }

         // Start event flyer
         retjava = user.CameraCommandEvent(function, action, camera);
         // The event name is 'CAMERACOMMAND' followed by the camera name, and its data is function
         // and action concatenated.
         retevent = events.eventsExec("CAMERACOMMAND" + camera, 0, 0, function + action);

         // The user hook returning -1 or the event returning 1 counts as handled: 1 is returned
         // and the command is not stored. single_step has already been set either way.
         if (retjava == -1 || retevent == 1) return 1;

         camo.command = function;
         camo.value = action;
         // Only type-0 cameras get a timestamp along with the stored command.
         if (camo.type == 0) camo.time = System.currentTimeMillis();

         return 1;

      }
      catch (Exception e) {
         return -1;
      }

   }


   /*************************************************************
    * 
    * COMMON UTILITY FUNCTIONS
    * 
    *************************************************************/
   private static byte[] parseBytes(String s) {
      // Converts a hex string to bytes, two digits per byte, ignoring case. Any non-hex character
      // gives null, an empty string gives an empty array, and a trailing odd digit is dropped.
      // Example: '0aFf' yields 0x0A and then 0xFF.
      ByteArrayOutputStream bout = new ByteArrayOutputStream();
      int b = 0, i;
      char c;
      String u = s.toUpperCase();

      try {
         for (i = 0; i < u.length(); i++) {
            c = u.charAt(i);
            if (c >= '0' && c <= '9') {
               b += c - '0';
            }
            else if (c >= 'A' && c <= 'F') {
               b += c - 'A' + 10;
            }
            else {
               return null;
            }
            // Even positions hold the high nibble, multiplied by 16 here; odd positions add the
            // low nibble and emit the byte. For 'FF', 15 becomes 240, then 255 is written as 255 -
            // 256 = -1, the signed form of the same byte.
            if (i % 2 == 0) { b = b * 16; }
            else {
               if (b < 128) bout.write(b);
               else bout.write(b - 256);
               b = 0;
            }
         }
         return bout.toByteArray();
      }
      catch (Exception e) {
         return null;
      }
   }


   /**
    * Makes sure license.txt exists and holds an hwid. A missing or unreadable file is created
    * holding only the first hardware id computed for empty limits. An existing file without an
    * hwid gets one computed for its own limits property and is rewritten with its other properties
    * kept. Errors are swallowed, and both paths also replace licenseLimits through hardwareIds.
    */
   private static void ensureLicenseFile() {
      try {
         File f = new File("license.txt");
         if (!f.canRead()) {
            Properties plic = new Properties();
            plic.setProperty("hwid", hardwareIds("")[0]);
            FileOutputStream fos = new FileOutputStream("license.txt");
            plic.store(fos, "Generated by RALDABEX SERVER 2.10.0 Build 0069");
            // The file is made writable by all users, as the log files are.
            f.setWritable(true, false);
            fos.close();
         }
         else {
            Properties plic = new Properties();
            FileInputStream fis = new FileInputStream(f);
            plic.load(fis);
            fis.close();
            if (plic.getProperty("hwid", "").length() == 0) {
               plic.setProperty("hwid", hardwareIds(plic.getProperty("limits", ""))[0]);
               FileOutputStream fos = new FileOutputStream("license.txt");
               plic.store(fos, "Generated by RALDABEX SERVER 2.10.0 Build 0069");
               f.setWritable(true, false);
               fos.close();
            }
         }
      }
      catch (Exception e) {
      }
   }


   /**
    * Adds (i + 1) * prime to each id part in place, so the caller's array changes, then returns a
    * lower-case hex SHA digest of the decimal texts. prime is 8053 or 8269 when limits[1] is 1 or
    * 4, plus 18311 when limits[2] is 1. Example: limits[1] 4 and limits[2] 1 give 26580, so part 0
    * of 18 is hashed as '26598'. Digest bytes are not zero-padded, so 0x0a adds just 'a'. Six zero
    * parts return null.
    */
   private static String hashId(int id[], int limits[]) {
      MessageDigest md;
      StringBuffer sb;
      byte digest[];
      int i;
      int prime = 0;

      if (id[0] == 0 && id[1] == 0 && id[2] == 0 && id[3] == 0 && id[4] == 0 && id[5] == 0) return null;

      switch (limits[1]) {
      case  1 : prime += 8053; break;
      case  4 : prime += 8269; break;
      default : break;
      }

      switch (limits[2]) {
      case  1 : prime += 18311; break;
      default : break;
      }

      try {
         md = MessageDigest.getInstance("SHA"); 
         for (i = 0; i < id.length; i++) {
            id[i] += (i + 1) * prime;
            md.update(Integer.toString(id[i]).getBytes());
         }
         sb = new StringBuffer(); 
         digest = md.digest();
         for (i = 0; i < digest.length; i++) {
            sb.append(Integer.toHexString((int)digest[i] & 0xff));
         }
         return sb.toString();
      } catch (Exception e) {
         return null;
      }
   }


   /**
    * Builds the limits codes from type, stores them in licenseLimits, and returns one hash per
    * network interface with a hardware address plus a final hash of the position-wise sums of all
    * those addresses; on any exception it returns null. An empty type leaves all eight codes 0.
    * Otherwise they are 1, then 4 if '4CAM' appears else 1, then 1 if '1DMX' appears else -1, then
    * four 1s, then -1.
    */
   private static String[] hardwareIds(String type) {
      Vector<String> v = new Vector<String>();
      int id1[] = new int[6];
      int ids[] = new int[6];
      String ha;
      Enumeration<NetworkInterface> e;
      NetworkInterface ni;
      byte hw[];
      int i, b;

      int typecode[] = new int[8];
      try {
         type = type.toUpperCase();
         if (type.length() > 0) {
            typecode[0] = 1;
            typecode[1] = type.indexOf("4CAM") != -1 ? 4 : 1;
            typecode[2] = type.indexOf("1DMX") != -1 ? 1 : -1;
            typecode[3] =  1;
            typecode[4] =  1;
            typecode[5] =  1;
            typecode[6] =  1;
            typecode[7] = -1;
         }
         licenseLimits = typecode;
         e = NetworkInterface.getNetworkInterfaces();
         while(e.hasMoreElements()) {
            ni = e.nextElement();
            hw = ni.getHardwareAddress();
            if (hw != null) {
               for (i = 0; i < hw.length; i++) {
                  b = (int) hw[i] & 0xff;
                  // Address bytes fold into six positions by index modulo 6. id1 carries the
                  // current interface's bytes into its own hash, and ids sums every interface's
                  // bytes for the combined hash added last.
                  id1[i % 6] = b;
                  ids[i % 6] += b;
               }
               // An interface whose six parts are all zero hashes to null, and that null is still
               // added to the list.
               ha = hashId(id1, typecode);
               v.add(ha);
            }
         }
         ha = hashId(ids, typecode);
         v.add(ha);
            
         return v.toArray(new String[v.size()]);
      } catch (Exception ee) {
         return null;
      }
   }


   /**
    * Returns true only when raldabex.jar is readable and holds the hsycol.keys keystore,
    * license.txt has a non-empty key, its hwid equals one of the ids computed for its limits
    * property, and the key, parsed from hex, is a valid SHA1withDSA signature of the hwid bytes
    * under the public key of the certificate with alias 'raldabex'. Every failure returns false,
    * most of them with a logged reason.
    */
   private static boolean checkLicense() {
      File jf = new File("raldabex.jar");
      boolean v = false;
      Properties plic = new Properties();

      try {
         if (!jf.canRead()) {
            errorLog("License error: file raldabex.jar not found");
            return false;
         }

         JarFile jar = new JarFile(jf, false, JarFile.OPEN_READ);
         JarEntry e = jar.getJarEntry("hsycol.keys");
         if (e == null) {
            errorLog("License error: keystore not found");
            return false;
         }

         InputStream isl = jar.getInputStream(e);
         FileInputStream fis = new FileInputStream(new File("license.txt"));
         plic.load(fis);
         fis.close();

         String phwid = plic.getProperty("hwid", "");
         String pkey = plic.getProperty("key", "");
         String ptype = plic.getProperty("limits", "");

         if (pkey.length() == 0) {
            errorLog("License error: license key not found");
            return false;
         }
   
         // The limits text changes the prime inside hashId, so the stored hwid can match only ids
         // computed under the same limits. This call also sets the licenseLimits that main reads
         // once licensed.
         String[] hwids = hardwareIds(ptype);
         if(hwids == null || hwids.length == 0) {
            errorLog("License error: unable to generate hardware ID");
            return false;
         }

         for(int i = 0; i < hwids.length; i++) {
            if (phwid.equals(hwids[i])) {
               KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());
               keystore.load(new BufferedInputStream(isl), "KEYSTORE_PASSWORD".toCharArray());
               byte[] license = parseBytes(pkey);
               byte[] id = phwid.getBytes();
         	   Certificate cert = keystore.getCertificate("raldabex");
         	   PublicKey pubkey = cert.getPublicKey();
               Signature s = Signature.getInstance("SHA1withDSA");
               s.initVerify(pubkey);
               s.update(id);
               v = s.verify(license);
               jar.close();
               return v;
            }
         }
         errorLog("License error: hardware ID mismatch");
         return false;
      } catch (Exception e) {
         return false;
      }

   }


   /*************************************************************
    * 
    * START RALDABEX SERVER
    * 
    *************************************************************/
   public static void main(String[] args) {

      // Initializes configuration, access rules and system state, then loops forever as a
      // supervisor with a 10-second pause per pass. It returns only when Configuration or Access
      // initialization fails, and it ends the process through System.exit when the auto-kill check
      // fires.
      Thread httpserver = null;
      Thread httpsslserver = null;
      Thread usertime = null;
      Thread timer = null;
      RaldabexTimerServer htimer = null;
      Thread musicp = null;
      HighAvailabilityMonitor ha = null;
      OpenWebNetMonitor[]  ownt   = (OpenWebNetMonitor[])null;
      OpenWebNetPolling[]  ownp   = (OpenWebNetPolling[])null;
      dmxCommandDispatcher[] dmxt = (dmxCommandDispatcher[])null;
      dmxMonitor[]         dmxmt  = (dmxMonitor[])null;
      ioCommandDispatcher[]  iot  = (ioCommandDispatcher[])null;
      ioCommWriter[]        iocwt = (ioCommWriter[])null;
      ioMonitor[]          iomt   = (ioMonitor[])null;
      CamerasClient[]       camp  = (CamerasClient[])null;
      CamerasClient[]       camt  = (CamerasClient[])null;
      CamerasStatusClient[] cams  = (CamerasStatusClient[])null;
      CamerasCommandDispatcher[] camc = (CamerasCommandDispatcher[])null;
      IRTransMonitor[]     irt    = (IRTransMonitor[])null;
      IRTransUDPServer     irtudpserver = null;
      SlimMonitor          slimt  = null;
      SysLogServer         syslogserver = null;
      Hashtable<String, SchedulerServer> schedservers = null;
      NetworkConfiguration net;
      long                 now;
      long                 sunriseTimeMillis = 0;
      long                 sunsetTimeMillis = 0;
      boolean              systemtopoUpdate = false;
      boolean              systemtopoUpdateHold = false;
      boolean              hsycostarteventcalled = false;
      int                  v;

      // Headless mode lets image work run without a display, and ImageIO is told not to use a disk
      // cache.
      System.setProperty("java.awt.headless", "true");
      ImageIO.setUseCache(false);

      // TRUST ALL CERTIFICATES
      TrustManager[] trustAllCerts = new TrustManager[] {
         new X509TrustManager() {
            // This trust manager accepts every client and server certificate chain without
            // checking it.
            public X509Certificate[] getAcceptedIssuers() {return null;}
            public void checkClientTrusted(X509Certificate[] certs, String authType) {}
            public void checkServerTrusted(X509Certificate[] certs, String authType) {}
         }
      };
      // Installed as the process-wide default for HttpsURLConnection, together with a host name
      // verifier that always returns true. Any HTTPS connection opened that way accepts every
      // certificate and host name. A setup failure is ignored.
      try {
         SSLContext sc = SSLContext.getInstance("TLS");
         sc.init(null, trustAllCerts, new SecureRandom());
         HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
         HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier(){
            public boolean verify(String string,SSLSession ssls) {return true;}
         });
      } catch (Exception e) {}

      // WELCOME
      messageLog("RALDABEX Ver. 2.10.0 Build 0069" +
                 " (USER Ver. "    + user.getUserVersion() + ") started");

      // CONFIGURATION INIZIALIZATION
      if (!Configuration.initialize()) return;

      // ACCESS INIZIALIZATION
      if (!Access.initialize()) return;

      // SYSTEM STATE INIZIALIZATION
      SystemState.runTimeStampSet(System.currentTimeMillis());
      // haFilesSync runs here with true, and on each loop pass with false.
      SystemState.myHomeInitialize();
      SystemState.dmxInitialize();
      SystemState.ioInitialize();
      SystemState.cameraInitialize();
      SystemState.haInitialize();
      SystemState.haFilesSync(true);
      SystemState.haFilesChangeNotify();
      events.eventsFileCheckLoad();

      // JAR RESOURCE INDEXING
      SystemState.jarIndexFilesScanner();

      // ARRAYS
      ownt = new OpenWebNetMonitor[Configuration.openServers.size()];
      // The thread arrays are sized once from the configuration counts. Each slot holds the
      // current worker for that index and is replaced when the worker is found dead.
      ownp = new OpenWebNetPolling[Configuration.openServers.size()];
      dmxt = new dmxCommandDispatcher[Configuration.dmxServers.size()];
      dmxmt = new dmxMonitor[Configuration.dmxServers.size()];
      iot = new ioCommandDispatcher[Configuration.ioServers.size()];
      iocwt  = new ioCommWriter[Configuration.ioServers.size()];
      iomt = new ioMonitor[Configuration.ioServers.size()];
      irt = new IRTransMonitor[Configuration.IRTrans.size()];
      camp  = new CamerasClient[Configuration.CamerasURL.size()];
      camt  = new CamerasClient[Configuration.CamerasURL.size()];
      cams  = new CamerasStatusClient[Configuration.CamerasURL.size()];
      camc  = new CamerasCommandDispatcher[Configuration.CamerasURL.size()];
      schedservers = new Hashtable<String, SchedulerServer>();

      // MAIN LOOP
      while (true) {


         // RALDABEX LICENSE CHECK
         if (!licensed) {
            // Retried on every pass until it succeeds. Once licensed is true this block never runs
            // again in the process.
            ensureLicenseFile();
            licensed = checkLicense();
         }

         now = System.currentTimeMillis();

         // SUNRISE AND SUNSET
         if (now > sunriseTimeMillis && now > sunsetTimeMillis) {
            // New times are fetched only after both previous ones have passed.
            sunriseTimeMillis = util.getNextSunrise(now, true);
            sunsetTimeMillis  = util.getNextSunset(now, true);
         }
         // If the next sunrise comes before the next sunset, daylight turns true once now passes
         // that sunrise and lasts until the sunset. If the next sunset comes first, it is day now
         // and daylight lasts until that sunset.
         if (sunriseTimeMillis < sunsetTimeMillis)
            SystemState.daylightSet(now > sunriseTimeMillis && now < sunsetTimeMillis);
         else
            SystemState.daylightSet(now < sunsetTimeMillis);


         // WWW CHANGED CHECK
         if (SystemState.wwwFilesCheck()) {
            // A change also sets a new run timestamp.
            SystemState.haFilesChangeNotify();
            messageLog("ALERT: www files changed");
            SystemState.runTimeStampSet(System.currentTimeMillis());
         }


         // HTTP SERVER START
         try {
            // Restarted on any pass where the thread has died. A port of 0 or less disables it.
            if (Configuration.HTTPServerPort > 0 
               && (httpserver == null || !httpserver.isAlive())) {
               messageLog("Starting HTTP Server");
               httpserver = new HTTPServer("www", Configuration.HTTPServerPort, false, Configuration.HTTPServerThreads);
               httpserver.setDaemon(true);
               httpserver.start();
            }
         } catch (Exception e) {
            errorLog("HTTP server not started because of: " + e.getClass() + " - " + e.getLocalizedMessage());
         }
         
         
         // HTTP SSL SERVER START
         try {
            if (Configuration.HTTPSSLServerPort > 0 && (httpsslserver == null || !httpsslserver.isAlive())) {
               messageLog("Starting HTTPS SSL Server");
               // A self-signed certificate is generated before the TLS server starts, when a
               // public server name is set and util.checkCert rejects it.
               if (Configuration.publicServerName.length() > 0 &&  !util.checkCert(Configuration.publicServerName)) {
                  messageLog("Generate self-signed SSL certificate for server name:[" + Configuration.publicServerName + "]");
                  util.generateSelfSignedCert(Configuration.publicServerName);
               }

               httpsslserver = new HTTPServer("www", Configuration.HTTPSSLServerPort, true, Configuration.HTTPServerThreads);
               httpsslserver.setDaemon(true);
               httpsslserver.start();
            }
         } catch (Exception e) {
            errorLog("HTTPS SSL server not started because of: " + e.getClass() + " - " + e.getLocalizedMessage());
         }

        
         // MONITOR START (OPENSERVERS, DMX, MUSIC, CAMERAS)
         // if necessary
         if (licensed) {

            // RALDABEX START EVENT
            if (!hsycostarteventcalled) {
               // Runs once per process, on the first licensed pass: plugins get licenseLimits[3],
               // then the user startup hook runs, then the HSYCOSTART event.
               hsycostarteventcalled = true;
               PluginsWrapper.initialize(licenseLimits[3]);
               try {
                  user.StartupEvent();
               } catch (Exception e) {
                  errorLog("Exception in user event call: StartupEvent()" + e);
               }
               events.eventsExec("HSYCOSTART", 0, 0, null);
            }

            // Cleared on every pass and set again below while any monitor has
            // getStatusFinishedTimeStamp at 0, so topology discovery waits for all of them.
            systemtopoUpdateHold = false;

            // OPENSERVER MONITOR START
            for (int i = 0; i < (licenseLimits[0] != 0 && licenseLimits[0] < Configuration.openServersXn ? 0 : ownt.length); i++) {
               // The loop bound follows the rule of every limited loop here: when the limit is
               // non-zero and below the configured count, the bound is 0 and no worker of that
               // kind starts at all. A limit of 1 with two or more configured slots therefore
               // starts no monitors.
               try {
                  if (ownt[i] == null || !ownt[i].isAlive()) {
                     messageLog("Starting OpenWebNet Monitor [" + i + "]");
                     ownt[i] = new OpenWebNetMonitor(i);
                     // heartbeat starts at Long.MAX_VALUE, so now - heartbeat stays negative and
                     // no time-out fires until the field holds a real time.
                     ownt[i].heartbeat = Long.MAX_VALUE;
                     ownt[i].setDaemon(true);
                     ownt[i].start();
                     // Any monitor start marks the topology for discovery.
                     systemtopoUpdate = true;
                  }
                  else if (now - ownt[i].heartbeat > 180000) {
                     errorLog("Time-out interrupt to OpenWebNet Monitor [" + i + "]");
                     // A monitor silent for more than 180 seconds has its socket closed. Once the
                     // thread has ended, a later pass starts a new one.
                     ownt[i].openServerMonitorSocket.close();
                  }

                  // A value of 0 holds topology discovery. A positive value older than 30 seconds
                  // triggers one consistency check, and setting -1 afterwards keeps it from
                  // running again for this monitor instance. A failed check closes the monitor's
                  // socket.
                  if (ownt[i].getStatusFinishedTimeStamp == 0) { 
                     systemtopoUpdateHold = true;
                  }
                  else if (ownt[i].getStatusFinishedTimeStamp > 0 && now - ownt[i].getStatusFinishedTimeStamp > 30000) {
                     int d = SystemState.deviceInitCrossCheck(i);
                     if (d != -1) {
                        errorLog("Initialization consistency check failed for OpenWebNet Monitor [" + i +"] - device id: " + d);
                        ownt[i].openServerMonitorSocket.close();
                     } 
                     ownt[i].getStatusFinishedTimeStamp = -1;
                  }

               } catch (Exception e) {
                  errorLog("OpenWebNet Monitor [" + i +"] start-up exception: " + e.getClass() + e);
               }
            }
   
            // OPENSERVER POLLING START
            for (int i = 0; i < (licenseLimits[0] != 0 && licenseLimits[0] < Configuration.openServersXn ? 0 : ownt.length); i++) {
               try {
                  // Polling runs only for servers whose powerAdj entry is 0 or more. Its time-out
                  // is 30 seconds and closes the static socket on the OpenWebNetPolling class, not
                  // a socket of this instance.
                  if (Configuration.powerAdj.elementAt(i).intValue() >= 0) {
                     if (ownp[i] == null || !ownp[i].isAlive()) {
                        messageLog("Starting OpenWebNet Polling [" + i + "]");
                        ownp[i] = new OpenWebNetPolling(i);
                        ownp[i].heartbeat = Long.MAX_VALUE;
                        ownp[i].setDaemon(true);
                        ownp[i].start();
                     }
                     else if (now - ownp[i].heartbeat > 30000) {
                        errorLog("Time-out interrupt to OpenWebNet Polling [" + i +"]");
                        OpenWebNetPolling.openServerPollingSocket.close();
                     }  
                  }
               } catch (Exception e) {
                  errorLog("OpenWebNet Polling [" + i +"] not started because of: " + e.getClass() + e);
               }
            }

            // DMX START
            for (int i = 0; i < (licenseLimits[2] != 0 && licenseLimits[2] < dmxt.length ? 0 : dmxt.length); i++) {
               // DMX workers run only while haActiveStateGet(0) is true; otherwise both are told
               // to quit. When licenseLimits[2] is -1, which hardwareIds sets for non-empty limits
               // without '1DMX', the bound is 0 and none start.
               if (SystemState.haActiveStateGet(0)) {
                  try {
                     if (dmxt[i] == null || !dmxt[i].isAlive()) {
                        messageLog("Starting DMX Dispatcher [" + i + "]");
                        dmxt[i] = new dmxCommandDispatcher(i);
                        dmxt[i].heartbeat = Long.MAX_VALUE;
                        dmxt[i].setDaemon(true);
                        dmxt[i].start();
                     }
                     else if (now - dmxt[i].heartbeat > 60000) {
                        errorLog("Time-out interrupt to DMX Command Dispatcher [" + i +"]");
                        dmxt[i].quit = true;
                     }  
                  } catch (Exception e) {
                     errorLog("DMX Command Dispatcher [" + i +"] not started because of: " + e.getClass() + e);
                  }
                  try {
                     // The DMX monitor starts only after its dispatcher reports initialized. A
                     // dead monitor whose dispatcher is not initialized only has its quit flag
                     // set.
                     if (dmxt[i] != null && dmxt[i].initialized) {
                        if (dmxmt[i] == null || !dmxmt[i].isAlive()) {
                           messageLog("Starting DMX Monitor [" + i + "]");
                           dmxmt[i] = new dmxMonitor(i);
                           dmxmt[i].heartbeat = Long.MAX_VALUE;
                           dmxmt[i].setDaemon(true);
                           dmxmt[i].start();
                        }
                        else if (now - dmxmt[i].heartbeat > 60000) {
                           errorLog("Time-out interrupt to DMX Monitor [" + i +"]");
                           dmxmt[i].quit = true;
                        }
                     }
                     else if (dmxmt[i] != null && !dmxmt[i].isAlive()) {
                        dmxmt[i].quit = true;
                     }
                  } catch (Exception e) {
                     errorLog("DMX Monitor [" + i +"] not started because of: " + e.getClass() + e);
                  }
               }
               else {
                  if (dmxt[i] != null && dmxt[i].isAlive())   dmxt[i].quit = true;
                  if (dmxmt[i] != null && dmxmt[i].isAlive())  dmxmt[i].quit = true;
               }
            }

            // I/O BOARDS START
            synchronized(Configuration.ioServers) {
               // The Configuration.ioServers lock is held for the whole pass, keeping these
               // vectors stable against code that synchronizes on the same object.
               // ioServersControl drives each board: 1 stops its monitor and dispatcher and blocks
               // their restart. 2 makes them quit, and because 2 is not 1, a later pass starts new
               // ones and resets the value to 0.
               for (int i = 0; i < (licenseLimits[4] != 0 && licenseLimits[4] < iot.length ? 0 : iot.length); i++) {
                  Integer ctrl = Configuration.ioServersControl.elementAt(i);
                  // Boards of type 0 or below, and every board while this node is not HA-active,
                  // take the else branch: they are marked uninitialized and their monitor and
                  // dispatcher are told to quit.
                  if (Configuration.ioServersType.elementAt(i).intValue() > 0 && SystemState.haActiveStateGet(0)) {
                     try {
                        if (iomt[i] == null || !iomt[i].isAlive()) {
                           if (ctrl.intValue() != 1) {
                              messageLog("Starting I/O Monitor [" + i + "]");
                              iomt[i] = new ioMonitor(i);
                              iomt[i].heartbeat = Long.MAX_VALUE;
                              iomt[i].setDaemon(true);
                              iomt[i].start();
                              Configuration.ioServersControl.setElementAt(0, i);
                           }
                        }
                        else if (now - iomt[i].heartbeat > 60000) {
                           errorLog("Time-out interrupt to I/O Monitor [" + i +"]");
                           iomt[i].quit = true;
                        }  
                        else if (ctrl.intValue() == 1) {
                           messageLog("Stop I/O Monitor [" + i + "]");
                           iomt[i].quit = true;
                        }
                        else if (ctrl.intValue() == 2) {
                           messageLog("Restart I/O Monitor [" + i + "]");
                           iomt[i].quit = true;
                        }
                     } catch (Exception e) {
                        errorLog("I/O Monitor [" + i +"] not started because of: " + e.getClass() + e);
                     }

                     try {
                        // The dispatcher depends on the monitor: it starts only when the monitor's
                        // dispatcher flag is set and the board socket in SystemState is open.
                        if (iomt[i] != null && iomt[i].dispatcher && SystemState.ioServersSocket[i] != null) {
                           if (iot[i] == null || !iot[i].isAlive()) {
                              if (ctrl.intValue() != 1) {
                                 messageLog("Starting I/O Command Dispatcher [" + i + "]");
                                 iot[i] = new ioCommandDispatcher(i);
                                 iot[i].heartbeat = Long.MAX_VALUE;
                                 iot[i].setDaemon(true);
                                 iot[i].start();
                                 Configuration.ioServersControl.setElementAt(0, i);
                              }
                           }
                           else if (now - iot[i].heartbeat > 60000) {
                              errorLog("Time-out interrupt to I/O Command Dispatcher [" + i +"]");
                              iot[i].quit = true;
                           }  
                           else if (ctrl.intValue() == 1) {
                              messageLog("Stop I/O Command Dispatcher [" + i + "]");
                              iot[i].quit = true;
                           }
                           else if (ctrl.intValue() == 2) {
                              messageLog("Restart I/O Command Dispatcher [" + i + "]");
                              iot[i].quit = true;
                           }
                        }
                     } catch (Exception e) {
                        errorLog("I/O Command Dispatcher [" + i +"] not started because of: " + e.getClass() + e);
                     }

                     try {
                        // The comm writer follows the monitor's comm flag and the socket, and it
                        // does not consult ioServersControl.
                        if (iomt[i] != null && iomt[i].comm && SystemState.ioServersSocket[i] != null) {
                           if (iocwt[i] == null || !iocwt[i].isAlive()) {
                              messageLog("Starting I/O Comm Writer [" + i + "]");
                              iocwt[i] = new ioCommWriter(i);
                              iocwt[i].heartbeat = Long.MAX_VALUE;
                              iocwt[i].setDaemon(true);
                              iocwt[i].start();
                           }
                           else if (now - iocwt[i].heartbeat > 60000) {
                              errorLog("Time-out interrupt to I/O Comm Writer [" + i +"]");
                              iocwt[i].quit = true;
                           }  
                        }
                     } catch (Exception e) {
                        errorLog("I/O Comm Writer [" + i +"] not started because of: " + e.getClass() + e);
                     }

                  }
                  else {
                     SystemState.ioServersInitializedSet(i,false);
                     if (iot[i] != null && iot[i].isAlive()) iot[i].quit = true;
                     if (iomt[i] != null && iomt[i].isAlive()) iomt[i].quit = true;
                  }
               }
            }


            // SCHEDULER SERVERS
            synchronized(Configuration.schedulerGroups) {
               // Each scheduler group with at least one entry gets its own SchedulerServer, kept
               // in schedservers by group name. Empty groups are not started, and a server silent
               // for 180 seconds is asked to quit. An exception for one group is ignored and the
               // next group is tried.
               Enumeration<String> esched = Configuration.schedulerGroups.keys();
               while (esched.hasMoreElements()) {
                  try {
                     String groupname = esched.nextElement();
                     SchedulerServer server = schedservers.get(groupname);
                     if (server == null || !server.isAlive()) {
                        if (Configuration.schedulerGroups.get(groupname).size() > 0) {
                           messageLog("Starting Scheduler Server [" + groupname + "]");
                           server = new SchedulerServer(groupname);
                           schedservers.put(groupname, server);
                           server.heartbeat = Long.MAX_VALUE;
                           server.setDaemon(true);
                           server.start();
                        }
                     }
                     else if (now - server.heartbeat > 180000) {
                        errorLog("Time-out interrupt to Scheduler Server [" + groupname +"]");
                        server.quit = true;
                     }  
                  }
                  catch (Exception e) {}
               }
            }

            // CAMERA CLIENT START
            for (int i = 0; i < (licenseLimits[1] != 0 && licenseLimits[1] < camp.length ? 0 : camp.length); i++) {
               // With non-empty limits, licenseLimits[1] is 4 for '4CAM' and 1 otherwise, and with
               // more cameras than that none start. Each camera may run up to four workers: the
               // main client, a thumbnail client when a thumbnail URL is set, a status client for
               // models 4, 7 and 8, and a command dispatcher when its CAMObject has
               // command_dispatcher set.
               try {
                  if (camp[i] == null || !camp[i].isAlive()) {
                     messageLog("Starting Cameras Client [" + i + "]");
                     camp[i] = new CamerasClient(i, false);
                     camp[i].heartbeat = Long.MAX_VALUE;
                     camp[i].setDaemon(true);
                     camp[i].start();
                  }
                  else if (now - camp[i].heartbeat > 180000) {
                     errorLog("Time-out interrupt to Cameras Client [" + i +"]");
                     camp[i].quit = true;
                  }  
               } catch (Exception e) {
                  errorLog("Cameras Client [" + i +"] not started because of: " + e.getClass() + e);
               }
               try {
                  if (Configuration.CamerasThumbURL.elementAt(i) != null) {
                     if (camt[i] == null || !camt[i].isAlive()) {
                        messageLog("Starting Cameras Client [" + i + "]");
                        camt[i] = new CamerasClient(i, true);
                        camt[i].heartbeat = Long.MAX_VALUE;
                        camt[i].setDaemon(true);
                        camt[i].start();
                     }
                     else if (now - camt[i].heartbeat > 180000) {
                        errorLog("Time-out interrupt to Cameras Client [" + i +"]");
                        camt[i].quit = true;
                     }  
                  }
               } catch (Exception e) {
                  errorLog("Cameras Client [" + i +"] not started because of: " + e.getClass() + e);
               }
               try {
                  int model = SystemState.camoGet(i).model;
                  if (model == 4 || model == 7 || model == 8) {
                     if (cams[i] == null || !cams[i].isAlive()) {
                        messageLog("Starting Cameras Status Client [" + i + "]");
                        cams[i] = new CamerasStatusClient(i);
                        cams[i].heartbeat = Long.MAX_VALUE;
                        cams[i].setDaemon(true);
                        cams[i].start();
                     }
                     else if (now - cams[i].heartbeat > 180000) {
                        errorLog("Time-out interrupt to Cameras Status Client [" + i +"]");
                        cams[i].quit = true;
                     }
                  }
               } catch (Exception e) {
                  errorLog("Cameras Status Client [" + i +"] not started because of: " + e.getClass() + e);
               }
               try {
                  if (SystemState.camoGet(i).command_dispatcher) {
                     if (camc[i] == null || !camc[i].isAlive()) {
                        messageLog("Starting Cameras Command Dispatcher [" + i + "]");
                        camc[i] = new CamerasCommandDispatcher(i);
                        camc[i].heartbeat = Long.MAX_VALUE;
                        camc[i].setDaemon(true);
                        camc[i].start();
                     }
                     else if (now - camc[i].heartbeat > 60000) {
                        errorLog("Time-out interrupt to Cameras Command Dispatcher [" + i +"]");
                        camc[i].quit = true;
                     }
                  }
               } catch (Exception e) {
                  errorLog("Cameras Command Dispatcher [" + i + "] not started because of: " + e.getClass() + e);
               }
            }
   
            // TIME CALL BACK SERVER START
            try {
               // The user time callback server and the device timer are restarted only after they
               // die; they have no heartbeat time-out here.
               if (usertime == null || !usertime.isAlive()) {
                  messageLog("Starting User Time Callback Server");
                  usertime = new UserTimeCallServer();
                  usertime.setDaemon(true);
                  usertime.start();
                }
            } catch (Exception e) {
               errorLog("User Time Callback Server not started because of: " +  e.getClass() + e);
            }

            // DEVICE TIMER START
            try {
               if (timer == null || !timer.isAlive()) {
                  messageLog("Starting Device Timer");
                  timer = new DeviceTimer();
                  timer.setDaemon(true);
                  timer.start();
                }
            } catch (Exception e) {
               errorLog("Device Timer not started because of: " +  e.getClass() + e);
            }


            // TIMER SERVER START
            try {
               if (htimer == null || !htimer.isAlive()) {
                  messageLog("Starting Timer Server");
                  htimer = new RaldabexTimerServer();
                  htimer.setDaemon(true);
                  htimer.start();
               }
               else if (now - htimer.heartbeat > 180000) {
                  errorLog("Time-out interrupt to Timer Server");
                  htimer.interrupt();
               }  
            } catch (Exception e) {
               errorLog("Timer Server not started because of: " +  e.getClass() + e);
            }

            // SYSLOG SERVER START
            try {
               // Also restarted when its socket field is null, not only when the thread has died.
               if (Configuration.SysLogServerPort > 0 && (syslogserver == null || !syslogserver.isAlive() || syslogserver.socket == null)) {
                  messageLog("Starting SysLog UDP Server");
                  syslogserver = new SysLogServer(Configuration.SysLogServerPort);
                  syslogserver.setDaemon(true);
                  syslogserver.start();
               }
            } catch (Exception e) {
               errorLog("SysLog UDP server not started because of: " +  e.getClass() + e);
            }

      
            // MUSIC PLAYERS STATUS POLLING START
            if (licenseLimits[7] != -1) {
               // licenseLimits[7] is -1 for any non-empty limits text and 0 for an empty one. This
               // polling therefore runs only under empty limits, and only when a music server name
               // is configured.
               try {
                  if (Configuration.slimServerName != null && (musicp == null || !musicp.isAlive())) {
                     messageLog("Starting Music Players Status Polling");
                     musicp = new MusicPlayersPolling();
                     musicp.setDaemon(true);
                     musicp.start();
                  }
               } catch (Exception e) {
                  errorLog("Music Players Status Polling not started because of: " + e.getClass() + e);
               }
            }

            // IRTRANS MONITORS AND UDP SERVER START
            for (int i = 0; i < (licenseLimits[6] != 0 && licenseLimits[6] < irt.length ? 0 : irt.length); i++) {
               // IR monitors use limit element 6. The UDP server below uses the opposite test on
               // the same limit, so it starts only when monitors are allowed, and only if
               // Configuration.CommPortsIRTrans is set.
               try {
                  if (irt[i] == null || !irt[i].isAlive()) {
                     messageLog("Starting IRTrans Monitor [" + i + "]");
                     irt[i] = new IRTransMonitor(i);
                     irt[i].heartbeat = Long.MAX_VALUE;
                     irt[i].setDaemon(true);
                     irt[i].start();
                  }
                  else if (now - irt[i].heartbeat > 180000) {
                     errorLog("Time-out interrupt to IRTrans Monitor [" + i +"]");
                     // A monitor silent for 180 seconds has its socket closed, and a later pass
                     // replaces the thread once it has ended.
                     irt[i].irMonitorSocket.close();
                  }  
               } catch (Exception e) {
                  errorLog("IRTrans Monitor [" + i +"] not started because of: " + e.getClass() + e);
               }
            }
            if (licenseLimits[6] == 0 || licenseLimits[6] >= irt.length) {
               try {
                  if (Configuration.CommPortsIRTrans && (irtudpserver == null || !irtudpserver.isAlive() || irtudpserver.socket == null)) {
                     messageLog("Starting IRTrans UDP Server");
                     irtudpserver = new IRTransUDPServer(Configuration.IRTransPort);
                     irtudpserver.setDaemon(true);
                     irtudpserver.start();
                  }
               } catch (Exception e) {
                  errorLog("IRTrans UDP server not started because of: " + e.getClass() + e);
               }
            }

            // SLIMSERVER MONITOR START
            try {
               if (Configuration.slimServerName != null) {
                  if (slimt == null || !slimt.isAlive()) {
                     messageLog("Starting SlimServer Monitor");
                     slimt = new SlimMonitor();
                     slimt.slimtHeartbeat = Long.MAX_VALUE;
                     slimt.setDaemon(true);
                     slimt.start();
                  }
                  else if (now - slimt.slimtHeartbeat > 180000) {
                     errorLog("Time-out interrupt to SlimServer Monitor");
                     slimt.slimMonitorSocket.close();
                  }  
               }
            } catch (Exception e) {
               errorLog("SlimServer Monitor not started because of: " + e.getClass() + e);
            }


            // HIGH AVAILABILITY MONITOR START
            if (Configuration.haMode != 0) {
               try {
                  if (ha == null || !ha.isAlive()) {
                     messageLog("Starting High Availability Monitor");
                     ha = new HighAvailabilityMonitor();
                     ha.heartbeat = Long.MAX_VALUE;
                     ha.setDaemon(true);
                     ha.start();
                  }
                  else if (now - ha.heartbeat > 18000) {
                     ha.quit = true;
                  }  

               } catch (Exception e) {
                  errorLog("High Availability Monitor not started because of: " + e.getClass() + e);
               }
            }
         }


         // AUTO KILL CHECK
         if (Configuration.autoKillFilesCheck()) {
         
            // SYSTEM SHUTDOWN
            SystemState.exit();
            // SystemState.exit runs first, then the JVM ends with status 0, unlike the status 1
            // xLog uses when file handles run out.
            System.exit(0);
         }


         // ACCESS.INI MODIFIED CHECK
         if ((v = Access.accessFileCheckLoad()) != 0) {
            // 1 means the file was reloaded and -1 a read error; 0 needs no action.
            if (v == 1) messageLog("SECURITY ALERT: access.ini file reloaded");
            else if (v == -1) errorLog("RALDABEX error reading access.ini file");
         }


         // EVENTS.TXT MODIFIED CHECK
         if (events.eventsFileCheckLoad() == 1) {
            // A reloaded events file is also announced through haFilesChangeNotify, the same way
            // as changed www files.
            SystemState.haFilesChangeNotify();
            messageLog("ALERT: events.txt file reloaded");
         }


         // SYSTEM TOPOLOGY DISCOVERY
         if (Configuration.systemtopoDiscovery && Configuration.haMode != -1
            && systemtopoUpdate && !systemtopoUpdateHold) {
            // systemtopoUpdate stays set until util.topoUpdate returns true, so a failed discovery
            // is retried on later passes. Discovery is skipped when haMode is -1 or while a
            // monitor holds it.
            if (util.topoUpdate()) systemtopoUpdate = false;
         }


         // CAMERA - FLUSH OLD IMAGE AND AGED FRAMES
         SystemState.cameraFlushAgedFrames();


         // CAMERA - CLEAN CACHE
         SystemState.cameraCacheClean();


         // FILES SYNCHRONIZATION
         SystemState.haFilesSync(false);


         // NETWORK rollback file check
         net = new NetworkConfiguration();
         // A pending rollback stops the network, rewrites the network files and starts the network
         // again. The rollback data is deleted only when the rewrite succeeded; otherwise it stays
         // in place for the next pass.
         if (net.readRollbackData()) {
            net.stopNetwork();
            if (net.writeNetworkFiles()) {
               net.deleteRollbackData();
               net.startNetwork();
               messageLog("SECURITY ALERT: WEB ADMIN - NETWORK CONFIGURATION ROLLBACK TO ORIGINAL SETTINGS");
            }
            else {
               net.startNetwork();
               errorLog("SECURITY ALERT: WEB ADMIN - NETWORK CONFIGURATION ROLLBACK ERROR");
            }
         }


         // WAIT 10 SEC
         try { Thread.sleep(10000); } catch (InterruptedException e) {}

      }

   }

}
