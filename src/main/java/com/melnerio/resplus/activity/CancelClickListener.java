package com.melnerio.resplus.activity;

import android.content.DialogInterface;

/**
 * ボタン押下時に何もしないクリックリスナー
 */
final class CancelClickListener implements DialogInterface.OnClickListener {
	/** 親となるアクティビティ */
	final LoginActivity activity;

	CancelClickListener(LoginActivity activity) {
		this.activity = activity;
	}

	/**
	 * Empty. An AlertDialog button still dismisses the dialog after this returns.
	 */
	@Override
	public final void onClick(DialogInterface dialog, int which) {
	}
}
