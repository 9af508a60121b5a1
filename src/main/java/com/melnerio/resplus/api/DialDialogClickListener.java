/*
 * Click handler for a dialog's dial button: it places a call to the configured phone number, then
 * dismisses and removes the dialog.
 */
package com.melnerio.resplus.api;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.melnerio.resplus.R;

/**
 * Dial dialog click listener.
 */
final class DialDialogClickListener implements View.OnClickListener {
    final Activity activity;
    final int      dialogId;

    DialDialogClickListener(Activity activity, int id) {
        this.activity = activity;
        dialogId = id;
    }

    @Override
    public final void onClick(View v) {
        Intent intent = new Intent();

        intent.setAction(Intent.ACTION_CALL);
        // ACTION_CALL dials straight away rather than opening the dialer, so the formatted string
        // must be a complete phone URI.
        intent.setData(Uri.parse(String.format(this.activity.getString(R.string.uri_phone),
                                               this.activity.getString(R.string.setting_phone_no))));
        this.activity.startActivity(intent);
        this.activity.dismissDialog(this.dialogId);
        this.activity.removeDialog(this.dialogId);
    }
}
