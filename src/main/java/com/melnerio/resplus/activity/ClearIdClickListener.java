/*
 * Empties the login ID field and moves focus back to it when the clear button is tapped, so the
 * cursor is ready for new input.
 */
package com.melnerio.resplus.activity;

import android.view.View;

final class ClearIdClickListener implements View.OnClickListener {
    final LoginActivity activity;

    ClearIdClickListener(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.idField.setText("");
        activity.idField.requestFocus();
    }
}
