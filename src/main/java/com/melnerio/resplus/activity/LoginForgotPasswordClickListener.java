package com.melnerio.resplus.activity;

import android.view.View;

/**
 * View click handler that opens LoginActivity's managed dialog 1 through showDialog, which builds
 * the dialog on first use.
 */
final class LoginForgotPasswordClickListener implements View.OnClickListener {
    final LoginActivity activity;

    LoginForgotPasswordClickListener(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.showDialog(1);
    }
}
