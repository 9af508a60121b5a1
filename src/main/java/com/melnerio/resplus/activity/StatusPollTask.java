/*
 * Calls pollStatus for a CarStatusTask on each Timer run, every 2 s as schedulePoll sets it. It
 * stops the timer once a reply arrives, the retries run out or trackingId is gone, and signals the
 * end only through pollResultHandler message 0.
 */
package com.melnerio.resplus.activity;

import java.util.TimerTask;

final class StatusPollTask extends TimerTask {
    final CarStatusTask task;

    StatusPollTask(CarStatusTask carInfoTask) {
        this.task = carInfoTask;
    }

    @Override
    public final void run() {
        if (this.task.trackingId == null) {
            if (this.task.pollTimer == null)
		return;

            this.task.pollTimer.cancel();
            this.task.pollTimer.purge();
            this.task.pollTimer = null;
            return;
	}

	if(this.task.pollStatus()) {
		this.task.trackingId = null;
		if(this.task.pollTimer!= null) {
			this.task.pollTimer.cancel();
			this.task.pollTimer.purge();
			this.task.pollTimer = null;
		} 
		this.task.pollResultHandler.sendEmptyMessage(0);
	} else {
		if (this.task.statusResult == null) {
			// Five null replies in a row raise retryCount from 0 to 5; the next one resets it and
			// ends polling, while a "0" reply keeps polling without counting.
			if (this.task.retryCount < 5) {
				this.task.retryCount = (1 + this.task.retryCount);
				return;
			}

			this.task.retryCount = 0;
			this.task.trackingId = null;
			if (this.task.pollTimer != null) {
				this.task.pollTimer.cancel();
				this.task.pollTimer.purge();
				this.task.pollTimer = null;
			}

			this.task.pollResultHandler.sendEmptyMessage(0);
			return;
		}

	}

	return;
	}
}
