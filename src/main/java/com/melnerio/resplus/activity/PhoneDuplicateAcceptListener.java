/*
 * Stores "1" under prefs_phidup when the user accepts the duplicate-phone dialog, then starts
 * login.
 */
package com.melnerio.resplus.activity;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.melnerio.resplus.R;

final class PhoneDuplicateAcceptListener implements DialogInterface.OnClickListener {
    final LoginActivity activity;

    PhoneDuplicateAcceptListener(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        SharedPreferences.Editor editor = activity.prefs.edit();
        editor.putString(activity.getString(R.string.prefs_phidup), "1");
        // Committed before startLogin, so the flag is on disk when login begins.
        editor.commit();

        activity.startLogin();
    }
}
