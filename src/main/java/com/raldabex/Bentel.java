/*
 * Connects to an alarm control panel over a serial port or an IP address, keeps a cached copy of
 * its system, zone and partition status bits, and publishes every change through
 * SystemState.ioWrite, a scrolling on-screen log and the security log. The constructor reads
 * bentel.ini and builds the language table, the initial screen and the link, then starts an
 * endless polling loop on the executor; each poll reads five status blocks and hands each to a
 * process method that compares the bits with the cached arrays. A virtual keypad reaches the panel
 * through keypad(), a small state machine held in commandMode and keypadCode that ends in
 * partitionCommand or zoneCommand. The polling thread and keypad callers share that keypad state,
 * because the loop resets it after 15 seconds without a key press. languageInit must run before
 * any log or display call, since those methods index the strings table.
 */
package com.raldabex;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Classe che costituisce il punto di accesso per il driver del sistema Bentel
 * Kyo320.
 * <p>
 *
 */
public class Bentel {

    /**
     * Loaded once from bentel.ini; most keys are prefixed with serverName, for example
     * "<server>.comm", "<server>.zone.12" or "<server>.area.3", while "language" is global.
     */
    private Properties properties;
    /**
     * A cached pool runs both the endless polling loop and the short event tasks that eventsCall
     * submits.
     */
    private final Executor exec = Executors.newCachedThreadPool(); // Executor per i thread del driver
    /**
     * Created in initialize from commPort when one is configured, otherwise from address.
     */
    private Kyo320 driver;         // istanza della classe di collegamento al sistema di controllo
    private String serverName;     // parametro : nome del server
    private int language;          // parametro : lingua selezionata nel file di configurazione
    /**
     * Holds at most six digits; keypad() only appends while the length is below 6.
     */
    private String keypadCode = "";     // stringa per raccogliere i tasti immessi da tastiera
    /**
     * Set in the zone-number step of keypad() and read in the next step to choose the zone and its
     * bypass direction.
     */
    private int zoneNumber;        // numero zona selezionata per l'esclusione/inclusione
    /**
     * Pause after each successful poll; the default of 1000 ms is also the fallback when
     * ".polltime" is absent.
     */
    private int pollingTimeMillis = 1000; // parametro : tempo tra due richieste di stato
    private String commPort;       // parametro : porta COM di collegamento
    private InetSocketAddress address;   // parametro : indirizzo ip di collegamento
    /**
     * Filled from a hex string, two characters per byte; set to null when a serial port is used,
     * when ".pass" is absent or when the hex cannot be parsed.
     */
    private byte[] pass = new byte[16];           // parametro : password
    /**
     * Time of the latest logUpdate; the polling loop clears the one-line log preview 10 seconds
     * after this.
     */
    private long logTime;          // ora dell'ultimo messaggio nel log
    /**
     * Indexed by the fixed numbers used throughout the class; languageInit fills only some slots,
     * the rest stay null.
     */
    private String[] strings = new String[200];      // vettore con le stringhe per la lingua utilizzata

    // Matrice per la selezione delle partizioni sul quadro. Normalmente la partizione 1 e' quella illuminata (gia' selezionata)
    // ad ogni pressione viene invertito lo stato di selezione della partizione
    // la selezione attiva il comando sulle partizioni relativo al tasto premuto.
    private boolean[] areaFlags = new boolean[9];

    // Modalita' di utilizzo del quadro :
    // commandMode= 1  selezione di inserimento/disinserimento del sistema
    // commandMode= 0  disinserimento totale del sistema
    // commandMode= 2  inserimento totale del sistema
    // commandMode= 3  inserimento parziale del sistema
    // commandMode= 4  inserimento parziale istantaneo del sistema
    // commandMode=-1  immissione del numero della zona da escludere/includere
    // commandMode=-2  immissione del codice per l'esclusione/inclusione della zona
    private int commandMode = 1;

    /**
     * Zero means no code entry is in progress; any other value starts the 15-second timeout
     * checked by the polling loop.
     */
    private long codeKeypadTime = 0;    // tempo dell'ultimo tasto premuto.
    /**
     * True shows each entered digit as '*'; only the zone-number step turns it off so the number
     * is visible.
     */
    private boolean keypadCodeHide = true; // flag per nascondere le cifre immesse del codice

    /**
     * Every system flag below starts at -1, meaning not yet read, and then holds 0 or 1. Because
     * -1 differs from both, the first poll always publishes each value, but the log is only
     * written on later changes.
     */
    private int systemConnectionStatus = -1;
    private int systemFault = -1;
    private int systemLowBattery = -1;
    private int systemBatteryFault = -1;
    private int systemNoPower = -1;
    private int systemTamper = -1;
    private int systemRadioFault = -1;
    private int systemRadioLowBattery = -1;
    private int systemDuress = -1;
    private int systemMaintenance = -1;
    /**
     * True while any partition reports an alarm memory bit; recomputed on every poll.
     */
    private boolean systemAlarm = false;
    /**
     * Last text sent to the trouble field, so systemStatusDisplay writes only when it changes.
     */
    private String systemStatusDisplayMemory = "";

    /**
     * Indexed by zone number from 1; the processing loops reach at most zone 344, so index 0 and
     * the upper entries stay false.
     */
    private boolean zoneStatusAlarm[] = new boolean[512];
    private boolean zoneStatusTamper[] = new boolean[512];
    private boolean zoneStatusDisabled[] = new boolean[512];

    /**
     * Indexed by partition number from 1; status processing fills 1 to 32, while the on-screen
     * letters and area keys use only 1 to 8.
     */
    private boolean partitionStatusArmed[] = new boolean[64];
    private boolean partitionStatusDisarmed[] = new boolean[64];
    private boolean partitionStatusArmedStay[] = new boolean[64];
    private boolean partitionStatusArmedAway[] = new boolean[64];
    private boolean partitionStatusArmedStayNoDelay[] = new boolean[64];
    private boolean partitionAlarmMemory[] = new boolean[64];

