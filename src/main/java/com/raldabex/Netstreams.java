/*
 * Drives a multi-zone audio system over a named serial port: the public methods check zone and
 * value ranges, turn each request into a slash-separated text command, and send it through one
 * locked writer. initialize() must run first. It opens the port streams, loads source display
 * names, starts a reader thread and subscribes to device events. The reader splits incoming bytes
 * into CR-terminated lines and passes each to NetstreamsEvent. NetstreamsEvent updates per-zone
 * state arrays, which the getters, the toggle and relative-volume commands, and the UI text
 * written by NetstreamsDisplay all read.
 */
package com.raldabex;

import gnu.io.SerialPort;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Driver for the Netstreams Musica MU5066 multi-zone audio system,
 * controlled through the "Netstreams" serial port.
 */
public class Netstreams {

    // *** ACCESSIBLE FUNCTIONS... ***

    // initialize the interface
    public static void initialize() {
        if (!initialized) {
            // The flag is set before the port lookup, so a failed setup is not retried when
            // initialize() is called again.
            initialized = true;
            user.messageLog("RALDABEX ADDON MODULE - NETSTREAMS MUSICA MU5066 DRIVER - V.1.2.0");

            try {
                // NetstreamsOut is assigned last, so any exception here leaves it null and every
                // later command only logs "port not open" instead of writing.
                NetstreamsPort = Configuration.CommPortsSerial.elementAt(Configuration.CommPorts.indexOf("Netstreams"));
                NetstreamsIn = new BufferedInputStream(NetstreamsPort.getInputStream());
                NetstreamsOut = new BufferedOutputStream(NetstreamsPort.getOutputStream());

            } catch (Exception e) {
                NetstreamsPort = null;
                user.errorLog("NETSTREAMS DRIVER - Serial Port Error: " + e.getLocalizedMessage());
                return;
            }
            try {
                // If the file is missing or cannot be read, load throws before any name is set,
                // and the catch below fills all six defaults; keys absent from a readable file
                // fall back one by one.
                try (FileInputStream iniIn = new FileInputStream(new File("netstreams.ini"))) {
                    p.load(iniIn);
                }
                // The array index matches the source number used by source() and by zoneSource: 0
                // is the tuner, 1 to 4 are the numbered inputs, 5 is the external input.
                sourceNames[0] = p.getProperty("source.tuner", "FM");
                sourceNames[1] = p.getProperty("source.1", "S1");
                sourceNames[2] = p.getProperty("source.2", "S2");
                sourceNames[3] = p.getProperty("source.3", "S3");
                sourceNames[4] = p.getProperty("source.4", "S4");
                sourceNames[5] = p.getProperty("source.ext", "EXT");
            } catch (Exception e) {
                sourceNames[0] = "FM";
                sourceNames[1] = "S1";
                sourceNames[2] = "S2";
                sourceNames[3] = "S3";
                sourceNames[4] = "S4";
                sourceNames[5] = "EXT";
            }

            // reader thread: collects CR-terminated event lines from the serial port
            Runnable task = new Runnable() {
                public void run() {
                    int data = 0;
                    StringBuffer sb = new StringBuffer();
                    while (true) {
                        try {
                            data = NetstreamsIn.read();
                            // Byte 13 (carriage return) ends an event, and empty lines are
                            // skipped; zero and negative read results are never appended.
                            if (data == 13) {
                                if (sb.length() > 0) {
                                    NetstreamsEvent(sb.toString());
                                    sb = new StringBuffer();
                                }
                            } else {
                                if (data > 0) {
                                    sb.append((char) data);
                                }
                            }
                        } catch (Exception e) {
                            user.errorLog("NETSTREAMS DRIVER - Exception: " + e.getLocalizedMessage());
                        }
                    }
                }
            };
            // The reader starts before the subscription commands go out, so events sent in reply
            // are read and not left unhandled.
            exec.execute(task);
            NetstreamsEventsSubscribe();
        }
    }

    // send a command to the interface
    public static void command(String command) {
        // Passes the text through unchanged, with no range check and no log line, unlike the typed
        // commands below.
        NetstreamsCommand(command);
    }

