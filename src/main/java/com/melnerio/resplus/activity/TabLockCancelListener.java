package com.melnerio.resplus.activity;

import android.content.DialogInterface;

final class TabLockCancelListener implements DialogInterface.OnClickListener {
    final TabLockActivity activity;

    TabLockCancelListener(TabLockActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