    /**
     * Costruttore della classe di supervisione del sistema di allarme.
     * <p>
     *
     * @param serverName - nome del server
     */
    public Bentel(String serverName) {
        // Index 0 is unused; partition 1 starts selected, so a keypad command targets it unless
        // the user toggles the keys.
        areaFlags[1] = true;
        properties = new Properties();
        // Also used as the prefix of every UI element name, property key and SystemState key.
        this.serverName = new String(serverName);
        // Reads the configuration, draws the screen and starts the polling thread before the
        // constructor returns.
        initialize();
    }

    /**
     * Returns false, without building the driver or starting the loop, when the file cannot be
     * read or a parameter cannot be parsed; otherwise it returns true after the loop is submitted.
     */
    private boolean initialize() {
        user.messageLog("RALDABEX ADDON MODULE - BENTEL DRIVER - KYO320 - V.2.0.1");
        // Lettura del file di configurazione
        try (FileInputStream in = new FileInputStream(new File("bentel.ini"))) {
            // Any failure here, including a missing bentel.ini, stops initialization before the
            // screen or the link is set up.
            properties.load(in);
        } catch (Exception e) {
            user.errorLog("BENTEL DRIVER - CONFIGURATION - GENERIC EXCEPTION: " + e.getLocalizedMessage());
            return false;
        }

        // Parametri : linea seriale  / indirizzo IP
        try {
            // An empty or missing ".comm" value selects the IP link; any other value is used as
            // the serial port and the address settings are ignored.
            commPort = properties.getProperty(serverName + ".comm", "");
            if (commPort.equals("")) {
                commPort = null;
                String ip = properties.getProperty(serverName + ".address", "");
                // Port 3064 is the fallback; a non-numeric value throws NumberFormatException,
                // which the outer catch turns into a false result.
                String port = properties.getProperty(serverName + ".port", "3064");
                address = new InetSocketAddress(ip, Integer.parseInt(port));
                // No default here, so a missing key gives null rather than an empty string.
                String passString = properties.getProperty(serverName + ".pass");
                if (passString == null) {
                    pass = null;
                } else {
                    try {
                        passString = passString.trim();
                        // Parses up to 16 bytes from hex pairs. Example: "0A1B" gives pass[0]=0x0A
                        // and pass[1]=0x1B, and the other 14 bytes are 0. An odd trailing
                        // character is ignored because length/2 rounds down, and characters after
                        // the 32nd are never read.
                        for (int i = 0; i < pass.length; i++) {
                            if (i + 1 <= (passString.length() / 2)) {
                                // Integer.parseInt with radix 16 accepts "FF" as 255, and the cast
                                // to byte keeps the low 8 bits, so it is stored as -1.
                                pass[i] = (byte) Integer.parseInt(passString.substring(i * 2, (i + 1) * 2), 16);
                            } else {
                                pass[i] = 0;
                            }
                        }
                    } catch (Exception e) {
                        // A non-hex pair anywhere discards the whole password rather than leaving
                        // it half filled.
                        pass = null;
                    }
                }
            } else {
                // On the serial link neither address nor password is kept.
                address = null;
                pass = null;
            }
        } catch (Exception e) {
            user.errorLog("BENTEL DRIVER - CONFIGURATION - ADDRESS ERROR: " + e.getLocalizedMessage());
            return false;
        }

        // Parametri : lingua - tempo di polling
        try {
            // Only "it", in any letter case, selects Italian; any other value, including a missing
            // key, falls back to English.
            String languageCode = properties.getProperty("language", "en");
            if (languageCode.equalsIgnoreCase("it")) {
                language = 1;
            } else {
                language = 0;    // default inglese
            }
            // A non-numeric ".polltime" aborts initialization here, before the strings table is
            // filled.
            pollingTimeMillis = Integer.parseInt(properties.getProperty(serverName + ".polltime", Integer.toString(pollingTimeMillis)));
        } catch (Exception e) {
            user.errorLog("BENTEL DRIVER - CONFIGURATION - PARAMETER ERROR: " + e.getLocalizedMessage());
            return false;
        }
        // Must come before the display calls below and before the loop starts, since they all read
        // strings.
        languageInit();

        // Partitions are assumed disarmed until the first poll, so a first reading that also says
        // disarmed is neither logged nor published.
        Arrays.fill(partitionStatusDisarmed, true);
        // Draws the area keys from areaFlags, so only partition 1 appears selected at start.
        areaKeysUpdate();
        areaStatusDisplay();
        showMainKeypad(true);
        // Hides the code keypad and sets codeKeypadTime to 0, so the timeout check does not fire
        // before any key is pressed.
        showCodeKeypad(false, null);

        if (commPort == null) {
            driver = new Kyo320(address);
        } else {
            driver = new Kyo320(commPort);
        }

        // Runs for the life of the process: each pass connects, polls until five consecutive
        // failures, disconnects, reports offline once and waits 10 seconds before trying again.
        Runnable task = new Runnable() {

            @Override
            public void run() {
                int abortCounter = 0;
                long logCleanTime = 0;
                while (true) {
                    abortCounter = 0;
                    // The result of connect is not checked; a failed connection shows up as
                    // failing reads in the inner loop.
                    driver.connect();
                    // abortCounter resets after every successful poll, so only five failures in a
                    // row end the session.
                    while (abortCounter < 5) {
                        long now = System.currentTimeMillis();
                        try {
                            // Each process method throws NullPointerException when its block is
                            // null, so a missing read counts as a failure like any other
                            // exception.
                            processWarning(driver.readWarning());
                            processZoneStatus1(driver.readZoneStatus1());
                            processZoneStatus2(driver.readZoneStatus2());
                            processPartitionStatus(driver.readPartitionStatus());
                            processPartitionAlarmMemory(driver.readPartitionAlarmMemory());
                            // Marked online only after a full set of reads succeeds, and written
                            // only on the change from another state.
                            if (systemConnectionStatus != 1) {
                                systemConnectionStatus = 1;
                                SystemState.ioWrite(serverName + ".connection", "online");
                                user.messageLog("BENTEL DRIVER - CONNECTED: " + serverName);
                            }
                            // Clears the preview line once per new log entry: an entry at t=1000
                            // is cleared by the first poll after t=11000, and logCleanTime then
                            // equals logTime, so it is not cleared again.
                            if (logCleanTime != logTime && now > logTime + 10000) {
                                logCleanTime = logTime;
                                user.uiSet(serverName + "log0", "text", "");
                            }
                            // Abandons an unfinished code entry 15 seconds after the keypad opened
                            // or the last key press, and returns to the main keypad.
                            if (codeKeypadTime != 0 && now > codeKeypadTime + 15000) {
                                commandMode = 1;
                                keypadCode = "";
                                showCodeKeypad(false, null);
                                showMainKeypad(true);
                            }
                            // Runs after the alarm memory block, so the trouble text reflects
                            // systemAlarm from this same poll.
                            systemStatusDisplay();  // aggiorna lo stato complessivo di sistema
                            abortCounter = 0;
                            // The sleep sits inside the try, so a failed poll retries at once
                            // without this pause, and an interrupt also counts as a failure.
                            Thread.sleep(pollingTimeMillis);
                        } catch (Exception e) {
                            abortCounter++;
                        }
                    }
                    // Reached only after five consecutive failures; the outer loop then reconnects
                    // after the wait below.
                    driver.disconnect();
                    // systemConnectionStatus starts at -1, so a link that never comes up still
                    // reports offline once.
                    if (systemConnectionStatus != 0) {
                        systemConnectionStatus = 0;
                        SystemState.ioWrite(serverName + ".connection", "offline");
                        user.errorLog("BENTEL DRIVER - DISCONNECTED: " + serverName);
                        systemStatusDisplay();  // aggiorna lo stato complessivo di sistema
                    }
                    try {
                        // The 10-second pause runs after every session, whether or not it ever
                        // reached online.
                        Thread.sleep(10000);
                    } catch (Exception e) {
                    }
                }
            }
        };
        // The task never returns, so it keeps one pool thread busy for good.
        exec.execute(task);
        return true;
    }

