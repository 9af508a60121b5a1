package com.melnerio.resplus.activity;

// 1秒ごとに残り秒数を減らすカウントダウン処理
final class CountdownRunnable implements Runnable {
	final StatusPoller owner;

	final boolean showRemaining;

	CountdownRunnable(StatusPoller owner, boolean showRemaining) {
		this.owner = owner;
		this.showRemaining = showRemaining;
	}

	@Override
	public final void run() {
		// Leaving the tab removes this runnable and returns before updateRemainTime.
		if (owner.app.isLoggedIn()) {
			owner.remainTimeHandler.removeCallbacks(this);

			return;
		}

		// The check for 1 comes before the decrement, so the last tick leaves 0. The count must
		// start at 1 or more, or the else branch keeps reposting.
		if (owner.waitSeconds == 1) {
			// カウントダウン終了
			owner.waitSeconds--;
			owner.remainTimeHandler.removeCallbacks(owner.remainTimeTask);

			owner.clearRemainTime();

			// No refresh starts while a remote job with a spinner is in flight.
			if (!owner.app.isRemoteEnabled()) {
				new CarStatusTask(owner.activity, 13, true,
						null, owner.signalInfo).execute(new String[]{});
				owner.app.setSessionActive(true);
			}
		}
		else {
			// カウント途中
			owner.waitSeconds--;
			owner.remainTimeHandler.postDelayed(this, 1000);
		}

		owner.updateRemainTime(showRemaining);
	}
}
