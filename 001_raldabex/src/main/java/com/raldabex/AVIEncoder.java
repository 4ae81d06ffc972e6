package com.raldabex;

import java.awt.image.BufferedImage;
import java.io.File;

/**
 * AVI writer. Not joined yet.
 */
class AVIEncoder {
	AVIEncoder(File file, int width, int height, int fps, int frames) {
		throw new UnsupportedOperationException("not joined yet");
	}

	void add(BufferedImage image, String caption) {
		throw new UnsupportedOperationException("not joined yet");
	}

	void finish() {
		throw new UnsupportedOperationException("not joined yet");
	}
}
