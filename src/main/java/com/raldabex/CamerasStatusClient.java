/*
 * Watches one configured camera on a background thread, and what it does depends on the camera's
 * model number. run first reads the credentials, the name and the shared CAMObject for camIndex,
 * then builds a status URL; any model other than 4, 7 or 8 ends the thread there. Model 4 is
 * polled for a fixed-length status body, which becomes a short report stored through SystemState.
 * Models 7 and 8 hold a multipart stream open and start a recording when a motion line ends in H.
 * Both paths retry a 401 with digest credentials, and any other failure sets quit, which ends the
 * loop.
 */
package com.raldabex;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

/**
 * One instance serves one camera index: start it as a thread, and set quit to stop it.
 */
class CamerasStatusClient extends Thread {
    
    /**
     * Set at construction and again at the top of each loop pass, so a reader can tell when the
     * loop last advanced; it does not change while run is blocked on a read.
     */
    public long heartbeat = 0;
    /**
     * Checked before every loop pass and between chunk reads; run also sets it itself on errors,
     * unexpected HTTP codes and short reads, and nothing in run ever clears it.
     */
    public boolean quit = false;
    private int camIndex = -1;
    CAMObject camo = null;

    public CamerasStatusClient(int camIndex) {
        this.camIndex = camIndex;
        heartbeat = System.currentTimeMillis();
    }

