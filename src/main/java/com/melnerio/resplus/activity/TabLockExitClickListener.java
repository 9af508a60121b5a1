/*
 * Dialog click handler that calls TabLockActivity.logout with true for any button, ignoring both
 * the dialog and the button index.
 */
package com.melnerio.resplus.activity;

import android.content.DialogInterface;

final class TabLockExitClickListener implements DialogInterface.OnClickListener {
    final TabLockActivity activity;

    TabLockExitClickListener(TabLockActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.logout(true);
    }
}
