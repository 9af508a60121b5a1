/*
 * Sets the login activity's overlapDetected flag whenever this receiver gets a broadcast; the
 * intent's action and extras are not examined.
 */
package com.melnerio.resplus.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class LoginReceiver extends BroadcastReceiver {
    final LoginActivity activity;

    LoginReceiver(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        activity.overlapDetected = true;
    }
}
