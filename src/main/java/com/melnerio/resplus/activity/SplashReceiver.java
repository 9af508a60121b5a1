/*
 * Sets the splash activity's paused flag whenever this receiver gets a broadcast; the intent's
 * action and extras are not examined.
 */
package com.melnerio.resplus.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class SplashReceiver extends BroadcastReceiver {
    final SplashActivity activity;

    SplashReceiver(SplashActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        activity.paused = true;
    }
}