    // select source
    public static void source(int zone, int source) {
        // Zone 0 is accepted and put into the command text, but only zones 1 to 6 have tracked
        // state. Example: source(3,0) sends "ChangeSrc/3/F", source(3,5) sends "ChangeSrc/3/E",
        // and source(3,2) sends "ChangeSrc/3/2".
        if ((zone >= 0) && (zone <= 6) && (source >= 0) && (source <= 5)) {
            user.messageLog("NETSTREAMS DRIVER - COMMAND: source(" + zone + "," + source + ")");
            switch (source) {
            case 0:
                NetstreamsCommand("ChangeSrc/" + zone + "/F");
                break;
            case 5:
                NetstreamsCommand("ChangeSrc/" + zone + "/E");
                break;
            default:
                NetstreamsCommand("ChangeSrc/" + zone + "/" + source);
            }
        } else {
            user.errorLog("NETSTREAMS DRIVER - COMMAND ERROR: source(" + zone + "," + source + ")");
        }
    }

    /**
     * Returns the source last reported by the device, or -1 both for a zone that is off or unknown
     * and for a zone outside 1 to 6.
     */
    public static int sourceGet(int zone) {
        if ((zone >= 1) && (zone <= 6)) {
            return zoneSource[zone - 1];
        } else {
            return -1;
        }
    }

    // select frequency
    public static void frequency(int zone, int frequency) {
        if ((zone >= 1) && (zone <= 6)) {
            user.messageLog("NETSTREAMS DRIVER - COMMAND: frequency(" + zone + "," + frequency + ")");
            // The frequency is sent as given, with no range check; NetstreamsDisplay reads the
            // reported value as hundredths of a MHz.
            NetstreamsCommand("ChangeFreq/" + zone + "/" + frequency);
        } else {
            user.errorLog("NETSTREAMS DRIVER - COMMAND ERROR: frequency(" + zone + "," + frequency + ")");
        }
    }

    public static int frequencyGet(int zone) {
        if ((zone >= 1) && (zone <= 6)) {
            return zoneFrequency[zone - 1];
        } else {
            return -1;
        }
    }

    // select frequency up or down
    public static void frequency(int zone, boolean up) {
        if ((zone >= 1) && (zone <= 6)) {
            user.messageLog("NETSTREAMS DRIVER - COMMAND: frequency(" + zone + "," + up + ")");
            // Steps the tuner one way without a target value; the resulting frequency is only
            // learned from the next EventTuner line.
            NetstreamsCommand("NudgeTune/" + zone + (up ? "/1" : "/0"));
        } else {
            user.errorLog("NETSTREAMS DRIVER - COMMAND ERROR: frequency(" + zone + "," + up + ")");
        }
    }

    // select memory
    public static void memory(int zone, int memory) {
        if ((zone >= 1) && (zone <= 6)) {
            user.messageLog("NETSTREAMS DRIVER - COMMAND: memory(" + zone + "," + memory + ")");
            // The memory number is not range-checked; the stored value comes back through
            // EventTuner, where "X" is kept as -1.
            NetstreamsCommand("Chang/44/" + zone + "/" + memory);
        } else {
            user.errorLog("NETSTREAMS DRIVER - COMMAND ERROR: memory(" + zone + "," + memory + ")");
        }
    }

    public static int memoryGet(int zone) {
        if ((zone >= 1) && (zone <= 6)) {
            return zoneMemory[zone - 1];
        } else {
            return -1;
        }
    }

    // turn zone off
    public static void off(int zone) {
        if ((zone >= 0) && (zone <= 6)) {
            user.messageLog("NETSTREAMS DRIVER - COMMAND: off(" + zone + ")");
            // Source code "0" is the same value that EventSrc reports for an off zone.
            // zoneSourceMemory is kept, so a later on() restores the previous source.
            NetstreamsCommand("ChangeSrc/" + zone + "/0");
        } else {
            user.errorLog("NETSTREAMS DRIVER - COMMAND ERROR: off(" + zone + ")");
        }
    }

    // turn zone on
    public static void on(int zone) {
        if ((zone >= 0) && (zone <= 6)) {
            if (zone == 0) {
                user.messageLog("NETSTREAMS DRIVER - COMMAND: on(" + zone + ")");
                NetstreamsCommand("AllOn");
            } else {
                // Resends the last source reported for the zone, or source 1 if none is known.
                // Example: after an EventSrc field "E" for zone 2, on(2) sends "ChangeSrc/2/E".
                source(zone, zoneSourceMemory[zone - 1] == -1 ? 1 : zoneSourceMemory[zone - 1]);
            }
        } else {
            user.errorLog("NETSTREAMS DRIVER - COMMAND ERROR: on(" + zone + ")");
        }
    }

