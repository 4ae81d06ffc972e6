/*
 * Runs one thread per configured I/O server that sends queued or dispatched output commands to
 * that server and records a heartbeat. The server type read in run() picks one of five protocols:
 * raw bytes on a socket shared with the monitor, an XML POST, raw HTTP GET with digest
 * authentication, CGI GETs per output, or fixed REST URLs. Commands come either from a per-server
 * string queue in Configuration or from dispatched values in SystemState. SystemState is written
 * back only when a request is answered with HTTP 200. Any exception caught in a loop sets quit,
 * which ends the thread.
 */
package com.raldabex;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The thread does all its work in run() and stops after the pass in which quit becomes true.
 */
class ioCommandDispatcher extends Thread
{
    /**
     * Set to the current time in milliseconds after each loop pass of types 1, 4 and 5001 to 5999.
     * Types 2 and 7 never update it, so it stays 0 there.
     */
    public  long        heartbeat = 0;
    /**
     * Checked before every loop pass. The catch blocks set it to true, so one error stops this
     * dispatcher.
     */
    public  boolean     quit;

    /**
     * Used only by type 1. It decides whether the output byte is written or the read-outputs
     * request is sent instead.
     */
    private boolean     initialized;
    private int         ioIndex;
    private Socket      sock;
    private OutputStream out;

    /**
     * Byte 4 of the two read requests never changes.
     */
    private final byte[] readInCommand = {(byte)0xFF,(byte)0xFA,',','2',0,(byte)0xFF,(byte)0xF0};
    private final byte[] readOutCommand = {(byte)0xFF,(byte)0xFA,',','2','0',(byte)0xFF,(byte)0xF0};
    /**
     * Not final because byte 4 is overwritten with the packed output bits before each send.
     */
    private byte[] writeOutCommand = {(byte)0xFF,(byte)0xFA,',','3',0,(byte)0xFF,(byte)0xF0};

    // HiDEdge URL-encoded XML command URIs
    private final String HIDEDGE_XML_COMMANDGRANTACCESS = "/cgi-bin/vertx_xml.cgi?XML=%3C%3Fxml%20version%3D%221.0%22%20encoding%3D%22UTF-8%22%3F%3E%0A%3CVertXMessage%3E%0A%3Chid%3ADoors%20action%3D%22CM%22%20command%3D%22grantAccess%22%2F%3E%0A%3C%2FVertXMessage%3E"; // command==grant
    private final String HIDEDGE_XML_COMMANDUNLOCKDOOR = "/cgi-bin/vertx_xml.cgi?XML=%3C%3Fxml%20version%3D%221.0%22%20encoding%3D%22UTF-8%22%3F%3E%0A%3CVertXMessage%3E%0A%3Chid%3ADoors%20action%3D%22CM%22%20command%3D%22unlockDoor%22%2F%3E%0A%3C%2FVertXMessage%3E"; // command==unlock
    private final String HIDEDGE_XML_COMMANDLOCKDOOR = "/cgi-bin/vertx_xml.cgi?XML=%3C%3Fxml%20version%3D%221.0%22%20encoding%3D%22UTF-8%22%3F%3E%0A%3CVertXMessage%3E%0A%3Chid%3ADoors%20action%3D%22CM%22%20command%3D%22lockDoor%22%2F%3E%0A%3C%2FVertXMessage%3E"; // command==lock
    private final String HIDEDGE_XML_COMMANDSTOPALARM = "/cgi-bin/vertx_xml.cgi?XML=%3C%3Fxml%20version%3D%221.0%22%20encoding%3D%22UTF-8%22%3F%3E%0A%3CVertXMessage%3E%0A%3Chid%3AControlVariables%20action%3D%22CM%22%20index%3D%22101%22%20value%3D%22false%22%2F%3E%0A%3C%2FVertXMessage%3E"; // command==stop

    /**
     * The id indexes every Configuration vector and SystemState array used by run().
     */
    public ioCommandDispatcher(int id)
    {
        super();
        ioIndex = id;
        initialized = SystemState.ioServersInitializedGet(id);
    }

