/*
 * Saves when the door screen was last shown, and in which mode, once a load finishes, then
 * restarts the countdown and redraws. It clears the progress spinner and the remote-in-progress
 * flag before anything else, so the screen is usable again whatever the result.
 */
package com.melnerio.resplus.activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;

import com.melnerio.resplus.R;

import java.util.Date;

// 読み込み完了後に実行するハンドラ。結果に応じて表示日時とモードを保存する。
final class PrefsSaveHandler extends Handler {
	final StatusPoller owner;

	PrefsSaveHandler(StatusPoller owner) {
		this.owner = owner;
	}

	@Override
	public final void handleMessage(Message msg) {
		owner.dismissProgress();

		owner.app.setRemoteEnabled(false);

		// Only results 1 and 15 are saved: 1 stores door mode 0, 15 stores door mode 1, and both
		// store the current time in milliseconds since the epoch.
		if (msg.what == 1
				|| msg.what == 15) {
			owner.prefs = owner.activity.getSharedPreferences(owner.activity.getString(R.string.preference_name), Activity.MODE_PRIVATE);

			// POSIX時間として保存
			SharedPreferences.Editor prefEdit = owner.prefs.edit();
			long unixtime = new Date().getTime();
			prefEdit.putLong(owner.activity.getString(R.string.prefs_doorDispDate), unixtime);
			if(msg.what == 1) {
				prefEdit.putInt(owner.activity.getString(R.string.prefs_doorMode), 0);
			}
			else if(msg.what == 15) {
				prefEdit.putInt(owner.activity.getString(R.string.prefs_doorMode), 1);
			}
			prefEdit.commit();
		}

		// These run for every message, including results that saved nothing.
		owner.startCountdown();

		owner.updateDisplay();
	}
}
