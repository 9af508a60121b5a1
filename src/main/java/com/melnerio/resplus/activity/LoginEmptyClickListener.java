/*
 * Dialog click handler for LoginActivity whose onClick does nothing, so pressing the button leaves
 * only the dialog's own default dismissal.
 */
package com.melnerio.resplus.activity;

import android.content.DialogInterface;

final class LoginEmptyClickListener implements DialogInterface.OnClickListener {
    final LoginActivity activity;

    LoginEmptyClickListener(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
