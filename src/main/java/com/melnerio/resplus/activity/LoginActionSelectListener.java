/*
 * Applies the action picked in dialog 200: it relabels the button, stores the index on the
 * activity and in app, then closes the dialog.
 */
package com.melnerio.resplus.activity;

import android.content.DialogInterface;

import com.melnerio.resplus.R;

final class LoginActionSelectListener implements DialogInterface.OnClickListener {
    final LoginActivity activity;
    final String[] items;

    LoginActionSelectListener(LoginActivity activity, String[] items) {
        this.activity = activity;
        this.items = items;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.loginActionButton.setText("");
        // The label is the login_action text followed by items[which], so which must be a valid
        // index into items.
        activity.loginActionButton.setText(
                activity.getString(R.string.login_action) + items[which]);

        activity.loginActionIndex = which;
        activity.app.setLoginAction(activity.loginActionIndex);

        // Dismisses the same dialog id that LoginActionOpenListener showed.
        activity.dismissDialog(200);
    }
}