    /**
     * Reads at least five bytes. Each flag is 1 when any bit of its mask is set: for example
     * data[0]=0x08 gives 0x08 & 0xc9 = 0x08, so systemBatteryFault becomes 1. A change is always
     * published, but it is logged only when the old value was not -1.
     */
    private void processWarning(byte[] data) throws Exception {
        if (data != null) {
            // The three masks on data[0], 0xc9, 0x12 and 0x24, do not overlap and together cover
            // all eight bits.
            int bit = (data[0] & 0xc9) != 0 ? 1 : 0;
            if (bit != systemBatteryFault) {
                // Skips logging on the first reading, while the flag is still -1.
                if (systemBatteryFault != -1) {
                    logUpdate(strings[51] + " - " + strings[bit == 0 ? 1 : 2]);
                }
                systemBatteryFault = bit;
                SystemState.ioWrite(serverName + ".system.batteryfault", Integer.toString(bit));
            }
            bit = (data[0] & 0x12) != 0 ? 1 : 0;
            if (bit != systemLowBattery) {
                if (systemLowBattery != -1) {
                    logUpdate(strings[51] + " - " + strings[bit == 0 ? 1 : 3]);
                }
                systemLowBattery = bit;
                SystemState.ioWrite(serverName + ".system.lowbattery", Integer.toString(bit));
            }
            bit = (data[0] & 0x24) != 0 ? 1 : 0;
            if (bit != systemNoPower) {
                if (systemNoPower != -1) {
                    logUpdate(strings[52] + " - " + strings[bit == 0 ? 1 : 2]);
                }
                systemNoPower = bit;
                SystemState.ioWrite(serverName + ".system.nopower", Integer.toString(bit));
            }
            // This flag is 0 only when data[1] is zero and every masked bit of bytes 2 to 4 is
            // clear; any other set bit gives 1.
            bit = (data[1] == 0 && (data[2] & 0x7f) == 0 && (data[3] & 0x31) == 0 && (data[4] & 0x01) == 0) ? 0 : 1;
            if (bit != systemFault) {
                if (systemFault != -1) {
                    logUpdate(strings[50] + " - " + strings[bit == 0 ? 1 : 2]);
                }
                systemFault = bit;
                SystemState.ioWrite(serverName + ".system.fault", Integer.toString(bit));
            }
            // Bit 0x80 of data[2] lies outside the 0x7f fault mask above, so it affects only the
            // radio low-battery flag.
            bit = (data[2] & 0x80) != 0 ? 1 : 0;
            if (bit != systemRadioLowBattery) {
                if (systemRadioLowBattery != -1) {
                    logUpdate(strings[53] + " - " + strings[bit == 0 ? 1 : 3]);
                }
                systemRadioLowBattery = bit;
                SystemState.ioWrite(serverName + ".system.radiolowbattery", Integer.toString(bit));
            }
            // Bytes 3 and 4 are split the same way: the masks 0x02 and 0x80 here, and 0x02 and
            // 0x20 below, do not overlap the 0x31 and 0x01 masks used for the fault flag.
            bit = (data[3] & 0x02) != 0 ? 1 : 0;
            if (bit != systemMaintenance) {
                if (systemMaintenance != -1) {
                    logUpdate(strings[54] + " - " + strings[bit == 0 ? 5 : 4]);
                }
                systemMaintenance = bit;
                SystemState.ioWrite(serverName + ".system.maintenance", Integer.toString(bit));
            }
            bit = (data[3] & 0x80) != 0 ? 1 : 0;
            if (bit != systemDuress) {
                if (systemDuress != -1) {
                    logUpdate(strings[55] + " - " + strings[bit == 0 ? 6 : 4]);
                }
                systemDuress = bit;
                SystemState.ioWrite(serverName + ".system.duress", Integer.toString(bit));
            }
            bit = (data[4] & 0x02) != 0 ? 1 : 0;
            if (bit != systemTamper) {
                if (systemTamper != -1) {
                    logUpdate(strings[56] + " - " + strings[bit == 0 ? 6 : 4]);
                }
                systemTamper = bit;
                SystemState.ioWrite(serverName + ".system.tamper", Integer.toString(bit));
            }
            bit = (data[4] & 0x20) != 0 ? 1 : 0;
            if (bit != systemRadioFault) {
                if (systemRadioFault != -1) {
                    logUpdate(strings[53] + " - " + strings[bit == 0 ? 1 : 2]);
                }
                systemRadioFault = bit;
                SystemState.ioWrite(serverName + ".system.radiofault", Integer.toString(bit));
            }
        } else {
            // Turned into an exception so the polling loop counts a missing block as a failed
            // poll.
            throw new NullPointerException();
        }
    }

