/*
 * Counts owner.countdownSeconds down once per second by reposting itself, and calls stopCountdown
 * when the count reaches zero.
 */
package com.melnerio.resplus.activity;

/*
 *  1秒ごとに残り秒数を減らし、0になったらカウントダウンを停止するクラス。
 */
final class TickRunnable implements Runnable {
	final StatusPoller owner;

	TickRunnable(StatusPoller owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		// A count of 1 ends the countdown. A start value of 0 or below would fall into the else
		// branch and keep reposting.
		if (owner.countdownSeconds == 1) {
			// カウントダウン終了
			owner.countdownSeconds--;
			owner.stopCountdown();
		} else {
			// カウント途中
			owner.countdownSeconds--;
			owner.countdownHandler.postDelayed(this, 1000);
		}
	}
}
