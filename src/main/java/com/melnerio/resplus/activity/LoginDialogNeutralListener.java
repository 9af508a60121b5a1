package com.melnerio.resplus.activity;

import android.content.DialogInterface;

final class LoginDialogNeutralListener implements DialogInterface.OnClickListener {
    final LoginActivity activity;

    LoginDialogNeutralListener(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
