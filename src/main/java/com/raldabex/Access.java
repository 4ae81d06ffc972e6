package com.raldabex;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.net.InetAddress;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Web access control: the users of access.ini, the session keys that the browser keeps in its "key"
 * cookie, PIN/PUK login, key expiry and the trusted net.
 *
 * access.ini (java Properties) holds one group of lines per user:
 *   user.<uid>.pin = <digits, may be empty>     user.<uid>.puk = <digits, may be empty>
 *   user.<uid>.admin = true|false                user.<uid>.enabled = true|false
 *   user.<uid>.pages = <page>,<page>,<page>      (empty = every page)
 *
 * Key codes: -5 the key is logged in and valid, -3 no key or an unknown one (the PIN page issues a new
 * one), -2 a known key that is not (or no longer) logged in, >=0 a known key locked after that many
 * wrong PINs (only the PUK is taken), -1 unknown key.
 */
class Access {
	static String urlKey;

	private static final String FILE = "access.ini";
	private static final int MAX_PIN_ERRORS = 3;

	private static final SecureRandom random = new SecureRandom();
	private static final Hashtable<String, Session> sessions = new Hashtable<String, Session>();
	private static TreeMap<String, User> users = new TreeMap<String, User>();
	private static long fileTime = -1;
	private static long fileLength = -1;

	private static class User {
		String pin, puk;
		boolean admin, enabled;
		String[] pages;
	}

	private static class Session {
		String uid;
		long authTime, activityTime;
		int errors, waits;
	}

	static boolean initialize() {
		if (accessFileCheckLoad() < 0) {
			raldabex.errorLog("RALDABEX error reading access.ini file");
			return false;
		}
		return true;
	}

	/**
	 * Loads access.ini when it changed since the last load: 1 reloaded, 0 unchanged, -1 unreadable.
	 */
	static synchronized int accessFileCheckLoad() {
		File f = new File(FILE);
		if (f.lastModified() == fileTime && f.length() == fileLength) return 0;
		TreeMap<String, User> t = new TreeMap<String, User>();
		try (FileInputStream in = new FileInputStream(f)) {
			Properties p = new Properties();
			p.load(in);
			for (String k : p.stringPropertyNames()) {
				if (!k.startsWith("user.") || !k.endsWith(".pin")) continue;
				String uid = k.substring(5, k.length() - 4);
				String pre = "user." + uid + ".";
				User u = new User();
				u.pin = p.getProperty(pre + "pin", "").trim();
				u.puk = p.getProperty(pre + "puk", "").trim();
				u.admin = Boolean.valueOf(p.getProperty(pre + "admin", "false").trim());
				u.enabled = Boolean.valueOf(p.getProperty(pre + "enabled", "true").trim());
				u.pages = (p.getProperty(pre + "pages", "").trim() + ",,,").split(",", -1);
				t.put(uid, u);
			}
		} catch (Exception e) {
			return -1;
		}
		users = t;
		fileTime = f.lastModified();
		fileLength = f.length();
		return 1;
	}

	private static boolean save() {
		StringBuilder sb = new StringBuilder("# Web access: users, PINs and PUKs (written by the Access class).\n");
		for (String uid : users.keySet()) {
			User u = users.get(uid);
			String pre = "user." + uid + ".";
			sb.append(pre + "pin = " + u.pin + "\n" + pre + "puk = " + u.puk + "\n" + pre + "admin = " + u.admin + "\n"
					+ pre + "enabled = " + u.enabled + "\n" + pre + "pages = " + u.pages[0] + "," + u.pages[1] + "," + u.pages[2] + "\n");
		}
		File f = new File(FILE);
		try (FileWriter w = new FileWriter(f)) {
			w.write(sb.toString());
		} catch (Exception e) {
			raldabex.errorLog("RALDABEX error writing access.ini file: " + e);
			return false;
		}
		fileTime = f.lastModified();
		fileLength = f.length();
		return true;
	}

	static boolean keyCheck(String candidate, String urlKey) {
		return candidate != null && urlKey != null && urlKey.length() > 0
				&& MessageDigest.isEqual(candidate.getBytes(), urlKey.getBytes());
	}

	/**
	 * Code of a key for a request (see the class comment). A logged-in key falls back to -2 when its
	 * validity (trusted or not trusted net) or its inactivity time has run out; an activity at or above
	 * Configuration.keyInactivityMode counts as use.
	 */
	static synchronized int checkFilesRequest(String key, String page, InetAddress addr, boolean secure, int activity) {
		Session s = key == null ? null : sessions.get(key);
		if (s == null) return -1;
		if (s.uid == null) return s.errors >= MAX_PIN_ERRORS ? s.errors : -2;
		User u = users.get(s.uid);
		long now = System.currentTimeMillis();
		long validity = isTrustedIP(addr) ? Configuration.keyTrustedNetValidityMillis : Configuration.keyNotTrustedNetValidityMillis;
		if (u == null || !u.enabled || (validity > 0 && now - s.authTime > validity)
				|| (Configuration.keyInactivityMillis > 0 && now - s.activityTime > Configuration.keyInactivityMillis)) {
			s.uid = null;
			return -2;
		}
		if (page != null && !pageAllowed(u, page)) return -2;
		if (Configuration.keyInactivityMode > 0 && activity >= Configuration.keyInactivityMode) s.activityTime = now;
		return -5;
	}

