/*
 * Gathers the server's static helpers for talking to devices and services, and for turning
 * configuration and page files into output. Port I/O looks up each port name in
 * Configuration.CommPorts and uses that index into parallel configuration lists and into this
 * class's own per-port socket, stream and bit-set state; for TCP ports a connection is opened
 * lazily, reused, and switched between a main and a failover address after failures. The other
 * groups are separate: mail sending with MX lookup and camera attachments, MAC lookup plus
 * wake-on-LAN with a wol.data cache, keystore certificate helpers, next sunrise and sunset,
 * systemtopo.txt to JSON, .hsm/.hsc page and macro expansion, and HTTP GET/POST with Basic or
 * Digest authentication. initComm must run after Configuration.CommPorts is filled and before any
 * TCP port is read or written.
 */
package com.raldabex;

import com.raldabex.suntimes.SunTimes;
import com.raldabex.suntimes.Time;

import gnu.io.CommPort;
import gnu.io.CommPortIdentifier;
import gnu.io.SerialPort;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.CharArrayWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Properties;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

import org.apache.commons.codec.binary.Base64;

/**
 * Holds no instance state; every member is static, so the per-port vectors and bit sets below are
 * shared by all threads calling the comm methods.
 */
public class util {

    /**
     * Milliseconds used as the serial open wait, the serial receive timeout, the TCP read timeout
     * and the wait for each byte polled from a receive queue.
     */
    private static final int COMM_TIMEOUT                 = 2000;

    /**
     * One bit per port index, set when an error for that port has been logged. errorLogCommServer
     * logs only while the bit is clear, so a port that keeps failing writes one log line until a
     * successful operation clears the bit through errorClearCommServer.
     */
    private static BitSet commServerErrorStatus           = new BitSet();

    /**
     * One bit per port index. When set, the next TCP connection for that index goes to the
     * failover address instead of the main one; the catch blocks of the comm methods flip it after
     * each connection or write failure.
     */
    private static BitSet CommPortsFailoverActive         = new BitSet();

    /**
     * Parallel per-port vectors indexed like Configuration.CommPorts. A null socket slot means no
     * live TCP connection, and every read or write then reconnects; the stream slots are only
     * meaningful while the socket slot is non-null.
     */
    private static Vector<Socket>             CommPortsSocket        = null;
    private static Vector<BufferedInputStream>  CommPortsInStream      = null;
    private static Vector<BufferedOutputStream> CommPortsOutStream     = null;

    /**
     * Creates the three vectors on the first call and appends one null slot per configured port,
     * so get(x) and set(x) in the TCP paths have a slot for every index x. Must be called after
     * Configuration.CommPorts is loaded, or the TCP paths fail with an index error.
     */
    public static void initComm() {
        if (CommPortsSocket == null) {
            CommPortsSocket = new Vector<Socket>();
            CommPortsInStream = new Vector<BufferedInputStream>();
            CommPortsOutStream = new Vector<BufferedOutputStream>();
        }
        for (int i=0; i < Configuration.CommPorts.size(); i++) {
            CommPortsSocket.add(null);
            CommPortsInStream.add(null);
            CommPortsOutStream.add(null);
        }
    }

    /**
     * Returns an opened and configured serial port, or null when no identifier matches, the port
     * cannot be opened within COMM_TIMEOUT, it is not a serial port, or setting parameters throws.
     * Each failure other than not-found is logged.
     */
    public static SerialPort openComm(String id, int baudrate, int dataBits, int stopBits, int parity, int flowControl) {
        Enumeration<?> portList = CommPortIdentifier.getPortIdentifiers();
        CommPortIdentifier portId;
        do {
            if (!portList.hasMoreElements()) {
                return null; // Port Not Found
            }
            portId = (CommPortIdentifier) portList.nextElement();
        } while (portId.getName().indexOf(id) < 0);
        CommPort commPort;
        try {
            // Any exception from open, not only an ownership conflict, is reported as busy.
            commPort = portId.open("RALDABEX", COMM_TIMEOUT);
        } catch (Exception e) {
            raldabex.errorLog("Comm port [" + id + "] busy");
            return null;
        }
        if (commPort instanceof SerialPort) {
            SerialPort serialPort = (SerialPort) commPort;
            try {

                // Additional SerialPort Parameters
                serialPort.enableReceiveTimeout(COMM_TIMEOUT);

                // Main SerialPort Parameters
                int serialDataBits;
                // Data-bit values other than 5, 6 and 7 all select 8 bits.
                switch (dataBits) {
                    case 5: serialDataBits = SerialPort.DATABITS_5; break;
                    case 6: serialDataBits = SerialPort.DATABITS_6; break;
                    case 7: serialDataBits = SerialPort.DATABITS_7; break;
                    default: serialDataBits = SerialPort.DATABITS_8;
                }
                int serialStopBits;
                // Stop-bit code 2 gives two stop bits, code 3 gives one and a half, and every
                // other value gives one.
                switch (stopBits) {
                    case 2: serialStopBits = SerialPort.STOPBITS_2; break;
                    case 3: serialStopBits = SerialPort.STOPBITS_1_5; break;
                    default: serialStopBits = SerialPort.STOPBITS_1;
                }
                int serialParity;
                // Parity codes: 0 none, 1 odd, 2 even, 3 mark, 4 space; any other value falls back
                // to none.
                switch (parity) {
                    case 0: serialParity = SerialPort.PARITY_NONE; break;
                    case 1: serialParity = SerialPort.PARITY_ODD; break;
                    case 2: serialParity = SerialPort.PARITY_EVEN; break;
                    case 3: serialParity = SerialPort.PARITY_MARK; break;
                    case 4: serialParity = SerialPort.PARITY_SPACE; break;
                    default: serialParity = SerialPort.PARITY_NONE;
                }
                serialPort.setSerialPortParams(baudrate, serialDataBits, serialStopBits, serialParity);

                // Flow Control
                switch (flowControl) {
                    case 0: serialPort.setFlowControlMode(SerialPort.FLOWCONTROL_NONE); break;
                    case 1: serialPort.setFlowControlMode(SerialPort.FLOWCONTROL_XONXOFF_IN | SerialPort.FLOWCONTROL_XONXOFF_OUT); break;
                    case 2: serialPort.setFlowControlMode(SerialPort.FLOWCONTROL_RTSCTS_IN | SerialPort.FLOWCONTROL_RTSCTS_OUT); break;
                }
                raldabex.messageLog("Comm port [" + portId.getName() + "] connected");
                return serialPort;
            } catch (Exception e) {
                raldabex.errorLog("Comm port [" + id + "] error - unable to set communication parameters");
                return null;
            }
        }
        raldabex.errorLog("Comm port [" + id + "] error - not a serial port");
        return null;
    }

    /**
     * Sends a hex string, two characters per byte, to the named port and returns how many bytes
     * were written or queued, or 0 on any failure. For example "0AFF" becomes the two bytes 0x0A
     * and 0xFF and the method returns 2. An unknown port name logs an error every time, bypassing
     * the once-per-error rule.
     */
    public static int writeComm(String portName, String data) {
        int x = Configuration.CommPorts.indexOf(portName);
        if (x >= 0) {
            // A null or odd-length string is rejected before anything is sent, e.g. "ABC" cannot
            // be split into whole bytes.
            if ((data == null) || (data.length() % 2 != 0)) {
                errorLogCommServer(x,"Comm port [" + portName + "] error - hex data format error");
                return 0;
            }
            // Port type codes: 0 serial, 1 queued, 2 IRTrans over UDP, 3 TCP; any other code falls
            // through to return 0.
            switch (Configuration.CommPortsType.get(x).intValue()) {
                case 0: { // Serial
                    SerialPort port = Configuration.CommPortsSerial.get(x);
                    try {
                        byte[] bytea = new byte[data.length() / 2];
                        // A non-hex pair such as "G1" throws NumberFormatException, which the
                        // catch reports as a write exception.
                        for (int i=0; i < bytea.length; i++) bytea[i] = (byte) Integer.parseInt(data.substring(i*2,(i+1)*2),16);
                        OutputStream out = port.getOutputStream();
                        out.write(bytea);
                        out.flush();
                        // A success clears the error bit so that the next failure on this port is
                        // logged again.
                        errorClearCommServer(x);
                        return bytea.length;
                    } catch (Exception e) {
                        errorLogCommServer(x,"Comm port [" + portName + "] error - write exception");
                        return 0;
                    }
                }
                case 1: { // Queued
                    int bytes = data.length() / 2;
                    // Queued ports do no I/O here: the whole message is added as one byte array
                    // for another part of the program to transmit.
                    ArrayBlockingQueue<byte[]> commQueueTx = Configuration.CommPortsQueueTx.get(x);
                    try {
                        // Checking capacity and adding under the queue's monitor keeps the check
                        // and the add together for writers using the same lock. A full queue
                        // returns 0 without logging.
                        synchronized (commQueueTx) {
                            if (commQueueTx.remainingCapacity() >= 1) {
                                byte[] ba = new byte[bytes];
                                for (int i=0; i < bytes; i++) ba[i] = (byte) Integer.parseInt(data.substring(i*2,(i+1)*2),16);
                                commQueueTx.add(ba);
                                return bytes;
                            }
                        }
                        return 0;
                    } catch (Exception e) {
                        return 0;
                    }
                }
                case 2: { // IRTrans
                    // Drops the first eight characters of the configured port id and uses the rest
                    // as the IRTrans name that Configuration.getIRTransIP resolves.
                    String irtransname = Configuration.CommPortsId.get(x).substring(8);
                    try {
                        InetSocketAddress irtransaddr = new InetSocketAddress(Configuration.getIRTransIP(irtransname), Configuration.IRTransPort);
                        // The datagram is the seven ASCII bytes "serial " followed by the raw data
                        // bytes; Arrays.copyOf pads the prefix with zeros to the full length, and
                        // the loop then fills positions 7 onward. For "0102" the packet is nine
                        // bytes long.
                        byte[] bytea = Arrays.copyOf("serial ".getBytes(), 7+data.length()/2);
                        for (int i=0; i < data.length()/2; i++) bytea[i+7] = (byte) Integer.parseInt(data.substring(i*2,(i+1)*2),16);
                        // A new UDP socket is used per call and no reply is awaited, so the
                        // returned count only says the datagram was handed to the network.
                        DatagramSocket IRclient = new DatagramSocket();
                        DatagramPacket IRout = new DatagramPacket(bytea, bytea.length, irtransaddr);
                        IRclient.send(IRout);
                        try {IRclient.close();} catch (Exception e) {}
                    } catch (Exception e) {
                        return 0;
                    }
                    return data.length() / 2;
                }
                case 3: { // TCP/IP
                    // The configured main address object is the lock for this port index, so reads
                    // and writes on one TCP port run one at a time and never see a half-built
                    // socket slot.
                    InetSocketAddress addr = Configuration.CommPortsTCPAddress.get(x);
                    synchronized (addr) {
                        BufferedOutputStream bout;
                        try {
                            Socket sock = CommPortsSocket.get(x);
                            // No stored socket means this call must connect first: three seconds
                            // for the connect and COMM_TIMEOUT as the read timeout.
                            if (sock == null) {
                                sock = new Socket();
                                if (CommPortsFailoverActive.get(x)) {
                                    sock.connect(Configuration.CommPortsTCPAddressFailover.get(x),3000); // 3 seconds connection timeout
                                    sock.setSoTimeout(COMM_TIMEOUT);
                                    raldabex.messageLog("Comm port [" + portName + "/failover] connected");
                                } else {
                                    sock.connect(addr,3000); // 3 seconds connection timeout
                                    sock.setSoTimeout(COMM_TIMEOUT);
                                    raldabex.messageLog("Comm port [" + portName + "] connected");
                                }
                                // A successful connect clears the logged-error bit even before any
                                // data is written.
                                errorClearCommServer(x);
                                BufferedInputStream bin = new BufferedInputStream(sock.getInputStream());
                                bout = new BufferedOutputStream(sock.getOutputStream());
                                // Storing both streams lets readComm and readCommBytes reuse this
                                // connection instead of opening their own.
                                CommPortsSocket.set(x, sock);
                                CommPortsInStream.set(x, bin);
                                CommPortsOutStream.set(x, bout);
                            } else {
                                bout = CommPortsOutStream.get(x);
                            }
                            byte[] bytea = new byte[data.length() / 2];
                            for (int i=0; i < bytea.length; i++) bytea[i] = (byte) Integer.parseInt(data.substring(i*2,(i+1)*2),16);
                            // The stream is buffered, so flush is what actually puts the bytes on
                            // the wire before the method reports success.
                            bout.write(bytea);
                            bout.flush();
                            return bytea.length;
                        } catch (Exception e) {
                            // On any failure the connection is dropped and the failover bit flips:
                            // from failover back to main, or from main to failover when a failover
                            // address is configured; without one the disconnect is logged. The
                            // method does not retry, so the next call connects to the newly chosen
                            // address.
                            closeCommServer(x);
                            if (CommPortsFailoverActive.get(x)) {
                                CommPortsFailoverActive.clear(x);
                                errorLogCommServer(x,"Comm port [" + portName + "] warning - switching to main address");
                            } else if (Configuration.CommPortsTCPAddressFailover.get(x) != null) {
                                CommPortsFailoverActive.set(x);
                                errorLogCommServer(x,"Comm port [" + portName + "] warning - switching to failover address");
                            } else {
                                errorLogCommServer(x,"Comm port [" + portName + "] disconnected: " + e.getLocalizedMessage());
                            }
                            return 0;
                        }
                    }
                }
            }
            return 0;
        }
        raldabex.errorLog("Comm port [" + portName + "] error - not found");
        return 0;
    }

    /**
     * Same dispatch as writeComm but takes raw bytes instead of hex, so there is no length or
     * format check. The return is the byte count sent or queued, or 0.
     */
    public static int writeCommBytes(String portName, byte[] data) {
        int x = Configuration.CommPorts.indexOf(portName);
        if (x >= 0) {
            switch (Configuration.CommPortsType.get(x).intValue()) {
                case 0: { // Serial
                    SerialPort port = Configuration.CommPortsSerial.get(x);
                    try {
                        OutputStream out = port.getOutputStream();
                        out.write(data);
                        out.flush();
                        errorClearCommServer(x);
                        return data.length;
                    } catch (Exception e) {
                        errorLogCommServer(x,"Comm port [" + portName + "] error - write exception");
                        return 0;
                    }
                }
                case 1: { // Queued
                    ArrayBlockingQueue<byte[]> commQueueTx = Configuration.CommPortsQueueTx.get(x);
                    try {
                    	synchronized (commQueueTx) {
                            if (commQueueTx.remainingCapacity() >= 1) {
                        		// The caller's array itself is queued, not a copy, so the caller
                        		// must not reuse or change it after this call.
                        		commQueueTx.add(data);
                                return data.length;
                        	}
                    	}
                    	return 0;
                    } catch (Exception e) {
                        return 0;
                    }
                }
                case 2: { // IRTrans
                    String irtransname = Configuration.CommPortsId.get(x).substring(8);
                    try {
                        InetSocketAddress irtransaddr = new InetSocketAddress(Configuration.getIRTransIP(irtransname), Configuration.IRTransPort);
                        // Builds the same "serial " prefixed datagram as writeComm, copying the
                        // raw bytes after the seven prefix bytes.
                        byte[] bytea = Arrays.copyOf("serial ".getBytes(), 7+data.length);
                        for (int i=0; i < data.length; i++) bytea[i+7] = data[i];
                        DatagramSocket IRclient = new DatagramSocket();
                        DatagramPacket IRout = new DatagramPacket(bytea, bytea.length, irtransaddr);
                        IRclient.send(IRout);
                        try {IRclient.close();} catch (Exception e) {}
                    } catch (Exception e) {
                        return 0;
                    }
                    return data.length;
                }
                // Connects, writes and fails over exactly as the TCP branch of writeComm does,
                // sharing the same socket and stream slots.
                case 3: { // TCP/IP
                    InetSocketAddress addr = Configuration.CommPortsTCPAddress.get(x);
                    synchronized (addr) {
                        BufferedOutputStream bout;
                        try {
                            Socket sock = CommPortsSocket.get(x);
                            if (sock == null) {
                                sock = new Socket();
                                if (CommPortsFailoverActive.get(x)) {
                                    sock.connect(Configuration.CommPortsTCPAddressFailover.get(x),3000); // 3 seconds connection timeout
                                    sock.setSoTimeout(COMM_TIMEOUT);
                                    raldabex.messageLog("Comm port [" + portName + "/failover] connected");
                                } else {
                                    sock.connect(addr,3000); // 3 seconds connection timeout
                                    sock.setSoTimeout(COMM_TIMEOUT);
                                    raldabex.messageLog("Comm port [" + portName + "] connected");
                                }
                                errorClearCommServer(x);
                                BufferedInputStream bin = new BufferedInputStream(sock.getInputStream());
                                bout = new BufferedOutputStream(sock.getOutputStream());
                                CommPortsSocket.set(x, sock);
                                CommPortsInStream.set(x, bin);
                                CommPortsOutStream.set(x, bout);
                            } else {
                                bout = CommPortsOutStream.get(x);
                            }
                            bout.write(data);
                            bout.flush();
                            return data.length;
                        } catch (Exception e) {
                            closeCommServer(x);
                            if (CommPortsFailoverActive.get(x)) {
                                CommPortsFailoverActive.clear(x);
                                errorLogCommServer(x,"Comm port [" + portName + "] warning - switching to main address");
                            } else if (Configuration.CommPortsTCPAddressFailover.get(x) != null) {
                                CommPortsFailoverActive.set(x);
                                errorLogCommServer(x,"Comm port [" + portName + "] warning - switching to failover address");
                            } else {
                                errorLogCommServer(x,"Comm port [" + portName + "] disconnected: " + e.getLocalizedMessage());
                            }
                            return 0;
                        }
                    }
                }
            }
            return 0;
        }
        raldabex.errorLog("Comm port [" + portName + "] error - not found");
        return 0;
    }

