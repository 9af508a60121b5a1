/*
 * Starts login preparation on a tap only when both the ID and password fields hold at least one
 * character; otherwise the tap does nothing.
 */
package com.melnerio.resplus.activity;

import android.view.View;

final class LoginButtonClickListener implements View.OnClickListener {
    final LoginActivity activity;

    LoginButtonClickListener(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        if (activity.idField.getText().length() > 0 && activity.passwordField.getText().length() > 0) {
            activity.prepareLogin();
        }
    }
}
