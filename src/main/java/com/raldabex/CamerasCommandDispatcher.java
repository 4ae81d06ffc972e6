package com.raldabex;

import java.net.URL;

/**
 * Per-camera thread, started by the main loop when the camera's CAMObject asks for it, that carries
 * out the last command raldabex.cameraCommand stored there (command = function, value = action).
 * Functions and actions: "move" left|right|up|down|home|stop, "zoom" in|out, "preset" <number>.
 * - Virtual PTZ (camo.type 1): moves the crop window a quarter of its size, or zooms it by ZOOMSTEP
 *   (up to ZOOMMAX), inside the full frame (0..vptz_xmax, 0..vptz_ymax); SystemState.cameraGet crops
 *   while s_zoom is above 1. "home" shows the whole frame again.
 * - Camera PTZ (camo.type 0) and the rovio robot (camo.type 2): sends the HTTP request of the
 *   camera's PTZ kind (REQUESTS) to the host and port of the camera URL, with the camera's user and
 *   password. A camera PTZ move or zoom whose action has no leading '-' (single_step false) is timed:
 *   its request is repeated every REPEATMILLIS until "move stop" or until MOVEMILLIS have passed since
 *   the last command (camo.time). A rovio turns by a fixed angle on a single step.
 */
class CamerasCommandDispatcher extends Thread {
	public long heartbeat = 0;
	public volatile boolean quit = false;
	private int camIndex;

	static final long REPEATMILLIS = 500;
	static final long MOVEMILLIS = 2000;
	static final double ZOOMSTEP = 1.5;
	static final double ZOOMMAX = 8;

	private static final String[] WORDS = { "move left", "move right", "move up", "move down", "zoom in", "zoom out",
		"move home", "move stop", "preset" };
	// Per PTZ kind: name, request start, then the request end for each of WORDS (null = none); the
	// preset number follows the last one. A rovio pans by turning, tilts its head and zooms by driving.
	private static final String[][] REQUESTS = {
		{ "axis", "/axis-cgi/com/ptz.cgi?", "move=left", "move=right", "move=up", "move=down", "rzoom=1000",
			"rzoom=-1000", "move=home", null, "gotoserverpresetno=" },
		{ "panasonic", "/nphControlCamera?Direction=", "PanLeft", "PanRight", "TiltUp", "TiltDown", "ZoomTele",
			"ZoomWide", "HomePosition", null, "Preset&PresetOperation=Move&Data=" },
		{ "panasonic-wv", "/cgi-bin/camctrl?", "pan=-1", "pan=1", "tilt=1", "tilt=-1", "zoom=1", "zoom=-1",
			"home=1", null, "preset=" },
		{ "mobotix", "/control/rcontrol?action=", "panleft", "panright", "tiltup", "tiltdown", "zoomin", "zoomout",
			"home", null, "preset&preset=" },
		{ "samsung", "/cgi-bin/control.cgi?msubmenu=ptz&action=", "left", "right", "up", "down", "zoomin",
			"zoomout", "home", null, "preset&preset=" },
		{ "rovio", "/rev.cgi?Cmd=nav&action=", "18&drive=5&speed=5", "18&drive=6&speed=5", "18&drive=11",
			"18&drive=12", "18&drive=1&speed=5", "18&drive=2&speed=5", "13", "18&drive=0", null } };

	public CamerasCommandDispatcher(int camIndex) {
		this.camIndex = camIndex;
		heartbeat = System.currentTimeMillis();
	}

