package com.raldabex;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Paradox EVO panel through its serial ASCII interface (lines ending in CR) on a comm port of
 * raldabex.ini (paradox.ini: <id>.comm). Polls areas 1-8 ("RAnnn" answered "RAnnn" + 7 status
 * letters) into the io values <id>.area.<n>.mode (disarmed|armed|force|stay|instant) and
 * <id>.area.<n>.status (alarm|ok), fires SECURITY<id> on each change, and arms/disarms from the
 * web keypad ("AAnnn" + type + code, "ADnnn" + code, answered "&ok" or "&fail"). Lines the panel
 * sends on its own (system events) are skipped.
 */
public class ParadoxEVO {
	private final Executor exec = Executors.newCachedThreadPool();
	private String serverName;
	private String commPort;
	private String keypadCode = "";
	private String[] areaMode = new String[9];
	private String[] areaStatus = new String[9];

	public ParadoxEVO(String serverName) {
		this.serverName = new String(serverName);
		initialize();
	}

	private boolean initialize() {
		user.messageLog("RALDABEX ADDON MODULE - PARADOX EVO DRIVER");
		Properties p = new Properties();
		try (FileInputStream in = new FileInputStream(new File("paradox.ini"))) {
			p.load(in);
		} catch (Exception e) {
			user.errorLog("PARADOX DRIVER - CONFIGURATION - GENERIC EXCEPTION: " + e.getLocalizedMessage());
			return false;
		}
		commPort = p.getProperty(serverName + ".comm", "").trim();
		codeDisplay();

		Runnable task = new Runnable() {
			public void run() {
				int connectionStatus = -1;
				while (true) {
					try {
						for (int area = 1; area < 9; area++) {
							processAreaStatus(area, request("RA" + number(area)));
						}
						if (connectionStatus != 1) {
							connectionStatus = 1;
							SystemState.ioWrite(serverName + ".connection", "online");
							user.messageLog("PARADOX DRIVER - CONNECTED: " + serverName);
						}
						Thread.sleep(1000);
					} catch (Exception e) {
						if (connectionStatus != 0) {
							connectionStatus = 0;
							SystemState.ioWrite(serverName + ".connection", "offline");
							user.errorLog("PARADOX DRIVER - DISCONNECTED: " + serverName);
						}
						try {Thread.sleep(10000);} catch (Exception ie) {}
					}
				}
			}
		};
		exec.execute(task);
		return true;
	}

	/**
	 * An area the panel does not answer with seven letters (not in use) is left out.
	 */
	private void processAreaStatus(int area, String answer) {
		if (answer.length() != 12) return;
		String mode;
		switch (answer.charAt(5)) {
			case 'D': mode = "disarmed"; break;
			case 'F': mode = "force"; break;
			case 'S': mode = "stay"; break;
			case 'I': mode = "instant"; break;
			default: mode = "armed";
		}
		String status = answer.charAt(10) == 'A' ? "alarm" : "ok";
		if (!mode.equals(areaMode[area]) || !status.equals(areaStatus[area])) {
			areaMode[area] = mode;
			areaStatus[area] = status;
			SystemState.ioWrite(serverName + ".area." + area + ".mode", mode);
			SystemState.ioWrite(serverName + ".area." + area + ".status", status);
			user.uiSet(serverName + "area" + area, "text", (status.equals("alarm") ? mode + " alarm" : mode).toUpperCase());
			raldabex.securityLog(serverName + " - AREA " + area + " - " + mode + " " + status);
			eventsCall();
		}
	}

	/**
	 * Keys: key0-key9 add a PIN digit (at most 6), keyc clears it; arm<n>, stay<n>, inst<n>,
	 * force<n> and disarm<n> send the command for area n with the PIN, then clear it. True when the
	 * panel accepted a command.
	 */
	public boolean keypad(String id) {
		String key = id.toLowerCase();
		try {
			if (key.startsWith("key")) {
				char c = key.charAt(3);
				if (c == 'c') {
					keypadCode = "";
				} else if (c >= '0' && c <= '9' && keypadCode.length() < 6) {
					keypadCode = keypadCode + c;
				}
				codeDisplay();
				return false;
			}
			String command;
			if (key.startsWith("disarm")) {
				command = "AD" + number(Integer.parseInt(key.substring(6)));
			} else if (key.startsWith("arm")) {
				command = "AA" + number(Integer.parseInt(key.substring(3))) + "A";
			} else if (key.startsWith("stay")) {
				command = "AA" + number(Integer.parseInt(key.substring(4))) + "S";
			} else if (key.startsWith("inst")) {
				command = "AA" + number(Integer.parseInt(key.substring(4))) + "I";
			} else if (key.startsWith("force")) {
				command = "AA" + number(Integer.parseInt(key.substring(5))) + "F";
			} else {
				return false;
			}
			String code = keypadCode;
			keypadCode = "";
			codeDisplay();
			return request(command + code).endsWith("&ok");
		} catch (Exception e) {
			return false;
		}
	}

	private void codeDisplay() {
		user.uiSet(serverName + "code", "text", "******".substring(0, keypadCode.length()) + "------".substring(keypadCode.length()));
	}

	private static String number(int n) {
		return String.format("%03d", n);
	}

	/**
	 * Sends one command line and returns the panel's answer line to it (the line starting with the
	 * same five characters).
	 */
	private synchronized String request(String command) throws IOException {
		byte[] line = (command + "\r").getBytes();
		if (util.writeCommBytes(commPort, line) != line.length) throw new IOException("write error");
		for (int lines = 0; lines < 20; lines++) {
			StringBuilder sb = new StringBuilder();
			while (true) {
				byte[] b = util.readCommBytes(commPort, 1);
				if (b == null || b.length == 0) throw new IOException("no answer");
				if (b[0] == '\r') break;
				if (b[0] != '\n') sb.append((char) b[0]);
			}
			if (sb.toString().startsWith(command.substring(0, 5))) return sb.toString();
		}
		throw new IOException("no answer");
	}

	private void eventsCall() {
		String key = "SECURITY" + serverName;
		exec.execute(new Runnable() {
			public void run() {
				try {
					events.eventsExec(key, 0, 0, null);
				} catch (Exception e) {}
			}
		});
	}
}
