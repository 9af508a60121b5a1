package com.melnerio.resplus.activity;

import android.content.DialogInterface;

final class TabLockUnlockListener implements DialogInterface.OnClickListener {
    final TabLockActivity activity;

    TabLockUnlockListener(TabLockActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.logout(true);
    }
}