    /**
     * Reads bytes 0 to 85: bytes 0 to 42 carry the alarm bits and bytes 43 to 85 the tamper bits,
     * eight zones per byte with the low bit first.
     */
    private void processZoneStatus1(byte[] data) throws Exception {
        // The bit masks for positions 0 to 7 within a byte.
        int[] pows = {1, 2, 4, 8, 16, 32, 64, 128};

        if (data != null) {
            for (int i = 0; i < 43; i++) {
                for (int j = 0; j < 8; j++) {
                    // Example: byte i=2, bit j=3 gives zone 2*8+3+1 = 20, tested with mask 8; 43
                    // bytes cover zones 1 to 344.
                    int zone = i * 8 + j + 1;
                    boolean bit = (data[i] & pows[j]) != 0;
                    if (bit != zoneStatusAlarm[zone]) {
                        zoneStatusAlarm[zone] = bit;
                        // A configured name replaces the generic "ZONE n" label but keeps the
                        // number in brackets.
                        String zoneName = properties.getProperty(serverName + "." + "zone" + "." + zone);
                        if (zoneName == null) {
                            logUpdate(strings[57] + " " + zone + " - " + strings[bit ? 15 : 1]);
                        } else {
                            logUpdate("[" + zone + "] " + zoneName + " - " + strings[bit ? 15 : 1]);
                        }
                        SystemState.ioWrite(serverName + ".zone." + zone + ".alarm", bit ? "1" : "0");
                    }
                    // The tamper bit for the same zone sits exactly 43 bytes after its alarm bit.
                    bit = (data[i + 43] & pows[j]) != 0;
                    if (bit != zoneStatusTamper[zone]) {
                        zoneStatusTamper[zone] = bit;
                        String zoneName = properties.getProperty(serverName + "." + "zone" + "." + zone);
                        if (zoneName == null) {
                            logUpdate(strings[57] + " " + zone + " - " + strings[bit ? 8 : 1]);
                        } else {
                            logUpdate("[" + zone + "] " + zoneName + " - " + strings[bit ? 8 : 1]);
                        }
                        SystemState.ioWrite(serverName + ".zone." + zone + ".tamper", bit ? "1" : "0");
                    }
                }
            }
        } else {
            throw new NullPointerException();
        }
    }

    /**
     * Reads bytes 86 to 128 of its block, so the block must hold at least 129 bytes; each bit set
     * marks a bypassed zone.
     */
    private void processZoneStatus2(byte[] data) throws Exception {
        int[] pows = {1, 2, 4, 8, 16, 32, 64, 128};

        if (data != null) {
            for (int i = 86; i < 129; i++) {
                for (int j = 0; j < 8; j++) {
                    // Subtracting 86 restarts the numbering, so byte 86, bit 0 is zone 1 and byte
                    // 128, bit 7 is zone 344, matching the range checked in keypad().
                    int zone = (i - 86) * 8 + j + 1;
                    boolean bit = (data[i] & pows[j]) != 0;
                    // Both directions are logged, using "BYPASSED" when set and "OK" when cleared;
                    // all zones start false, so zones already bypassed are logged on the first
                    // poll.
                    if (bit != zoneStatusDisabled[zone]) {
                        zoneStatusDisabled[zone] = bit;
                        String zoneName = properties.getProperty(serverName + "." + "zone" + "." + zone);
                        if (zoneName == null) {
                            logUpdate(strings[57] + " " + zone + " - " + strings[bit ? 9 : 1]);
                        } else {
                            logUpdate("[" + zone + "] " + zoneName + " - " + strings[bit ? 9 : 1]);
                        }
                        SystemState.ioWrite(serverName + ".zone." + zone + ".disabled", bit ? "1" : "0");
                    }
                }
            }
        } else {
            throw new NullPointerException();
        }
    }

