/*
 * Opens the login FAQ page by sending ACTION_VIEW for the URL held in R.string.url_faq_login, so
 * the user's browser or any other handler shows it.
 */
package com.melnerio.resplus.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.melnerio.resplus.R;

final class FaqOpenListener implements DialogInterface.OnClickListener {
    final LoginActivity activity;

    FaqOpenListener(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Uri uri = Uri.parse(activity.getString(R.string.url_faq_login));
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        activity.startActivity(intent);
    }
}
