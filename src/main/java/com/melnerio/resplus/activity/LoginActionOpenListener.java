/*
 * Shows dialog 200, the login-action picker, which LoginActionSelectListener dismisses once an
 * item is chosen.
 */
package com.melnerio.resplus.activity;

import android.view.View;

final class LoginActionOpenListener implements View.OnClickListener {
    final LoginActivity activity;

    LoginActionOpenListener(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.showDialog(200);
    }
}
