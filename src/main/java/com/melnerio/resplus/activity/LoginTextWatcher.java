/*
 * Keeps each clear button and hint label on the login form in step with its field on every text
 * change. It reads both fields each time, whichever one changed, so a single watcher can be
 * attached to the ID and password fields alike.
 */
package com.melnerio.resplus.activity;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import com.melnerio.resplus.R;

public final class LoginTextWatcher implements TextWatcher {
    final LoginActivity activity;

    public LoginTextWatcher(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        TextView idInfoField = (TextView) activity.findViewById(R.id.textIdInfo);
        TextView passInfoField = (TextView) activity.findViewById(R.id.textPassInfo);

        // A clear button and its hint label are never both visible; INVISIBLE keeps their layout
        // space so the form does not shift. For example, the first character typed into an empty
        // ID field shows clearIdButton and hides textIdInfo.
        if (activity.idField.getText().length() > 0) {
            activity.clearIdButton.setVisibility(View.VISIBLE);
            idInfoField.setVisibility(View.INVISIBLE);
        } else {
            activity.clearIdButton.setVisibility(View.INVISIBLE);
            idInfoField.setVisibility(View.VISIBLE);
        }

        if (activity.passwordField.getText().length() > 0) {
            activity.clearPasswordButton.setVisibility(View.VISIBLE);
            passInfoField.setVisibility(View.INVISIBLE);
        } else {
            activity.clearPasswordButton.setVisibility(View.INVISIBLE);
            passInfoField.setVisibility(View.VISIBLE);
        }
    }
}
