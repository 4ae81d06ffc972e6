package com.raldabex;

/**
 * Cache entry for a built camera grid image. An entry is either a preset, stored while one
 * caller builds the image (preset newer than timestamp, no data), or a finished image
 * (timestamp newer than preset). Entries age out by timestamp.
 */
class CameraCache {
	long preset;
	long timestamp;
	byte[] data;

	// Preset: marks the image as being built. The timestamp stays just below the preset, so the
	// entry counts as being built and is not aged out before the usual cache period.
	CameraCache() {
		preset = System.currentTimeMillis();
		timestamp = preset-1;
		data = null;
	}

	// Finished image
	CameraCache(byte[] data) {
		this.data = data;
		timestamp = System.currentTimeMillis();
		preset = 0;
	}
}
