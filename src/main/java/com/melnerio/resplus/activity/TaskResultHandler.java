/*
 * Runs once a status poll has finished. It stops the poll timer and, unless the request type is 6
 * or 13, picks a dialog id from the task's statusResult. Unless one of the branches that return is
 * taken, it then starts a new CarStatusTask that reloads the car info. All state lives in the
 * CarStatusTask given to the constructor, so that task must set statusResult, requestType,
 * callback and signalInfo before this message arrives.
 */
package com.melnerio.resplus.activity;

import android.os.Handler;
import android.os.Message;

// ステータス取得結果を処理するハンドラ
final class TaskResultHandler extends Handler {
	/**
	 * The polling task: pollTimer, statusResult, requestType, callback and signalInfo are read
	 * from here, and chainedTask is set here.
	 */
	final CarStatusTask task;

	TaskResultHandler(CarStatusTask task) {
		this.task = task;
	}

	/**
	 * Stops polling, shows a dialog chosen by result code, then reloads the car info in
	 * chainedTask. Branches that return skip the reload.
	 */
	@Override
	public final void handleMessage(Message msg) {
		// ポーリング用のTimerを停止する
		if (task.pollTimer != null) {
			// The timer is cancelled, purged and cleared in that order. Because of the null check,
			// a second message finds no timer and skips this step.
			task.pollTimer.cancel();
			task.pollTimer.purge();
			task.pollTimer = null;
		}

		// Only the exact string "1" counts as success, so null and every error code count as
		// failure. The flag also goes to the chained task.
		boolean isSuccess = "1".equals(task.statusResult);
		// Types 6 and 13 are quiet auto refreshes and show no dialog, as in onPostExecute.
		if (task.requestType != 6 && task.requestType != 13) {
			// A null result shows dialog 23 but does not return, so the reload below still runs.
			if (task.statusResult == null) {
				task.activity.showDialog(23);
			}
			else if (task.statusResult.equals("APP-0007") ||
					task.statusResult.equals("APA-0009") ||
					task.statusResult.equals("APA-0030")) {
				// Each returning branch closes the progress dialog itself, because it skips the
				// chained task that would otherwise close it.
				task.dismissProgress();
				task.activity.showDialog(11);
				return;
			}
			else if (task.statusResult.equals("APA-0011")) {
				task.dismissProgress();
				task.activity.showDialog(13);
				return;
			}
			else if (task.statusResult.equals("APA-0002")) {
				task.dismissProgress();
				task.activity.showDialog(12);
				return;
			}
			else if (task.statusResult.equals("9999")) {
				task.dismissProgress();
				task.activity.showDialog(99);
				return;
			}
			else if (task.statusResult.equals("APA-0028")) {
				task.dismissProgress();
				task.activity.showDialog(42);
				return;
			}
			else if (task.statusResult.equals("CMA-0029") ||
					task.statusResult.equals("CMA-0035") ||
					task.statusResult.equals("SYS-0002")) {
				// These codes do not dismiss progress and do not return, so the reload still runs
				// after the dialog is shown.
				task.activity.showDialog(61);
			}
			else if (!isSuccess) {
				// This only catches a failure code not matched above; a result of "1" shows
				// nothing here.
				task.activity.showDialog(28);
			}
		}

		// 車両情報を読み込み直す: 12 reports to callback without views, 15 is quiet, 9 shows 35
		// when the refresh succeeded but the load failed. The chained task closes dialog 104.
		int type = 9;
		// Example: requestType 6 gives type 12, 13 gives 15, and any other type, such as 1, gives
		// 9.
		if (task.requestType == 6) {
			type = 12;
		}
		else if (task.requestType == 13) {
			type = 15;
		}
		// The new task is stored on the old one, so code holding the old task can reach the reload
		// that is running.
		task.chainedTask = new CarStatusTask(task.activity, type, isSuccess, task.callback, task.signalInfo);
		task.chainedTask.execute();
	}
}
