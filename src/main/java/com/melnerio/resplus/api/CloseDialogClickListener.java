/*
 * Click handler for a dialog's close button: it dismisses the dialog with the stored ID, then
 * removes it so the activity builds it again next time.
 */
package com.melnerio.resplus.api;

import android.app.Activity;
import android.view.View;

/**
 * Close Dialog click listener.
 */
final class CloseDialogClickListener implements View.OnClickListener {
    final Activity activity;
    final int      dialogId;

    CloseDialogClickListener(Activity activity, int id) {
        this.activity = activity;
        this.dialogId = id;
    }

    @Override
    public final void onClick(View v) {
        this.activity.dismissDialog(this.dialogId);
        this.activity.removeDialog(this.dialogId);
    }
}
