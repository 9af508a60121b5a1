/*
 * Timer job that polls TabStartActivity for the result of the command identified by trackingId. If
 * a result is fetched, or retryCount has already reached five, it clears the saved command and
 * trackingId, stops pollTimer and sends message 0 to timerHandler. If trackingId is already null,
 * it only stops the timer.
 */
package com.melnerio.resplus.activity;

import java.util.TimerTask;

final class CommandStatusPollTask extends TimerTask {
    final TabStartActivity activity;
    
    CommandStatusPollTask(TabStartActivity tabStartActivity) {
        super();
        this.activity = tabStartActivity;
    }
    
    @Override
    public final void run() {
        // polls the command result; the timer is stopped once a result arrives or the retries run out

        if (this.activity.trackingId != null) {
            // A true return means a result was obtained, and timerHandler then reports it on its
            // own thread.
            if (this.activity.fetchCommandResult()) {
                this.activity.clearSavedCommand();
                this.activity.trackingId = null;
                // pollTimer may already be null, so it is checked before cancel; purge drops the
                // cancelled tasks from the timer's queue.
                if (this.activity.pollTimer != null) {
                    this.activity.pollTimer.cancel();
                    this.activity.pollTimer.purge();
                    this.activity.pollTimer = null;
                }
                
                this.activity.timerHandler.sendEmptyMessage(0);
            } else {
                // A null commandResultCd counts toward the limit; for example, from 0 the counter
                // climbs to 5 over five polls and the sixth gives up.
                if (this.activity.commandResultCd == null) {
                    if (this.activity.retryCount < 5) {
                        this.activity.retryCount += 1;
                    } else {
                        this.activity.retryCount = 0;
                        this.activity.clearSavedCommand();
                        this.activity.trackingId = null;
                        if (this.activity.pollTimer != null) {
                            this.activity.pollTimer.cancel();
                            this.activity.pollTimer.purge();
                            this.activity.pollTimer = null;
                        }

                        this.activity.timerHandler.sendEmptyMessage(0);
                        this.activity.retryCount = 0;
                    }
                } else {
                    // A non-null commandResultCd resets the count, so only consecutive empty polls
                    // reach the limit.
                    this.activity.retryCount = 0;
                }
            }
        } else {
            if (this.activity.pollTimer != null) {
                this.activity.pollTimer.cancel();
                this.activity.pollTimer.purge();
                this.activity.pollTimer = null;
            }
        }
    }
}