	static synchronized int checkFilesAuthenticationRequest(String key, InetAddress addr) {
		return key != null && sessions.containsKey(key) ? -5 : -1;
	}

	static synchronized int checkPinPageRequest(String urlKey, String key, String path, InetAddress addr, boolean secure) {
		int i = checkFilesRequest(key, path, addr, secure, 1);
		return i == -1 ? -3 : i;
	}

	private static boolean pageAllowed(User u, String page) {
		if (u.pages[0].length() + u.pages[1].length() + u.pages[2].length() == 0) return true;
		for (int i = 0; i < 3; i++) {
			if (u.pages[i].equals(page)) return true;
		}
		return false;
	}

	static synchronized String prepareAuthentication() {
		byte[] b = new byte[16];
		random.nextBytes(b);
		StringBuilder sb = new StringBuilder();
		for (byte x : b) sb.append(String.format("%02x", x));
		String key = sb.toString();
		long now = System.currentTimeMillis();
		expireSessions(now);
		Session s = new Session();
		s.activityTime = now;
		sessions.put(key, s);
		return key;
	}

	private static void expireSessions(long now) {
		long limit = Math.max(Configuration.keyInactivityMillis,
				Math.max(Configuration.keyTrustedNetValidityMillis, Configuration.keyNotTrustedNetValidityMillis));
		if (limit <= 0) return;
		for (Iterator<Session> it = sessions.values().iterator(); it.hasNext();) {
			Session s = it.next();
			if (s.uid == null && now - s.activityTime > limit) it.remove();
		}
	}

	/**
	 * Login. pin alone: a user's PIN logs a known key in (the key is returned; without one it is refused),
	 * a user's PUK answers "puk" (the client then asks for a new PIN); pin and puk: the PUK's user gets
	 * pin as new PIN and the key is logged in (a new one if the client had none). null: refused; the key
	 * counts the error.
	 */
	static synchronized String checkAuthenticationRequest(String puk, String pin, String key, InetAddress addr, boolean secure) {
		Session s = key == null ? null : sessions.get(key);
		String uid;
		if (puk == null) {
			uid = findUser(pin, true);
			if (uid == null && findUser(pin, false) != null) return "puk";
			if (s == null || s.errors >= MAX_PIN_ERRORS) uid = null;
		} else {
			uid = findUser(puk, false);
			if (uid != null && (!pinValid(pin, uid) || pin.equals(puk))) uid = null;
			if (uid != null) {
				users.get(uid).pin = pin;
				save();
				raldabex.messageLog("SECURITY ALERT: WEB ACCESS - USER [" + uid + "] NEW PIN - IP: " + addr.getHostAddress());
			}
		}
		if (uid == null) {
			if (s != null) s.errors++;
			raldabex.messageLog("SECURITY ALERT: WEB ACCESS - WRONG PIN - IP: " + addr.getHostAddress());
			return null;
		}
		if (s == null) {
			key = prepareAuthentication();
			s = sessions.get(key);
		}
		s.uid = uid;
		s.errors = 0;
		s.authTime = s.activityTime = System.currentTimeMillis();
		raldabex.messageLog("SECURITY ALERT: WEB ACCESS - USER [" + uid + "] LOGIN - IP: " + addr.getHostAddress());
		return key;
	}

	/**
	 * The enabled user whose PIN (pin true) or PUK is code, or null.
	 */
	private static String findUser(String code, boolean pin) {
		if (code == null || code.length() == 0) return null;
		for (String uid : users.keySet()) {
			User u = users.get(uid);
			if (u.enabled && MessageDigest.isEqual(code.getBytes(), (pin ? u.pin : u.puk).getBytes())) return uid;
		}
		return null;
	}

	/**
	 * A PIN or PUK is 4 to 16 digits, used by no other user as PIN or PUK; empty is allowed.
	 */
	private static boolean pinValid(String code, String uid) {
		if (code.length() == 0) return true;
		if (!code.matches("[0-9]{4,16}")) return false;
		for (String id : users.keySet()) {
			User u = users.get(id);
			if (!id.equals(uid) && (u.pin.equals(code) || u.puk.equals(code))) return false;
		}
		return true;
	}

