/*
 * One tick of a countdown: Helper.startCountdown sets Helper.seconds and posts the first tick, and
 * each tick either decrements and reposts itself or, at one, starts the loader and stops.
 */
package com.melnerio.resplus.api;

import android.app.Activity;
import android.os.Handler;

import com.melnerio.resplus.activity.AppBean;
import com.melnerio.resplus.activity.CarStatusTask;

/**
 * Task performed by a countdown
 */
final class CountdownTask implements Runnable {
    final Activity      activity;
    final CarStatusTask loader;
    final Handler       handler;

    CountdownTask(Activity activity, CarStatusTask loader, Handler handler) {
        this.activity = activity;
        this.loader   = loader;
        this.handler  = handler;
    }

    @Override
    public final void run() {
        // Starting at 3, the ticks at 1s and 2s count 3→2→1, so the loader fires at about 3s.
        if (Helper.seconds == 1) {
            AppBean app = (AppBean) activity.getApplication();

            if (!app.isRemoteEnabled()) {
                loader.execute(new String[0]);
                app.setSessionActive(true);
            }
            return;
        }
        Helper.seconds--;
        handler.postDelayed(this, 1000);
    }
}
