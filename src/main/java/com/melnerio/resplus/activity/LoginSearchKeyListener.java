/*
 * Key listener attached to a login dialog that consumes the search key and passes every other key
 * on, so back and the rest still behave normally.
 */
package com.melnerio.resplus.activity;

import android.content.DialogInterface;
import android.view.KeyEvent;

/**
 * ダイアログでキーが押下されたときに呼ばれる処理を記したクラス、 disable search key
 *
 */
final class LoginSearchKeyListener implements DialogInterface.OnKeyListener {
	/** 親となるアクティビティ */
	final LoginActivity activity;

	LoginSearchKeyListener(LoginActivity activity) {
		this.activity = activity;
	}

	@Override
	public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		// Returning true consumes the search key so the dialog ignores it. Other keys return false
		// and get default handling.
		if (KeyEvent.KEYCODE_SEARCH == keyCode)
			return true;

		return false;
	}
}