    @Override
    public void run() {
        boolean connected = false;
        String cameraName = null;
        URL statusUrl = null;
        URLConnection uc = null;
        String user = null, password = null, auth = null;
        // Stays null until a 401 arrives; after that, each request takes its Authorization header
        // from it instead of the configured auth string.
        DigestParams authparams = null;
        InputStream instream = null;
        BufferedReader inreader = null;
        // Pause between passes while not streaming: 1 s at first, 2 s after a good model-4 report,
        // and 30 s after a model-7/8 reply that is not a multipart stream.
        long sleepmillis = 1000;
        int i = 0, contentLength = 0;
        String line = null;

        try {
            URL camUrl = null;

            // load the camera thread parameters; unsupported models return
            user = Configuration.CamerasUser.elementAt(camIndex);
            password = Configuration.CamerasPassword.elementAt(camIndex);
            auth = Configuration.CamerasAuth.elementAt(camIndex);
            cameraName = Configuration.getCameraName(camIndex);

            camo = SystemState.camoGet(camIndex);

            // Each status URL keeps the protocol, host and port of the configured URL.
            switch (camo.model) {

                case 4:
                    camUrl = Configuration.CamerasURL.elementAt(camIndex);
                    // Example: a configured URL on host:8080 becomes
                    // host:8080/rev.cgi?Cmd=nav&action=1; getPort gives -1 when the URL has no
                    // port, and the URL constructor then uses the protocol's default port.
                    statusUrl = new URL(camUrl.getProtocol(), camUrl.getHost(), camUrl.getPort(), "/rev.cgi?Cmd=nav&action=1");
                    break;

                case 7:
                    camUrl = Configuration.CamerasURL.elementAt(camIndex);
                    statusUrl = new URL(camUrl.getProtocol(), camUrl.getHost(), camUrl.getPort(), "/cgi-bin/motion?submenu=motion&action=monitor");
                    break;

                case 8:
                    camUrl = Configuration.CamerasURL.elementAt(camIndex);
                    statusUrl = new URL(camUrl.getProtocol(), camUrl.getHost(), camUrl.getPort(), "/cgi-bin/control.cgi?msubmenu=motion&action=monitor");
                    break;

                default:
                    return; // exit thread
            }

        } catch (Exception ex) {
            // Any failure here, such as a camIndex outside the configuration vectors, ends the
            // thread before the loop starts.
            raldabex.errorLog("Exception in CamerasStatusClient thread initialization [" + camIndex + "] - " + ex.getLocalizedMessage());
            return;
        }
        raldabex.messageLog("CamerasStatusClient thread started [" + camIndex + "]");

        while (quit == false) {
            try {
                heartbeat = System.currentTimeMillis();

                if (camo.model == 4) {
                    uc = statusUrl.openConnection();
                    uc.setConnectTimeout(6000);
                    uc.setReadTimeout(6000);
                    // The first attempt sends the static auth header if one is configured; once a
                    // 401 has produced digest params, they are passed back to util.httpDigestAuth
                    // and its result supplies the header, and no header is sent if that result is
                    // null.
                    if(authparams == null) {
                        if (auth != null) {
                            uc.setRequestProperty("Authorization", auth);
                        }
                    }
                    else {
                        authparams = util.httpDigestAuth(authparams);
                        if (authparams != null) {
                            uc.setRequestProperty("Authorization", authparams.authorization);
                        }
                    }
                    int code = util.httpResponseCode(uc);
                    if (code == 200) {
                        // The body is read only up to the declared length; if the server sends no
                        // length (-1), the read loop is skipped and off stays 0, so the check
                        // below treats the reply as a failed read.
                        contentLength = uc.getContentLength();
                        instream = uc.getInputStream();
                        ByteArrayOutputStream bout = new ByteArrayOutputStream();
                        byte[] buf = new byte[4096];
                        int off = 0;
                        while ((off < contentLength) && !quit) {
                            int r = instream.read(buf, 0, Math.min(buf.length, contentLength - off));
                            // End of stream before the declared length closes the stream and sets
                            // quit; the continue then leaves the loop, because quit is checked
                            // there, and off stays short of contentLength.
                            if (r == -1) {
                                instream.close();
                                quit = true;
                            }
                            if(r == -1) {
                                continue;
                            }
                            bout.write(buf, 0, r);
                            off += r;
                        }
                        instream.close();
                        byte[] data = bout.toByteArray();

                        if (off == contentLength) {
                            int room = 0;
                            int nav = 0;
                            int wifi = 0;
                            boolean charging = false;
                            boolean lowbattery = false;
                            String status = new String(data);
                            // Fields are split on any run of |, CR or LF, so pipe-separated and
                            // line-separated replies parse the same way.
                            String sa[] = status.split("[\\|\\n\\r]+");

                            for (i = 0 ; i < sa.length; i++) 
                            {
                                // Worked example:
                                // room=2|ss=12000|wifi_ss=180|battery=105|charging=80 gives room
                                // 2, nav 12000/5000 = 2, wifi 180/50 = 3 (integer division),
                                // lowbattery true since 105 < 110, and charging true since the
                                // value equals 80. A non-numeric value throws
                                // NumberFormatException, which the outer catch turns into quit.
                                if (sa[i].startsWith("room="))
                                    room = (Integer.parseInt(sa[i].substring(5)));
                                else
                                if (sa[i].startsWith("ss="))
                                    nav = (Integer.parseInt(sa[i].substring(3))/5000);
                                else
                                if (sa[i].startsWith("wifi_ss="))
                                    wifi = (Integer.parseInt(sa[i].substring(8))/50);
                                else
                                if (sa[i].startsWith("battery="))
                                    lowbattery = (Integer.parseInt(sa[i].substring(8)) < 110);
                                else
                                if (sa[i].startsWith("charging="))
                                    charging = (Integer.parseInt(sa[i].substring(9)) == 80);
                            }

                            // For that example the report is NAV:2/2 WIFI:3 BAT:CH; charging takes
                            // precedence over low battery, and a nav of 0 prints NAV:NO without
                            // the room.
                            StringBuffer sb = new StringBuffer();
                            sb.append("NAV:");
                            if (nav > 0) {
                                sb.append(room);
                                sb.append("/");
                                sb.append(nav);
                            } else
                                sb.append("NO");
                            sb.append(" WIFI:");
                            sb.append(wifi);
                            sb.append(" BAT:");
                            if (charging)
                                sb.append("CH");
                            else
                            if (lowbattery)
                                sb.append("LO");
                            else
                                sb.append("OK");
                            SystemState.cameraReportSet(sb.toString(), camIndex);
                            sleepmillis = 2000;
                        }
                        else {
                            // A short or length-less body clears the report and stops the thread
                            // instead of retrying.
                            SystemState.cameraReportSet("", camIndex);
                            quit = true;
                            raldabex.errorLog("Error reading camera status from server in CamerasStatusClient thread loop: " + Configuration.CamerasURL.elementAt(camIndex));
                        }
                    }
                    else if (code == 401) {
                        // The sleep happens only when digest params already existed, meaning the
                        // digest attempt itself was refused, so repeated 401s are limited to about
                        // one per second. The continue skips the end-of-pass sleep, and a null
                        // result from the challenge parse stops the thread.
                        if(authparams != null)
                            Thread.sleep(1000);
                        authparams = util.httpDigestAuth(uc.getHeaderField("WWW-Authenticate"), "GET", statusUrl.getFile(), user, password);
                        if(authparams != null)
                            continue;
                        quit = true;
                    }
                    else
                        quit = true;
                }
                
                else if ((camo.model == 7) || (camo.model == 8)) {
                    // A new request is made only while not connected; once a multipart stream is
                    // open, later passes keep reading from inreader on the same connection.
                    if (!connected) {
                        uc = statusUrl.openConnection();
                        uc.setConnectTimeout(6000);
                        uc.setReadTimeout(6000);
                        if(authparams == null) {
                            if (auth != null) {
                                uc.setRequestProperty("Authorization", auth);
                            }
                        }
                        else {
                            authparams = util.httpDigestAuth(authparams);
                            if (authparams != null) {
                                uc.setRequestProperty("Authorization", authparams.authorization);
                            }
                        }
                        int code = util.httpResponseCode(uc);
                        if (code == 200) {
                            instream = uc.getInputStream();
                            inreader = new BufferedReader(new InputStreamReader(instream));
                            String type = uc.getContentType();
                            // Only a multipart/x-mixed-replace reply is held open as an event
                            // stream; any other reply is drained (at most 100000 bytes), closed,
                            // and retried after 30 s.
                            if (type != null && type.startsWith("multipart/x-mixed-replace"))
                                connected = true;
                            else {
                                for (i = 0; i < 100000 && instream.read() != -1; i++);
                                instream.close();
                                sleepmillis = 30000;
                            }
                        }
                        else if (code == 401) {
                            if(authparams != null)
                                Thread.sleep(1000);
                            authparams = util.httpDigestAuth(uc.getHeaderField("WWW-Authenticate"), "GET", statusUrl.getFile(), user, password);
                            if(authparams != null)
                                continue;
                            quit = true;
                        }
                        else
                            quit = true;
                    }
                    if (connected) {
                        // Blocks on the stream, skipping boundary and header lines, until a line
                        // starts with motion:; each pass handles exactly one such line.
                        while (true) {
                            line = inreader.readLine();
                            if (line.startsWith("motion:"))
                                break;
                        }
                        // A motion: line ending in H starts a recording for the configured
                        // motion-trigger seconds; any other ending is ignored.
                        if (line.endsWith("H"))
                            SystemState.cameraRecTrigger(cameraName, null, camIndex, "HTTP Motion Notification", Configuration.CamerasRecordingMotionTriggerSeconds, false);
                    }
                }

            }
            catch (Exception ex) {
                // Any exception ends the thread, including a read timeout after 6 s on the open
                // stream.
                raldabex.errorLog("Exception in CamerasStatusClient thread loop [" + camIndex + "] - " + ex.getLocalizedMessage());
                quit = true;
            }
            // While connected, the blocking readLine paces the loop, so the sleep is skipped.
            if(!connected) {
                try {
                    Thread.sleep(sleepmillis);
                }
                catch(Exception ii) {
                }
            }
        }
        // Drains at most 100000 bytes from the last stream and closes it; any exception here is
        // ignored, including one from a stream that was never opened.
        try {
            for (i = 0; i < 100000 && instream.read() != -1; i++);
            instream.close();
        }
        catch(Exception ii) {
        }

        raldabex.errorLog("Quit CamerasStatusClient thread [" + camIndex + "]");
    }
}
