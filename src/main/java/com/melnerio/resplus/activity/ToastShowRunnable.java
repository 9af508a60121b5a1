/*
 * Shows a prepared toast when run, so the login screen can post it to a handler and show it later
 * on that thread.
 */
package com.melnerio.resplus.activity;

import android.widget.Toast;

final class ToastShowRunnable implements Runnable {
    final LoginActivity activity;
    final Toast toast;

    ToastShowRunnable(LoginActivity activity, Toast toast) {
        this.activity = activity;
        this.toast = toast;
    }

    @Override
    public void run() {
        toast.show();
    }
}