    // set volume level, or change it by delta when delta is not zero
    public static void volume(int zone, int level, int delta) {
        // With delta zero the level is sent as absolute and must lie in 0 to 35. Otherwise level
        // is ignored and zone 0 is refused, because no state is tracked for it.
        if (delta == 0) {
            if ((zone >= 0) && (zone <= 6) && (level >= 0) && (level <= 35)) {
                user.messageLog("NETSTREAMS DRIVER - COMMAND: volume(" + zone + "," + level + "," + delta + ")");
                NetstreamsCommand("ChangeVol/" + zone + "/" + level);
            } else {
                user.errorLog("NETSTREAMS DRIVER - COMMAND ERROR: volume(" + zone + "," + level + "," + delta + ")");
            }
        } else if ((zone >= 1) && (zone <= 6)) {
            user.messageLog("NETSTREAMS DRIVER - COMMAND: volume(" + zone + "," + level + "," + delta + ")");
            // The step starts from the last reported volume, with unknown (-1) counted as 0, and
            // the result is clamped to 0 to 35. Example: a stored 33 with delta +5 gives 38, so
            // "ChangeVol/z/35" is sent; an unknown volume with delta -3 gives "ChangeVol/z/0".
            int vol = zoneVolume[zone - 1] == -1 ? 0 : zoneVolume[zone - 1];
            if (vol + delta > 35) {
                NetstreamsCommand("ChangeVol/" + zone + "/35");
            } else if (vol + delta < 0) {
                NetstreamsCommand("ChangeVol/" + zone + "/0");
            } else {
                NetstreamsCommand("ChangeVol/" + zone + "/" + (vol + delta));
            }
        } else {
            user.errorLog("NETSTREAMS DRIVER - COMMAND ERROR: volume(" + zone + "," + level + "," + delta + ")");
        }
    }

    // select mute
    public static void mute(int zone, boolean mute) {
        if ((zone >= 0) && (zone <= 6)) {
            user.messageLog("NETSTREAMS DRIVER - COMMAND: mute(" + zone + "," + mute + ")");
            NetstreamsCommand("ChangeMute/" + zone + (mute ? "/1" : "/0"));
        } else {
            user.errorLog("NETSTREAMS DRIVER - COMMAND ERROR: mute(" + zone + "," + mute + ")");
        }
    }

    // toggle mute
    public static void mute(int zone) {
        if ((zone >= 1) && (zone <= 6)) {
            user.messageLog("NETSTREAMS DRIVER - COMMAND: mute(" + zone + ")");
            // Sends "/0" only when the stored mute is 1; an unknown state (-1) or 0 sends "/1".
            // The stored state changes only when the device reports EventData.
            NetstreamsCommand("ChangeMute/" + zone + (zoneMute[zone - 1] == 1 ? "/0" : "/1"));
        } else {
            user.errorLog("NETSTREAMS DRIVER - COMMAND ERROR: mute(" + zone + ")");
        }
    }

    // *** PRIVATE FUNCTIONS... ***

    private static void NetstreamsCommand(String command) {
        if (NetstreamsOut == null) {
            user.errorLog("NETSTREAMS DRIVER - COMMAND ERROR: port not open: " + command);
            return;
        }
        // Locking on the stream keeps commands from caller threads and the reader thread's
        // resubscription from interleaving. The 600 ms pause happens inside the lock, so each
        // queued caller waits at least that long per command.
        synchronized (NetstreamsOut) {
            try {
                for (int i = 0; i < command.length(); i++) {
                    // OutputStream.write(int) keeps only the low eight bits, so each character is
                    // sent as one byte.
                    NetstreamsOut.write(command.charAt(i));
                }
                NetstreamsOut.write(13);
                NetstreamsOut.flush();
                user.sleep(600);
            } catch (Exception e) {
            }
        }
    }

