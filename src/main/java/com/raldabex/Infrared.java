package com.raldabex;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

/**
 * Store of IR codes in CCF hex format, read from infrared.ini in the working folder: one line per
 * code, "remote,command = <ccf hex>". The file is read again when it changes.
 */
class Infrared {
	private static final String FILE = "infrared.ini";
	private Properties codes = new Properties();
	private long codesTime = 0;

	Infrared() {
	}

	/**
	 * Returns the CCF hex data of the command of the remote, or null when the store doesn't hold it.
	 */
	synchronized String getHexData(String remote, String command) {
		File f = new File(FILE);
		if (f.lastModified() != codesTime) {
			codesTime = f.lastModified();
			codes = new Properties();
			try (FileInputStream in = new FileInputStream(f)) {
				codes.load(in);
			} catch (Exception e) {
			}
		}
		String hex = codes.getProperty(remote + "," + command);
		return (hex == null || hex.trim().length() == 0) ? null : hex.trim();
	}
}