    /**
     * Reads five groups of four bytes (armed, disarmed, stay, away and stay-no-delay at offsets 0,
     * 4, 8, 12 and 16), so the block must hold at least 20 bytes and covers partitions 1 to 32.
     */
    private void processPartitionStatus(byte[] data) throws Exception {
        boolean changed = false;
        int[] pows = {1, 2, 4, 8, 16, 32, 64, 128};

        if (data != null) {
            for (int i = 0; i < 4; i++) {
                for (int j = 0; j < 8; j++) {
                    // Example: byte i=1, bit j=0 is partition 9.
                    int partition = i * 8 + j + 1;
                    boolean bit = (data[i] & pows[j]) != 0;
                    if (bit != partitionStatusArmed[partition]) {
                        partitionStatusArmed[partition] = bit;
                        String partitionName = properties.getProperty(serverName + "." + "area" + "." + partition);
                        // Only a bit that turns on is logged; a bit that turns off is still
                        // published and still marks the display for refresh.
                        if (bit) {
                            if (partitionName == null) {
                                logUpdate(strings[58] + " " + partition + " - " + strings[10]);
                            } else {
                                logUpdate(partitionName + " - " + strings[10]);
                            }
                        }
                        changed = true;
                        SystemState.ioWrite(serverName + ".partition." + partition + ".armed", bit ? "1" : "0");
                    }
                    // Disarmed bits start true, so a partition first read as armed logs its armed
                    // change while the disarmed change is published silently.
                    bit = (data[i + 4] & pows[j]) != 0;
                    if (bit != partitionStatusDisarmed[partition]) {
                        partitionStatusDisarmed[partition] = bit;
                        String partitionName = properties.getProperty(serverName + "." + "area" + "." + partition);
                        if (bit) {
                            if (partitionName == null) {
                                logUpdate(strings[58] + " " + partition + " - " + strings[11]);
                            } else {
                                logUpdate(partitionName + " - " + strings[11]);
                            }
                        }
                        changed = true;
                        SystemState.ioWrite(serverName + ".partition." + partition + ".disarmed", bit ? "1" : "0");
                        // Fires the event on every change of the disarmed bit, in either
                        // direction.
                        eventsCall();
                    }
                    // The stay group logs strings[13] and the away group below logs strings[12].
                    bit = (data[i + 8] & pows[j]) != 0;
                    if (bit != partitionStatusArmedStay[partition]) {
                        partitionStatusArmedStay[partition] = bit;
                        String partitionName = properties.getProperty(serverName + "." + "area" + "." + partition);
                        if (bit) {
                            if (partitionName == null) {
                                logUpdate(strings[58] + " " + partition + " - " + strings[13]);
                            } else {
                                logUpdate(partitionName + " - " + strings[13]);
                            }
                        }
                        changed = true;
                        SystemState.ioWrite(serverName + ".partition." + partition + ".stay", bit ? "1" : "0");
                    }
                    bit = (data[i + 12] & pows[j]) != 0;
                    if (bit != partitionStatusArmedAway[partition]) {
                        partitionStatusArmedAway[partition] = bit;
                        String partitionName = properties.getProperty(serverName + "." + "area" + "." + partition);
                        if (bit) {
                            if (partitionName == null) {
                                logUpdate(strings[58] + " " + partition + " - " + strings[12]);
                            } else {
                                logUpdate(partitionName + " - " + strings[12]);
                            }
                        }
                        changed = true;
                        SystemState.ioWrite(serverName + ".partition." + partition + ".away", bit ? "1" : "0");
                    }
                    // The offsets 4 bytes apart match the four bytes per group read by the outer
                    // loop.
                    bit = (data[i + 16] & pows[j]) != 0;
                    if (bit != partitionStatusArmedStayNoDelay[partition]) {
                        partitionStatusArmedStayNoDelay[partition] = bit;
                        String partitionName = properties.getProperty(serverName + "." + "area" + "." + partition);
                        if (bit) {
                            if (partitionName == null) {
                                logUpdate(strings[58] + " " + partition + " - " + strings[14]);
                            } else {
                                logUpdate(partitionName + " - " + strings[14]);
                            }
                        }
                        changed = true;
                        SystemState.ioWrite(serverName + ".partition." + partition + ".staynodelay", bit ? "1" : "0");
                    }
                }
            }
            // Redraws the letter line once per poll, and only if some partition bit changed.
            if (changed) {
                areaStatusDisplay();
            }
        } else {
            throw new NullPointerException();
        }
    }

    /**
     * Reads the first four bytes, one bit per partition 1 to 32; besides tracking changes it works
     * out whether any alarm memory is set at all.
     */
    private void processPartitionAlarmMemory(byte[] data) throws Exception {
        boolean alarm = false;
        int[] pows = {1, 2, 4, 8, 16, 32, 64, 128};

        if (data != null) {
            for (int i = 0; i < 4; i++) {
                for (int j = 0; j < 8; j++) {
                    int partition = i * 8 + j + 1;
                    // The same byte and bit layout as the armed group of processPartitionStatus.
                    boolean bit = (data[i] & pows[j]) != 0;
                    // Set from every bit on every poll, not only from changes, so systemAlarm
                    // matches the current reading.
                    if (bit) {
                        alarm = true;
                    }
                    // A cleared bit is published but not logged.
                    if (bit != partitionAlarmMemory[partition]) {
                        partitionAlarmMemory[partition] = bit;
                        String partitionName = properties.getProperty(serverName + "." + "area" + "." + partition);
                        if (bit) {
                            if (partitionName == null) {
                                logUpdate(strings[58] + " " + partition + " - " + strings[bit ? 7 : 1]);
                            } else {
                                logUpdate(partitionName + " - " + strings[bit ? 7 : 1]);
                            }
                        }
                        SystemState.ioWrite(serverName + ".partition." + partition + ".alarm", bit ? "1" : "0");
                        // Fires on every change of an alarm memory bit, in either direction.
                        eventsCall();
                    }
                }
            }
            // Replaced, not accumulated, so the alarm text disappears as soon as no partition
            // reports alarm memory.
            systemAlarm = alarm;
        } else {
            throw new NullPointerException();
        }
    }

