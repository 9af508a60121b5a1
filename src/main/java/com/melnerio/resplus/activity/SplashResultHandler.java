/*
 * Clears SplashActivity's static worker reference on every message it receives; the message
 * content is ignored.
 */
package com.melnerio.resplus.activity;

import android.os.Handler;
import android.os.Message;

final class SplashResultHandler extends Handler {
    final SplashActivity activity;

    SplashResultHandler(SplashActivity activity) {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        SplashActivity.worker = null;
    }
}