    /**
     * Reads up to len bytes from the named port and returns them as uppercase hex, two characters
     * per byte; the result can be shorter than 2 × len when a timeout ends the read, and can be
     * empty. len 0 clears pending input on queued, IRTrans and TCP ports and returns null; on
     * serial ports len 0 only returns null.
     */
    public static String readComm(String portName, int len) {
        int x = Configuration.CommPorts.indexOf(portName);
        if (x >= 0) {
            switch (Configuration.CommPortsType.get(x).intValue()) {
                case 0: { // Serial
                    SerialPort port = Configuration.CommPortsSerial.get(x);
                    try {
                        InputStream in = port.getInputStream();
                        if (len == 0) return null;
                        byte[] bytes = new byte[len];
                        int r;
                        StringBuffer sb = new StringBuffer(len * 2);
                        int totr = 0;
                        // Keeps reading until len bytes arrived or a read returns nothing. With
                        // len 4, three bytes then a two-second timeout give a six-character
                        // string.
                        while (totr < len) {
                            // Each read fills the array from offset 0 and only its first r bytes
                            // are converted, so reusing the array across iterations does not mix
                            // old data into the result.
                            r = in.read(bytes, 0, len - totr);
                            if (r <= 0) break;
                            totr += r;
                            for (int i=0; i < r; i++) {
                                // Masking with 0xff turns the signed byte -1 into 255 ("FF");
                                // single-digit values get a leading zero, so 10 becomes "0A".
                                String b = Integer.toHexString(bytes[i] & 0xff).toUpperCase();
                                if (b.length() == 1) sb.append('0');
                                sb.append(b);
                            }
                        }
                        errorClearCommServer(x);
                        return sb.toString();
                    } catch (Exception e) {
                        errorLogCommServer(x,"Comm port [" + portName + "] error - read exception");
                        return null;
                    }
                }
                // Queued and IRTrans ports share one receive queue of single bytes per port,
                // filled elsewhere; this code only drains it.
                case 1:
                case 2: { // Queued & IRTrans
                    ArrayBlockingQueue<Byte> commQueueRx = Configuration.CommPortsQueueRx.get(x);
                    if (len == 0) {
                        commQueueRx.clear(); // Clear Buffer
                        return null;
                    }
                    StringBuffer sb = new StringBuffer(len * 2);
                    try {
                        for (int i=0; i < len; i++) {
                            // Each byte may wait up to COMM_TIMEOUT, so a full read of len bytes
                            // can take up to len × 2 seconds, and the first empty wait ends the
                            // read with what has arrived so far.
                            Byte r = commQueueRx.poll(COMM_TIMEOUT, TimeUnit.MILLISECONDS);
                            if (r == null) break;
                            String b = Integer.toHexString(r & 0xff).toUpperCase();
                            if (b.length() == 1) sb.append('0');
                            sb.append(b);
                        }
                        return sb.toString();
                    } catch (Exception e) {
                        return null;
                    }
                }
                // Opens or reuses the connection as the write path does. Only a connect failure
                // flips the failover bit; a failure while reading an established connection closes
                // it and logs a disconnect but keeps the current address.
                case 3: { // TCP/IP
                    InetSocketAddress addr = Configuration.CommPortsTCPAddress.get(x);
                    synchronized (addr) {
                        BufferedInputStream bin;
                        try {
                            Socket sock = CommPortsSocket.get(x);
                            if (sock == null) {
                                sock = new Socket();
                                if (CommPortsFailoverActive.get(x)) {
                                    sock.connect(Configuration.CommPortsTCPAddressFailover.get(x),3000); // 3 seconds connection timeout
                                    sock.setSoTimeout(COMM_TIMEOUT);
                                    raldabex.messageLog("Comm port [" + portName + "/failover] connected");
                                } else {
                                    sock.connect(addr,3000); // 3 seconds connection timeout
                                    sock.setSoTimeout(COMM_TIMEOUT);
                                    raldabex.messageLog("Comm port [" + portName + "] connected");
                                }
                                errorClearCommServer(x);
                                bin = new BufferedInputStream(sock.getInputStream());
                                BufferedOutputStream bout = new BufferedOutputStream(sock.getOutputStream());
                                CommPortsSocket.set(x, sock);
                                CommPortsInStream.set(x, bin);
                                CommPortsOutStream.set(x, bout);
                            } else {
                                bin = CommPortsInStream.get(x);
                            }
                        } catch (Exception e) {
                            closeCommServer(x);
                            if (CommPortsFailoverActive.get(x)) {
                                CommPortsFailoverActive.clear(x);
                                errorLogCommServer(x,"Comm port [" + portName + "] warning - switching to main address");
                            } else if (Configuration.CommPortsTCPAddressFailover.get(x) != null) {
                                CommPortsFailoverActive.set(x);
                                errorLogCommServer(x,"Comm port [" + portName + "] warning - switching to failover address");
                            } else {
                                errorLogCommServer(x,"Comm port [" + portName + "] disconnected: " + e.getLocalizedMessage());
                            }
                            return null;
                        }
                        try {
                            // len 0 discards whatever is already buffered or available without
                            // waiting for more.
                            if (len == 0) {
                                // Clear INPUT BUFFER
                                int n = bin.available();
                                if (n > 0) bin.skip(n);
                                return null;
                            }
                            byte[] bytes = new byte[len];
                            int r;
                            StringBuffer sb = new StringBuffer(len * 2);
                            int totr = 0;
                            while (totr < len) {
                                // On a TCP socket the two-second read timeout raises an exception
                                // rather than returning 0, so a read that times out ends in the
                                // catch below, which closes the connection and returns null.
                                r = bin.read(bytes, 0, len - totr);
                                if (r <= 0) break;
                                totr += r;
                                for (int i=0; i < r; i++) {
                                    String b = Integer.toHexString(bytes[i] & 0xff).toUpperCase();
                                    if (b.length() == 1) sb.append('0');
                                    sb.append(b);
                                }
                            }
                            return sb.toString();
                        } catch (Exception e) {
                            closeCommServer(x);
                            errorLogCommServer(x,"Comm port [" + portName + "] disconnected: " + e.getLocalizedMessage());
                            return null;
                        }
                    }
                }
            }
            return null;
        }
        raldabex.errorLog("Comm port [" + portName + "] error - not found");
        return null;
    }

    /**
     * Byte-array twin of readComm with the same connection, timeout and len-0 rules; returns the
     * bytes read, possibly fewer than len or none, or null.
     */
    public static byte[] readCommBytes(String portName, int len) {
        int x = Configuration.CommPorts.indexOf(portName);
        if (x >= 0) {
            switch (Configuration.CommPortsType.get(x).intValue()) {
                case 0: { // Serial
                    SerialPort port = Configuration.CommPortsSerial.get(x);
                    try {
                        InputStream in = port.getInputStream();
                        if (len == 0) return null;
                        ByteArrayOutputStream buffer = new ByteArrayOutputStream(len);
                        byte[] bytes = new byte[len];
                        int r;
                        int totr = 0;
                        while (totr < len) {
                            r = in.read(bytes, 0, len - totr);
                            if (r <= 0) break;
                            totr += r;
                            buffer.write(bytes, 0, r);
                        }
                        errorClearCommServer(x);
                        return buffer.toByteArray();
                    } catch (Exception e) {
                        errorLogCommServer(x,"Comm port [" + portName + "] error - read exception");
                        return null;
                    }
                }
                case 1:
                case 2: { // Queued & IRTrans
                    ArrayBlockingQueue<Byte> commQueueRx = Configuration.CommPortsQueueRx.get(x);
                    if (len == 0) {
                        commQueueRx.clear(); // Clear Buffer
                        return null;
                    }
                    try {
                        ByteArrayOutputStream buffer = new ByteArrayOutputStream(len);
                        for (int i=0; i < len; i++) {
                            Byte r = commQueueRx.poll(COMM_TIMEOUT, TimeUnit.MILLISECONDS);
                            if (r == null) break;
                            // Writes the low eight bits of the polled Byte.
                            buffer.write(r & 0xff);
                        }
                        return buffer.toByteArray();
                    } catch (Exception e) {
                        return null;
                    }
                }
                case 3: { // TCP/IP
                    InetSocketAddress addr = Configuration.CommPortsTCPAddress.get(x);
                    synchronized (addr) {
                        BufferedInputStream bin;
                        try {
                            Socket sock = CommPortsSocket.get(x);
                            if (sock == null) {
                                sock = new Socket();
                                if (CommPortsFailoverActive.get(x)) {
                                    sock.connect(Configuration.CommPortsTCPAddressFailover.get(x),3000); // 3 seconds connection timeout
                                    sock.setSoTimeout(COMM_TIMEOUT);
                                    raldabex.messageLog("Comm port [" + portName + "/failover] connected");
                                } else {
                                    sock.connect(addr,3000); // 3 seconds connection timeout
                                    sock.setSoTimeout(COMM_TIMEOUT);
                                    raldabex.messageLog("Comm port [" + portName + "] connected");
                                }
                                errorClearCommServer(x);
                                bin = new BufferedInputStream(sock.getInputStream());
                                BufferedOutputStream bout = new BufferedOutputStream(sock.getOutputStream());
                                CommPortsSocket.set(x, sock);
                                CommPortsInStream.set(x, bin);
                                CommPortsOutStream.set(x, bout);
                            } else {
                                bin = CommPortsInStream.get(x);
                            }
                        } catch (Exception e) {
                            closeCommServer(x);
                            if (CommPortsFailoverActive.get(x)) {
                                CommPortsFailoverActive.clear(x);
                                errorLogCommServer(x,"Comm port [" + portName + "] warning - switching to main address");
                            } else if (Configuration.CommPortsTCPAddressFailover.get(x) != null) {
                                CommPortsFailoverActive.set(x);
                                errorLogCommServer(x,"Comm port [" + portName + "] warning - switching to failover address");
                            } else {
                                errorLogCommServer(x,"Comm port [" + portName + "] disconnected: " + e.getLocalizedMessage());
                            }
                            return null;
                        }
                        try {
                            if (len == 0) {
                                // Clear INPUT BUFFER
                                int n = bin.available();
                                if (n > 0) bin.skip(n);
                                return null;
                            }
                            ByteArrayOutputStream buffer = new ByteArrayOutputStream(len);
                            byte[] bytes = new byte[len];
                            int r;
                            int totr = 0;
                            while (totr < len) {
                                r = bin.read(bytes, 0, len - totr);
                                if (r <= 0) break;
                                totr += r;
                                buffer.write(bytes, 0, r);
                            }
                            return buffer.toByteArray();
                        } catch (Exception e) {
                            closeCommServer(x);
                            errorLogCommServer(x,"Comm port [" + portName + "] disconnected: " + e.getLocalizedMessage());
                            return null;
                        }
                    }
                }
            }
            return null;
        }
        raldabex.errorLog("Comm port [" + portName + "] error - not found");
        return null;
    }

    /**
     * Closes the index's streams and socket, ignoring errors including null slots, then nulls only
     * the socket slot; that null is what makes the next comm call reconnect, and the stale stream
     * slots are overwritten at that point.
     */
    private static void closeCommServer(int id) {
        try {CommPortsInStream.get(id).close();} catch (Exception e) {}
        try {CommPortsOutStream.get(id).close();} catch (Exception e) {}
        try {CommPortsSocket.get(id).close();} catch (Exception e) {}
        CommPortsSocket.set(id,null);
    }

    /**
     * Logs only on the transition from no-error to error for this index, so a port that stays down
     * produces a single log line.
     */
    private static void errorLogCommServer(int id, String message) {
        if (!commServerErrorStatus.get(id)) {
            commServerErrorStatus.set(id);
            raldabex.errorLog(message);
        }
    }

    private static void errorClearCommServer(int id) {
        if (commServerErrorStatus.get(id)) commServerErrorStatus.clear(id);
    }

