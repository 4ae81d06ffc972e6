package com.raldabex;

/**
 * A point in a camera recording: the recording index of a frame and its capture time in epoch
 * milliseconds.
 */
class MotionMarker {
	final long frame;
	final long time;

	MotionMarker(long frame, long time) {
		this.frame = frame;
		this.time = time;
	}
}
