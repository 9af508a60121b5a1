package com.melnerio.resplus.activity;

import android.content.DialogInterface;

final class TabLockNeutralListener implements DialogInterface.OnClickListener {
    final TabLockActivity activity;

    TabLockNeutralListener(TabLockActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
