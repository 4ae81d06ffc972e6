package com.raldabex;

import java.util.Vector;

/**
 * Keeps the music players' status fresh. Every second it asks SystemState which players need a refresh:
 * a player with a new command time (a server notification, or a failed refresh) is read again through
 * raldabex.slimSetStatus and marked; a marked player whose screen saver time has passed is read once more
 * and its command time reset. A failed read sets the command time again, so it is retried.
 */
class MusicPlayersPolling extends Thread {

	public void run() {
		while (true) {
			try {
				Vector<Integer> list = SystemState.musicPlayerRefreshList();
				for (int i = 0; i < list.size(); i++) {
					int v = list.elementAt(i);
					// A marked player is listed as -(index + 1).
					int index = v >= 0 ? v : -v - 1;
					if (!raldabex.slimSetStatus(index)) SystemState.musicPlayerSetCommandTime(index);
					else if (v >= 0) SystemState.musicPlayerMarkCommandTime(index);
					else SystemState.musicPlayerResetCommandTime(index);
				}
			} catch (Exception e) {
				// the players' state is set up by the SlimServer Monitor: nothing to refresh before it
			}
			try {
				Thread.sleep(1000);
			} catch (Exception e) {
			}
		}
	}
}
