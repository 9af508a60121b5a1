/*
 * Opens the system usage-access settings screen from a dialog button; unlike the call and finish
 * listeners, it leaves the splash activity open.
 */
package com.melnerio.resplus.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

final class UsageAccessSettingsListener implements DialogInterface.OnClickListener {
    final SplashActivity activity;

    UsageAccessSettingsListener(SplashActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
    }
}
