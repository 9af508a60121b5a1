/*
 * Runs on the StatusPoller's timer thread at every tick. It stops the timer when no tracking id is
 * left, when queryStatus reports a result, or after repeated null results, and the last two cases
 * also send finishHandler message 0.
 */
package com.melnerio.resplus.activity;

import java.util.TimerTask;

final class PollTask extends TimerTask {
	final StatusPoller owner;

	PollTask(StatusPoller owner) {
		super();
		this.owner = owner;
	}

	@Override
	public final void run() {
		if (owner.trackingId == null) {
			if (owner.pollTimer != null) {
				owner.pollTimer.cancel();
				owner.pollTimer.purge();
				owner.pollTimer = null;
			}
		} else if (owner.queryStatus()) {
			owner.trackingId = null;
			if (owner.pollTimer != null) {
				owner.pollTimer.cancel();
				owner.pollTimer.purge();
				owner.pollTimer = null;
			}
			owner.finishHandler.sendEmptyMessage(0);
		} else if (owner.result == null) {
			if (owner.retryCount < 5) {
				owner.retryCount++;
			} else {
				owner.retryCount = 0;
				owner.trackingId = null;
				if (owner.pollTimer != null) {
					owner.pollTimer.cancel();
					owner.pollTimer.purge();
					owner.pollTimer = null;
				}
				owner.finishHandler.sendEmptyMessage(0);
			}
		}
	}
}
