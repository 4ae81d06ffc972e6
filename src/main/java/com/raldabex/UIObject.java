package com.raldabex;

/**
 * The value of a web user interface object and the time stamp of its last change.
 */
class UIObject {
	String value;
	long time;

	UIObject(String value, long time) {
		this.value = value;
		this.time = time;
	}
}
