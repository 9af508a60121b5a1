package com.melnerio.resplus.activity;

import android.view.View;

final class LoginDialogOpenListener implements View.OnClickListener {
    final LoginActivity activity;

    LoginDialogOpenListener(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.getApplicationContext();
        activity.showDialog(1);
    }
}
