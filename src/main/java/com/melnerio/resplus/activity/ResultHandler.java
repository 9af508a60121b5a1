/*
 * Handles the end of a polled vehicle command. It stops the poll timer, maps the result code in
 * owner.result, together with owner.command, to a dialog id, and then reloads vehicle info through
 * CarInfoLoadTask. Only the code "1" counts as success. Some codes return early, which skips the
 * reload; every other path, including a null result, falls through to it.
 */
package com.melnerio.resplus.activity;

import android.os.Handler;
import android.os.Message;

import com.melnerio.resplus.api.VehicleRequests;

// コマンドの実行結果を処理するハンドラ
final class ResultHandler extends Handler {
	/**
	 * Shared poll state: pollTimer, result, command and signalInfo are read from here, and pollTimer
	 * is cleared here.
	 */
	final StatusPoller owner;

	ResultHandler(StatusPoller owner) {
		this.owner = owner;
	}

	@Override
	public final void handleMessage(Message msg) {
		// ポーリング用のTimerを停止する
		if (owner.pollTimer != null) {
			owner.pollTimer.cancel();
			owner.pollTimer.purge();
			owner.pollTimer = null;
		}

		// ポーリングタスクの終了結果チェック
		boolean isSuccess = false;
		// A null result shows dialog 23 and still reaches the reload step, with isSuccess false.
		if (owner.result != null) {
			// Success shows no dialog; the code goes straight on to the reload with isSuccess
			// true.
			if(owner.result.equals("1")) {
				isSuccess = true;
			}
			else if (owner.result.equals("APP-0007") ||
					owner.result.equals("APA-0009") ||
					owner.result.equals("APA-0030")) {
				// This group and the APA-0002, APA-0028 and 9999 groups dismiss the progress and
				// return, so no reload follows; APA-0011 also returns but leaves the progress as
				// it is.
				owner.dismissProgress();
				owner.activity.showDialog(11);
				return;
			}
			else if(owner.result.equals("APA-0011")) {
				owner.activity.showDialog(13);
				return;
			}
			else if (owner.result.equals("CMA-0029") ||
					owner.result.equals("CMA-0035") ||
					owner.result.equals("SYS-0002")) {
				// From here on, a matched code shows its dialog and then falls through to the
				// reload without dismissing the progress.
				owner.activity.showDialog(61);
			}
			else if (owner.result.equals("APA-0002")) {
				owner.dismissProgress();
				owner.activity.showDialog(12);
				return;
			}
			else if (owner.result.equals("9999") || owner.result.equals("APA-0028")) {
				owner.dismissProgress();
				if (owner.result.equals("APA-0028")) {
					owner.activity.showDialog(42);
				}
				else if (owner.result.equals("9999")) {
					owner.activity.showDialog(99);
				}
				else {
					if(owner.command == 2) {
						owner.activity.showDialog(32);
					}
					else if(owner.command == 1) {
						owner.activity.showDialog(24);
					}
					else if(owner.command == 3) {
						owner.activity.showDialog(33);
					}
					else if(owner.command == 4) {
						owner.activity.showDialog(34);
					}
				}
				return;
			}
			else if(owner.result.equals("CMA-0016")) {
				if(owner.command == 2) {
					owner.activity.showDialog(60);
				}
			}
			else if (owner.result.equals("CMA-0040")) {
				owner.activity.showDialog(62);
			}
			else if (owner.result.equals("CMA-0041")) {
				owner.activity.showDialog(63);
			}
			else if (owner.result.equals("CMA-0042")) {
				owner.activity.showDialog(64);
			}
			else if (owner.result.equals("CMA-0044")) {
				owner.activity.showDialog(65);
			}
			else if (owner.result.equals("CMA-0051")) {
				owner.activity.showDialog(70);
			}
			else if (owner.result.equals("CMA-0046")) {
				owner.activity.showDialog(66);
			}
			else if (owner.result.equals("CMA-0047")) {
				owner.activity.showDialog(67);
			}
			else if (owner.result.equals("CMA-0049")) {
				owner.activity.showDialog(68);
			}
			else if (owner.result.equals("CMA-0050")) {
				owner.activity.showDialog(69);
			}
			else if (owner.result.equals("CMR-0002")) {
				if(owner.command == 2) {
					owner.activity.showDialog(72);
				}
				else if(owner.command == 1) {
					owner.activity.showDialog(71);
				}
				else if(owner.command == 3) {
					owner.activity.showDialog(73);
				}
				else if(owner.command == 4) {
					owner.activity.showDialog(74);
				}
			}else if (owner.result.equals("CMR-0003")) {
				if(owner.command == 2) {
					owner.activity.showDialog(32);
				}
				else if(owner.command == 1) {
					// 要因コードに応じたダイアログを表示
					if (VehicleRequests.factorialCode.equals("22")) {
						owner.activity.showDialog(75);
					}
					else if (VehicleRequests.factorialCode.equals("26")) {
						owner.activity.showDialog(76);
					}
					else if (VehicleRequests.factorialCode.equals("27")) {
						owner.activity.showDialog(77);
					}
					else if (VehicleRequests.factorialCode.equals("28")) {
						owner.activity.showDialog(78);
					}
					else if (VehicleRequests.factorialCode.equals("29")) {
						owner.activity.showDialog(79);
					}
					else if (VehicleRequests.factorialCode.equals("2D")) {
						owner.activity.showDialog(85);
					}
					else if (VehicleRequests.factorialCode.equals("3F")) {
						owner.activity.showDialog(80);
					}
					else {
						owner.activity.showDialog(24);
					}
				}
				else if(owner.command == 3) {
					owner.activity.showDialog(33);
				}
				else if(owner.command == 4) {
					owner.activity.showDialog(34);
				}
			}
			else if (owner.command == 0) {
				owner.activity.showDialog(28);
			}
			else if (owner.command == 2) {
				owner.activity.showDialog(32);
			}
			else if (owner.command == 1) {
				owner.activity.showDialog(24);
			}
			else if (owner.command == 3) {
				owner.activity.showDialog(33);
			}
			else if (owner.command == 4) {
				owner.activity.showDialog(34);
			}
		}
		else {
			owner.activity.showDialog(23);
		}

		// コマンド種別に応じて車両情報を読み込み直す
		if (owner.command == 1) {
			new CarInfoLoadTask(owner.activity, 2, owner.refreshHandler, isSuccess, owner.signalInfo).execute();
		}
		else if (owner.command == 2) {
			new CarInfoLoadTask(owner.activity, 16, owner.refreshHandler, isSuccess, owner.signalInfo).execute();
		}
		else if (owner.command == 3) {
			new CarInfoLoadTask(owner.activity, 1, owner.refreshHandler, isSuccess, owner.signalInfo).execute();
		}
		else if (owner.command == 4) {
			new CarInfoLoadTask(owner.activity, 15, owner.refreshHandler, isSuccess, owner.signalInfo).execute();
		}
	}
}