    /**
     * Interfaccia di accesso per le segnalazioni dalla tastiera virtuale
     * dell'interfaccia utente associate al driver
     * <p>
     *
     * @param id - Identificazione del tasto premuto
     * <p>
     * @return sempre -1
     */
    public int keypad(String id) {
        // Matches on the lowercased id. The four command keys and "zonebypass" open the code
        // keypad in a new commandMode; "area" toggles a partition key; "key" handles a digit,
        // clear ("keyc") or confirm ("keyk"). Every path returns -1.
        String key = id.toLowerCase();
        if (key.equals("arm")) {
            commandMode = 2;  // inserimento totale
            keypadCode = "";
            keypadCodeHide = true;
            showMainKeypad(false);
            showCodeKeypad(true, strings[100]);

        } else if (key.equals("stay")) {
            commandMode = 3;  // inserimento parziale
            keypadCode = "";
            keypadCodeHide = true;
            showMainKeypad(false);
            showCodeKeypad(true, strings[100]);

        } else if (key.equals("inst")) {
            commandMode = 4;  // inserimento parziale istantaneo
            keypadCode = "";
            keypadCodeHide = true;
            showMainKeypad(false);
            showCodeKeypad(true, strings[100]);

        } else if (key.equals("disarm")) {
            commandMode = 0;  // disinserimento
            keypadCode = "";
            keypadCodeHide = true;
            showMainKeypad(false);
            showCodeKeypad(true, strings[100]);

        } else if (key.equals("zonebypass")) {
            commandMode = -1;  // bonifica della zona
            keypadCode = "";
            keypadCodeHide = false;
            showMainKeypad(false);
            showCodeKeypad(true, strings[101]);

        } else if (key.startsWith("area")) {
            // Uses the original id; a non-numeric suffix throws NumberFormatException to the
            // caller, since this branch has no catch.
            int area = Integer.parseInt(id.substring(4));
            // Only partitions 1 to 8 have on-screen keys; other numbers are ignored silently.
            if (area > 0 && area < 9) {
                areaFlags[area] = !areaFlags[area];
                user.uiSet(serverName + "area" + area, "color", areaFlags[area] ? "y" : "gr");
            }

        } else if (key.startsWith("key")) {
            // Any key press on the code keypad, even an ignored one, restarts the 15-second
            // timeout.
            codeKeypadTime = System.currentTimeMillis();

            // Clear deletes one digit; on an empty code it cancels entry and returns to the main
            // keypad.
            if (key.charAt(3) == 'c') {
                if (keypadCode.length() > 0) {
                    keypadCode = keypadCode.substring(0, keypadCode.length() - 1);
                    codeDisplay();
                } else {
                    commandMode = 1;
                    keypadCode = "";
                    keypadCodeHide = true;
                    showCodeKeypad(false, null);
                    showMainKeypad(true);
                }

            } else if (key.charAt(3) == 'k') {
                // Any exception from parsing or from the driver call cancels the entry and
                // restores the main keypad.
                try {
                    if (commandMode == -1) {
                        // An empty code throws NumberFormatException here and lands in the catch
                        // below.
                        zoneNumber = Integer.parseInt(keypadCode);
                        // Accepts zones 1-344. The number is shown in clear, and the PIN entered
                        // next is hidden.
                        if (zoneNumber > 0 && zoneNumber <= 344) {
                            commandMode = -2;   // immissione del codice per esclusione/inclusione
                            keypadCode = "";
                            keypadCodeHide = true;
                            codeDisplay(strings[100]);
                        } else {
                            commandMode = 1;
                            keypadCode = "";
                            showCodeKeypad(false, null);
                            showMainKeypad(true);
                        }
                    } else if (commandMode == -2) {
                        // Toggles the zone: a zone currently bypassed is sent mode 0, any other
                        // zone mode 1.
                        zoneCommand(zoneNumber, zoneStatusDisabled[zoneNumber] ? 0 : 1, keypadCode);
                        commandMode = 1;
                        keypadCode = "";
                        showCodeKeypad(false, null);
                        showMainKeypad(true);
                    } else {
                        // Collects every selected partition in order; with only the default
                        // selection the vector holds just 1.
                        Vector<Integer> av = new Vector<>();
                        for (int area = 1; area < areaFlags.length; area++) {
                            if (areaFlags[area]) {
                                av.add(area);
                            }
                        }

                        // commandMode carries the chosen action (0, 2, 3 or 4) straight into the
                        // driver call; the boolean result is not checked.
                        partitionCommand(av, commandMode, keypadCode);
                        commandMode = 1;
                        keypadCode = "";
                        showCodeKeypad(false, null);
                        showMainKeypad(true);
                        // Leaves at once; this early return gives the same -1 as the end of the
                        // method.
                        return -1;
                    }
                } catch (Exception e) {
                    // The digits typed so far are dropped, so no stale code carries into the next
                    // command.
                    commandMode = 1;
                    keypadCode = "";
                    showCodeKeypad(false, null);
                    showMainKeypad(true);
                }
            } else if (key.length() == 4) {
                // Example: "key7" gives 7. Longer ids such as "keypad" skip this branch, since
                // only four-character ids reach here.
                int keynum = key.charAt(3) - '0';
                // A seventh digit is ignored without any message.
                if (keynum >= 0 && keynum <= 9 && keypadCode.length() < 6) {
                    keypadCode = keypadCode + Integer.toString(keynum);
                    codeDisplay();
                }
            }
        }
        // The result is the same for every input.
        return -1;
    }

    /**
     * Invia il comando di azione su una partizione al sistema Bentel
     * <p>
     *
     * @param partition - la partizione cui inviare il comando
     * @param mode - modalita' di inserimento/disinserimento
     * @param code - codice PIN
     * <p>
     * @return - true o false a seconda se il comando sia stato accettato o meno
     * dall'interfaccia di controllo
     */
    public boolean partitionCommand(int partition, int mode, String code) {
        // Passes straight through to the driver; unlike the keypad path, the caller gets the
        // driver's result.
        return driver.commandPartition(partition, mode, code);
    }

    /**
     * Invia il comando di azione sulle partizioni al sistema Bentel
     * <p>
     *
     * @param partitions - le partizioni cui inviare il comando
     * @param mode - modalita' di inserimento/disinserimento
     * @param code - codice PIN
     * <p>
     * @return - true o false a seconda se il comando sia stato accettato o meno
     * dall'interfaccia di controllo
     */
    public boolean partitionCommand(Vector<Integer> partitions, int mode, String code) {
        // The vector overload used by keypad() to command all selected partitions at once.
        return driver.commandPartition(partitions, mode, code);
    }

    /**
     * Invia il comando di esclusione/inclusione alla zona del sistema Bentel
     * <p>
     *
     * @param zone - la zona cui inviare il comando
     * @param mode - modalita' di esclusione/inclusione
     * @param code - codice PIN
     * <p>
     * @return - true o false a seconda se il comando sia stato accettato o meno
     * dall'interfaccia di controllo
     */
    public boolean zoneCommand(int zone, int mode, String code) {
        // Mode 1 is what keypad() sends to bypass a zone and 0 to restore it.
        return driver.commandZone(zone, mode, code);
    }

