package com.raldabex;

/**
 * HTTP Digest authentication state: the challenge values, the request line and credentials, the
 * nonce counter and the last Authorization header value built by util.httpDigestAuth.
 */
class DigestParams {
	String realm;
	String qop;
	String nonce;
	String opaque; // null when the challenge has none
	String method;
	String uri;
	String user;
	String password;
	int counter;
	String authorization;
}
