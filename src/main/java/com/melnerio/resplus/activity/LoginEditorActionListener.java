/*
 * Lets the keyboard's Go key start login, applying the same rule as the login button.
 */
package com.melnerio.resplus.activity;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

final class LoginEditorActionListener implements TextView.OnEditorActionListener {
    final LoginActivity activity;

    LoginEditorActionListener(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent keyevent) {
        // Only IME_ACTION_GO triggers login, and only when both fields are non-empty.
        if (actionId == EditorInfo.IME_ACTION_GO) {
            if (activity.idField.getText().length() > 0 && activity.passwordField.getText().length() > 0) {
                activity.prepareLogin();
            }
        }
        // Returning true consumes every editor action, Go or not, so default handling never runs.
        return true;
    }
}