    /**
     * Sends a mail and returns 1 when a server accepted it, 0 when every candidate server failed,
     * and -1 for an invalid address or any failure outside the per-server loop. "user@domain"
     * finds servers by DNS MX lookup; "user@domain:server" sends to user@domain through the given
     * SMTP server.
     */
    public static int sendMail(String to, String from, String subject, Vector<String> body) {
        Transport t = null;
        boolean sendError = true;
        try {
            String[] da, sa, ta = to.split("@");
            // The address must contain exactly one "@", and the part after it must be at least
            // four characters: "a.io" passes, "a.b" does not.
            if ((ta.length != 2) || (ta[1].length() < 4)) {
                raldabex.errorLog("sendMail - ERROR: to address is invalid");
                return -1;
            }
            Object[] servers;
            da = ta[1].split(":");
            if (da.length != 2) {
                // MX lookup
                Hashtable<String, String> env = new Hashtable<String, String>();
                // Uses the JDK's JNDI DNS provider to read the domain's MX records.
                env.put("java.naming.factory.initial", "com.sun.jndi.dns.DnsContextFactory");
                DirContext ictx = new InitialDirContext(env);
                Attributes attrs = ictx.getAttributes(ta[1], new String[] { "MX" });
                Attribute attr = attrs.get("MX");
                NamingEnumeration<?> en = attr.getAll();
                // Each MX record has the form "priority host."; the host loses its trailing dot
                // and the TreeMap sorts by ascending priority, so servers are tried lowest number
                // first. Two records with the same priority keep only the later one.
                TreeMap<Integer,String> ns = new TreeMap<Integer,String>();
                while (en.hasMore()) {
                    sa = ((String) en.next()).split(" ");
                    ns.put(Integer.parseInt(sa[0]),sa[1].endsWith(".") ? sa[1].substring(0, sa[1].length()-1) : sa[1]);
                }
                servers = ns.values().toArray();
            } else {
                to = ta[0] + "@" + da[0];
                servers = new Object[1];
                servers[0] = da[1];
            }
            // Each server gets a full attempt with a newly built message; the first successful
            // send ends the loop.
            for (int i=0; i < servers.length; i++) {
                try {
                    Properties props = new Properties();
                    props.setProperty("mail.smtp.host",(String) servers[i]);
                    Session session = Session.getInstance(props,null);
                    MimeMessage message = new MimeMessage(session);
                    message.setFrom(new InternetAddress(from));
                    message.addRecipient(Message.RecipientType.TO,new InternetAddress(to));
                    message.setSubject(subject);
                    // BODY SECTION
                    if ((body.size() == 1) && !body.elementAt(0).toLowerCase().startsWith("cam:")) {
                        message.setText(body.elementAt(0));
                    } else {
                        boolean textpartseparator = false;
                        Multipart multipart = new MimeMultipart();
                        for (int b=0; b < body.size(); b++) {
                            try {
                                String item = body.elementAt(b);
                                // Camera item forms: "cam:NAME" is the current frame; "cam:NAME#N"
                                // the recorded frame with index N; "cam:NAME:S" the recorded frame
                                // whose index cameraRecGetIndex gives for S. A ':' takes
                                // precedence over '#' when both are present.
                                if (item.toLowerCase().startsWith("cam:")) {
                                    textpartseparator = false;
                                    item = item.substring(4);
                                    int s = item.indexOf(':');
                                    int f = item.indexOf('#');
                                    CameraFrame frame;
                                    if ((s == -1) && (f == -1)) {
                                        frame = SystemState.cameraGet(Configuration.getCameraIndex(item), 0, 0);
                                    } else if (s == -1) {
                                        frame = SystemState.cameraRecGet(
                                                Configuration.getCameraIndex(item.substring(0, f)),
                                                Integer.parseInt(item.substring(f + 1)),
                                                0, 0);
                                    } else {
                                        int cam = Configuration.getCameraIndex(item.substring(0, s));
                                        int sec = Integer.parseInt(item.substring(s + 1));
                                        frame = SystemState.cameraRecGet(cam,
                                                SystemState.cameraRecGetIndex(cam, sec),
                                                0, 0);
                                    }
                                    // A null frame, or any exception while building one item,
                                    // silently drops that item and the rest of the message is
                                    // still built.
                                    if (frame != null) {
                                        InternetHeaders headers = new InternetHeaders();
                                        headers.addHeader("Content-Type", frame.mimetype);
                                        headers.addHeader("Content-Transfer-Encoding", "base64");
                                        // The frame is base64-encoded here and the part is created
                                        // from headers plus already-encoded content, so the data
                                        // goes out as given under the declared transfer encoding.
                                        BodyPart part = new MimeBodyPart(headers, Base64.encodeBase64String(frame.data).getBytes());
                                        multipart.addBodyPart(part);
                                    }
                                } else {
                                    BodyPart part = new MimeBodyPart();
                                    // From the second consecutive text item on, a leading space
                                    // separates it from the previous one; a camera part resets
                                    // this, so the text after an image starts without a space.
                                    part.setText(textpartseparator ? " " + item : item);
                                    textpartseparator = true;
                                    multipart.addBodyPart(part);
                                }
                            } catch (Exception e) {
                            }
                        }
                        message.setContent(multipart);
                    }
                    // ---------------- BODY SECTION
                    t = session.getTransport("smtp");
                    // connect takes the host from the session's mail.smtp.host property set above,
                    // with the library's default port.
                    t.connect();
                    t.sendMessage(message,message.getAllRecipients());
                    sendError = false;
                    break;
                } catch (Exception e) {
                    // Per-server failures are logged only in verbose mode; the loop then moves to
                    // the next server.
                    if (Configuration.verboseLog) raldabex.errorLog("sendMail - ERROR: " + e.getMessage());
                } finally {
                    // CLEANUP
                    if (t != null) t.close();
                }
            }
        } catch (Exception e) {
            raldabex.errorLog("sendMail - GENERIC ERROR: " + e);
            return -1;
        }
        return sendError ? 0 : 1;
    }

    /**
     * Turns a MAC string into a long holding the six bytes, or returns 0 for anything unparsable,
     * including null or empty input. One non-alphanumeric character is stripped at each end, so
     * "(0:1b:2c:3d:4e:5f)" gives "001b2c3d4e5f", i.e. 0x001B2C3D4E5F.
     */
    public static long parseMacAddress(String mac) {
        try {
            // Strip 1st and last character if not alphanumeric
            if (!Character.isLetterOrDigit(mac.charAt(0))) mac = mac.substring(1);
            if (!Character.isLetterOrDigit(mac.charAt(mac.length()-1))) mac = mac.substring(0,mac.length()-1);
            // ---------------------------------------------------
            
            StringBuffer sb = new StringBuffer();
            // Runs of ':' and '-' both separate groups, so "00-1b" and "00:1b" split the same way.
            String[] sa = mac.split("[:-]+");
            // Text that is not six groups, such as an IPv4 address or a word from arp output, is
            // rejected here; getClientMacAddress depends on this to skip non-MAC tokens.
            if (sa.length != 6) return 0L;
            for (int i=0; i < 6; i++) {
                // Only one-digit groups are padded; longer groups are appended as they are.
                if (sa[i].length() == 1) sb.append('0');
                sb.append(sa[i]);
            }
            return Long.parseLong(sb.toString(), 16);
        } catch (Exception e) {
            return 0L;
        }
    }

    /**
     * Like parseMacAddress but returns six bytes, each group parsed as hex and truncated to a
     * byte, or null on any failure.
     */
    public static byte[] parseMacAddressBytes(String mac) {
    	try {
            // Strip 1st and last character if not alphanumeric
            if (!Character.isLetterOrDigit(mac.charAt(0))) mac = mac.substring(1);
            if (!Character.isLetterOrDigit(mac.charAt(mac.length()-1))) mac = mac.substring(0,mac.length()-1);
            // ---------------------------------------------------

    		byte[] macBytes = new byte[6];
            String[] sa = mac.split("[:-]+");
            if (sa.length != 6) return null;
            for (int i=0; i < 6; i++) macBytes[i] = (byte) Integer.parseInt(sa[i],16);
            return macBytes;
    	} catch (Exception e) {
    		return null;
    	}
    }
    
    /**
     * Formats the low 48 bits as six uppercase, colon-separated, two-digit hex bytes, most
     * significant first; 0x001B2C3D4E5FL gives "00:1B:2C:3D:4E:5F". The upper 16 bits are ignored.
     */
    public static String printMacAddress(long mac) {
    	String[] b = new String[6];
    	StringBuffer sb = new StringBuffer();
    	try {
            // Takes the bytes least significant first; the loop below prints them in reverse to
            // get network order.
            for (int i=0; i < b.length; i++) {
        	    b[i] = Long.toHexString(mac & 0xFF);
        	    mac >>>= 8;
    	    }
            for (int i=b.length-1; i >= 0; i--) {
        	    if (b[i].length() == 1) sb.append('0');
                sb.append(b[i]);
                if (i > 0) sb.append(':');
            }
            return sb.toString().toUpperCase();
    	} catch (Exception e) {
    		return null;
    	}
    }
    
    /**
     * Runs "arp -n" for the address and returns the first output token that parses as a MAC, 0
     * when none does, or -1 when any step throws.
     */
    public static long getClientMacAddress(InetAddress IP) {
        long mac = 0L;
        try {
            String[] cmda = new String[] {"arp", "-n", IP.getHostAddress()};
            Runtime rt = System.getProperty("os.name").toLowerCase().indexOf("windows") == -1 ? Runtime.getRuntime() : null;
            Process proc = rt.exec(cmda);
            BufferedReader brerr = new BufferedReader(new InputStreamReader(proc.getErrorStream()));
            BufferedReader brout = new BufferedReader(new InputStreamReader(proc.getInputStream()));
            String s = null;
            while ((s = brout.readLine()) != null) {
                String[] sa = s.split(" ");
                int i=0;
                // Once a MAC is found, later tokens are skipped, but the outer loop still reads
                // the rest of the output to its end.
                while ((i < sa.length) && (mac == 0L)) {
                    mac = parseMacAddress(sa[i]);
                    i++;
                }
            }
            proc.destroy();
            brerr.close();
            brout.close();
        	return mac;
        } catch (Exception e) {
            return -1L;
        }
    }

    /**
     * Byte-array variant of getClientMacAddress. On hosts whose os.name contains "windows" no
     * command is run and null is returned; otherwise it is null when no token parses or any step
     * throws.
     */
    public static byte[] getClientMacAddressBytes(InetAddress IP) {
    	byte[] macBytes = (byte[]) null;
        try {
            String[] cmda = new String[] {"arp", "-n", IP.getHostAddress()};
            Runtime rt = System.getProperty("os.name").toLowerCase().indexOf("windows") == -1 ? Runtime.getRuntime() : null;
            if (rt != null) {
            	Process proc = rt.exec(cmda);
            	BufferedReader brerr = new BufferedReader(new InputStreamReader(proc.getErrorStream()));
            	BufferedReader brout = new BufferedReader(new InputStreamReader(proc.getInputStream()));
            	String s = null;
            	while ((s = brout.readLine()) != null) {
            		String[] sa = s.split(" ");
            		int i=0;
            		while ((i < sa.length) && (macBytes == null)) {
            			macBytes = parseMacAddressBytes(sa[i]);
            			i++;
            		}
            	}
            	proc.destroy();
            	brerr.close();
            	brout.close();
            }
        	return macBytes;
        } catch (Exception e) {
            return null;
        }
    }
    
    /**
     * Sends a wake-on-LAN packet for a host known by IP address and returns 1 when sent, -1
     * otherwise. The MAC comes from the ARP table, from a second ARP lookup after poking the host,
     * or from the wol.data cache; a MAC found through ARP is written to the cache before sending.
     */
    public static int wakeOnLan(InetAddress broadcast, InetAddress ip) {
		byte[] macBytes = util.getClientMacAddressBytes(ip);
    	if (macBytes == null) {
            try {
            	// Send Message to the Host to (possibly) Update the ARP Table
                InetSocketAddress echoAddress = new InetSocketAddress(ip, 7);
                Socket echoSocket = new Socket();
                // The connection attempt is made only for its side effects; whether it is
                // accepted, refused or times out after one second does not matter, and errors are
                // ignored.
                echoSocket.connect(echoAddress, 1000);
                echoSocket.close();
            } catch (Exception e) {}
            try {
                macBytes = util.getClientMacAddressBytes(ip);
        		if (macBytes == null) {
        	    	// NO MAC ADDRESS => Check wol.data
        	    	Properties p = new Properties();
    	        	p.load(new FileInputStream(new File("wol.data")));
    	        	// Cached entries are keyed by the host's textual address and stored in the
    	        	// hyphenated form updateWolCache writes, which parseMacAddressBytes accepts.
    	        	String mac = p.getProperty(ip.getHostAddress(),null).trim();
    	        	if (mac != null) return wakeOnLan(broadcast, mac);
    	        	return -1;
        		} else {
        			updateWolCache(ip.getHostAddress(), macBytes);
                	return wakeOnLan(broadcast, macBytes);
        		}
            } catch (Exception e) {
            	return -1;
            }
    	} else {
    		updateWolCache(ip.getHostAddress(), macBytes);
        	return wakeOnLan(broadcast, macBytes);
    	}
    }
    
    /**
     * Parses a MAC string and sends the packet; returns -1 when the string is not six groups.
     */
    public static int wakeOnLan(InetAddress broadcast, String mac) {
        byte[] macBytes = new byte[6];
        macBytes = util.parseMacAddressBytes(mac);
        if (macBytes == null) return -1;
        return wakeOnLan(broadcast, macBytes);
    }
    
    /**
     * Builds the 102-byte magic packet, six 0xFF bytes followed by the MAC sixteen times (6 + 16 ×
     * 6 = 102), and sends it to UDP port 9 of the given broadcast address. mac must hold at least
     * six bytes; a shorter array makes System.arraycopy throw before the try, so that exception
     * reaches the caller.
     */
    public static int wakeOnLan(InetAddress broadcast, byte[] mac) {
        byte[] packetBytes = new byte[102];
        for (int i=0; i < 6; i++) packetBytes[i] = (byte) 0xFF;
        // Copies land at offsets 6, 12, …, 96, sixteen copies in total.
        for (int i=6; i < packetBytes.length; i+=6) System.arraycopy(mac, 0, packetBytes, i, 6);
        try {
        	DatagramPacket packet = new DatagramPacket(packetBytes,packetBytes.length,broadcast,9);
        	DatagramSocket socket = new DatagramSocket();
        	socket.send(packet);
        	socket.close();
        } catch (Exception e) {
        	return -1;
        }
        return 1;
    }
    
    /**
     * Loads wol.data if present (a missing or unreadable file gives an empty set), sets this IP's
     * MAC, and rewrites the whole file; failures to read or write are ignored.
     */
    private static void updateWolCache(String ip, byte[] mac) {
    	Properties p = new Properties();
    	try {
        	p.load(new FileInputStream(new File("wol.data")));
    	} catch (Exception e) {}
    	StringBuffer sb = new StringBuffer();
    	for (int i=0; i < mac.length; i++) {
	    	if (i > 0) sb.append("-");
	    	// Bytes are written in lowercase hex without padding, so {0x00, 0x1B, …} becomes
	    	// "0-1b-…"; parseMacAddressBytes reads that form back.
	    	sb.append(Integer.toHexString(mac[i] & 0xFF));
	    }
    	p.setProperty(ip, sb.toString());
    	try {
        	p.store(new FileOutputStream("wol.data"), "Generated by RALDABEX 2.10.0 Build 0069");
    	} catch (Exception e) {}
    }
    
    /**
     * Replaces raldabex.keys with a new self-signed RSA key under alias "raldabex" through keytool,
     * valid for 10000 days. keytool's output lines are logged. Returns 0 once the tool has run, or
     * -1 if it could not be started.
     */
    public static int generateSelfSignedCert(String cn) {
        try {
        	// Removing the old keystore lets keytool create the "raldabex" alias again instead of
        	// failing because it already exists.
        	new File("raldabex.keys").delete();
        } catch (Exception e) {}
        try {
            String[] cmda = new String[] {"keytool","-genkey","-validity","10000","-keyalg","rsa","-storepass","hsycopass","-keypass","hsycopass","-alias","raldabex","-dname","CN=" + cn + ", OU=RALDABEX " + "2.10.0 Build 0069" + ", O=Example Company, L=Example City, S=Example State, C=IT","-keystore","raldabex.keys"};
            Runtime rt = Runtime.getRuntime();
            // Only standard output is read and logged; the error stream is opened but not read.
            Process proc = rt.exec(cmda);
            BufferedReader brerr = new BufferedReader(new InputStreamReader(proc.getErrorStream()));
            BufferedReader brout = new BufferedReader(new InputStreamReader(proc.getInputStream()));
            String s = null;
            while ((s = brout.readLine()) != null) raldabex.errorLog("SELF SIGNED CERTIFICATE GENERATION MESSAGE: " + s);
            proc.destroy();
            brerr.close();
            brout.close();
            return 0;
        } catch (Exception e) {
            raldabex.errorLog("SELF SIGNED CERTIFICATE GENERATION EXCEPTION: " + e.getLocalizedMessage());
            return -1;
        }
    }

