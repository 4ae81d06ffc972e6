package com.raldabex;

import java.net.InetAddress;

/**
 * Web access control. Not joined yet: every check refuses.
 */
class Access {
	static String urlKey;

	static boolean initialize() {
		return true;
	}

	static int accessFileCheckLoad() {
		return 0;
	}

	static boolean keyCheck(String candidate, String urlKey) {
		return false;
	}

	static int checkFilesRequest(String key, String page, InetAddress addr, boolean secure, int activity) {
		return -1;
	}

	static int checkFilesAuthenticationRequest(String key, InetAddress addr) {
		return -1;
	}

	static int checkPinPageRequest(String urlKey, String key, String path, InetAddress addr, boolean secure) {
		return -4;
	}

	static String prepareAuthentication() {
		return null;
	}

	static String checkAuthenticationRequest(String puk, String pin, String key, InetAddress addr, boolean secure) {
		return null;
	}

	static void logoutRequest(String key, boolean reset, InetAddress addr) {
	}

	static String getUserId(String key) {
		return null;
	}

	static boolean isTrustedIP(InetAddress addr) {
		return false;
	}

	static long checkTrustedIP(InetAddress addr) {
		return -1;
	}

	static String getUsers(String key) {
		return null;
	}

	static boolean checkAdmin(String key) {
		return false;
	}

	static String deleteUser(String uid) {
		return null;
	}

	static String updateUser(String uid, boolean admin, String pin, String puk, boolean enabled, String[] pages) {
		return null;
	}

	static String newUser(String uid, boolean admin, String pin, String puk, boolean enabled, String[] pages) {
		return null;
	}

	static void waitOnPinCheckResponse(String key) {
	}

	static void resetWaitOnPinCheckResponse(String key) {
	}
}
