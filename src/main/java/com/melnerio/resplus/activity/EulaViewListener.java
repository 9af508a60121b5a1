/*
 * Dialog button handler on the login screen that builds an ACTION_VIEW intent from the url_eula
 * string resource and starts it from LoginActivity.
 */
package com.melnerio.resplus.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.melnerio.resplus.R;

/**
 * Opens the EULA page. The EULA is not accepted here: the dialog closes, and the next onResume
 * shows it again until it is accepted.
 */
final class EulaViewListener implements DialogInterface.OnClickListener {
    final LoginActivity activity;

    EulaViewListener(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The resource string is parsed as it is; neither the dialog nor the which argument is
        // read.
        Uri uri = Uri.parse(activity.getString(R.string.url_eula));
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        activity.startActivity(intent);
    }
}