    /**
     * Invia il comando di attivazione/disattivazione di un'uscita al sistema
     * Bentel
     * <p>
     *
     * @param out - l'uscita cui inviare il comando
     * @param mode - comando di azione
     * @param code - codice PIN
     * <p>
     * @return - true o false a seconda se il comando sia stato accettato o meno
     * dall'interfaccia di controllo
     */
    public boolean outputCommand(int out, int mode, String code) {
        // Not used by the keypad; only external callers reach it.
        return driver.commandOutput(out, mode, code);
    }

    // aggiornamento del log scorrevole sull'interfaccia utente e del log di sicurezza
    private void logUpdate(String log) {
        // Shifts the 20-line log down one place, puts the new line on top, shows a short preview
        // in log0, records the time for the preview cleanup and forwards the text to the security
        // log.
        long now = System.currentTimeMillis();
        DateFormat displayDateFormat = new SimpleDateFormat("dd MMM HH:mm:ss");
        // Example: "12 MAR 14:05:09 ZONE 3 - OPEN"; the whole line, date and message, is
        // uppercased.
        String logEntry = displayDateFormat.format(now).toUpperCase() + " " + log.toUpperCase();
        // Copies from the bottom up (log19 into log20, then log18 into log19, and so on), so each
        // line is read before it is overwritten.
        for (int i = 20; i >= 2; i--) {
            try {
                user.uiSet(serverName + "log" + i, "text", user.uiGet(serverName + "log" + (i - 1), "text"));
            } catch (Exception e) {
            }
        }
        // log1 always gets the full entry, however long.
        user.uiSet(serverName + "log1", "text", logEntry);
        // A 60-character entry becomes its first 48 characters followed by "...".
        if (logEntry.length() > 48) {
            user.uiSet(serverName + "log0", "text", logEntry.substring(0, 48) + "...");
        } else {
            user.uiSet(serverName + "log0", "text", logEntry);
        }
        // The polling loop compares this with its own copy to clear the preview 10 seconds later.
        logTime = now;
        // The security log gets the text without the timestamp and in its original letter case.
        raldabex.securityLog(serverName + " - " + log);
    }

    private void areaStatusDisplay() {
        // Builds one letter per partition 1 to 8; for example, partition 1 disarmed and partition
        // 2 away gives "DA" followed by six more letters in English.
        StringBuffer sb = new StringBuffer();
        for (int area = 1; area < 9; area++) {
            // Disarmed wins over every armed kind, and stay over stay-no-delay over away; a
            // partition that is only armed, with no kind bit set, shows a space.
            if (partitionStatusDisarmed[area]) {
                sb.append(strings[43]);
            } else if (partitionStatusArmedStay[area]) {
                sb.append(strings[41]);
            } else if (partitionStatusArmedStayNoDelay[area]) {
                sb.append(strings[42]);
            } else if (partitionStatusArmedAway[area]) {
                sb.append(strings[40]);
            } else {
                sb.append(' ');
            }
        }
        user.uiSet(serverName + "mode", "text", sb.toString());
    }

    /**
     * Chooses one trouble text by fixed priority; for example, with both no power and tamper set
     * the English text is "AC POWER FAULT".
     */
    private void systemStatusDisplay() {
        String text;
        // Offline hides every other condition, since the cached flags may be stale while
        // disconnected.
        if (systemConnectionStatus == 0) {
            text = strings[16];
        } else if (systemAlarm) {
            text = strings[7];
        } else if (systemMaintenance == 1) {
            text = strings[54];
        } else if (systemDuress == 1) {
            text = strings[55];
        } else if (systemNoPower == 1) {
            text = strings[52] + " " + strings[2];
        } else if (systemTamper == 1) {
            text = strings[56];
        } else if (systemRadioFault == 1) {
            text = strings[53] + " " + strings[2];
        } else if (systemBatteryFault == 1) {
            text = strings[51] + " " + strings[2];
        } else if (systemLowBattery == 1) {
            text = strings[51] + " " + strings[3];
        } else if (systemFault == 1) {
            text = strings[50] + " " + strings[2];
        } else if (systemRadioLowBattery == 1) {
            text = strings[53] + " " + strings[3];
        } else {
            text = "";
        }
        // Repeated polls with the same condition cause no UI writes.
        if (!text.equals(systemStatusDisplayMemory)) {
            user.uiSet(serverName + "trouble", "text", text);
            systemStatusDisplayMemory = new String(text);
        }
    }

    /**
     * Draws each of the 8 area keys yellow when selected and grey otherwise, with the same codes
     * keypad() uses when toggling.
     */
    private void areaKeysUpdate() {
        for (int area = 1; area < 9; area++) {
            user.uiSet(serverName + "area" + area, "color", areaFlags[area] ? "y" : "gr");
        }
    }

    /**
     * Shows or hides the status fields, log, area keys and command keys together; the code keypad
     * is always set to the opposite state.
     */
    private void showMainKeypad(boolean show) {
        String visibility = show ? "true" : "false";
        user.uiSet(serverName + "trouble", "visibility", visibility);
        user.uiSet(serverName + "mode", "visibility", visibility);
        user.uiSet(serverName + "log", "visibility", visibility);
        user.uiSet(serverName + "area", "visibility", visibility);
        user.uiSet(serverName + "zone", "visibility", visibility);
        user.uiSet(serverName + "area1", "visibility", visibility);
        user.uiSet(serverName + "area2", "visibility", visibility);
        user.uiSet(serverName + "area3", "visibility", visibility);
        user.uiSet(serverName + "area4", "visibility", visibility);
        user.uiSet(serverName + "area5", "visibility", visibility);
        user.uiSet(serverName + "area6", "visibility", visibility);
        user.uiSet(serverName + "area7", "visibility", visibility);
        user.uiSet(serverName + "area8", "visibility", visibility);
        user.uiSet(serverName + "arm", "visibility", visibility);
        user.uiSet(serverName + "stay", "visibility", visibility);
        user.uiSet(serverName + "inst", "visibility", visibility);
        user.uiSet(serverName + "disarm", "visibility", visibility);
        user.uiSet(serverName + "zonebypass", "visibility", visibility);
    }

