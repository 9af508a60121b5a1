/*
 * Opens the platform's usage-access settings screen: any dialog button wired to this listener
 * starts that settings intent from the stored LoginActivity, whatever button index it receives.
 */
package com.melnerio.resplus.activity;

import android.content.DialogInterface;
import android.content.Intent;

/**
 * アプリ使用状況アクセス設定表示リスナー実装クラス
 */
final class UsageAccessClickListener implements DialogInterface.OnClickListener {

    /** 呼び出し元アクティビティ */
    final LoginActivity activity;

    UsageAccessClickListener(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // アプリ使用状況アクセス設定表示
        activity.startActivity(new Intent(
        		android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS));
    }

}
