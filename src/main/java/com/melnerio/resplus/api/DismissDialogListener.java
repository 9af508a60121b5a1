/*
 * Click handler that dismisses the dialog with the stored ID and removes it, so the activity must
 * build it again before showing it.
 */
package com.melnerio.resplus.api;

import android.app.Activity;
import android.view.View;

/**
 * "Dismiss dialog" listener.
 */
final class DismissDialogListener implements View.OnClickListener {
    final Activity activity;
    final int      dialogId;

    DismissDialogListener(Activity activity, int dialogId) {
        this.activity = activity;
        this.dialogId = dialogId;
    }

    @Override
    public final void onClick(View v) {
        this.activity.dismissDialog(this.dialogId);
        this.activity.removeDialog(this.dialogId);
    }
}
