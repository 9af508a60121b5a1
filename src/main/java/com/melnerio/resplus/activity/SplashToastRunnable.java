/*
 * Shows a prepared toast when run, so the toast can be posted to a handler and shown later on that
 * handler's thread.
 */
package com.melnerio.resplus.activity;

import android.widget.Toast;

final class SplashToastRunnable implements Runnable {
    final SplashActivity activity;
    final Toast toast;

    SplashToastRunnable(SplashActivity activity, Toast toast) {
        this.activity = activity;
        this.toast = toast;
    }

    @Override
    public void run() {
        toast.show();
    }
}
