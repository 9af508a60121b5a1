/*
 * Finishes the logout on the handler's thread. It closes and forgets dialog 104, starts
 * LoginActivity unless skipLogin is set, and then finishes the activity it was built with.
 */
package com.melnerio.resplus.api;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.melnerio.resplus.activity.LoginActivity;

/**
 * Handles the end of the logout request.
 */
final class LogoutHandler extends Handler {
    final Activity activity;
    final boolean  skipLogin;

    LogoutHandler(Activity activity, boolean skipLogin) {
        this.activity  = activity;
        this.skipLogin = skipLogin;
    }

    @Override
    public final void handleMessage(Message msg) {
        try {
            // dismissDialog throws IllegalArgumentException when dialog 104 was never shown. The
            // catch lets the login and finish steps still run.
            this.activity.dismissDialog(104);
            this.activity.removeDialog(104);
        } catch (IllegalArgumentException e) {
        }

        if (!this.skipLogin) {
            // The intent names LoginActivity explicitly, using the application as its package
            // context. It is started from the activity, so no new-task flag is needed.
            Intent login = new Intent(this.activity.getApplication(), LoginActivity.class);

            this.activity.startActivity(login);
        }
        // The calling activity finishes whether or not login opens.
        this.activity.finish();
    }
}
