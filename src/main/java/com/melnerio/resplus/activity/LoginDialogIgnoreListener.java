package com.melnerio.resplus.activity;

import android.content.DialogInterface;

final class LoginDialogIgnoreListener implements DialogInterface.OnClickListener {
    final LoginActivity activity;

    LoginDialogIgnoreListener(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
