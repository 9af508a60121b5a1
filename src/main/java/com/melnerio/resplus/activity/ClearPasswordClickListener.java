/*
 * Empties the login password field and moves focus back to it when its clear button is tapped,
 * ready for a fresh entry.
 */
package com.melnerio.resplus.activity;

import android.view.View;

final class ClearPasswordClickListener implements View.OnClickListener {
    final LoginActivity activity;

    ClearPasswordClickListener(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.passwordField.setText("");
        activity.passwordField.requestFocus();
    }
}