	/**
	 * reset false logs the key out (it stays known and shows the PIN page); reset true drops it.
	 */
	static synchronized void logoutRequest(String key, boolean reset, InetAddress addr) {
		Session s = key == null ? null : sessions.get(key);
		if (s == null) return;
		raldabex.messageLog("SECURITY ALERT: WEB ACCESS - USER [" + s.uid + "] " + (reset ? "LOCK" : "LOGOUT") + " - IP: " + addr.getHostAddress());
		if (reset) sessions.remove(key);
		else s.uid = null;
	}

	static synchronized String getUserId(String key) {
		Session s = key == null ? null : sessions.get(key);
		return s == null ? null : s.uid;
	}

	/**
	 * True when addr is in Configuration.trustedNet: addresses or nets (a.b.c.d/bits), separated by
	 * spaces, commas or semicolons.
	 */
	static boolean isTrustedIP(InetAddress addr) {
		if (addr == null) return false;
		byte[] a = addr.getAddress();
		for (String net : Configuration.trustedNet.split("[ ,;]+")) {
			try {
				if (net.length() == 0) continue;
				int i = net.indexOf('/');
				byte[] n = InetAddress.getByName(i < 0 ? net : net.substring(0, i)).getAddress();
				int bits = i < 0 ? n.length * 8 : Integer.parseInt(net.substring(i + 1));
				if (n.length != a.length) continue;
				int j = 0;
				for (; j < bits; j++) {
					if (((a[j / 8] ^ n[j / 8]) & (0x80 >> (j % 8))) != 0) break;
				}
				if (j == bits) return true;
			} catch (Exception e) {
				raldabex.errorLog("Error reading configuration file: trustedNet [" + net + "]");
			}
		}
		return false;
	}

	/**
	 * 0 when addr is trusted, -1 when not.
	 */
	static long checkTrustedIP(InetAddress addr) {
		return isTrustedIP(addr) ? 0 : -1;
	}

	/**
	 * The users as JSON for an admin key, else "null".
	 */
	static synchronized String getUsers(String key) {
		if (!checkAdmin(key)) return "null";
		StringBuilder sb = new StringBuilder("{\"users\":[");
		for (String uid : users.keySet()) {
			User u = users.get(uid);
			if (sb.charAt(sb.length() - 1) == '}') sb.append(',');
			sb.append("{\"uid\":\"" + uid + "\",\"pin\":\"" + u.pin + "\",\"puk\":\"" + u.puk + "\",\"admin\":" + u.admin
					+ ",\"enabled\":" + u.enabled + ",\"pages\":[\"" + u.pages[0] + "\",\"" + u.pages[1] + "\",\"" + u.pages[2] + "\"]}");
		}
		return sb.append("]}").toString();
	}

	static synchronized boolean checkAdmin(String key) {
		String uid = getUserId(key);
		User u = uid == null ? null : users.get(uid);
		return u != null && u.enabled && u.admin;
	}

	static synchronized String deleteUser(String uid) {
		if (users.remove(uid) == null) return "error";
		return save() ? "ack" : "error";
	}

	static synchronized String updateUser(String uid, boolean admin, String pin, String puk, boolean enabled, String[] pages) {
		if (!users.containsKey(uid)) return "error";
		return putUser(uid, admin, pin, puk, enabled, pages);
	}

	static synchronized String newUser(String uid, boolean admin, String pin, String puk, boolean enabled, String[] pages) {
		if (users.containsKey(uid)) return "error";
		return putUser(uid, admin, pin, puk, enabled, pages);
	}

	private static String putUser(String uid, boolean admin, String pin, String puk, boolean enabled, String[] pages) {
		if (!uid.matches("[A-Za-z0-9_-]+") || !pinValid(pin, uid) || !pinValid(puk, uid) || pin.equals(puk)) return "error";
		for (String p : pages) {
			if (!p.matches("[A-Za-z0-9_-]*")) return "error";
		}
		User u = new User();
		u.admin = admin;
		u.pin = pin;
		u.puk = puk;
		u.enabled = enabled;
		u.pages = pages.clone();
		users.put(uid, u);
		return save() ? "ack" : "error";
	}

	/**
	 * Slows down the state polls of a key that must log in: one more second for each poll, up to 5.
	 */
	static void waitOnPinCheckResponse(String key) {
		int n;
		synchronized (Access.class) {
			Session s = key == null ? null : sessions.get(key);
			n = s == null ? 5 : Math.min(s.waits++, 5);
		}
		try {
			Thread.sleep(n * 1000L);
		} catch (InterruptedException e) {
		}
	}

	static synchronized void resetWaitOnPinCheckResponse(String key) {
		Session s = key == null ? null : sessions.get(key);
		if (s != null) s.waits = 0;
	}
}
