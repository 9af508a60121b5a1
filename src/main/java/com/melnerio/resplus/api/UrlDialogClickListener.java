/*
 * Click handler for a dialog's Web button: it picks a help page URL from the dialog ID, opens it
 * with a view intent, then dismisses and removes the dialog. Helper.createWebDialog attaches it
 * with the same ID the dialog was shown under.
 */
package com.melnerio.resplus.api;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.melnerio.resplus.R;

/**
 * URL dialog click listener.
 */
final class UrlDialogClickListener implements View.OnClickListener {
    final int      dialogId;
    final Activity activity;

    UrlDialogClickListener(int id, Activity activity) {
        this.dialogId = id;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        Uri        uri;

        // The dialog ID alone selects the page (start, refresh, stop, lock or unlock), so a new
        // dialog ID needs a case here to link anywhere.
        switch (this.dialogId) {
            case 24:
            case 45:
            case 62:
            case 63:
            case 64:
            case 76:
            case 77:
            case 79:
            case 80:
            case 81:
                uri = Uri.parse(activity.getString(R.string.url_dialog_start));
                break;
            case 49:
            case 61:
                uri = Uri.parse(activity.getString(R.string.url_dialog_refresh));
                break;
            case 32:
            case 46:
            case 55:
            case 56:
            case 60:
            case 65:
            case 70:
            case 82:
            case 86:
                uri = Uri.parse(this.activity.getString(R.string.url_dialog_stop));
                break;
            case 33:
            case 47:
            case 66:
            case 67:
            case 73:
            case 83:
                uri = Uri.parse(this.activity.getString(R.string.url_dialog_lock));
                break;
            case 34:
            case 48:
            case 68:
            case 69:
            case 74:
            case 84:
                uri = Uri.parse(this.activity.getString(R.string.url_dialog_unlock));
                break;
            // Any other ID leaves the URI null, so the intent carries no data.
            default:
                uri = null;
        }
        Intent intent = new Intent();

        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(uri);
        this.activity.startActivity(intent);
        // The dialog is closed only after startActivity has returned.
        this.activity.dismissDialog(this.dialogId);
        this.activity.removeDialog(this.dialogId);
    }
}
