/*
 * A TimerTask that runs off the main thread: it calls VehicleRequests.logout with the stored auth
 * info and tries again once. It then posts message 0 to the given handler, so the follow-up work,
 * such as closing dialogs and finishing, runs on that handler's thread.
 */
package com.melnerio.resplus.api;

import android.app.Activity;
import android.os.Handler;

import java.util.TimerTask;

/**
 * Sends the logout request, trying again once on an empty response or an
 * error, then notifies the handler.
 */
final class LogoutTask extends TimerTask {
    final Activity activity;
    final String   authInfo;
    final Handler  resultHandler;

    LogoutTask(Activity activity, String authToken, Handler handler) {
        this.activity      = activity;
        this.authInfo      = authToken;
        this.resultHandler = handler;
    }

    @Override
    public final void run() {
        // Trace: trial starts at 0. The first pass tests 0 < 2 and leaves trial at 1. If logout
        // returns "", the second pass tests 1 < 2 and leaves trial at 2. If that also returns "",
        // the third pass tests 2 < 2, which is false, and breaks.
        int trial = 0;

        while (true) {
            // At most two attempts are made.
            if (trial++ < 2) {
                try {
                    String result = VehicleRequests.logout(this.activity.getApplicationContext(),
                                                 this.authInfo);

                    // Retries only on an empty, non-null result or an exception; null or any text
                    // ends the loop.
                    if (result == null || result.length() != 0) {
                        break;
                    }
                } catch (Exception ex) {
                }
            } else {
                break;
            }
        }
        // The handler is notified after the attempts whatever their outcome; message 0 carries no
        // result.
        this.resultHandler.sendEmptyMessage(0);
    }
}
