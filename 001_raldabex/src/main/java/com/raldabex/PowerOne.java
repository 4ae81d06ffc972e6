package com.raldabex;

/**
 * Inverter driver. Not joined yet.
 */
class PowerOne {
	PowerOne() {
		throw new UnsupportedOperationException("not joined yet");
	}

	void monitor(int ioIndex, ioMonitor me) {
		throw new UnsupportedOperationException("not joined yet");
	}
}
