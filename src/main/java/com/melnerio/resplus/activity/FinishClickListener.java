/*
 * Closes the login screen: any dialog button wired to this listener calls finish on the stored
 * LoginActivity, whatever button index it receives.
 */
package com.melnerio.resplus.activity;

import android.content.DialogInterface;

/**
 * 終了処理リスナー実装クラス<br>
 * 1.アクティビティ終了
 */
final class FinishClickListener implements DialogInterface.OnClickListener {

	/** 呼び出し元アクティビティ */
	final LoginActivity activity;

    FinishClickListener(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // アクティビティ終了.
        activity.finish();
    }

}