    private static void NetstreamsEvent(String cmd) {
        user.messageLog("NETSTREAMS DRIVER - EVENT: " + cmd);
        try {
            // A StatVer line triggers a fresh subscription. This runs on the reader thread, so no
            // input is read during the roughly 2.4 s of paced commands.
            if (cmd.startsWith("StatVer")) {
                NetstreamsEventsSubscribe();
            } else if (cmd.startsWith("EventSrc")) {
                String[] sa = cmd.split("/");
                // Fields 1 to 6 give the sources of zones 1 to 6 by first character. Example:
                // "EventSrc/F/2/0/E/X/3" stores 0, 2, -1, 5, -1 and 3. Zone 3 keeps its remembered
                // source because '0' leaves zoneSourceMemory alone. Zone 5 clears both values and
                // gets no display refresh.
                for (int i = 1; i < 7; i++) {
                    switch (sa[i].charAt(0)) {
                    case '0':
                        zoneSource[i - 1] = -1;
                        NetstreamsDisplay(i);
                        break;
                    case 'E':
                        zoneSource[i - 1] = zoneSourceMemory[i - 1] = 5;
                        NetstreamsDisplay(i);
                        break;
                    case 'F':
                        zoneSource[i - 1] = zoneSourceMemory[i - 1] = 0;
                        NetstreamsDisplay(i);
                        break;
                    case 'X':
                        zoneSource[i - 1] = zoneSourceMemory[i - 1] = -1;
                        break;
                    default:
                        // A line with fewer than seven fields, or a field that is not a number,
                        // throws into the catch below, after the earlier zones have already been
                        // updated.
                        zoneSource[i - 1] = zoneSourceMemory[i - 1] = Integer.parseInt(sa[i]);
                        NetstreamsDisplay(i);
                    }
                }
            } else if (cmd.startsWith("EventData")) {
                String[] sa = cmd.split("/");
                // Field 1 is the zone, field 2 the volume and field 7 the mute flag. A zone of 0
                // is ignored, and a zone above 6 throws and is logged as a parse error.
                int i = Integer.parseInt(sa[1]);
                if (i > 0) {
                    zoneVolume[i - 1] = Integer.parseInt(sa[2]);
                    zoneMute[i - 1] = Integer.parseInt(sa[7]);
                    NetstreamsDisplay(i);

                }
            } else if (cmd.startsWith("EventTuner")) {
                String[] sa = cmd.split("/");
                int i = Integer.parseInt(sa[1]);
                if (i > 0) {
                    zoneFrequency[i - 1] = Integer.parseInt(sa[2]);
                    zoneMode[i - 1] = Integer.parseInt(sa[3]);
                    // Field 2 is the frequency, field 3 the mode and field 4 the preset memory,
                    // where "X" means none.
                    if (sa[4].equalsIgnoreCase("X")) {
                        zoneMemory[i - 1] = -1;
                    } else {
                        zoneMemory[i - 1] = Integer.parseInt(sa[4]);
                    }
                    NetstreamsDisplay(i);
                }
            }

        } catch (Exception ignore) {
            user.errorLog("NETSTREAMS DRIVER - PARSE ERROR: " + cmd);
        }
    }

