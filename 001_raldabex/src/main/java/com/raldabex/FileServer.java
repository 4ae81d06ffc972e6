package com.raldabex;

/**
 * Web file manager. Not joined yet.
 */
class FileServer {
	static String ls(String dir) {
		throw new UnsupportedOperationException("not joined yet");
	}

	static String open(String path) {
		throw new UnsupportedOperationException("not joined yet");
	}

	static boolean delete(String path) {
		throw new UnsupportedOperationException("not joined yet");
	}

	static boolean delete(String path, boolean recursive) {
		throw new UnsupportedOperationException("not joined yet");
	}

	static boolean mkdir(String path) {
		throw new UnsupportedOperationException("not joined yet");
	}

	static int upload(String path, String data) {
		throw new UnsupportedOperationException("not joined yet");
	}

	static int upload(String path, byte[] data) {
		throw new UnsupportedOperationException("not joined yet");
	}
}
