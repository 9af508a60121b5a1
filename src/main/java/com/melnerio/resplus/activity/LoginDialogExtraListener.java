package com.melnerio.resplus.activity;

import android.content.DialogInterface;

final class LoginDialogExtraListener implements DialogInterface.OnClickListener {
    final LoginActivity activity;

    LoginDialogExtraListener(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