    /**
     * Returns true when the stored certificate's subject contains "cn=" + cn, in any case. The match is a substring, so
     * "cn=host" also matches "cn=hostname". Returns false on any error.
     */
    public static boolean checkCert(String cn) {
        try {
            // Opens the JKS keystore written by generateSelfSignedCert with the same store
            // password and alias, so the two methods must stay in step.
            KeyStore ks = KeyStore.getInstance("JKS");
            char[] kspwd = "hsycopass".toCharArray();
            ks.load(new FileInputStream("raldabex.keys"),kspwd);
            X509Certificate cert = (X509Certificate) ks.getCertificate("raldabex");
            String dn = cert.getSubjectDN().toString().toLowerCase();
            if (dn.indexOf("cn=" + cn.toLowerCase()) >= 0) return true;
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    /**
     * Returns the next sunrise after now in epoch milliseconds, optionally shifted by
     * Configuration.SunriseOffsetMinutes, or 0 when any step throws. The date and the sunrise time
     * are both handled in UTC with the configured longitude and latitude.
     */
    public static long getNextSunrise(long now, boolean withoffset) {
        try {
            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT+0"));
            cal.setTimeInMillis(now);
            int y = cal.get(Calendar.YEAR);
            int m = cal.get(Calendar.MONTH) + 1;
            int d = cal.get(Calendar.DAY_OF_MONTH);
            // SunTimes gives the UTC time of day for that UTC date; it is combined with the same
            // date in cal.
            Time sun = SunTimes.getSunriseTimeUTC(y, m, d, Configuration.Longitude, Configuration.Latitude, 96.0);
            cal.set(Calendar.HOUR_OF_DAY,sun.getHour());
            cal.set(Calendar.MINUTE,sun.getMinute());
            cal.set(Calendar.SECOND,sun.getSecond());
            // Clearing milliseconds makes the comparison with now and both returned values
            // whole-second times.
            cal.clear(Calendar.MILLISECOND);
            long sunrise = cal.getTimeInMillis();
            // If today's sunrise is still ahead it is returned; otherwise tomorrow's is computed.
            // With now at 18:00 UTC and sunrise at 05:30, today's has passed and the next day's
            // value is used.
            if (sunrise > now) {
                // The offset is in minutes; for example, 15 adds 900,000 ms and a negative value
                // moves the result earlier. The offset is applied only after choosing the day.
                if (withoffset) return sunrise + (Configuration.SunriseOffsetMinutes * 60000);
                else return sunrise;
            }
            // Adding a day through Calendar handles month and year rollover, e.g. 31 December
            // becomes 1 January of the next year.
            cal.add(Calendar.DAY_OF_MONTH,1);
            y = cal.get(Calendar.YEAR);
            m = cal.get(Calendar.MONTH) + 1;
            d = cal.get(Calendar.DAY_OF_MONTH);
            sun = SunTimes.getSunriseTimeUTC(y, m, d, Configuration.Longitude, Configuration.Latitude, 96.0);
            cal.set(Calendar.HOUR_OF_DAY,sun.getHour());
            cal.set(Calendar.MINUTE,sun.getMinute());
            cal.set(Calendar.SECOND,sun.getSecond());
            if (withoffset) return cal.getTimeInMillis() + (Configuration.SunriseOffsetMinutes * 60000);
            else return cal.getTimeInMillis();
        } catch (Exception e) {
            return 0L;
        }
    }

    /**
     * Same calculation as getNextSunrise but for sunset, with Configuration.SunsetOffsetMinutes as
     * the shift.
     */
    public static long getNextSunset(long now, boolean withoffset) {
        try {
            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT+0"));
            cal.setTimeInMillis(now);
            int y = cal.get(Calendar.YEAR);
            int m = cal.get(Calendar.MONTH) + 1;
            int d = cal.get(Calendar.DAY_OF_MONTH);
            Time sun = SunTimes.getSunsetTimeUTC(y, m, d, Configuration.Longitude, Configuration.Latitude, 96.0);
            cal.set(Calendar.HOUR_OF_DAY,sun.getHour());
            cal.set(Calendar.MINUTE,sun.getMinute());
            cal.set(Calendar.SECOND,sun.getSecond());
            cal.clear(Calendar.MILLISECOND);
            long sunset = cal.getTimeInMillis();
            if (sunset > now) {
                if (withoffset) return sunset + (Configuration.SunsetOffsetMinutes * 60000);
                else return sunset;
            }
            cal.add(Calendar.DAY_OF_MONTH,1);
            y = cal.get(Calendar.YEAR);
            m = cal.get(Calendar.MONTH) + 1;
            d = cal.get(Calendar.DAY_OF_MONTH);
            sun = SunTimes.getSunsetTimeUTC(y, m, d, Configuration.Longitude, Configuration.Latitude, 96.0);
            cal.set(Calendar.HOUR_OF_DAY,sun.getHour());
            cal.set(Calendar.MINUTE,sun.getMinute());
            cal.set(Calendar.SECOND,sun.getSecond());
            if (withoffset) return cal.getTimeInMillis() + (Configuration.SunsetOffsetMinutes * 60000);
            else return cal.getTimeInMillis();
        } catch (Exception e) {
            return 0L;
        }
    }

    /**
     * Converts systemtopo.txt into a JSON object with keys location, groups, aux, scene, temp,
     * devices and security, each an object or null. A syntax error logs its line number and
     * returns null; an unreadable file gives every key null. Lines are either the newer "key : a ;
     * b" form or the older "key a;b" form, detected per line.
     */
    public static StringBuffer topoParser() throws Exception {
        File theFile = new File("systemtopo.txt");

        // Index 0 collects old-format lines that appear before any section header; it is never
        // written into the result.
        StringBuffer[] out = new StringBuffer[8]; // 7 active sections
        StringBuffer topo = new StringBuffer();
        int line = 1;
        int state = 0; // 0:beforesection 1:location 2:groups 3:aux 4:scene 5:temperature 6:device 7:security
        boolean[] sections = new boolean[8];
        // In the old format an item name must start with its section's letter, e.g. groups "g1 …"
        // and devices "d12 …"; the empty entries impose no prefix.
        String[] startsswith = {"","","g","a","s","t","d",""}; // required item name prefix per section (old format)
        
        for (int i=0; i < out.length; i++) out[i] = new StringBuffer();
        
        if (theFile.canRead()) {
            String fl;
            BufferedReader fis = new BufferedReader(new FileReader(theFile));
            while ((fl = fis.readLine()) != null) {
                String l = fl.trim();
                // Lines of two characters or fewer are skipped and cannot be headers; the line
                // counter still advances for them.
                if (l.length() > 2) {
                    // SECTION HEADER
                    if (l.startsWith("(") && l.endsWith(")")) {
                        // The keyword may appear anywhere after the opening parenthesis, and the
                        // first match in this order wins, so "(temperature)" selects the temp
                        // section.
                        if (l.indexOf("location") > 0) state = 1;
                        else if (l.indexOf("groups") > 0) state = 2;
                        else if (l.indexOf("aux") > 0) state = 3;
                        else if (l.indexOf("scene") > 0) state = 4;
                        else if (l.indexOf("temp") > 0) state = 5;
                        else if (l.indexOf("devices") > 0) state = 6;
                        else if (l.indexOf("security") > 0) state = 7;
                        else {
                            raldabex.errorLog("systemtopo.txt Parser: Syntax Error - wrong section header format, line: " + line);
                            return null;
                        }
                        // Each section may appear only once in the file.
                        if (sections[state]) {
                        	raldabex.errorLog("systemtopo.txt Parser: Syntax Error - duplicate section name, line: " + line);
                        	return null;
                        }
                        sections[state] = true;
                    // COMMENT
                    } else if (!l.startsWith("#")) {
                        try {
                            // The detector decides per line, so old and new lines can be mixed
                            // within one section.
                            if (topoNewFormatDetector(l)) {
                                int snew = l.indexOf(':');
                                String left = l.substring(0,snew).trim().toLowerCase();
                                String right = l.substring(snew+1);
                                if ((left.length() < 1) || (right.length() < 1)) {
                                    raldabex.errorLog("systemtopo.txt Parser: Syntax Error, line: " + line);
                                    return null;
                                }
                                // Fields are split on ';' and trimmed later, so " LIGHT ; DIMMER ;
                                // Hall" gives three fields.
                                String[] sa = right.split(";");
                                // Entries of a section are comma-separated and each opens with a
                                // quote; the section braces are added when the result is
                                // assembled.
                                if (out[state].length() > 0) out[state].append(',');
                                out[state].append('"');
                                switch (state) {
                                case 1: // LOCATION SECTION
                                    // Location keys are lowercased and the values copied as a
                                    // list: "Living : g1 ; d12" becomes "living":["g1","d12"].
                                    out[state].append(left);
                                    out[state].append("\":[");
                                    for (int i=0; i < sa.length; i++) {
                                        if (i > 0) out[state].append(',');
                                        out[state].append('"');
                                        out[state].append(sa[i].trim());
                                        out[state].append('"');
                                    }
                                    out[state].append(']');
                                    break;
                                case 2: // GROUPS SECTION
                                case 3: // AUX SECTION
                                    // Group and aux lines need a numeric id of at least 1 and two
                                    // to four fields: function ; type [; NOCLICK] [; description].
                                    // A non-numeric id throws and is reported as a syntax error.
                                    int id = Integer.parseInt(left);
                                    if ((id < 1) || (sa.length < 2) || (sa.length > 4)) {
                                        raldabex.errorLog("systemtopo.txt Parser: Syntax Error, line: " + line);
                                        return null;
                                    }
                                    String functionField = sa[0].trim().toUpperCase();
                                    String typeField = sa[1].trim().toUpperCase();
                                    String OptionsField;
                                    // NOCLICK is recognised only in the third field, in any case.
                                    if ((sa.length > 2) && sa[2].trim().equalsIgnoreCase("NOCLICK")) OptionsField = "NOCLICK";
                                    else OptionsField = null;
                                    String descriptionField;
                                    // With four fields the fourth is the description and the third
                                    // is used only when it is NOCLICK; with three, the third is
                                    // the description unless it is NOCLICK. "3 : light ; dimmer ;
                                    // Hall" gives "g3":["LIGHT","Hall","","DIMMER"].
                                    if (sa.length == 4) descriptionField = sa[3].trim();
                                    else if ((sa.length == 3) && (OptionsField == null)) descriptionField = sa[2].trim();
                                    else descriptionField = "";
                                    out[state].append(state == 2 ? 'g' : 'a');
                                    out[state].append(id);
                                    out[state].append("\":[\"");
                                    out[state].append(functionField);
                                    out[state].append("\",\"");
                                    out[state].append(descriptionField);
                                    out[state].append("\",\"");
                                    out[state].append("\",\"");
                                    out[state].append(typeField);
                                    out[state].append('"');
                                    if (OptionsField != null) {
                                        out[state].append(",\"");
                                        out[state].append(OptionsField);
                                        out[state].append('"');
                                    }
                                    out[state].append(']');
                                    break;
                                case 4: // SCENE SECTION
                                    // Scene keys need at least four characters and one to three
                                    // fields: type [; NOCLICK] [; description].
                                    if ((left.length() < 4) || (sa.length < 1) || (sa.length > 3)) {
                                        raldabex.errorLog("systemtopo.txt Parser: Syntax Error, line: " + line);
                                        return null;
                                    }
                                    typeField = sa[0].trim().toUpperCase();
                                    if ((sa.length > 1) && sa[1].trim().equalsIgnoreCase("NOCLICK")) OptionsField = "NOCLICK";
                                    else OptionsField = null;
                                    if (sa.length == 3) descriptionField = sa[2].trim();
                                    else if ((sa.length == 2) && (OptionsField == null)) descriptionField = sa[1].trim();
                                    else descriptionField = "";
                                    out[state].append('s');
                                    out[state].append(left);
                                    out[state].append("\":[\"");
                                    // The key's last two characters are a number and the rest a
                                    // prefix: key "1205" gives
                                    // "s1205":["12","5",description,type]; a non-numeric ending
                                    // throws and becomes a syntax error.
                                    out[state].append(left.substring(0,left.length()-2));
                                    out[state].append("\",\"");
                                    out[state].append(Integer.parseInt(left.substring(left.length()-2)));
                                    out[state].append("\",\"");
                                    out[state].append(descriptionField);
                                    out[state].append("\",\"");
                                    out[state].append(typeField);
                                    out[state].append('"');
                                    if (OptionsField != null) {
                                        out[state].append(",\"");
                                        out[state].append(OptionsField);
                                        out[state].append('"');
                                    }
                                    out[state].append(']');
                                    break;
                                // Temperature zones use "id : name", as generated below:
                                // "201 : Living" gives "t201":["Living"].
                                case 5: // TEMPERATURE SECTION
                                    // Any field after the first is ignored, and the id loses
                                    // leading zeros through parseInt, so "0201" also gives "t201".
                                    out[state].append('t');
                                    out[state].append(Integer.parseInt(left));
                                    out[state].append("\":[\"");
                                    out[state].append(sa[0].trim());
                                    out[state].append("\"]");
                                    break;
                                case 6: // DEVICE SECTION
                                    // Device lines need an id of at least 1 and two to five
                                    // fields: function ; type, then an optional image, NOCLICK and
                                    // description.
                                    id = Integer.parseInt(left);
                                    if ((id < 1) || (sa.length < 2) || (sa.length > 5)) {
                                        raldabex.errorLog("systemtopo.txt Parser: Syntax Error, line: " + line);
                                        return null;
                                    }
                                    functionField = sa[0].trim().toUpperCase();
                                    typeField = sa[1].trim().toUpperCase();
                                    // NOCLICK counts when it is the last or second-to-last field;
                                    // on a two-field line the second-to-last field is the function
                                    // itself.
                                    if (sa[sa.length-1].trim().equalsIgnoreCase("NOCLICK") || sa[sa.length-2].trim().equalsIgnoreCase("NOCLICK")) OptionsField = "NOCLICK";
                                    else OptionsField = null;
                                    String imageField;
                                    if (sa.length >= 3) {
                                        String s = sa[2].trim().toLowerCase();
                                        // The third field is an image only when it starts with
                                        // "cam:" or ends with ".jpg" or ".png"; the test ignores
                                        // case but the value keeps its original case.
                                        if (s.startsWith("cam:") || s.endsWith(".jpg") || s.endsWith(".png")) imageField = sa[2].trim();
                                        else imageField = null;
                                    } else {
                                        imageField = null;
                                    }
                                    // With three fields the third is the description unless it was
                                    // taken as image or NOCLICK; with four, the fourth is used
                                    // when at most one of image and NOCLICK is present; with five,
                                    // the fifth. "12 : light ; light ; bulb.png ; Lamp" gives
                                    // "d12":["LIGHT","Lamp","","LIGHT","bulb.png"].
                                    if ((sa.length == 3) && (OptionsField == null) && (imageField == null)) descriptionField = sa[2].trim();
                                    else if ((sa.length == 4) && ((OptionsField == null) || (imageField == null))) descriptionField = sa[3].trim();
                                    else if (sa.length == 5) descriptionField = sa[4].trim();
                                    else descriptionField = "";
                                    out[state].append('d');
                                    out[state].append(id);
                                    out[state].append("\":[\"");
                                    out[state].append(functionField);
                                    out[state].append("\",\"");
                                    out[state].append(descriptionField);
                                    out[state].append("\",\"");
                                    out[state].append("\",\"");
                                    out[state].append(typeField);
                                    out[state].append('"');
                                    if (imageField != null) {
                                        out[state].append(",\"");
                                        out[state].append(imageField);
                                        out[state].append('"');
                                    }
                                    if (OptionsField != null) {
                                        // Without an image, an empty string fills the image slot
                                        // so NOCLICK always sits in the sixth array position.
                                        if (imageField == null) out[state].append(",\"\"");
                                        out[state].append(",\"");
                                        out[state].append(OptionsField);
                                        out[state].append('"');
                                    }
                                    out[state].append(']');
                                    break;
                                case 7: // SECURITY SECTION
                                    // Security keys need at least two characters and exactly one
                                    // field.
                                    if ((left.length() < 2) || (sa.length != 1)) {
                                        raldabex.errorLog("systemtopo.txt Parser: Syntax Error, line: " + line);
                                        return null;
                                    }
                                    out[state].append(left);
                                    out[state].append("\":[\"");
                                    out[state].append(sa[0].trim());
                                    out[state].append('"');
                                    out[state].append(']');
                                    break;
                                // Reached for state 0, so a new-format line before any section
                                // header is a syntax error.
                                default:
                                    raldabex.errorLog("systemtopo.txt Parser: Syntax Error, line: " + line);
                                    return null;
                                }
                            } else {
                                // The old format splits at the first space; a line without one
                                // makes substring throw, which the catch reports as a syntax
                                // error. All fields are copied as a list without checks: "g1
                                // LIGHT;Hall" gives "g1":["LIGHT","Hall"].
                                int sold = l.indexOf(' ');
                                String left = l.substring(0,sold).trim().toLowerCase();
                                String right = l.substring(sold+1).trim();
                                if ((left.length() < 1) || (right.length() < 1)) {
                                    raldabex.errorLog("systemtopo.txt Parser: Syntax Error, line: " + line);
                                    return null;
                                }
                                if ((startsswith[state].length() > 0) && !left.startsWith(startsswith[state])) {
                                    raldabex.errorLog("systemtopo.txt Parser: Syntax Error - wrong name, line: " + line);
                                    return null;
                                }
                                String[] sa = right.split(";");
                                if (out[state].length() > 0) out[state].append(',');
                                out[state].append('"');
                                out[state].append(left);
                                out[state].append("\":[");
                                for (int i=0; i < sa.length; i++) {
                                    if (i > 0) out[state].append(',');
                                    out[state].append('"');
                                    out[state].append(sa[i].trim());
                                    out[state].append('"');
                                }
                                out[state].append(']');
                            }
                        } catch (Exception e) {
                            raldabex.errorLog("systemtopo.txt Parser: Syntax Error, line: " + line);
                            return null;
                        }
                    }
                }
                line++;
            }
            fis.close();
            // When the file has no temperature entries, zones are generated from the configuration
            // with empty names: controller index i gets "t" + i × 100 and each of its zones "t" +
            // (i × 100 + zone). Index 2 with zones 1 and 3 gives t200, t201 and t203.
            if (out[5].length() == 0) {
                // Build temperature zones information (empty names)
                for (int i=0; i < Configuration.myhomeTempZones.size(); i++) {
                    Vector<Integer> vz = Configuration.myhomeTempZones.elementAt(i);
                    if (vz.size() > 0) {
                        int cuid = i * 100;
                        if (out[5].length() > 0) out[5].append(',');
                        out[5].append("\"t");
                        out[5].append(cuid);
                        out[5].append("\":[\"\"]");
                        for (int z=0; z < vz.size(); z++) {
                            int zid = cuid + vz.elementAt(z);
                            if (out[5].length() > 0) out[5].append(',');
                            out[5].append("\"t");
                            out[5].append(zid);
                            out[5].append("\":[\"\"]");
                        }
                    }
                }
            }
        }
        // Sections are always emitted in this fixed order; security is last, so it carries no
        // trailing comma.
        topo.append("{\"hsycotopology\":{");
        if (out[1].length() > 0) {
            topo.append("\"location\":{");
            topo.append(out[1]);
            topo.append("},");
        } else {
            topo.append("\"location\":null,");
        }
        if (out[2].length() > 0) {
            topo.append("\"groups\":{");
            topo.append(out[2]);
            topo.append("},");
        } else {
            topo.append("\"groups\":null,");
        }
        if (out[3].length() > 0) {
            topo.append("\"aux\":{");
            topo.append(out[3]);
            topo.append("},");
        } else {
            topo.append("\"aux\":null,");
        }
        if (out[4].length() > 0) {
            topo.append("\"scene\":{");
            topo.append(out[4]);
            topo.append("},");
        } else {
            topo.append("\"scene\":null,");
        }
        if (out[5].length() > 0) {
            topo.append("\"temp\":{");
            topo.append(out[5]);
            topo.append("},");
        } else {
            topo.append("\"temp\":null,");
        }
        if (out[6].length() > 0) {
            topo.append("\"devices\":{");
            topo.append(out[6]);
            topo.append("},");
        } else {
            topo.append("\"devices\":null,");
        }
        if (out[7].length() > 0) {
            topo.append("\"security\":{");
            topo.append(out[7]);
            topo.append("}");
        } else {
            topo.append("\"security\":null");
        }
        topo.append("}}");
        return topo;
    }

    /**
     * Adds automatically detected devices that systemtopo.txt does not yet list, then rewrites the
     * file. Light devices (function 1) become LIGHT;DIMMER when their state value is above 1,
     * otherwise LIGHT;LIGHT; function 2 becomes AUTOM;VSHUT; other functions are skipped. Returns
     * false on a malformed device line or I/O error, true otherwise, whether or not anything
     * changed.
     */
    public static boolean topoUpdate() {
        File topoFile = new File("systemtopo.txt");
        Vector<String> topoLines = new Vector<String>();
        HashSet<Integer> devicesFiled = new HashSet<Integer>();
        Vector<String> devicesAdd = new Vector<String>();
        int line = 1;
        int state = 0; // 0:beforesection 6:device
        boolean devicesSection = false;
        try {
            if (topoFile.canRead()) {
                String fl;
                BufferedReader fis = new BufferedReader(new FileReader(topoFile));
                while ((fl = fis.readLine()) != null) {
                    String l = fl.trim();
                    // Every trimmed line is kept so the file can be written back in full; the
                    // rewrite therefore drops leading and trailing whitespace from each line.
                    topoLines.add(l);
                    if (l.length() > 2) {
                        // SECTION HEADER
                        if (l.startsWith("(") && l.endsWith(")")) {
                            // Only the devices header matters here; any other header ends device
                            // collection.
                            if (l.indexOf("devices") > 0) {
                                state = 6;
                                devicesSection = true;
                            } else state = 0;
                        // COMMENT
                        } else if (!l.startsWith("#")) {
                            if (state == 6) {
                                int id;
                                String right;
                                if (topoNewFormatDetector(l)) {
                                    int snew = l.indexOf(':');
                                    id = Integer.parseInt(l.substring(0,snew).trim().toLowerCase());
                                    right = l.substring(snew+1);
                                } else {
                                    int sold = l.indexOf(' ');
                                    // An old-format device name starts with a prefix letter, so
                                    // the id starts at the second character: "d12 LIGHT;LIGHT"
                                    // gives 12.
                                    id = Integer.parseInt(l.substring(1,sold).trim().toLowerCase());
                                    right = l.substring(sold+1);
                                }
                                if ((id < 0) || (right.length() < 1)) {
                                    raldabex.errorLog("systemtopo.txt Parser: Syntax Error, line: " + line);
                                    return false;
                                }
                                // Ids already in the file are remembered so detected devices are
                                // never added twice.
                                devicesFiled.add(id);
                            }
                        }
                    }
                    line++;
                }
                fis.close();
            }
            int[] list = SystemState.deviceListDetected();
            if (list != null) {
                for (int i=0; i < list.length; i++) {
                    int d = list[i];
                    int function = SystemState.deviceFunctionGet(d);
                    if ((function != -1) && !devicesFiled.contains(d)) {
                        if (function == 1) {
                            // For example, detected device 14 with function 1 and a state value
                            // above 1 is added as "14 : LIGHT ; DIMMER".
                            if (SystemState.deviceGet(d) > 1) devicesAdd.add("" + d + " : LIGHT ; DIMMER");
                            else devicesAdd.add("" + d + " : LIGHT ; LIGHT");
                        } else if (function == 2) {
                            devicesAdd.add("" + d + " : AUTOM ; VSHUT");
                        }
                    }
                }
            }
            if (devicesAdd.size() > 0) {
                // With no devices section, an empty line and a header are appended so the new
                // entries have a place to go; this also creates the file when none was readable.
                if (!devicesSection) {
                    topoLines.add("");
                    topoLines.add("(devices)");
                }
                BufferedWriter fo = new BufferedWriter(new FileWriter(topoFile));
                raldabex.messageLog("ALERT: systemtopo.txt file changed");
                for (int i=0; i < topoLines.size(); i++) {
                    String l = topoLines.elementAt(i);
                    fo.write(l);
                    fo.newLine();
                    // New entries are inserted directly after the line exactly equal to
                    // "(devices)", ahead of the existing device lines.
                    if (l.equals("(devices)")) {
                        for (int j=0; j < devicesAdd.size(); j++) {
                            fo.write(devicesAdd.elementAt(j));
                            fo.newLine();
                        }
                    }
                }
                fo.close();
                return true;
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Returns true when a ':' appears before the first space-run ends, i.e. before the first
     * non-space character that follows a space. "12 : LIGHT" and "12:LIGHT" are new format; "g1
     * LIGHT;a:b" and a line with neither space nor colon are old format.
     */
    private static boolean topoNewFormatDetector(String line) {
        // Single space is currently used only in the old format
        int state = 0;
        // 0: before space
        // 1: after space
        for (int i=0; i < line.length(); i++) {
            int ch = line.charAt(i);
            switch (state) {
            case 0: // before space
                if (ch == ':') return true;
                if (ch == ' ') state = 1;
                break;
            case 1: // after space
                if (ch == ':') return true;
                if (ch != ' ') return false;
                break;
            }
        }
        return false;
    }
    
    /**
     * Expands a page file into bytes. Non-.hsm files are expanded whole by macroParser; .hsm files
     * are scanned byte by byte, copying text and tags, expanding each parenthesised macro, and
     * dropping comment lines. "#…" macros are page commands that change settings; page, menu and
     * popup definitions are held back and expanded when the next ordinary macro or include
     * arrives, so settings made in between apply to them. Returns null on a syntax error, and
     * also, when metadataonly is set, as soon as skin, language and size have all been seen.
     */
    public static byte[] pageParser(RaldabexFile hf, String path, boolean metadataonly, boolean cachemanifest) throws Exception {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        OutputStreamWriter out = new OutputStreamWriter(bout);
        
        String filePathName = path + "/" + hf.getName();

        // At most one pending popup and one pending page definition are held, each with its line
        // number for error messages.
        String popupBuffer = null;
        int popupLine = 0;
        String pageBuffer = null;
        int pageLine = 0;
        // Name of the most recent page or menu definition, waiting for a "#location" command to
        // attach locations to it.
        String pageNameLocations = null;
        Hashtable<String, Vector<String>> pageLocations = new Hashtable<String, Vector<String>>();

        // Per-page text properties, loaded lazily from the skin's text file the first time a
        // command needs them and then passed to every macro expansion.
        Properties ptxt = null;
        CharArrayWriter macro = null;
        boolean skinMeta = false;
        boolean languageMeta = false;
        boolean sizeMeta = false;
        
        int line = 1;
        // State 0 copies text, 1 is inside an HTML tag, 2 collects a macro, 3 drops a comment up
        // to the end of the line.
        int state = 0; // 0:text 1:tag 2:macro 3:comment
        int nestingLevel = 0;
        // -1 at the start of the file, 0 after any ordinary character, or the last line-break
        // character seen; a '#' starts a comment only when this is not 0, so it must be the very
        // first character of a line.
        int linebreak = -1;
        
        if (!hf.getFile().getName().toLowerCase().endsWith("hsm")) {
            // Parse HSC File (Macro Expansion)
            char[] o = macroParser(hf, ptxt, path, cachemanifest);
            if (o != null) {
                out.write(o);
                out.flush();
                return bout.toByteArray();
            }
            raldabex.errorLog("Page Parser [" + filePathName + "]: Syntax Error, line: " + line);
            return null;
        }
        
        // Read Page File => Buffer
        byte[] theData = hf.getBytes();
        
        for (int i=0; i < theData.length; i++) {
            int c = theData[i];
            switch (c) {
            case 40: // (
                linebreak = 0;
                // '(' in text opens a macro, inside a tag it is copied literally, and inside a
                // macro it raises the nesting depth so inner parentheses stay part of the macro.
                if (state == 0) {
                    // EnterMacroState
                    macro = new CharArrayWriter();
                    nestingLevel = 0;
                    state = 2;
                    break;
                }
                if (state == 1) {
                    out.write(c);
                    break;
                }
                if (state == 2) {
                    nestingLevel++;
                    macro.write(c);
                }
                break;
            case 41: // )
                linebreak = 0;
                if (state == 0) {
                    raldabex.errorLog("Page Parser [" + filePathName + "]: Syntax Error, line: " + line);
                    return null;
                }
                if (state == 1) {
                    out.write(c);
                    break;
                }
                if (state == 2) {
                    // Only the ')' that balances the opening '(' ends the macro; inner ones are
                    // kept, so "(btn (a;b))" yields the macro text "btn (a;b)".
                    if (nestingLevel > 0) {
                        nestingLevel--;
                        macro.write(c);
                        break;
                    }
                    // ExitMacroState
                    String s = macro.toString();
                    if (s.startsWith("#")) {
                        // PAGE COMMANDS parsing
                        if (s.startsWith("#skin ")) {
                            if (s.length() <= 6) {
                                raldabex.errorLog("Page Parser [" + filePathName + "]: Syntax Error, line: " + line);
                                return null;
                            }
                            // Skin and language are stored per path in SystemState; the early null
                            // return happens when this command completes the set of three metadata
                            // commands in metadataonly mode.
                            SystemState.setSkin(path, s.substring(6).trim());
                            if (languageMeta && sizeMeta) return null;
                            if (metadataonly) skinMeta = true;
                        } else if (s.startsWith("#language ")) {
                            if (s.length() <= 10) {
                                raldabex.errorLog("Page Parser [" + filePathName + "]: Syntax Error, line: " + line);
                                return null;
                            }
                            SystemState.setLanguage(path, s.substring(10).trim());
                            if (skinMeta && sizeMeta) return null;
                            if (metadataonly) languageMeta = true;
                        } else if (s.startsWith("#include ")) {
                            if (s.length() <= 9) {
                                raldabex.errorLog("Page Parser [" + filePathName + "]: Syntax Error, line: " + line);
                                return null;
                            }
                            // Before loading the include file, uncompleted buffers must be flushed
                            // First POPUP then PAGE are flushed in this case
                            if (popupBuffer != null) {
                                char[] o = macroParser(popupBuffer, hf, ptxt, path, cachemanifest);
                                if (o == null) {
                                    raldabex.errorLog("Page Parser [" + filePathName + "]: Syntax Error, line: " + popupLine);
                                    return null;
                                }
                            	out.write(o);
                            	state = 0;
                            	popupBuffer = null;
                            	popupLine = 0;
                            }
                            if (pageBuffer != null) {
                                char[] o = macroParser(pageBuffer, hf, ptxt, path, cachemanifest);
                                if (o == null) {
                                    raldabex.errorLog("Page Parser [" + filePathName + "]: Syntax Error, line: " + pageLine);
                                    return null;
                                }
                            	out.write(o);
                            	state = 0;
                            	pageBuffer = null;
                            	pageLine = 0;
                            }
                            // Load and parse include file
                            RaldabexFile f = new RaldabexFile(hf.getFile().getParentFile(), s.substring(9).trim() + ".hsm");
                            byte[] include = pageParser(f, path, false, cachemanifest);
                            if (include == null) {
                                raldabex.errorLog("Page Parser [" + filePathName + "]: File Error, line: " + line);
                                return null;
                            }
                            // Dump include file
                            out.flush();
                            bout.write(include);
                        } else if (s.startsWith("#size ")) {
                            try {
                                int width = 0;
                                int height = 0;
                                // Two numbers give pixels: "#size 320x480" is 320 by 480.
                                // Otherwise a grid form such as "#size R4C3" gives width 2 + 106 ×
                                // 3 = 320 and height 26 + 45 × 4 = 206, or 15 + 45 × 4 = 195 while
                                // a popup definition is pending.
                                String[] sa = s.substring(6).trim().split("[ ,;xX]+");
                                if (sa.length == 2) {
                                    width = Integer.parseInt(sa[0]);
                                    height = Integer.parseInt(sa[1]);
                                } else {
                                    String size = s.trim().toUpperCase();
                                    int rindex = size.indexOf('R');
                                    int cindex = size.indexOf('C');
                                    width = 2 + 106 * Integer.parseInt(size.substring(cindex+1).trim());
                                         
                                    if (popupBuffer != null)
                                        height = 15 + 45 * Integer.parseInt(size.substring(rindex+1,cindex).trim());
                                    else
                                        height = 26 + 45 * Integer.parseInt(size.substring(rindex+1,cindex).trim());
                                    
                                }
                                // The skin's text file supplies the base properties; the command's
                                // own values set afterwards override them.
                                if (ptxt == null) {
                                    String skin = SystemState.getSkin(path);
                                    ptxt = new Properties();
                                    RaldabexFile txtFile = new RaldabexFile("www", skin + "/text_" + SystemState.getLanguage(path) + ".txt");
                                    ptxt.load(new ByteArrayInputStream(txtFile.getBytes()));
                                    ptxt.setProperty("scale:parameters", "initial-scale=1.0; maximum-scale=1.0; minimum-scale=1.0;");
                                    if (cachemanifest) {
                                        ptxt.put("htmlmanifest", " manifest=\"/" + path + "/" + skin + ".raldabex.manifest\"");
                                    }
                                }
                                if ((width <= 0) || (height <= 0)) {
                                    raldabex.errorLog("Page Parser [" + filePathName + "]: Syntax Error, line: " + line);
                                    return null;
                                }
                                ptxt.setProperty("size:width", Integer.toString(width));
                                ptxt.setProperty("size:height", Integer.toString(height));
                                int[] sz = new int[] {width,height};
                                // The size is also stored per path in SystemState, where
                                // macroParser reads it when it has to build its own properties.
                                SystemState.setSize(path, sz);
                                if (skinMeta && languageMeta) return null;
                                if (metadataonly) sizeMeta = true;
                            } catch (Exception e) {
                                raldabex.errorLog("Page Parser [" + filePathName + "]: Syntax Error, line: " + line);
                                return null;
                            }
                        } else if (s.startsWith("#camerasize ")) {
                            try {
                                // Both numbers are required; a missing second value throws and is
                                // reported as a syntax error.
                                String[] sa = s.substring(12).trim().split("[ ,;xX]+");
                                int width = Integer.parseInt(sa[0]);
                                int height = Integer.parseInt(sa[1]);
                                if (ptxt == null) {
                                    String skin = SystemState.getSkin(path);
                                    ptxt = new Properties();
                                    RaldabexFile txtFile = new RaldabexFile("www", skin + "/text_" + SystemState.getLanguage(path) + ".txt");
                                    ptxt.load(new ByteArrayInputStream(txtFile.getBytes()));
                                    ptxt.setProperty("scale:parameters", "initial-scale=1.0; maximum-scale=1.0; minimum-scale=1.0;");
                                    if (cachemanifest) {
                                        ptxt.put("htmlmanifest", " manifest=\"/" + path + "/" + skin + ".raldabex.manifest\"");
                                    }
                                }
                                ptxt.setProperty("camerasize:width", Integer.toString(width));
                                ptxt.setProperty("camerasize:height", Integer.toString(height));
                            } catch (Exception e) {
                                raldabex.errorLog("Page Parser [" + filePathName + "]: Syntax Error, line: " + line);
                                return null;
                            }
                        } else if (s.startsWith("#deviceimage ")) {
                            try {
                                if (s.length() > 13) {
                                    String value = s.substring(13).trim();
                                    // Only "disable" or "off" has an effect; any other value, and
                                    // any error, is silently ignored.
                                    if (value.equalsIgnoreCase("disable") || value.equalsIgnoreCase("off")) {
                                        if (ptxt == null) {
                                            String skin = SystemState.getSkin(path);
                                            ptxt = new Properties();
                                            RaldabexFile txtFile = new RaldabexFile("www", skin + "/text_" + SystemState.getLanguage(path) + ".txt");
                                            ptxt.load(new ByteArrayInputStream(txtFile.getBytes()));
                                            ptxt.setProperty("scale:parameters", "initial-scale=1.0; maximum-scale=1.0; minimum-scale=1.0;");
                                            if (cachemanifest) {
                                                ptxt.put("htmlmanifest", " manifest=\"/" + path + "/" + skin + ".raldabex.manifest\"");
                                            }
                                        }
                                        ptxt.setProperty("deviceimage:disable", "1");
                                    }
                                }
                            } catch (Exception e) {}
                        } else if (s.startsWith("#cameralist ")) {
                            try {
                                String param = s.substring(s.indexOf(' ') + 1).trim();
                                if (ptxt == null) {
                                    String skin = SystemState.getSkin(path);
                                    ptxt = new Properties();
                                    RaldabexFile txtFile = new RaldabexFile("www", skin + "/text_" + SystemState.getLanguage(path) + ".txt");
                                    ptxt.load(new ByteArrayInputStream(txtFile.getBytes()));
                                    ptxt.setProperty("scale:parameters", "initial-scale=1.0; maximum-scale=1.0; minimum-scale=1.0;");
                                    if (cachemanifest) {
                                        ptxt.put("htmlmanifest", " manifest=\"/" + path + "/" + skin + ".raldabex.manifest\"");
                                    }
                                }
                                ptxt.setProperty("camera:list", param);
                            } catch (Exception e) {
                                raldabex.errorLog("Page Parser [" + filePathName + "]: Syntax Error, line: " + line);
                                return null;
                            }
                        } else if (s.startsWith("#cameraoverlay ")) {
                            try {
                                String param = s.substring(s.indexOf(' ') + 1).trim();
                                if (ptxt == null) {
                                    String skin = SystemState.getSkin(path);
                                    ptxt = new Properties();
                                    RaldabexFile txtFile = new RaldabexFile("www", skin + "/text_" + SystemState.getLanguage(path) + ".txt");
                                    ptxt.load(new ByteArrayInputStream(txtFile.getBytes()));
                                    ptxt.setProperty("scale:parameters", "initial-scale=1.0; maximum-scale=1.0; minimum-scale=1.0;");
                                    if (cachemanifest) {
                                        ptxt.put("htmlmanifest", " manifest=\"/" + path + "/" + skin + ".raldabex.manifest\"");
                                    }
                                }
                                ptxt.setProperty("camera:overlay", param);
                            } catch (Exception e) {
                                raldabex.errorLog("Page Parser [" + filePathName + "]: Syntax Error, line: " + line);
                                return null;
                            }
                        } else if (s.startsWith("#cameragridlist ")) {
                            try {
                                String param = s.substring(s.indexOf(' ') + 1).trim();
                                if (ptxt == null) {
                                    String skin = SystemState.getSkin(path);
                                    ptxt = new Properties();
                                    RaldabexFile txtFile = new RaldabexFile("www", skin + "/text_" + SystemState.getLanguage(path) + ".txt");
                                    ptxt.load(new ByteArrayInputStream(txtFile.getBytes()));
                                    ptxt.setProperty("scale:parameters", "initial-scale=1.0; maximum-scale=1.0; minimum-scale=1.0;");
                                    if (cachemanifest) {
                                        ptxt.put("htmlmanifest", " manifest=\"/" + path + "/" + skin + ".raldabex.manifest\"");
                                    }
                                }
                                ptxt.setProperty("camera:gridlist", param);
                            } catch (Exception e) {
                                raldabex.errorLog("Page Parser [" + filePathName + "]: Syntax Error, line: " + line);
                                return null;
                            }
                        } else if (s.startsWith("#kiosk")) {
                            try {
                                // Without an argument the mode is "nolock"; otherwise the
                                // lowercased rest of the macro is used. The prefix test also
                                // matches longer words that begin with "#kiosk".
                                String param = (s.trim().length() > 6) ? s.substring(6).trim().toLowerCase() : "nolock";
                                if (ptxt == null) {
                                    String skin = SystemState.getSkin(path);
                                    ptxt = new Properties();
                                    RaldabexFile txtFile = new RaldabexFile("www", skin + "/text_" + SystemState.getLanguage(path) + ".txt");
                                    ptxt.load(new ByteArrayInputStream(txtFile.getBytes()));
                                    ptxt.setProperty("scale:parameters", "initial-scale=1.0; maximum-scale=1.0; minimum-scale=1.0;");
                                    if (cachemanifest) {
                                        ptxt.put("htmlmanifest", " manifest=\"/" + path + "/" + skin + ".raldabex.manifest\"");
                                    }
                                }
                                ptxt.setProperty("kiosk:mode", param);
                            } catch (Exception e) {
                                raldabex.errorLog("Page Parser [" + filePathName + "]: Syntax Error, line: " + line);
                                return null;
                            }
                        } else if (s.startsWith("#scale ")) {
                            try {
                                // "#scale 0.8" sets all three scale values to "0.8"; a non-number
                                // or a factor of zero or less leaves the current setting.
                                if (s.length() > 7) {
                                    String value = s.substring(7).trim();
                                    Double factor = Double.parseDouble(value);
                                    if (factor > 0.0) {
                                        if (ptxt == null) {
                                            String skin = SystemState.getSkin(path);
                                            ptxt = new Properties();
                                            RaldabexFile txtFile = new RaldabexFile("www", skin + "/text_" + SystemState.getLanguage(path) + ".txt");
                                            ptxt.load(new ByteArrayInputStream(txtFile.getBytes()));
                                            if (cachemanifest) {
                                                ptxt.put("htmlmanifest", " manifest=\"/" + path + "/" + skin + ".raldabex.manifest\"");
                                            }
                                        }
                                        ptxt.setProperty("scale:parameters", "initial-scale=" + value + "; maximum-scale=" + value + "; minimum-scale=" + value + ";");
                                    }
                                }
                            } catch (Exception e) {}
                        } else if (s.startsWith("#location ")) {
                            try {
                                // A location list applies only to the most recently defined page
                                // or menu and is used once; "(#location ground;east)" after a page
                                // named "kitchen" maps kitchen to [ground, east].
                                if ((s.length() > 10) && (pageNameLocations != null)) {
                                    Vector<String> v = splitMacroParams(s.substring(10));
                                    if (v.size() <= 0) {
                                        raldabex.errorLog("Page Parser [" + filePathName + "]: Syntax Error, line: " + line);
                                        return null;
                                    }
                                    pageLocations.put(pageNameLocations, v);
                                    pageNameLocations = null;
                                }
                            } catch (Exception e) {
                                raldabex.errorLog("Page Parser [" + filePathName + "]: Syntax Error, line: " + line);
                                return null;
                            }
                        }
                        // Unrecognised page commands are ignored without any message.
                        state = 0;
                        break;
                    }
                    // "main" macros in the file produce no output; index.hsm expands "main" once
                    // after the whole file is read.
                    if (s.startsWith("main ")) {
                        state = 0;
                        break;
                    }
                    if (s.startsWith("popup ")) {
                        state = 0;
                        // A popup definition is held until the next ordinary macro or include; the
                        // size is cleared so that a following "#size" can set the popup's own
                        // size.
                        popupBuffer = new String(s);
                        popupLine = line;
                        if (ptxt != null) {
                            ptxt.remove("size:width");
                            ptxt.remove("size:height");
                        }
                        break;
                    }
                    if (s.startsWith("page ") || s.startsWith("page#portrait ") || s.startsWith("page#landscape ")) {
                        state = 0;
                        pageBuffer = new String(s);
                        pageLine = line;
                        // The first macro parameter is the page name later used by "#location".
                        try {pageNameLocations = splitMacroParams(s.substring(s.indexOf(' ') + 1)).elementAt(0);} catch (Exception e) {}
                        break;
                    }
                    // The first test alone already covers the orientation variants.
                    if (s.startsWith("menu") || s.startsWith("menu#portrait") || s.startsWith("menu#landscape")) {
                        state = 0;
                        pageBuffer = new String(s);
                        pageLine = line;
                        try {pageNameLocations = "menu";} catch (Exception e) {}
                        break;
                    }
                    // An ordinary macro first flushes the pending popup and then the pending page,
                    // each expanded with the properties set since it was defined, before the macro
                    // itself is expanded.
                    if (popupBuffer != null) {
                        char[] o = macroParser(popupBuffer, hf, ptxt, path, cachemanifest);
                        if (o == null) {
                            raldabex.errorLog("Page Parser [" + filePathName + "]: Syntax Error, line: " + popupLine);
                            return null;
                        }
                        out.write(o);
                        state = 0;
                        popupBuffer = null;
                        popupLine = 0;
                    }
                    if (pageBuffer != null) {
                        char[] o = macroParser(pageBuffer, hf, ptxt, path, cachemanifest);
                        if (o == null) {
                            raldabex.errorLog("Page Parser [" + filePathName + "]: Syntax Error, line: " + pageLine);
                            return null;
                        }
                        out.write(o);
                        state = 0;
                        pageBuffer = null;
                        pageLine = 0;
                    }
                    // When ptxt is still null, macroParser builds properties for its own use only;
                    // the local variable here stays null.
                    char[] o = macroParser(s, hf, ptxt, path, cachemanifest);
                    if (o == null) {
                        raldabex.errorLog("Page Parser [" + filePathName + "]: Syntax Error, line: " + line);
                        return null;
                    }
                    out.write(o);
                    state = 0;
                    break;
                }
                break;
            case 60: // <
                linebreak = 0;
                // '<' in text starts a tag and is copied; a second '<' inside a tag, or a '>'
                // outside one, is a syntax error. Parentheses inside a tag are copied literally,
                // so macros are not expanded there.
                if (state == 0) {
                    out.write(c);
                    state = 1;
                    break;
                }
                if (state == 2) {
                    macro.write(c);
                    break;
                }
                if (state == 1) {
                    raldabex.errorLog("Page Parser [" + filePathName + "]: Syntax Error, line: " + line);
                    return null;
                }
                break;
            case 62: // >
                linebreak = 0;
                if (state == 1) {
                    out.write(c);
                    state = 0;
                    break;
                }
                if (state == 2) {
                    macro.write(c);
                    break;
                }
                if (state == 0) {
                    raldabex.errorLog("Page Parser [" + filePathName + "]: Syntax Error, line: " + line);
                    return null;
                }
                break;
            case 35: // #
                // A '#' after other characters on the line is ordinary text; at the start of a
                // line it opens a comment that runs until the next CR or LF.
                if (linebreak == 0) {
                    linebreak = 0;
                    if (state == 2) {
                        macro.write(c);
                        break;
                    }
                    if ((state == 0) || (state == 1)) {
                        out.write(c);
                    }
                    break;
                }
                state = 3;
                break;
            case 13: // CR
            case 10: // LF
                // Lines are counted so that "\r\n" counts once and "\n\n" twice: a break after
                // another character counts, a repeat of the same break character counts, and a
                // switch from CR to LF or back does not.
                if (linebreak == 0) {
                    linebreak = c;
                    line++;
                } else if (linebreak == c) {
                    line++;
                } else {
                    linebreak = c;
                }
                if (state == 2) {
                    macro.write(c);
                    break;
                }
                if ((state == 0) || (state == 1)) {
                    out.write(c);
                    break;
                }
                // The line break that ends a comment is not copied to the output.
                if (state == 3) {
                    // ExitCommentState
                    state = 0;
                }
                break;
            default:
                linebreak = 0;
                if (state == 2) {
                    macro.write(c);
                    break;
                }
                if ((state == 0) || (state == 1)) {
                    out.write(c);
                }
            }
        }
        
        // An unclosed tag or macro at the end of the file makes the page invalid; no message is
        // logged for this case.
        if ((state != 0) && (state != 3)) return null;

        // index.hsm also builds the inverse of the page-to-locations map as JSON under
        // "location:pages" and then expands the "main" macro. pageLocations {kitchen: [ground],
        // bath: [ground]} gives {"ground":["kitchen","bath"]}, though Hashtable order may differ.
        if (hf.getName().equalsIgnoreCase("index.hsm")) {
            if (pageLocations.size() > 0) {
                if (ptxt == null) {
                    String skin = SystemState.getSkin(path);
                    ptxt = new Properties();
                    RaldabexFile txtFile = new RaldabexFile("www", skin + "/text_" + SystemState.getLanguage(path) + ".txt");
                    ptxt.load(new ByteArrayInputStream(txtFile.getBytes()));
                    ptxt.setProperty("scale:parameters", "initial-scale=1.0; maximum-scale=1.0; minimum-scale=1.0;");
                    if (cachemanifest) {
                        ptxt.put("htmlmanifest", " manifest=\"/" + path + "/" + skin + ".raldabex.manifest\"");
                    }
                }
                try {
                	Hashtable<String, Vector<String>> locationPages = new Hashtable<String, Vector<String>>();
                	Enumeration<String> e = pageLocations.keys();
                	while (e.hasMoreElements()) {
                		String p = e.nextElement();
                		Vector<String> lv = pageLocations.get(p);
                		for (int x=0; x < lv.size(); x++) {
                			String l = lv.elementAt(x);
                			Vector<String> pv;
                			if (locationPages.containsKey(l)) {
                				pv = locationPages.get(l);
                			} else {
                				pv = new Vector<String>();
                			}
                			// A page is listed once per location even when its location list
                			// repeats that location.
                			if (!pv.contains(p)) pv.add(p);
                			locationPages.put(l, pv);
                		}
                	}
                    StringBuffer sb = new StringBuffer("{");
                	Enumeration<String> e1 = locationPages.keys();
                	while (e1.hasMoreElements()) {
                		String l = e1.nextElement();
                		Vector<String> pv = locationPages.get(l);
                        if (sb.length() > 1) sb.append(',');
                        sb.append('"');
                        sb.append(l);
                        sb.append("\":[");
                		for (int x=0; x < pv.size(); x++) {
                            // A comma is added only when the previous character is a closing
                            // quote, so the first page after "[" gets none.
                            if (sb.charAt(sb.length()-1) == '"') sb.append(',');
                            sb.append('"');
                            sb.append(pv.elementAt(x));
                            sb.append('"');
                        }
                		sb.append(']');
                	}
                    sb.append('}');
	                ptxt.setProperty("location:pages", sb.toString());
                } catch (Exception e) {}
            }
            char[] o = macroParser("main", hf, ptxt, path, cachemanifest);
            if (o == null) {
                raldabex.errorLog("Page Parser [" + filePathName + "]: Syntax Error, line: " + line);
                return null;
            }
            out.write(o);
            state = 0;
        }
        
        out.flush();
        return bout.toByteArray();
    }

    /**
     * Expands a whole file as a template, with no macro parameters or id.
     */
    private static char[] macroParser(RaldabexFile hf, Properties ptxt, String path, boolean cachemanifest) {
        return macroParser(null, hf, ptxt, path, cachemanifest);
    }
    
    private static char[] macroParser(String macro, RaldabexFile hf, Properties ptxt, String path, boolean cachemanifest) {
        String filePathName = path + "/" + hf.getName();
        CharArrayWriter out = new CharArrayWriter();
        
        CharArrayWriter txtVarName = null;
        int state = 0; // 0:text 36:$ 64:@ 67:C 84:T
        CharArrayWriter condExpression = null;
        boolean condSkip = false;
        
        String macroId = null;
        Vector<String> macroParams;
        RaldabexFile macroFile;
        String macroName;
        
        if (macro != null) {
        	String ts = macro.trim();
            int ni = ts.indexOf(' ');
            if (ni > 0) {
                macroName = ts.substring(0,ni);
                // Parameter parsing failure rejects the whole macro.
                macroParams = splitMacroParams(ts.substring(ni+1));
                if (macroParams == null) return null;
            } else if ((ni == -1) && (ts.length() > 0)) {
                macroName = ts;
                macroParams = null;
            } else {
            	return null;
            }
            try {
                // The part after '!' is the macro id used by "$?" and "$!"; a name that starts
                // with '!' is rejected. "button!lamp1 a;b" gives name "button", id "lamp1",
                // parameters [a, b].
                int ii = macroName.indexOf('!');
                if (ii == 0) return null;
                if (ii > 0) {
                    macroId = macroName.substring(ii+1);
                    macroName = macroName.substring(0,ii);
                }
            } catch (Exception e) {
            	return null;
            }
            // The template is looked up under www in the directory of the skin configured for this
            // path, with ".hsc" appended.
            macroFile = new RaldabexFile("www",SystemState.getSkin(path) + "/" + macroName + ".hsc");
        } else {
        	macroFile = hf;
        	macroName = hf.getName();
        	macroParams = null;
        }

        try {
            // Process macro file
            byte[] theData = macroFile.getBytes(); 
            for (int i=0; i < theData.length; i++) {
                int c = theData[i];
                switch (c) {
                case 36: // $
                    if (!condSkip) {
                        if (state == 0) {
                            state = 36;
                            break;
                        }
                        if (state == 36) {
                            out.write(c);
                            state = 0;
                            break;
                        }
                        // A '$' in any state other than text or right after another '$' is an
                        // error, e.g. inside an unfinished "$name".
                        return null;
                    }
                    // While skipping, every '$' sets state 36 so that a following '(' can open the
                    // next condition, the only way out of a skipped region.
                    state = 36;
                    break;
                case 64: // @
                    if (!condSkip) {
                        if (state == 0) {
                            out.write(c);
                            break;
                        }
                        if (state == 84) {
                            out.write(c);
                            break;
                        }
                        if (state == 36) {
                            state = 64;
                            break;
                        }
                        return null;
                    }
                    break;
                case 40: // (
                    // "$(" starts a condition even inside a skipped region, and a new condition
                    // replaces the previous one rather than nesting.
                    if (state == 36) {
                        condExpression = null;
                        state = 67;
                        break;
                    }
                    if (!condSkip) {
                        if (state == 0) {
                            out.write(c);
                            break;
                        }
                        if (state == 84) {
                            txtVarName.write(c);
                            break;
                        }
                        return null;
                    }
                    break;
                case 41: // )
                    if (state == 67) {
                        // "$()" ends conditional skipping. A numeric condition compares with the
                        // parameter count: with two parameters "$(3)" skips because 3 > 2, and
                        // "$(!3)" keeps. A non-numeric condition keeps the region when the
                        // property exists, or, with '!', when it does not.
                        if (condExpression == null) {
                            condSkip = false;
                        } else {
                            String condition = condExpression.toString();
                            if (condition.charAt(0) == '!') {
                                try {
                                    condSkip = (Integer.parseInt(condition.substring(1)) <= macroParams.size());
                                } catch (Exception e) {
                                    condSkip = ptxt.containsKey(condition.substring(1));
                                }
                            } else {
                                try {
                                    condSkip = (Integer.parseInt(condition) > macroParams.size());
                                } catch (Exception e) {
                                    condSkip = !ptxt.containsKey(condition);
                                }
                            }
                        }
                        state = 0;
                        break;
                    }
                    if (!condSkip) {
                        if (state == 0) {
                            out.write(c);
                            break;
                        }
                        if (state == 84) {
                            txtVarName.write(c);
                            break;
                        }
                        return null;
                    }
                    break;
                case 59: // ;
                    if (!condSkip) {
                        if (state == 0) {
                            out.write(c);
                            break;
                        }
                        if (state == 84) {
                            // Properties are loaded lazily on the first text variable, together
                            // with any size stored for this path; the object stays local to this
                            // expansion.
                            if (ptxt == null) {
                                String skin = SystemState.getSkin(path);
                                int[] size = SystemState.getSize(path);
                                ptxt = new Properties();
                                RaldabexFile txtFile = new RaldabexFile("www", skin + "/text_" + SystemState.getLanguage(path) + ".txt");
                                ptxt.load(new ByteArrayInputStream(txtFile.getBytes()));
                                ptxt.setProperty("scale:parameters", "initial-scale=1.0; maximum-scale=1.0; minimum-scale=1.0;");
                                if (cachemanifest) {
                                    ptxt.put("htmlmanifest", " manifest=\"/" + path + "/" + skin + ".raldabex.manifest\"");
                                }
                                if (size != null) {
                                    ptxt.setProperty("size:width", Integer.toString(size[0]));
                                    ptxt.setProperty("size:height", Integer.toString(size[1]));
                                }
                            }
                            
                            String name = txtVarName.toString();
                            // "$file:/css/a.css;" reads from the www root; without the slash the
                            // path is relative to the template's directory. .css files are
                            // expanded recursively with the same properties, other files are
                            // copied byte by byte, and a CRLF follows either way.
                            if (name.startsWith("file:")) {
                                RaldabexFile theFile;
                                if (name.charAt(5) == '/') theFile = new RaldabexFile("www", name.substring(6));
                                else theFile = new RaldabexFile(macroFile.getFile().getParent(), name.substring(5));
                                if (name.endsWith(".css")) {
                                    // .css files are recursively parsed
                                    out.write(macroParser(theFile, ptxt, path, cachemanifest));
                                } else {
                                    // Other files included as they are, no recursive parsing
                                    byte[] fileData = theFile.getBytes();
                                    for (int k=0; k < fileData.length; k++)
                                        out.write(fileData[k]);
                                }
                                out.write("\r\n");
                            } else if (name.startsWith("embed:state")) {
                                out.write(SystemState.embedState());
                            } else if (name.equalsIgnoreCase("path")) {
                                out.write(path);
                            } else {
                                // "name|default" supplies a fallback: "$title|Home;" gives the
                                // title property, or "Home" when it is not defined. Values are
                                // trimmed.
                                int defsep = name.indexOf('|');
                                if (defsep > 0) {
                                    out.write(ptxt.getProperty(name.substring(0,defsep), name.substring(defsep+1)).trim());
                                } else {
                                    out.write(ptxt.getProperty(name,"").trim());
                                }
                            }
                            state = 0;
                            break;
                        }
                        return null;
                    }
                    break;
                case 63: // ?
                    if (!condSkip) {
                        if ((state == 0)) {
                            out.write(c);
                            break;
                        }
                        if (state == 36) {
                            // "$?" writes the macro id, or nothing when the macro has none.
                            if (macroId != null) out.write(macroId);
                            state = 0;
                            break;
                        }
                        if (state == 67) {
                            if (condExpression == null) condExpression = new CharArrayWriter();
                            condExpression.write(c);
                            break;
                        }
                        out.write(c);
                        break;
                    }
                    break;
                case 33: // !
                    if (!condSkip) {
                        if (state == 36) {
                            if (macroId != null) {
                                // "$!" with id "lamp1" writes name="_ui_lamp1"; without an id it
                                // writes nothing.
                                out.write("name=\"_ui_");
                                out.write(macroId);
                                out.write('"');
                            }
                            state = 0;
                            break;
                        }
                        if (state == 67) {
                            if (condExpression == null) condExpression = new CharArrayWriter();
                            condExpression.write(c);
                            break;
                        }
                        out.write(c);
                        break;
                    }
                    break;
                default:
                    // Every character of a condition is collected; the writer is created on the
                    // first one, so "$()" leaves it null.
                    if (state == 67) {
                        if (condExpression == null) condExpression = new CharArrayWriter();
                        condExpression.write(c);
                        break;
                    }
                    if (!condSkip) {
                        if (state == 0) {
                            out.write(c);
                            break;
                        }
                        if (state == 36) {
                            // "$1" to "$9" select parameters 0 to 8; a missing parameter, or a
                            // template used without parameters, throws and the catch returns null.
                            if (c >= 49 && c <= 57) {
                                // Macro Parameter
                                out.write(macroParams.elementAt(c-49));
                                state = 0;
                                break;
                            }
                            // Text Variable Name
                            txtVarName = new CharArrayWriter();
                            txtVarName.write(c);
                            state = 84;
                            break;
                        }
                        if (state == 64) {
                            if (c >= 49 && c <= 57) {
                                // Macro Position Parameter
                                String pos = macroParams.elementAt(c-49).toUpperCase();
                                switch (theData[i + 2]) {
                                case 67: // C
                                case 99: // c
                                	if (pos.matches("\\d\\d")) {
                                		// Old Format
                                		out.write(" r");
                                		out.write(pos.charAt(0));
                                		out.write(" c");
                                		out.write(pos.charAt(1));
                                	} else if (pos.matches("R\\d+C\\d+")) {
                                		// RxCy Format
                                        int ci = pos.indexOf('C');
                                		out.write(" r");
                                		out.write(pos.substring(1,ci));
                                		out.write(" c");
                                		out.write(pos.substring(ci+1));
                                	} else if (pos.matches("X[\\-\\d]\\d*Y[\\-\\d]\\d*")) {
                                		// Free Format
                                	} else {
                                		return null;
                                	}
                                    // Skips the separator and the selector character so neither
                                    // reaches the output.
                                    i += 2;
                                    state = 0;
                                    break;
                                case 83: // S
                                case 115: // s
                                	if (pos.matches("\\d\\d") || pos.matches("R\\d+C\\d+")) {
                                		// Grid formats produce no style
		                            } else if (pos.matches("X[\\-\\d]\\d*Y[\\-\\d]\\d*")) {
		                                // Free Format
		                                int ci = pos.indexOf('Y');
		                                out.write("left:");
		                                out.write(pos.substring(1,ci));
		                                out.write("px; top:");
		                                out.write(pos.substring(ci+1));
		                                out.write("px;");
		                            } else {
		                            	return null;
		                            }
                                    i += 2;
                                    state = 0;
                                    break;
                                default:
                                	return null;
                                }
                                break;
                            }
                            return null;
                        }
                        if (state == 84) {
                            txtVarName.write(c);
                            break;
                        }
                        return null;
                    }
                    break;
                }
            }
        } catch (Exception e) {
            raldabex.errorLog("Page Parser [" + filePathName + "]: File Error: " + macroName);
            return null;
        }
        // Ending anywhere other than text state, such as inside an unfinished "$name", fails the
        // expansion.
        if (state == 0) return out.toCharArray();
        return null;
    }

    /**
     * Splits macro parameters at ';', trimming each, and returns null when malformed. A parameter
     * that starts with '(' is quoted up to its ')', keeping ';' and spaces, and inside it a
     * backslash copies the next character as is. "a; b ;c" gives [a, b, c], "(x;y);z" gives
     * ["x;y", "z"], "a;" gives ["a", ""], and ";a" gives ["", "a"].
     */
    private static Vector<String> splitMacroParams(String paramString) {
    	int state = 0; // 0=before param 1=param 2=parenthesized
    	char c = 0;
        StringBuffer param = new StringBuffer();
        Vector<String> params = new Vector<String>();
        try {
            for (int i=0; i < paramString.length(); i++) {
            	c = paramString.charAt(i);
                switch (c) {
                case '(':
                    switch (state) {
                    case 0:
                        state = 2;
                        break;
                    // A '(' after a parameter has started is literal, but the ')' that follows it
                    // then makes the whole string invalid.
                    case 1:
                        param.append(c);
                        break;
                    case 2:
                        return null;
                    }
                    break;
                case ')':
                    switch (state) {
                    case 0:
                        state = 2;
                        break;
                    case 1:
                    	return null;
                    case 2:
                        state = 1;
                        break;
                    }
                    break;
                case ';':
                    switch (state) {
                    case 0:
                        params.add("");
                        break;
                    case 1:
                        params.add(param.toString().trim());
                        param = new StringBuffer();
                        state = 0;
                        break;
                    case 2:
                        param.append(c);
                        break;
                    }
                    break;
                case ' ':
                    switch (state) {
                    case 1:
                    case 2:
                        param.append(c);
                        break;
                    }
                    break;
                case '\\':
                    switch (state) {
                    case 0:
                    case 1:
                        param.append(c);
                        break;
                    case 2:
                        // A backslash as the last character of a quoted parameter reads past the
                        // end and the catch returns null.
                        param.append(paramString.charAt(++i));
                        break;
                    }
                    break;
                default:
                    switch (state) {
                    case 0:
                        state = 1;
                        param.append(c);
                        break;
                    case 1:
                    case 2:
                        param.append(c);
                        break;
                    }
                    break;
                }
            }
            // A trailing ';' means one more, empty, parameter; an empty input gives an empty list.
            if (param.length() > 0) params.add(param.toString().trim());
            else if (c == ';') params.add("");
        } catch (Exception e) {
            return null;
        }
        return params;
    }
    
    /**
     * Returns the MD5 digest as 32 lowercase hex characters, or null on failure; the string is
     * encoded with the platform default charset.
     */
    public static String md5(String message) {
        StringBuffer sb = new StringBuffer();
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(message.getBytes());
            for (int i=0; i < digest.length; i++) {
                String s = Integer.toHexString(digest[i] & 0xFF);
                if(s.length() < 2) sb.append('0');
                sb.append(s);
            }
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Performs a GET and returns the 2xx status code, or -1 for any other result. Basic
     * credentials are sent up front when user and password are given; a 401 is answered once with
     * Digest credentials built from the WWW-Authenticate header. Response bodies are read and
     * discarded, up to one million bytes.
     */
    public static int httpGet(URL url, String user, String password) {
        try {
            String basicAuth;
            if ((user == null) || (password == null)) {
                basicAuth = null;
            } else {
                basicAuth = "Basic " + Base64.encodeBase64String(new StringBuilder(user).append(":").append(password).toString().getBytes());
            }
            URLConnection uc = url.openConnection();
            if (basicAuth != null) uc.setRequestProperty("Authorization", basicAuth);
            uc.setConnectTimeout(6000);
            uc.setReadTimeout(6000);
            
            // Reading the status line is what sends the request.
            int code = httpResponseCode(uc);
            if ((code >= 200) && (code < 300)) {

        		InputStream instream = uc.getInputStream();
    			for (int i=0; i < 1000000; i++) if (instream.read() == -1) break;
                instream.close();
            	
            } else if (code == 401) {

                // Digest needs non-null credentials and qop "auth"; otherwise either helper
                // returns null and the method returns -1.
                DigestParams authparams = httpDigestAuth(uc.getHeaderField("WWW-Authenticate"),"GET",url.getFile(),user,password);
                authparams = httpDigestAuth(authparams);
                if (authparams != null) {
                	
                    uc = url.openConnection();
            		uc.setRequestProperty("Authorization", authparams.authorization);
                    uc.setConnectTimeout(6000);
                    uc.setReadTimeout(6000);
                    
                    code = httpResponseCode(uc);
                    if ((code >= 200) && (code < 300)) {
                		InputStream instream = uc.getInputStream();
            			for (int i=0; i < 1000000; i++) if (instream.read() == -1) break;
                        instream.close();
                    } else {
                    	return -1;
                    }
                    
                } else return -1;
                
            } else {
                // ERROR
        		InputStream instream = uc.getInputStream();
    			for (int i=0; i < 1000000; i++) if (instream.read() == -1) break;
                instream.close();
            	
            	return -1;
            }
            return code;
        } catch (Exception e) {
            return -1;
        }
    }
    
    /**
     * Same as the five-argument form with no Content-Type header.
     */
    public static int httpPost(URL url, String data, String user, String password) {
    	return httpPost(url,null,data,user,password);
    }
    
    /**
     * POSTs data, written with the platform default charset, and returns 200 for any 2xx result,
     * -1 otherwise. Authentication and the single Digest retry work as in httpGet, with the body
     * written again on the retried connection.
     */
    public static int httpPost(URL url, String contenttype, String data, String user, String password) {
        try {
            String basicAuth;
            if ((user == null) || (password == null)) {
                basicAuth = null;
            } else {
                basicAuth = "Basic " + Base64.encodeBase64String(new StringBuilder(user).append(":").append(password).toString().getBytes());
            }
            URLConnection uc = url.openConnection();
            uc.setDoOutput(true);
            if (basicAuth != null) uc.setRequestProperty("Authorization", basicAuth);
            if (contenttype != null) uc.setRequestProperty("Content-Type", contenttype);
            uc.setConnectTimeout(6000);
            uc.setReadTimeout(6000);
            OutputStreamWriter outstream = new OutputStreamWriter(uc.getOutputStream());
            outstream.write(data);
            outstream.flush();
            
            int code = httpResponseCode(uc);
            if ((code >= 200) && (code < 300)) {
            	
                InputStream instream = uc.getInputStream();
                for (int i=0; i < 1000000; i++) if (instream.read() == -1) break;
                outstream.close();
                instream.close();

            } else if (code == 401) {
            
                // The first request's writer is closed before a second connection is opened for
                // the authenticated retry.
                outstream.close();
                DigestParams authparams = httpDigestAuth(uc.getHeaderField("WWW-Authenticate"),"POST",url.getFile(),user,password);
                authparams = httpDigestAuth(authparams);
                if (authparams != null) {
                	
                    uc = url.openConnection();
                    uc.setDoOutput(true);
                	uc.setRequestProperty("Authorization", authparams.authorization);
                	if (contenttype != null) uc.setRequestProperty("Content-Type", contenttype);
                	uc.setConnectTimeout(6000);
                    uc.setReadTimeout(6000);
                    outstream = new OutputStreamWriter(uc.getOutputStream());
                    outstream.write(data);
                    outstream.flush();
                      
                    code = httpResponseCode(uc);
                    if ((code >= 200) && (code < 300)) {
                    
                    	InputStream instream = uc.getInputStream();
                        for (int i=0; i < 1000000; i++) if (instream.read() == -1) break;
                        outstream.close();
                        instream.close();
                        
                    } else {
                    	return -1;
                    }
                    
                } else return -1;
                
            } else {
                // ERROR
            	
                InputStream instream = uc.getInputStream();
                for (int i=0; i < 1000000; i++) if (instream.read() == -1) break;
                outstream.close();
                instream.close();
                
                return -1;
            }
            
        } catch (Exception e) {
            return -1;
        }
        
        // The fixed 200 is returned for every 2xx status, including 201 and 204.
        return 200;
    }

    /**
     * POSTs like httpPost but returns the response body, or null when the body is empty, the
     * status is not 2xx, or anything fails. Each byte becomes one char, so multi-byte UTF-8 text
     * arrives as separate characters per byte.
     */
    public static StringBuffer httpPostRead(URL url, String contenttype, String data, String user, String password) {
        try {
            String basicAuth;
            if ((user == null) || (password == null)) {
                basicAuth = null;
            } else {
                basicAuth = "Basic " + Base64.encodeBase64String(new StringBuilder(user).append(":").append(password).toString().getBytes());
            }
            URLConnection uc = url.openConnection();
            uc.setDoOutput(true);
            if (basicAuth != null) uc.setRequestProperty("Authorization", basicAuth);
            if (contenttype != null) uc.setRequestProperty("Content-Type", contenttype);
            uc.setConnectTimeout(6000);
            uc.setReadTimeout(6000);
            OutputStreamWriter outstream = new OutputStreamWriter(uc.getOutputStream());
            outstream.write(data);
            outstream.flush();
            
            int code = httpResponseCode(uc);
            if ((code >= 200) && (code < 300)) {
            	
            	InputStream instream = uc.getInputStream();
            	StringBuffer sb = new StringBuffer(); 
            	int b;
            	while ((b = instream.read()) != -1) sb.append((char) b);
                outstream.close();
                instream.close();
                
                if (sb.length() > 0) return sb;
                else return null;

            } else if (code == 401) {
            
                outstream.close();
                DigestParams authparams = httpDigestAuth(uc.getHeaderField("WWW-Authenticate"),"POST",url.getFile(),user,password);
                authparams = httpDigestAuth(authparams);
                if (authparams != null) {
                	
                    uc = url.openConnection();
                    uc.setDoOutput(true);
                	uc.setRequestProperty("Authorization", authparams.authorization);
                	if (contenttype != null) uc.setRequestProperty("Content-Type", contenttype);
                	uc.setConnectTimeout(6000);
                    uc.setReadTimeout(6000);
                    outstream = new OutputStreamWriter(uc.getOutputStream());
                    outstream.write(data);
                    outstream.flush();
                      
                    code = httpResponseCode(uc);
                    if ((code >= 200) && (code < 300)) {
                    
                    	InputStream instream = uc.getInputStream();
                    	StringBuffer sb = new StringBuffer(); 
                    	int b;
                    	while ((b = instream.read()) != -1) sb.append((char) b);
                        outstream.close();
                        instream.close();
                        
                        if (sb.length() > 0) return sb;
                        else return null;
                        
                    } else {
                    	return null;
                    }
                    
                } else return null;
                
            } else {
                // ERROR
            	
                InputStream instream = uc.getInputStream();
                for (int i=0; i < 1000000; i++) if (instream.read() == -1) break;
                outstream.close();
                instream.close();
                
                return null;
            }
            
        } catch (Exception e) {
            return null;
        }
    }
    
    /**
     * Reads the status from the first header line: "HTTP/1.1 404 Not Found" gives 404, the text
     * between the first and second space. A missing line, or one with no text after the code,
     * makes the parse throw and gives -1.
     */
    static int httpResponseCode(URLConnection uc) {
        try {
            String header = uc.getHeaderField(0);
            int bx = header.indexOf(' ') + 1;
            int ex = header.indexOf(' ',bx);
            return Integer.parseInt(header.substring(bx,ex));
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Extracts realm, qop, nonce and the optional opaque from a Digest challenge and copies
     * method, uri and credentials; returns null when the header does not start with "Digest" or
     * parsing throws. Each value must be quoted, e.g. realm="cam" qop="auth" nonce="abc". qop,
     * nonce and opaque are searched for only after the realm.
     */
    static DigestParams httpDigestAuth(String header, String method, String uri, String user, String password) {
        DigestParams params = new DigestParams();
        try {
            if (!header.startsWith("Digest")) return null;
            int xrealm = header.indexOf("realm=");
            // The offset adds seven for the six characters of "realm=" plus the opening quote; the
            // others add the key length plus one the same way.
            params.realm = header.substring(xrealm+7,header.indexOf('"',xrealm+7));
            int xqop = header.indexOf("qop=",xrealm);
            params.qop = header.substring(xqop+5,header.indexOf('"',xqop+5));
            int xnonce = header.indexOf("nonce=",xrealm);
            params.nonce = header.substring(xnonce+7,header.indexOf('"',xnonce+7));
            int xopaque = header.indexOf("opaque=",xrealm);
            params.opaque = (xopaque == -1) ? null : header.substring(xopaque+8,header.indexOf('"',xopaque+8));
            params.method = method.toUpperCase();
            params.uri = new String(uri);
            params.user = new String(user);
            params.password = new String(password);
            // The nonce counter starts at 0; httpDigestAuth(params) increments it before every
            // authorization it builds.
            params.counter = 0;
            params.authorization = null;
            return params;
        } catch (Exception e) {
            return null;
        }
    } 
    
    /**
     * Builds the Digest Authorization header: HA1 = md5(user:realm:password), HA2 =
     * md5(method:uri), response = md5(HA1:nonce:nc:cnonce:auth:HA2). Returns null unless qop is
     * exactly "auth", so a challenge offering "auth,auth-int" is refused.
     */
    static DigestParams httpDigestAuth(DigestParams params) {
        StringBuffer sb = new StringBuffer();
        try {
            if (!params.qop.equals("auth")) return null;
            params.counter++;
            try {
                String ha1 = md5(new StringBuilder(params.user).append(":").append(params.realm).append(":").append(params.password).toString());
                String ha2 = md5(new StringBuilder(params.method).append(":").append(params.uri).toString());
                String n = Integer.toHexString(params.counter);
                // The counter is written as eight hex digits with leading zeros: 1 gives
                // "00000001", 26 gives "0000001a".
                for (int i=n.length(); i < 8; i++) {
                	sb.append('0');
                }
                sb.append(n);
                String nc = sb.toString();
                // The client nonce is the first eight hex characters of the MD5 of the current
                // time in milliseconds.
                String cnonce = md5(Long.toString(System.currentTimeMillis())).substring(0,8);
                sb = new StringBuffer(ha1);
                sb.append(':');
                sb.append(params.nonce);
                sb.append(':');
                sb.append(nc);
                sb.append(':');
                sb.append(cnonce);
                sb.append(":auth:");
                sb.append(ha2);
                String response = md5(sb.toString());
                sb = new StringBuffer("Digest username=\"");
                sb.append(params.user);
                sb.append("\", realm=\"");
                sb.append(params.realm);
                sb.append("\", nonce=\"");
                sb.append(params.nonce);
                sb.append("\", uri=\"");
                sb.append(params.uri);
                sb.append("\", response=\"");
                sb.append(response);
                sb.append("\", qop=auth, nc=");
                sb.append(nc);
                sb.append(", cnonce=\"");
                sb.append(cnonce);
                // opaque is echoed back only when the challenge contained one.
                if (params.opaque != null) {
                    sb.append("\", opaque=\"");
                    sb.append(params.opaque);
                }
                sb.append('"');
                params.authorization = sb.toString();
                return params;
            } catch (Exception ex) {
                return null;
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Scans text of name=value pairs and returns the value of the first pair whose name equals
     * param exactly, or null. Names are letters and digits; a value is either quoted or unquoted,
     * and an unquoted one ends only at whitespace. For `realm="home cam" qop=auth` and param "qop"
     * it returns "auth"; in "qop=auth, x=1" the comma stays part of the value.
     */
    static String readParamString(String data, String param) {
        int state = 0; // 0=before name 1=in name 2=after name 3=before value 4=in quoted value 5=in unquoted value
        StringBuffer namebuffer = new StringBuffer();
        StringBuffer valuebuffer = new StringBuffer();
        String name = null;
        String value = null;
        try {
            for (int i=0; i < data.length(); i++) {
                char ch = data.charAt(i);
                switch (state) {
                    case 0: // before name
                        if (Character.isLetterOrDigit(ch)) {
                            state = 1;
                            namebuffer.append(ch);
                        }
                        break;
                    case 1: // in name
                        if (Character.isLetterOrDigit(ch)) {
                            namebuffer.append(ch);
                        } else {
                            name = namebuffer.toString();
                            namebuffer = new StringBuffer();
                            // A name not followed directly by '=' waits in state 2 for the next
                            // '='; characters in between are ignored.
                            state = (ch == '=') ? 3 : 2;
                        }
                        break;
                    case 2: // after name
                        if (ch == '=') state = 3;
                        break;
                    case 3: // before value
                        if (ch == '"') {
                            state = 4;
                        } else if (Character.isLetterOrDigit(ch)) {
                            valuebuffer.append(ch);
                            state = 5;
                        }
                        break;
                    case 4: // in quoted value
                        if (ch != '"') {
                            valuebuffer.append(ch);
                        } else {
                            // Complete parameter
                            value = valuebuffer.toString();
                            if (name.equals(param)) return value;
                            valuebuffer = new StringBuffer();
                            state = 0;
                        }
                        break;
                    case 5: // in unquoted value
                        if (!Character.isWhitespace(ch)) {
                            valuebuffer.append(ch);
                        } else {
                            // Complete parameter
                            value = valuebuffer.toString();
                            if (name.equals(param)) return value;
                            valuebuffer = new StringBuffer();
                            state = 0;
                        }
                        break;
                }
            }
            // Only an unquoted value can end at the end of the text; a quoted value missing its
            // closing quote is not returned.
            if ((valuebuffer.length() > 0) && (state == 5)) {
                // Complete the only possible legal parameter without a terminator
                value = valuebuffer.toString();
                if (name.equals(param)) return value;
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }
    
}
