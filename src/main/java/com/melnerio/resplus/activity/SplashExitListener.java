package com.melnerio.resplus.activity;

import android.content.DialogInterface;

final class SplashExitListener implements DialogInterface.OnClickListener {
    final SplashActivity activity;

    SplashExitListener(SplashActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.finish();
    }
}
