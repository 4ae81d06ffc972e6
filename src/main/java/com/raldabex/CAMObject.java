package com.raldabex;

/**
 * Per-camera state shared between the camera threads, the command path and the HTTP readers.
 * The kind fields come from Camera.<n>.PTZ and Camera.<n>.Type as Configuration stores them.
 * The other fields are read and written directly by several threads, hence volatile.
 */
class CAMObject {
	// Status client model: 4 = rovio robot (/rev.cgi status), 7 = samsung1 type
	// (/cgi-bin/motion?submenu=), 8 = samsung2 type (/cgi-bin/control.cgi?msubmenu=), 0 = none
	volatile int model = 0;
	// Command kind, the same grouping as the "camerafeatures" list of the JSON config:
	// -1 = takes no commands ("null"), 0 = camera PTZ ("ptz"; commands are time-stamped),
	// 1 = virtual PTZ ("vptz"), 2 = rovio robot ("rovio")
	volatile int type = -1;
	// True when a CamerasCommandDispatcher must run for this camera. The "user" PTZ kind is left
	// to user code, so it has none.
	volatile boolean command_dispatcher = false;

	// Last command stored by raldabex.cameraCommand, for the dispatcher
	volatile String command = null;
	volatile String value = null;
	volatile long time = 0;
	volatile boolean single_step = false;

	// Virtual PTZ: a zoom above 1 makes cameraGet crop the source rectangle sx1,sy1 - sx2,sy2
	// (full-frame pixels). xmax and ymax are the last full-frame pixel, set by CamerasClient.
	volatile double s_zoom = 1;
	volatile int vptz_sx1 = 0;
	volatile int vptz_sy1 = 0;
	volatile int vptz_sx2 = 0;
	volatile int vptz_sy2 = 0;
	volatile int vptz_xmax = 0;
	volatile int vptz_ymax = 0;

	CAMObject(int camIndex) {
		String ptz = "", camtype = "";
		try {
			ptz = Configuration.CamerasPTZ.elementAt(camIndex);
			camtype = Configuration.CamerasType.elementAt(camIndex);
		} catch (Exception e) {
		}
		if (ptz == null) ptz = "";
		if (camtype == null) camtype = "";

		// PTZ names match ignoring case except the case-sensitive "samsung" prefix, as in the
		// JSON "camerafeatures" list.
		if (ptz.equalsIgnoreCase("axis") || ptz.equalsIgnoreCase("panasonic") || ptz.equalsIgnoreCase("mobotix")
				|| ptz.equalsIgnoreCase("panasonic-wv") || ptz.startsWith("samsung")) {
			type = 0;
			command_dispatcher = true;
		} else if (ptz.equalsIgnoreCase("user")) {
			type = 0;
			command_dispatcher = false;
		} else if (ptz.equalsIgnoreCase("vptz") || ptz.equalsIgnoreCase("axis-vptz")) {
			type = 1;
			command_dispatcher = true;
		} else if (ptz.equalsIgnoreCase("rovio")) {
			type = 2;
			command_dispatcher = true;
		} else {
			type = -1;
			command_dispatcher = false;
		}

		// Type values come from the model table (samsung1, samsung2) or are free text.
		if (ptz.equalsIgnoreCase("rovio") || camtype.equalsIgnoreCase("rovio")) model = 4;
		else if (camtype.equals("samsung1")) model = 7;
		else if (camtype.equals("samsung2")) model = 8;
		else model = 0;
	}
}