    /**
     * Opening the keypad starts the timeout and shows the prompt; closing it sets codeKeypadTime
     * to 0, which turns the timeout check off.
     */
    private void showCodeKeypad(boolean show, String message) {
        String visibility;
        if (show) {
            visibility = "true";
            codeKeypadTime = System.currentTimeMillis();
            codeDisplay(message);
        } else {
            visibility = "false";
            codeKeypadTime = 0;
            // Redraws the code field from keypadCode as it stands, so callers clear keypadCode
            // first to get an all-dash field.
            codeDisplay("");
        }
        user.uiSet(serverName + "message", "visibility", visibility);
        user.uiSet(serverName + "code", "visibility", visibility);
        user.uiSet(serverName + "key1", "visibility", visibility);
        user.uiSet(serverName + "key2", "visibility", visibility);
        user.uiSet(serverName + "key3", "visibility", visibility);
        user.uiSet(serverName + "key4", "visibility", visibility);
        user.uiSet(serverName + "key5", "visibility", visibility);
        user.uiSet(serverName + "key6", "visibility", visibility);
        user.uiSet(serverName + "key7", "visibility", visibility);
        user.uiSet(serverName + "key8", "visibility", visibility);
        user.uiSet(serverName + "key9", "visibility", visibility);
        user.uiSet(serverName + "key0", "visibility", visibility);
        user.uiSet(serverName + "keyc", "visibility", visibility);
        user.uiSet(serverName + "keyk", "visibility", visibility);
    }

    /**
     * Sets the prompt line, then redraws the code field.
     */
    private void codeDisplay(String message) {
        user.uiSet(serverName + "message", "text", message);
        codeDisplay();
    }

    /**
     * Always draws six characters: for example "12" gives "**----" when hidden and "12----" in
     * zone-number entry.
     */
    private void codeDisplay() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < keypadCode.length(); i++) {
            sb.append(keypadCodeHide ? '*' : keypadCode.charAt(i));
        }
        // Pads with dashes for each digit not yet entered.
        for (int i = keypadCode.length(); i < 6; i++) {
            sb.append('-');
        }
        user.uiSet(serverName + "code", "text", sb.toString());
    }

    /**
     * Runs the event on the pool so the polling thread does not wait for it; any exception is
     * dropped so it cannot count as a failed poll.
     */
    private void eventsCall() {
        // Captured before the task is built; the anonymous class reads it as an effectively final
        // local.
        String key = "SECURITY" + serverName;
        Runnable task = new Runnable() {

            public void run() {
                try {
                    events.eventsExec(key, 0, 0, null);
                } catch (Exception e) {
                }
            }
        };
        // Submitted once per partition change, so one poll can queue several tasks with the same
        // key.
        exec.execute(task);
    }

    /**
     * Fills only the listed indexes; any unfilled slot stays null and would appear as "null" if a
     * message used it.
     */
    private void languageInit() {
        // indici :
        // 00 : stringa per errore non specificato
        // 01-19 stringhe per stati singoli
        // 20-30 non usati
        // 31-39 non usati
        // 40-49 stringhe per iniziali di partizioni inserite
        // 50-99 stringhe per lo stato complessivo del sistema
        // 100-199 stringhe utilizzate come messaggi nella tastiera

        switch (language) {
            // Italian texts; index 6 differs from 5 by grammatical gender, which the English table
            // does not need.
            case 1: // Stringhe in italiano
                strings[0] = ("ERRORE");
                strings[1] = ("OK");
                strings[2] = ("GUASTO");
                strings[3] = ("SCARICA");
                strings[4] = ("IN CORSO");
                strings[5] = ("TERMINATA");
                strings[6] = ("TERMINATO");
                strings[7] = ("ALLARME");
                strings[8] = ("TAMPER");
                strings[9] = ("ESCLUSA");
                strings[10] = ("INSERITA");
                strings[11] = ("DISINSERITA");
                strings[12] = ("TOTALE");
                strings[13] = ("INSERITA PARZIALE");
                strings[14] = ("INSERITA PARZ. NO RITARDO");
                strings[15] = ("APERTA");
                strings[16] = ("OFFLINE");

                strings[40] = ("I");
                strings[41] = ("P");
                strings[42] = ("Z");
                strings[43] = ("D");

                strings[50] = ("CENTRALE");
                strings[51] = ("BATTERIA");
                strings[52] = ("RETE AC");
                strings[53] = ("ZONA RADIO");
                strings[54] = ("MANUTENZIONE");
                strings[55] = ("ALLARME AGGRESSIONE");
                strings[56] = ("MANOMISSIONE");

                strings[57] = ("ZONA");
                strings[58] = ("AREA");


                strings[100] = ("CODICE PIN");
                strings[101] = ("NUMERO ZONA");
                break;
            // Every language code other than 1 gets the English table.
            default: // Stringhe in inglese contenute di default
                strings[0] = ("ERROR");
                strings[1] = ("OK");
                strings[2] = ("FAULT");
                strings[3] = ("LOW");
                strings[4] = ("ONGOING");
                strings[5] = ("ENDED");
                strings[6] = ("ENDED");
                strings[7] = ("ALARM");
                strings[8] = ("TAMPER");
                strings[9] = ("BYPASSED");
                strings[10] = ("ARMED");
                strings[11] = ("DISARMED");
                strings[12] = ("AWAY");
                strings[13] = ("STAY");
                strings[14] = ("STAY NO DELAY");
                strings[15] = ("OPEN");
                strings[16] = ("OFFLINE");

                strings[40] = ("A");
                strings[41] = ("S");
                strings[42] = ("I");
                strings[43] = ("D");

                strings[50] = ("SYSTEM");
                strings[51] = ("BATTERY");
                strings[52] = ("AC POWER");
                strings[53] = ("RADIO ZONE");
                strings[54] = ("MAINTENANCE");
                strings[55] = ("DURESS ALARM");
                strings[56] = ("TAMPER");

                strings[57] = ("ZONE");
                strings[58] = ("PARTITION");

                strings[100] = ("PIN CODE");
                strings[101] = ("ZONE NUMBER");
        }
    }
}