    private static void NetstreamsDisplay(int i) {
        String summary;

        // The callers pass zones 1 to 6 only. The switch picks the layout from the stored source,
        // where -1 means off and 0 means tuner, and any other value indexes sourceNames.
        switch (zoneSource[i - 1]) {
        case -1:
            user.uiSet("netstreams-" + i + "-source", "text", "OFF");
            user.uiSet("netstreams-" + i + "-volume", "text", "");
            user.uiSet("netstreams-" + i + "-frequency", "text", "");
            user.uiSet("netstreams-" + i + "-mode", "text", "");
            user.uiSet("netstreams-" + i + "-memory", "text", "");
            user.uiSet("netstreams-" + i + "-summary", "text", "OFF");
            break;
        case 0:
            summary = new String(sourceNames[0]);
            user.uiSet("netstreams-" + i + "-source", "text", sourceNames[0]);
            String freq;
            if (zoneFrequency[i - 1] != -1) {
                // The frequency is shown as MHz with two decimals. Example: 10170 becomes 101 and
                // 70, so the text is "101.70" and the summary reads "FM 101.70 MHz".
                freq = (zoneFrequency[i - 1] / 100) + "." + String.format("%02d", zoneFrequency[i - 1] % 100);
                user.uiSet("netstreams-" + i + "-frequency", "text", freq);

                summary += " " + freq + " MHz";
            }

            // Volume 0 or mute flag 1 both show MUTE. An unknown volume with no mute adds nothing
            // to the summary.
            if ((zoneVolume[i - 1] == 0) || (zoneMute[i - 1] == 1)) {
                user.uiSet("netstreams-" + i + "-volume", "text", "MUTE");
                summary += " - MUTE";
            } else {
                if (zoneVolume[i - 1] != -1) {
                    user.uiSet("netstreams-" + i + "-volume", "text", Integer.toString(zoneVolume[i - 1]));
                    summary += " - VOL." + zoneVolume[i - 1];
                }
            }

            if (zoneMode[i - 1] != -1) {
                // Mode 1 shows STEREO, and any other known value shows MONO.
                user.uiSet("netstreams-" + i + "-mode", "text", zoneMode[i - 1] == 1 ? "STEREO" : "MONO");
            }

            if (zoneMemory[i - 1] != -1) {
                user.uiSet("netstreams-" + i + "-memory", "text", "P" + zoneMemory[i - 1]);
            } else {
                user.uiSet("netstreams-" + i + "-memory", "text", "");
            }

            user.uiSet("netstreams-" + i + "-summary", "text", summary);
            break;
        default:
            // A stored source outside 1 to 5 throws here, and NetstreamsEvent catches it and logs
            // it as a parse error.
            summary = new String(sourceNames[zoneSource[i - 1]]);
            user.uiSet("netstreams-" + i + "-source", "text", sourceNames[zoneSource[i - 1]]);
            if ((zoneVolume[i - 1] == 0) || (zoneMute[i - 1] == 1)) {
                user.uiSet("netstreams-" + i + "-volume", "text", "MUTE");
                summary += " - MUTE";
            } else {
                if (zoneVolume[i - 1] != -1) {
                    user.uiSet("netstreams-" + i + "-volume", "text", Integer.toString(zoneVolume[i - 1]));
                    summary += " - VOL." + zoneVolume[i - 1];
                }
            }
            // Non-tuner sources clear the tuner fields so that values from an earlier tuner
            // selection are not left on screen.
            user.uiSet("netstreams-" + i + "-frequency", "text", "");
            user.uiSet("netstreams-" + i + "-mode", "text", "");
            user.uiSet("netstreams-" + i + "-memory", "text", "");
            user.uiSet("netstreams-" + i + "-summary", "text", summary);
            break;
        }
    }

    private static void NetstreamsEventsSubscribe() {
        // regulate events coming from the NETSTREAMS system
        NetstreamsCommand("EventSrc/" + 1);
        // Four commands at 600 ms each. They are sent at startup and again whenever StatVer
        // arrives.
        NetstreamsCommand("EventData/" + 0 + "/" + 1);
        NetstreamsCommand("EventTuner/" + 1);
        NetstreamsCommand("EventPress/" + 1);
    }

    // private variables...
    private static boolean initialized = false; // initialized? (done only once)
    /**
     * Runs only the serial reader task, which never returns.
     */
    private static final Executor exec = Executors.newCachedThreadPool();
    private static SerialPort NetstreamsPort;
    private static BufferedInputStream NetstreamsIn;
    private static BufferedOutputStream NetstreamsOut;
    private static Properties p = new Properties();
    private static String[] sourceNames = new String[6];
    /**
     * Each state array is indexed by zone minus one, with -1 meaning not yet reported. The reader
     * thread writes them and the command and display methods read them.
     */
    private static int[] zoneSourceMemory = new int[] { -1, -1, -1, -1, -1, -1 };
    /**
     * Unlike zoneSource, zoneSourceMemory keeps the last source when a zone turns off, so on() can
     * restore it.
     */
    private static int[] zoneSource = new int[] { -1, -1, -1, -1, -1, -1 };
    private static int[] zoneVolume = new int[] { -1, -1, -1, -1, -1, -1 };
    private static int[] zoneMute = new int[] { -1, -1, -1, -1, -1, -1 };
    private static int[] zoneFrequency = new int[] { -1, -1, -1, -1, -1, -1 };
    private static int[] zoneMode = new int[] { -1, -1, -1, -1, -1, -1 };
    private static int[] zoneMemory = new int[] { -1, -1, -1, -1, -1, -1 };
}
