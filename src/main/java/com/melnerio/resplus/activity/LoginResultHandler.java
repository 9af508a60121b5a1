/*
 * Handles the end of a login attempt on the UI thread: it clears the thread reference, dismisses
 * the progress dialog, then routes on the flags and result code that the activity holds. On
 * success it saves auth flags, stores or clears the remembered ID, marks the app logged in and
 * switches to MainActivity. Failures either show a dialog or reset the form. Checks run in a fixed
 * order: loginSucceeded, then loginError, then the result codes.
 */
package com.melnerio.resplus.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.melnerio.resplus.R;
import com.melnerio.resplus.api.Helper;
import com.melnerio.resplus.util.SecureLocationUtil;

final class LoginResultHandler extends Handler {
	final LoginActivity activity;

	LoginResultHandler(LoginActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void handleMessage(Message msg) {
		// Cleared before any early return, so a later attempt can always start a new thread.
		LoginActivity.loginThread = null;

		// At loginStep 2 the message is ignored entirely, leaving the progress dialog and the
		// active flag untouched.
		if (this.activity.loginStep == 2) {
			return;
		}

		if (this.activity.progressDialog != null) {
			// Dismiss followed by remove discards the cached dialog, so the next showDialog(100)
			// builds a fresh one.
			this.activity.dismissDialog(100);
			
			this.activity.removeDialog(100);
			this.activity.progressDialog = null;
		}

		// active works as a one-shot guard: it is reset just below, so a second message for the
		// same attempt stops here.
		if (!this.activity.active) {
			return;
		}

		this.activity.active = false;
		// Releases the keep-screen-on flag once the attempt is over, on every path that follows.
		this.activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		if (this.activity.loginSucceeded) {
			try {
				Helper.saveAuthFlags(this.activity.getApplicationContext());
			} catch (Exception e) {
			}

			InputMethodManager inputManager = (InputMethodManager) this.activity
					.getSystemService(
							Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(
					this.activity.passwordField.getWindowToken(), 0);

			SharedPreferences.Editor ed = this.activity.prefs.edit();
			// The old saved ID is removed first, so it survives only if the checkbox causes it to
			// be rewritten below.
			ed.remove(this.activity.getString(R.string.prefs_memorizeid));

			if (this.activity.rememberIdCheck.isChecked()) {
				// The ID is stored encrypted by SecureLocationUtil, not as plain text.
				ed.putString(
						this.activity.getString(R.string.prefs_memorizeid),
						SecureLocationUtil.encrypt(
								this.activity.idField.getText().toString(),
								this.activity.getApplicationContext(),
								"US"));
			} else {
				this.activity.idField.setText("");
			}

			// A single commit covers both the remove and the optional put.
			ed.commit();

			this.activity.app.setLoggedIn(true);

			this.activity.passwordField.setText("");
			this.activity.loginMsgView.setText(R.string.login_msg);
			this.activity.idField.requestFocus();

			Intent intent = new Intent(this.activity.getApplicationContext(),
					MainActivity.class);
			// These app flags are set before startActivity, so MainActivity already sees them when
			// it starts.
			this.activity.app.setFromLogin(true);
			this.activity.app.setLocked(false);
			this.activity.startActivity(intent);
			this.activity.finish();
		} else if (this.activity.loginError) {

			// Reset so the error dialog is not shown again for a later result.
			this.activity.loginError = false;

			this.activity.showDialog(23);
		} else if ((this.activity.result != null)
				&& (this.activity.result.equals("ZZZZ-99999"))) {
			this.activity.showDialog(22);
		} else if ((this.activity.result != null)
				&& (this.activity.result.equals("APA-0010"))) {
			this.activity.showDialog(9);
		} else if ((this.activity.result != null)
				&& (this.activity.result.equals("APA-0027"))) {

			// For this result code the remembered ID is deleted before restoreSavedId runs.
			SharedPreferences.Editor ed = this.activity.prefs.edit();
			ed.remove(this.activity.getString(R.string.prefs_memorizeid));
			ed.commit();
			this.activity.showDialog(41);
			this.activity.loginMsgView.setText(R.string.login_msg);
			this.activity.passwordField.setText("");
			this.activity.restoreSavedId();
		} else {
			this.activity.loginMsgView.setText(R.string.login_failedmsg);
			this.activity.passwordField.setText("");
			this.activity.restoreSavedId();
		}
	}
}
