/*
 * Closes the splash activity when the dialog button is pressed; nothing else runs.
 */
package com.melnerio.resplus.activity;

import android.content.DialogInterface;

final class SplashFinishListener implements DialogInterface.OnClickListener {
    final SplashActivity activity;

    SplashFinishListener(SplashActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.finish();
    }
}
