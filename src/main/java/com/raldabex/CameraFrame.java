package com.raldabex;

/**
 * One camera image as served to clients: the encoded bytes, the caption shown with it and its
 * content type. The caption is the frame time as "yyyy/MM/dd HH:mm:ss", optionally followed by
 * " " and the camera report, or "" for a black placeholder.
 */
class CameraFrame {
	final byte[] data;
	final String date;
	final String mimetype;

	CameraFrame(byte[] data, String date, String mimetype) {
		this.data = data;
		this.date = date;
		this.mimetype = mimetype;
	}
}