	@Override
	public void run() {
		CAMObject camo;
		String name, user, password;
		URL camUrl;
		String[] requests = null;
		String repeat = null;
		long next = 0;

		try {
			camo = SystemState.camoGet(camIndex);
			name = Configuration.getCameraName(camIndex);
			camUrl = Configuration.CamerasURL.elementAt(camIndex);
			user = Configuration.CamerasUser.elementAt(camIndex);
			password = Configuration.CamerasPassword.elementAt(camIndex);
			String kind = Configuration.CamerasPTZ.elementAt(camIndex);
			for (String[] r : REQUESTS) {
				if (kind.equalsIgnoreCase(r[0]) || (r[0].equals("samsung") && kind.startsWith("samsung"))) requests = r;
			}
		} catch (Exception e) {
			raldabex.errorLog("Exception in CamerasCommandDispatcher thread initialization [" + camIndex + "] - " + e);
			return;
		}
		raldabex.messageLog("CamerasCommandDispatcher thread started [" + name + "]");

		while (!quit) {
			try {
				long now = System.currentTimeMillis();
				heartbeat = now;
				String function = camo.command;
				if (function != null) {
					String action = camo.value;
					camo.command = null;
					repeat = null;
					String word = function.equalsIgnoreCase("preset") ? "preset" : (function + " " + action).toLowerCase();
					int w = -1;
					for (int i = 0; i < WORDS.length; i++) if (WORDS[i].equals(word)) w = i;
					if (w == -1) {
						raldabex.errorLog("CAMERA COMMAND: " + name + "> unknown command " + function + " " + action);
					} else if (camo.type == 1) {
						vptz(camo, w);
					} else if (requests != null && requests[w + 2] != null) {
						String request = requests[1] + requests[w + 2] + (w == 8 ? Integer.parseInt(action) : "");
						if (camo.type == 2 && camo.single_step && w < 2) request = requests[1] + "18&drive=" + (17 + w) + "&speed=5";
						send(camUrl, request, name, user, password);
						if (camo.type == 0 && !camo.single_step && w < 6) {
							repeat = request;
							next = now + REPEATMILLIS;
						}
					}
				} else if (repeat != null) {
					if (now - camo.time > MOVEMILLIS) repeat = null;
					else if (now >= next) {
						next = now + REPEATMILLIS;
						send(camUrl, repeat, name, user, password);
					}
				}
				Thread.sleep(100);
			} catch (Exception e) {
				raldabex.errorLog("CamerasCommandDispatcher [" + name + "] - " + e);
			}
		}
		raldabex.messageLog("CamerasCommandDispatcher thread ended [" + name + "]");
	}

	private static void send(URL camUrl, String request, String name, String user, String password) throws Exception {
		URL url = new URL(camUrl.getProtocol(), camUrl.getHost(), camUrl.getPort(), request);
		int code = util.httpGet(url, user, password);
		if (code == -1) raldabex.errorLog("CAMERA COMMAND: " + name + "> " + request + " [ERROR]");
		else raldabex.messageLog("CAMERA COMMAND: " + name + "> " + request);
	}

	/**
	 * Moves (WORDS 0-3), zooms (4-5) or resets (6) the virtual PTZ crop window. Nothing happens until
	 * the camera client has learnt the frame size.
	 */
	private static void vptz(CAMObject camo, int w) {
		int width = camo.vptz_xmax + 1, height = camo.vptz_ymax + 1;
		if (width < 2 || height < 2 || w > 6) return;
		double zoom = camo.s_zoom > 1 ? camo.s_zoom : 1;
		double cx = zoom > 1 ? (camo.vptz_sx1 + camo.vptz_sx2) / 2.0 : width / 2.0;
		double cy = zoom > 1 ? (camo.vptz_sy1 + camo.vptz_sy2) / 2.0 : height / 2.0;
		double cw = width / zoom, ch = height / zoom;
		switch (w) {
			case 0: cx -= cw / 4; break;
			case 1: cx += cw / 4; break;
			case 2: cy -= ch / 4; break;
			case 3: cy += ch / 4; break;
			case 4: zoom = Math.min(zoom * ZOOMSTEP, ZOOMMAX); break;
			case 5: zoom = zoom / ZOOMSTEP < 1.01 ? 1 : zoom / ZOOMSTEP; break;
			default: zoom = 1;
		}
		cw = width / zoom;
		ch = height / zoom;
		int sx1 = (int) Math.round(Math.max(0, Math.min(cx - cw / 2, width - cw)));
		int sy1 = (int) Math.round(Math.max(0, Math.min(cy - ch / 2, height - ch)));
		camo.vptz_sx1 = sx1;
		camo.vptz_sy1 = sy1;
		camo.vptz_sx2 = Math.min(width, sx1 + (int) Math.round(cw));
		camo.vptz_sy2 = Math.min(height, sy1 + (int) Math.round(ch));
		camo.s_zoom = zoom;
	}
}
