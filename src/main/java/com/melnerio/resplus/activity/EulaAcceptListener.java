/*
 * Records that the user accepted the EULA, closes the dialog and then raises the soft keyboard for
 * the ID field so login input can begin.
 */
package com.melnerio.resplus.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.melnerio.resplus.R;

final class EulaAcceptListener implements DialogInterface.OnClickListener {
    final LoginActivity activity;

    EulaAcceptListener(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        SharedPreferences.Editor editor = activity.eulaPrefs.edit();
        // The value stored under the EULA key is the current appVersion string, not a plain
        // boolean.
        editor.putString(activity.getString(R.string.preference_eula_name), activity.appVersion);
        // commit writes synchronously, so the acceptance is on disk before the dialog closes.
        editor.commit();
        dialog.cancel();

        // Drops the activity's reference to the dialog that has just been cancelled.
        activity.eulaDialog = null;

        InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        EditText idField = (EditText) activity.findViewById(R.id.editText_id);
        // SHOW_IMPLICIT asks for the keyboard only as a hint and may be ignored by the input
        // method.
        inputManager.showSoftInput(idField, InputMethodManager.SHOW_IMPLICIT);
    }
}
