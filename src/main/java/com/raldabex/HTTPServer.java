package com.raldabex;

import java.io.File;
import java.io.FileInputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * HTTP or HTTPS server: starts the RequestProcessor worker threads on the document root, accepts the
 * client connections and hands each one to the RequestProcessor pool. The HTTPS server takes its key
 * from raldabex.keys, as util.generateSelfSignedCert writes it.
 */
class HTTPServer extends Thread {
	private static final int SOCKET_TIMEOUT = 30000;

	private ServerSocket server;
	private boolean secure;

	public HTTPServer(String documentRoot, int port, boolean secure, int threads) throws Exception {
		this.secure = secure;
		if (secure) {
			char[] password = "hsycopass".toCharArray();
			KeyStore ks = KeyStore.getInstance("JKS");
			try (FileInputStream in = new FileInputStream("raldabex.keys")) {
				ks.load(in, password);
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, password);
			SSLContext sc = SSLContext.getInstance("TLS");
			sc.init(kmf.getKeyManagers(), null, null);
			server = sc.getServerSocketFactory().createServerSocket(port);
		} else {
			server = new ServerSocket(port);
		}
		File root = new File(documentRoot);
		for (int i = 0; i < threads; i++) {
			Thread t = new Thread(new RequestProcessor(root));
			t.setDaemon(true);
			t.start();
		}
	}

	public void run() {
		try {
			while (true) {
				Socket request = server.accept();
				request.setSoTimeout(SOCKET_TIMEOUT);
				RequestProcessor.processRequest(request, secure);
			}
		} catch (Exception e) {
			raldabex.errorLog("HTTP server stopped: " + e);
		}
		try {
			server.close();
		} catch (Exception e) {
		}
	}
}
