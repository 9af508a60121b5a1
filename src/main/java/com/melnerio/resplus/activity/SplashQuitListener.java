package com.melnerio.resplus.activity;

import android.content.DialogInterface;

final class SplashQuitListener implements DialogInterface.OnClickListener {
    final SplashActivity activity;

    SplashQuitListener(SplashActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.finish();
    }
}
