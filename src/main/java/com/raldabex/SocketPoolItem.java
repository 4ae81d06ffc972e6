package com.raldabex;

import java.net.Socket;

/**
 * A client connection waiting in the RequestProcessor pool, with the flag telling whether it came in
 * on the HTTPS server.
 */
class SocketPoolItem {
	Socket socket;
	boolean secure;

	SocketPoolItem(Socket socket, boolean secure) {
		this.socket = socket;
		this.secure = secure;
	}
}
