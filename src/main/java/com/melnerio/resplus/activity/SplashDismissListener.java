package com.melnerio.resplus.activity;

import android.content.DialogInterface;

final class SplashDismissListener implements DialogInterface.OnClickListener {
    final SplashActivity activity;

    SplashDismissListener(SplashActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.finish();
    }
}