    @Override
    public void run()
    {
        // A type that matches no branch lets run() return at once, leaving the thread finished.
        int type = Configuration.ioServersType.elementAt(ioIndex);
        if (type == 1) // raw TCP I/O module sharing the monitor's socket
        {
            String itemnameprefix = Configuration.ioServersName.elementAt(ioIndex)+ ".o";

            try
            {
                // If the socket is null, getOutputStream throws, the error is logged and quit
                // skips the loop.
                this.sock = SystemState.ioServersSocket[ioIndex];

                this.out = this.sock.getOutputStream();

                this.quit = false;
            }
            catch (Exception e) { raldabex.errorLog("ioCommandDispatcher - Generic exception ["+ioIndex+"] - "+e.getLocalizedMessage()); this.quit = true; }

            raldabex.messageLog("ioCommandDispatcher ["+ioIndex+"] started");

            while (!this.quit)
            {
                try
                {
                    // Each pass sends exactly one command: the read-inputs request when the wait
                    // returns true, otherwise an output write or the initialization request.
                    if (SystemState.ioDispatchWait(ioIndex,10000)) // command to read inputs from ustream
                    {
                        synchronized (this.sock) // stop thread to avoid sending another command just before ustream sent a response
                        {
                            this.out.write(this.readInCommand);
                            this.out.flush();
                        }
                    }
                    else // command to set outputs on downstream
                    {
                        if (this.initialized)
                        {
                            // Set 'd' variable with the byte for the second ('3') command for downstream outputs
                            byte d = 0;
                            int r;
                            try
                            {
                                // Output 8 is read first and shifted left seven more times, so it
                                // ends in bit 7, while output 1 lands in bit 0. Example: o1=1,
                                // o3=2 and the rest 0 give 00000101, which is 5. Any nonzero value
                                // counts as 1.
                                for (int i = 7; i >= 0; i--) // From 8 channels, that's how the 'd'(ata) byte is built
                                {
                                    // A missing or non-numeric value makes parseInt throw. The
                                    // empty catch below then skips sending for this pass only.
                                    r = Integer.parseInt(SystemState.ioDispatchGet(itemnameprefix+(i+1)));
                                    d <<= 1;
                                    d |= (byte)(r == 0 ? 0 : 1); // Last value is stored to the LSB. That's why shift-left is done before adding the value
                                }
                                // The shared array is changed in place, so the byte stays until
                                // the next successful pack.
                                writeOutCommand[4] = d;

                                synchronized (this.sock) // stop thread to avoid sending another command just before ustream sent a response
                                {
                                    this.out.write(this.writeOutCommand);
                                    this.out.flush();
                                }
                            }
                            catch (Exception e) {} // Just do not crash or NullPointerException, etc.
                        }
                        else // send initialization command, in order all others are sent accordingly
                        {
                            synchronized (this.sock) // stop thread to avoid sending another command just before ustream sent a response
                            {
                                // Sent on every pass until SystemState reports this server
                                // initialized. The flag is re-read only after the send.
                                this.out.write(this.readOutCommand);
                                this.out.flush();
                            }
                            this.initialized = SystemState.ioServersInitializedGet(ioIndex);
                        }
                    }

                    // Reached only when no write threw during this pass.
                    this.heartbeat = System.currentTimeMillis();
                }
                catch (Exception e) { raldabex.errorLog("ioCommandDispatcher - Generic exception ["+ioIndex+"] - "+e.getLocalizedMessage());this.quit = true; }
            }
        }

        else if (type == 2) // HTTP XML binary outputs
        {
            // Queue items look like "id=value", for example "3=1".
            ArrayBlockingQueue<String> ioqtx = Configuration.ioQueueTx.elementAt(ioIndex);
            InetSocketAddress ioInetAddress = Configuration.ioServersTCPAddress.elementAt(ioIndex);

            // Always points at /setup.xml on the configured host and port. If building it fails,
            // quit is set and the loop below never runs.
            URL commandUrl = null; try { commandUrl = new URL("HTTP",ioInetAddress.getHostName(),ioInetAddress.getPort(),"/setup.xml"); } catch (Exception e) { this.quit = true; }

            raldabex.messageLog("ioCommandDispatcher ["+ioIndex+"] started");

            while (!this.quit)
            {
                try
                {
                    // A null from poll just loops again, so quit is rechecked at least every 10
                    // seconds.
                    String item = ioqtx.poll(10,TimeUnit.SECONDS); // Wait up to 10 seconds for a command
                    if (item != null)
                    {
                        // The split is at the first '='. Without one, substring(0,-1) throws, the
                        // outer catch logs it and the thread ends.
                        int equalidx = item.indexOf('=');

                        // prepare request
                        URLConnection uc = commandUrl.openConnection();
                        // With doOutput set, an HttpURLConnection sends POST instead of GET.
                        uc.setDoOutput(true);
                        uc.setConnectTimeout(6000); uc.setReadTimeout(6000);

                        // Writes with the platform default charset, whatever the XML header
                        // declares.
                        OutputStreamWriter w = new OutputStreamWriter(uc.getOutputStream());
                        StringBuffer sb = new StringBuffer("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
                        sb.append('\n');
                        sb.append("<Root><BinaryOutSet><Entry><ID>");
                        // "3=1" yields <ID>3</ID><Value>1</Value>. The id and value go in
                        // unescaped.
                        sb.append(item.substring(0,equalidx));
                        sb.append("</ID><Value>");
                        sb.append(item.substring(equalidx+1));
                        sb.append("</Value></Entry></BinaryOutSet></Root>");

                        w.write(sb.toString()); w.flush();

                        // do it!
                        BufferedReader in = new BufferedReader(new InputStreamReader(uc.getInputStream()));
                        while ((in.readLine()) != null) {} // read response, but check nothing

                        w.close(); in.close(); // and free resources
                    }
                }
                catch (Exception e) { raldabex.errorLog("ioCommandDispatcher - Generic exception ["+ioIndex+"] - "+e.getLocalizedMessage());this.quit = true; }
            }
        }

        else if (type == 4) // tag commands over HTTP with digest authentication
        {
            // Items look like "tagid.command=param", for example "T12.message=Hello".
            ArrayBlockingQueue<String> ioqtx = Configuration.ioQueueTx.elementAt(ioIndex);
            InetSocketAddress ioInetAddress = Configuration.ioServersTCPAddress.elementAt(ioIndex);
            String user = null, password = null;
            DigestParams authparams = null;
            String uri = null;

            // A missing user or password sets quit before the loop.
            try { user = Configuration.ioServersUser.elementAt(ioIndex); password = Configuration.ioServersPassword.elementAt(ioIndex); }
            catch (Exception e) { this.quit = true; }

            raldabex.messageLog("ioCommandDispatcher ["+ioIndex+"] started");

            while (!this.quit)
            {
                try
                {
                    String item = ioqtx.poll(10,TimeUnit.SECONDS); // Wait up to 10 seconds for a command
                    if (item != null)
                    {
                        try
                        {
                            // The split is at the first '.' and then the first '=' after it.
                            // "T12.message=Hello" gives tagid T12, command message and param
                            // Hello.
                            int pointidx = item.indexOf('.');
                            int equalidx = item.indexOf('=',pointidx);
                            String tagid = item.substring(0,pointidx);
                            String command = item.substring(pointidx+1,equalidx);
                            String param = item.substring(equalidx+1);

                            if (command.equalsIgnoreCase("buzzer"))
                            {
                            	// buzzer ignores param and always sends the same command string.
                            	uri =  "/epe/cfg/tagcommandadd?tagid="+URLEncoder.encode(tagid,"UTF-8")+"&cmd=mmt%201";
                            }
                            else if (command.equalsIgnoreCase("message"))
                            {
                                // Both tagid and param are URL-encoded as UTF-8.
                                uri =  "/epe/msg/tagsendmsg?tagid="+URLEncoder.encode(tagid,"UTF-8")+"&message="+URLEncoder.encode(param,"UTF-8");
                            }
                            else if (command.equalsIgnoreCase("instantmessage"))
                            {
                                // This differs from "message" only by the messagetype=instant
                                // parameter.
                                uri =  "/epe/msg/tagsendmsg?tagid="+URLEncoder.encode(tagid,"UTF-8")+"&messagetype=instant&message="+URLEncoder.encode(param,"UTF-8");
                            }
                            else { uri = null; }
                        }catch (Exception e) {}
                    }

                    // Counts requests for this command. The request loop runs at most twice.
                    int attempts = 0;
                    while (uri != null) // repeated once more when the server asks for digest authentication
                    {
                        // A fresh socket for each attempt, closed in the finally block.
                        Socket ioSocket = new Socket();
                        try
                        {
                        ioSocket.connect(ioInetAddress,6000);
                        ioSocket.setSoTimeout(6000);
                        // Publishes the current socket in the shared SystemState array, replacing
                        // the previous entry for this index.
                        SystemState.ioServersSocket[ioIndex] = ioSocket;

                        BufferedReader in = new BufferedReader(new InputStreamReader(ioSocket.getInputStream()));
                        BufferedWriter out = new BufferedWriter(new OutputStreamWriter(ioSocket.getOutputStream()));

                        // do it!
                        out.write("GET "+uri+" HTTP/1.1\r\n");
                        out.write("Host: ");
                          out.write(ioInetAddress.getHostName());
                          out.write(':');
                          out.write(Integer.toString(ioInetAddress.getPort()));
                          out.write("\r\n");
                        // authparams holds the last challenge, even one from an earlier command.
                        // util recomputes it here, and a null result sends the request without an
                        // Authorization header.
                        if (authparams != null)
                        {
                          authparams = util.httpDigestAuth(authparams);
                          if (authparams != null)
                          {
                            out.write("Authorization: ");
                            out.write(authparams.authorization);
                            out.write("\r\n");
                          }
                        }
                        // Connection: close makes the server end the reply, so readLine reaches
                        // null when no challenge appears.
                        out.write("Connection: close\r\n\r\n");
                        out.flush();

                        // This should be enough to run the command ;-)

                        // But, "if unauthorized...":
                        String line;
                        while( (line = in.readLine()) != null )
                        {
                            // substring(18) drops the 18 characters of "WWW-Authenticate: ",
                            // leaving the text from "Digest" onward for util.httpDigestAuth.
                            if (line.startsWith("WWW-Authenticate: Digest")) { authparams = util.httpDigestAuth(line.substring(18),"GET",uri,user,password); break; }
                        }

                        // A reply read to its end without a challenge clears uri, as does a second
                        // challenge. After a first challenge, the loop repeats with credentials.
                        if (line == null || ++attempts >= 2) { uri = null; }
                        }
                        finally { ioSocket.close(); }
                    }
                    // Updated on every pass, even when poll timed out.
                    this.heartbeat = System.currentTimeMillis();
                }
                catch (Exception e) { raldabex.errorLog("ioCommandDispatcher - Generic exception ["+ioIndex+"] - "+e.getLocalizedMessage());this.quit = true; }
            }
        }

        else if (type > 5000 && type < 6000) // HTTP CGI control outputs
        {
            // The type packs the settings into decimal digits. For 5124: outqty = 5124 % 10 = 4
            // outputs, and series = 24 / 10 = 2. At most 9 outputs fit.
            int outqty = type % 10;
            String servername = Configuration.ioServersName.elementAt(ioIndex);
            String itemnameprefix = servername+ ".o";
            String urlfileprefix = null;
            URL commandUrl = null;
            String user = Configuration.ioServersUser.elementAt(ioIndex);
            String password = Configuration.ioServersPassword.elementAt(ioIndex);
            String host = Configuration.ioServersTCPAddress.elementAt(ioIndex).getHostName();
            int port = Configuration.ioServersTCPAddress.elementAt(ioIndex).getPort();

            // Series 1 and 2 each choose a different CGI path.
            int series = (type % 100) / 10;
            switch (series)
            {
            case 1:
                urlfileprefix = "/cgi-bin/io?submenu=output&action=";
                break;
            case 2:
                urlfileprefix = "/cgi-bin/control.cgi?msubmenu=output&action=";
                break;
            }

            raldabex.messageLog("ioCommandDispatcher ["+ioIndex+"] started");

            while (!this.quit)
            {
                try
                {
                    // The result is ignored, so every pass, woken or timed out, compares all
                    // outputs.
                    SystemState.ioDispatchWait(ioIndex,10000); // way to let condition be notified at least every 10 seconds
                    // Read current values
                    for (int i = 1; i <= outqty; i++)
                    {
                        // Output names run from <server>.o1 to <server>.o<outqty>.
                        String itemname = itemnameprefix+i;
                        String curstate = SystemState.ioGet(itemname);
                        // A null dispatched value means no command for this output.
                        String newstate = SystemState.ioDispatchGet(itemname);
                        // send dispatched commands only if different to current state
                        if (newstate != null && !newstate.equals(curstate))
                        {
                            // "0" maps to L. Any other value maps to H and is stored as "1".
                            // Example: dispatched "5" with current "1" still differs, so H is sent
                            // and "1" is written.
                            if (newstate.equals("0")) {      commandUrl = new URL("http",host,port,urlfileprefix+i+":L"); }
                            else                      { newstate = "1"; commandUrl = new URL("http",host,port,urlfileprefix+i+":H"); }

                            // Only a 200 reply updates the current state. Otherwise the values
                            // still differ and the request is repeated on the next pass.
                            if (util.httpGet(commandUrl,user,password) == 200) { SystemState.ioWrite(itemname,newstate); }
                        }
                   }
                   this.heartbeat = System.currentTimeMillis();
                }
                catch (Exception e) { raldabex.errorLog("ioCommandDispatcher - Generic exception ["+ioIndex+"] - "+e.getLocalizedMessage()); this.quit = true; }
            }
        }
        else if (type == 7) // HiDEdge door controller
        {
            // Items look like "command.door=unlock".
            ArrayBlockingQueue<String> ioqtx = Configuration.ioQueueTx.elementAt(ioIndex);
            String user, password, host, protocol;
            int port;

            try
            {
                user = Configuration.ioServersUser.elementAt(ioIndex);
                password = Configuration.ioServersPassword.elementAt(ioIndex);
                host = Configuration.ioServersTCPAddress.elementAt(ioIndex).getHostName();
                port = Configuration.ioServersTCPAddress.elementAt(ioIndex).getPort();
                protocol = (port == 443 ? "https" : "http"); // port 443 is taken as https, any other as http
            }
            catch (Exception e) { raldabex.errorLog("ioMonitor - Initialization exception ["+ioIndex+"] - "+e.getLocalizedMessage()); return; }

            raldabex.messageLog("ioCommandDispatcher ["+ioIndex+"] started");

            while (!this.quit)
            {
                try
                {
                    String item = ioqtx.poll(10,TimeUnit.SECONDS); // Wait up to 10 seconds for a command
                    if (item != null)
                    {
                        // URL-REST commands
                        int equalidx = item.indexOf('=');
                        // The split is at the first '='. An item without one throws, and the outer
                        // catch ends the thread.
                        String name = item.substring(0,equalidx);
                        String value = item.substring(equalidx+1);
                        // Stays null for any name and value pair not matched below, and is passed
                        // to httpGet as is.
                        URL commandUrl = null;

                        // Names and values are compared case-insensitively. The stored value keeps
                        // the case it was given in.
                        if ("command.access".equalsIgnoreCase(name))
                        {
                            // Only the value "grant" builds a URL for command.access.
                            if ("grant".equalsIgnoreCase(value)) { commandUrl = new URL(protocol,host,port,HIDEDGE_XML_COMMANDGRANTACCESS); } // grantAccess
                        }
                        else if ("command.door".equalsIgnoreCase(name))
                        {
                            // lock and unlock each choose their own fixed URI. Any other value
                            // leaves commandUrl null.
                            if ("lock".equalsIgnoreCase(value)) { commandUrl = new URL(protocol,host,port,HIDEDGE_XML_COMMANDLOCKDOOR); } // lockDoor
                            else if ("unlock".equalsIgnoreCase(value)) { commandUrl = new URL(protocol,host,port,HIDEDGE_XML_COMMANDUNLOCKDOOR); } // unlockDoor
                        }
                        else if ("command.alarm".equalsIgnoreCase(name))
                        {
                            // Only the value "stop" builds a URL for command.alarm.
                            if ("stop".equalsIgnoreCase(value)) { commandUrl = new URL(protocol,host,port,HIDEDGE_XML_COMMANDSTOPALARM); } // clears control variable 101
                        }

                        // On a 200 reply, the requested value is stored under the command name.
                        // Example: "command.door=unlock" stores "unlock" in <server>.command.door.
                        if (util.httpGet(commandUrl,user,password) == 200) { SystemState.ioWrite(Configuration.ioServersName.elementAt(ioIndex)+"."+name,value); }
                    }
                }
                catch (Exception e) { raldabex.errorLog("ioCommandDispatcher - Generic exception ["+ioIndex+"] - "+e.getLocalizedMessage()); this.quit = true; }
            }
        }
    }
}
