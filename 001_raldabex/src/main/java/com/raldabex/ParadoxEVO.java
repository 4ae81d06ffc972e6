package com.raldabex;

/**
 * Alarm panel plugin. Not joined yet.
 */
public class ParadoxEVO {
	public ParadoxEVO(String id) {
		throw new UnsupportedOperationException("not joined yet");
	}

	public boolean keypad(String key) {
		throw new UnsupportedOperationException("not joined yet");
	}
}
