/*
 * Places a phone call at once to the number in R.string.setting_phone_no, formatted into the
 * R.string.uri_phone template, then closes the splash screen.
 */
package com.melnerio.resplus.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.melnerio.resplus.R;

final class SplashCallListener implements DialogInterface.OnClickListener {
    final SplashActivity activity;

    SplashCallListener(SplashActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Intent intent = new Intent();
        // ACTION_CALL dials without a confirmation step and needs the CALL_PHONE permission.
        intent.setAction(Intent.ACTION_CALL);
        intent.setData(Uri.parse(String.format(
                activity.getString(R.string.uri_phone), activity.getString(R.string.setting_phone_no))));
        activity.startActivity(intent);
        activity.finish();
    }
}
