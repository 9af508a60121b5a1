/*
 * Runs the status tab for remote engine and door commands, handing the network work to two kinds
 * of background task and showing the matching progress and error dialogs. Each onResume reads a
 * saved tracking ID, a saved command and the locked and logged-in flags on the shared AppBean
 * application object. From these it either resumes polling with a StatusPoller or starts a
 * CarStatusTask with a chosen request type. onPause stops whichever task is active and cancels its
 * timers. If polling was still pending, it saves the tracking ID, the retry count and a
 * re-numbered command to shared preferences so the next onResume can pick the request up again.
 * Dialogs are built on demand from numeric IDs, and the signal-strength listener is registered
 * only in debuggable builds.
 */
package com.melnerio.resplus.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.melnerio.resplus.R;
import com.melnerio.resplus.api.Helper;
import com.melnerio.resplus.util.SecureLocationUtil;

import java.util.Date;

public class TabStatusActivity extends Activity {

	/**
	 * The command in this screen's numbering, as the progress messages show: 0 status refresh, 1
	 * engine start, 2 engine stop, 3 door lock, 4 door unlock. onResume overwrites it from
	 * preferences and resetCommand sets it back to 0.
	 */
	int command;
	/**
	 * The application object cast to AppBean, assigned in onResume. It stays null until the first
	 * onResume, and onPause relies on it being set.
	 */
	AppBean appBean;
	/**
	 * The status task from the most recent onResume that did not resume polling. A later resume
	 * that creates a StatusPoller leaves this pointing at the older task.
	 */
	CarStatusTask mainTask = null;
	/**
	 * The poller created when onResume resumes a pending engine or door command.
	 */
	StatusPoller secondaryTask = null;
	/**
	 * Holds whichever progress dialog, ID 104 or 105, was built last. onPause nulls it after
	 * dismissing so the next showDialog builds a fresh one.
	 */
	private ProgressDialog progressDialog = null;
	private SharedPreferences prefs;
	/**
	 * This field, the WiFi manager and the connection info are filled only in debuggable builds.
	 * The connection info is read once per resume and not refreshed afterwards.
	 */
	TelephonyManager telephonyManager = null;
	WifiManager wifiManager = null;
	WifiInfo wifiInfo = null;
	/**
	 * Built in the constructor. It is registered for signal strengths in onResume and unregistered
	 * in onPause, both only in debuggable builds, so the two calls stay paired.
	 */
	private PhoneStateListener phoneStateListener;
	/**
	 * The signal info (four values). onResume replaces this with the AppBean array only in debuggable builds;
	 * otherwise this fresh array is passed on.
	 */
	int[] signalInfo = new int[4];

	/** ボタン */
	private Button refreshButton;
	private ImageView iconView;

	/**
	 * The listeners are created during field initialisation, which runs before the constructor
	 * body, so they exist before onCreate attaches them.
	 */
	View.OnClickListener refreshClickListener = new TabStatusRefreshClickListener(
			this);
	View.OnClickListener iconClickListener = new ShowDialogClickListener(
			this);

	public TabStatusActivity() {
		phoneStateListener = new TabStatusSignalListener(this);
	}

	/**
	 * The signal info is logged only in debuggable builds. The app is finished in every case, and
	 * skipLogin is passed through unchanged.
	 */
	static void logout(TabStatusActivity activity, boolean skipLogin) {
		if (SecureLocationUtil.isDebuggable(activity.getApplicationContext())) {
			Helper.logSignalInfo(activity, activity.signalInfo);
		}
		Helper.logout(activity, skipLogin);
	}

	/**
	 * Always stores 0 and returns 0, which makes the next progress dialog 105 show the
	 * status-refresh message.
	 */
	static int resetCommand(TabStatusActivity activity) {
		activity.command = 0;
		return 0;
	}

	/**
	 * 本アクティビティを生成する.
	 *
	 * @param savedInstanceState
	 *            保存されたインスタンス
	 */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before the findViewById calls, which would otherwise find no
		// views.
		setContentView(R.layout.tabstatus_activity);

		refreshButton = (Button) this.findViewById(R.id.buttonRefresh);
		iconView = (ImageView) this.findViewById(R.id.i_icon);
		refreshButton.setOnClickListener(refreshClickListener);
		iconView.setOnClickListener(iconClickListener);
	}

	/**
	 * ダイアログIDに応じたダイアログを生成する.
	 *
	 * @param id
	 *            ダイアログID
	 * @return ダイアログ
	 */
	@Override
	protected Dialog onCreateDialog(int id) {

		// The builder is shared by the alert cases. The two progress cases ignore it and return
		// their own ProgressDialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		CharSequence message = null;
		CharSequence button = null;
		DialogInterface.OnClickListener listener = null;
		CharSequence button2 = null;
		DialogInterface.OnClickListener listener2 = null;
		View view = null;
		int messageId = 0;

		switch (id) {
		case 104:
			// Non-cancelable, so only the key listener can react to keys while the spinner is
			// showing.
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getText(R.string.progress_msg));
			progressDialog.setIndeterminate(false);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setCancelable(false);
			progressDialog
					.setOnKeyListener(new TabStatusSearchKeyListener(this));
			return progressDialog;

		case 105:
			progressDialog = new ProgressDialog(this);
			// The message is fixed when the dialog is created. Because a managed dialog is reused
			// until removeDialog, changing command later has no effect until onPause removes
			// dialog 105. A command outside 0 to 4 leaves the dialog without a message.
			switch (command) {
			case 0:
				// ステータス取得
				progressDialog.setMessage(getText(R.string.progress_msg));
				break;
			case 1:
				// エンジン始動
				progressDialog.setMessage(getText(R.string.progress_msg_engine));
				break;
			case 2:
				// エンジン停止
				progressDialog.setMessage(getText(R.string.progress_msg_enginestop));
				break;
			case 3:
				// ドアロック
				progressDialog.setMessage(getText(R.string.progress_msg_lock));
				break;
			case 4:
				// ドアアンロック
				progressDialog
						.setMessage(getText(R.string.progress_msg_unlock));
				break;
			default:
				break;
			}
			progressDialog.setIndeterminate(false);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setCancelable(false);
			progressDialog
					.setOnKeyListener(new TabStatusSearchKeyListener(this));
			return progressDialog;

		// Shown by onKeyDown for the back key. Yes goes to the exit listener and No to the
		// listener that does nothing visible here.
		case 0:
			builder.setMessage(getText(R.string.dialogmsg_backkey));
			builder.setPositiveButton(getText(R.string.alertbtn_yes),
					new TabStatusExitClickListener(this));
			builder.setNegativeButton(getText(R.string.alertbtn_no),
					new TabStatusEmptyClickListener(this));
			builder.setCancelable(false);
			return builder.create();

		case 106:
			message = getText(R.string.dialogmsg_city);
			button = getText(R.string.alertbtn_terms);
			listener = new TermsListener(this);
			button2 = getText(R.string.alertbtn_close);
			listener2 = new TabStatusEmptyClickListener(this);
			builder.setMessage(message);
			builder.setPositiveButton(button, listener);
			builder.setNegativeButton(button2, listener2);
			builder.setCancelable(false);
			return builder.create();

		// Two-button alert. Yes goes to the FAQ listener and No just closes it.
		case 16:
			message = getText(R.string.dialogmsg_faq);
			button = getText(R.string.alertbtn_yes);
			listener = new TabStatusFaqLoginClickListener(this);
			button2 = getText(R.string.alertbtn_no);
			listener2 = new TabStatusEmptyClickListener(this);
			builder.setMessage(message);
			builder.setPositiveButton(button, listener);
			builder.setNegativeButton(button2, listener2);
			builder.setCancelable(false);
			return builder.create();

		// This and the following single-button alerts are non-cancelable, so the user must press
		// OK. IDs 5, 23 and 99 share the same server-busy message.
		case 5:
			message = getText(R.string.dialogmsg_serverbusy);
			button = getText(R.string.alertbtn_ok);
			listener = new TabStatusEmptyClickListener(this);
			builder.setMessage(message);
			builder.setPositiveButton(button, listener);
			builder.setCancelable(false);
			return builder.create();

		// IDs 11, 12 and 13 route OK through the logout listener rather than the empty one.
		case 11:
			message = getText(R.string.dialogmsg_usernotfound_home);
			button = getText(R.string.alertbtn_ok);
			listener = new TabStatusLogoutClickListener(this);
			builder.setMessage(message);
			builder.setPositiveButton(button, listener);
			builder.setCancelable(false);
			return builder.create();

		case 12:
			message = getText(R.string.dialogmsg_authexpired);
			button = getText(R.string.alertbtn_ok);
			listener = new TabStatusLogoutClickListener(this);
			builder.setMessage(message);
			builder.setPositiveButton(button, listener);
			builder.setCancelable(false);
			return builder.create();

		case 13:
			message = getText(R.string.dialogmsg_phoneid_err);
			button = getText(R.string.alertbtn_ok);
			listener = new TabStatusLogoutClickListener(this);
			builder.setMessage(message);
			builder.setPositiveButton(button, listener);
			builder.setCancelable(false);
			return builder.create();

		case 17:
			message = getText(R.string.dialogmsg_noauth_start);
			button = getText(R.string.alertbtn_ok);
			listener = new TabStatusEmptyClickListener(this);
			builder.setMessage(message);
			builder.setPositiveButton(button, listener);
			builder.setCancelable(false);
			return builder.create();

		case 22:
			message = getText(R.string.dialogmsg_comneterr);
			button = getText(R.string.alertbtn_ok);
			listener = new TabStatusEmptyClickListener(this);
			builder.setMessage(message);
			builder.setPositiveButton(button, listener);
			builder.setCancelable(false);
			return builder.create();

		case 23:
			message = getText(R.string.dialogmsg_serverbusy);
			button = getText(R.string.alertbtn_ok);
			listener = new TabStatusEmptyClickListener(this);
			builder.setMessage(message);
			builder.setPositiveButton(button, listener);
			builder.setCancelable(false);
			return builder.create();

		case 28:
			message = getText(R.string.dialogmsg_othercommand_ref);
			button = getText(R.string.alertbtn_ok);
			listener = new TabStatusEmptyClickListener(this);
			builder.setMessage(message);
			builder.setPositiveButton(button, listener);
			builder.setCancelable(false);
			return builder.create();

		case 29:
			message = getText(R.string.dialogmsg_noauth_stop);
			button = getText(R.string.alertbtn_ok);
			listener = new TabStatusEmptyClickListener(this);
			builder.setMessage(message);
			builder.setPositiveButton(button, listener);
			builder.setCancelable(false);
			return builder.create();

		case 30:
			message = getText(R.string.dialogmsg_noauth_lock);
			button = getText(R.string.alertbtn_ok);
			listener = new TabStatusEmptyClickListener(this);
			builder.setMessage(message);
			builder.setPositiveButton(button, listener);
			builder.setCancelable(false);
			return builder.create();

		case 31:
			message = getText(R.string.dialogmsg_noauth_unlock);
			button = getText(R.string.alertbtn_ok);
			listener = new TabStatusEmptyClickListener(this);
			builder.setMessage(message);
			builder.setPositiveButton(button, listener);
			builder.setCancelable(false);
			return builder.create();

		case 35:
			message = getText(R.string.dialogmsg_carinfong_refresh);
			button = getText(R.string.alertbtn_ok);
			listener = new TabStatusEmptyClickListener(this);
			builder.setMessage(message);
			builder.setPositiveButton(button, listener);
			builder.setCancelable(false);
			return builder.create();

		case 36:
			message = getText(R.string.dialogmsg_carinfong_start);
			button = getText(R.string.alertbtn_ok);
			listener = new TabStatusEmptyClickListener(this);
			builder.setMessage(message);
			builder.setPositiveButton(button, listener);
			builder.setCancelable(false);
			return builder.create();

		case 37:
			message = getText(R.string.dialogmsg_carinfong_stop);
			button = getText(R.string.alertbtn_ok);
			listener = new TabStatusEmptyClickListener(this);
			builder.setMessage(message);
			builder.setPositiveButton(button, listener);
			builder.setCancelable(false);
			return builder.create();

		case 38:
			message = getText(R.string.dialogmsg_carinfong_lock);
			button = getText(R.string.alertbtn_ok);
			listener = new TabStatusEmptyClickListener(this);
			builder.setMessage(message);
			builder.setPositiveButton(button, listener);
			builder.setCancelable(false);
			return builder.create();

		case 39:
			message = getText(R.string.dialogmsg_carinfong_unlock);
			button = getText(R.string.alertbtn_ok);
			listener = new TabStatusEmptyClickListener(this);
			builder.setMessage(message);
			builder.setPositiveButton(button, listener);
			builder.setCancelable(false);
			return builder.create();

		case 42:
			message = getText(R.string.dialogmsg_pinng);
			button = getText(R.string.alertbtn_ok);
			listener = new TabStatusEmptyClickListener(this);
			builder.setMessage(message);
			builder.setPositiveButton(button, listener);
			builder.setCancelable(false);
			return builder.create();

			// その他エラー（ステータス取得）
		case 54:
			messageId = R.string.dialogmsg_othererror_refng;
			message = getText(messageId);
			button = getText(R.string.alertbtn_ok);
			listener = new TabStatusEmptyClickListener(this);
			builder.setMessage(message);
			builder.setPositiveButton(button, listener);
			builder.setCancelable(false);
			return builder.create();

		case 99:
			message = getText(R.string.dialogmsg_serverbusy);
			button = getText(R.string.alertbtn_ok);
			listener = new TabStatusEmptyClickListener(this);
			builder.setMessage(message);
			builder.setPositiveButton(button, listener);
			builder.setCancelable(false);
			return builder.create();

		case 9999:
			message = getText(R.string.dialogmsg_getcommand_refreshng);
			button = getText(R.string.alertbtn_ok);
			listener = new TabStatusEmptyClickListener(this);
			builder.setMessage(message);
			builder.setPositiveButton(button, listener);
			builder.setCancelable(false);
			return builder.create();

		// Paired IDs fall through to one message. The ID is still passed on, so Helper receives
		// the original value, for example 50 rather than 24.
		case 24:
		case 50:
			view = Helper.createDialDialog(this,
					R.string.dialogmsg_getcommand_startng, id);
			builder.setView(view);
			builder.setCancelable(false);
			return builder.create();

		case 32:
		case 51:
			view = Helper.createDialDialog(this,
					R.string.dialogmsg_getcommand_stopng, id);
			builder.setView(view);
			builder.setCancelable(false);
			return builder.create();

		case 33:
		case 52:
			view = Helper.createDialDialog(this,
					R.string.dialogmsg_getcommand_lockng, id);
			builder.setView(view);
			builder.setCancelable(false);
			return builder.create();

		case 34:
		case 53:
			view = Helper.createDialDialog(this,
					R.string.dialogmsg_getcommand_unlockng, id);
			builder.setView(view);
			builder.setCancelable(false);
			return builder.create();

		// From here on, Helper builds the whole content view. Some IDs get the dial variant and
		// others the web variant, so check which helper an ID uses before moving it between
		// groups.
		case 45:
			messageId = R.string.dialogmsg_othercommand_startng;
			view = Helper.createWebDialog(this, messageId, id);
			builder.setView(view);
			builder.setCancelable(false);
			return builder.create();

		case 46:
			messageId = R.string.dialogmsg_othercommand_stopng;
			view = Helper.createWebDialog(this, messageId, id);
			builder.setView(view);
			builder.setCancelable(false);
			return builder.create();

		case 47:
			messageId = R.string.dialogmsg_othercommand_lockng;
			view = Helper.createWebDialog(this, messageId, id);
			builder.setView(view);
			builder.setCancelable(false);
			return builder.create();

		case 48:
			messageId = R.string.dialogmsg_othercommand_unlockng;
			view = Helper.createWebDialog(this, messageId, id);
			builder.setView(view);
			builder.setCancelable(false);
			return builder.create();

		case 49:
			messageId = R.string.dialogmsg_othercommand_refng;
			view = Helper.createWebDialog(this, messageId, id);
			builder.setView(view);
			builder.setCancelable(false);
			return builder.create();

		case 55:
		case 60:
			messageId = R.string.dialogmsg_notuserstartengine;
			view = Helper.createWebDialog(this, messageId, id);
			builder.setView(view);
			builder.setCancelable(false);
			return builder.create();

		case 56:
			messageId = R.string.dialogmsg_enginestoped;
			view = Helper.createWebDialog(this, messageId, id);
			builder.setView(view);
			builder.setCancelable(false);
			return builder.create();

		case 62:
			messageId = R.string.dialogmsg_cmdenginestartng_manual;
			view = Helper.createWebDialog(this, messageId, id);
			builder.setView(view);
			builder.setCancelable(false);
			return builder.create();

		case 63:
			messageId = R.string.dialogmsg_cmdenginestartng_remosta;
			view = Helper.createWebDialog(this, messageId, id);
			builder.setView(view);
			builder.setCancelable(false);
			return builder.create();

		case 64:
			messageId = R.string.dialogmsg_cmdenginestartng_notime;
			view = Helper.createWebDialog(this, messageId, id);
			builder.setView(view);
			builder.setCancelable(false);
			return builder.create();

		case 65:
			messageId = R.string.dialogmsg_cmdenginestopng_manual;
			view = Helper.createWebDialog(this, messageId, id);
			builder.setView(view);
			builder.setCancelable(false);
			return builder.create();

		case 66:
			messageId = R.string.dialogmsg_cmddoorlockng_manual;
			view = Helper.createWebDialog(this, messageId, id);
			builder.setView(view);
			builder.setCancelable(false);
			return builder.create();

		case 67:
			messageId = R.string.dialogmsg_cmddoorlockng_remosta;
			view = Helper.createWebDialog(this, messageId, id);
			builder.setView(view);
			builder.setCancelable(false);
			return builder.create();

		case 68:
			messageId = R.string.dialogmsg_cmddoorunlockng_manual;
			view = Helper.createWebDialog(this, messageId, id);
			builder.setView(view);
			builder.setCancelable(false);
			return builder.create();

		case 69:
			messageId = R.string.dialogmsg_cmddoorunlockng_remosta;
			view = Helper.createWebDialog(this, messageId, id);
			builder.setView(view);
			builder.setCancelable(false);
			return builder.create();

		case 70:
			messageId = R.string.dialogmsg_cmdenginestopng_stoped;
			view = Helper.createWebDialog(this, messageId, id);
			builder.setView(view);
			builder.setCancelable(false);
			return builder.create();

		case 71:
			messageId = R.string.dialogmsg_factrialcodeng_start;
			view = Helper.createDialDialog(this, messageId, id);
			builder.setView(view);
			builder.setCancelable(false);
			return builder.create();
		case 72:
			messageId = R.string.dialogmsg_factrialcodeng_stop;
			view = Helper.createDialDialog(this, messageId, id);
			builder.setView(view);
			builder.setCancelable(false);
			return builder.create();
		case 73:
			messageId = R.string.dialogmsg_factrialcodeng_lock;
			view = Helper.createWebDialog(this, messageId, id);
			builder.setView(view);
			builder.setCancelable(false);
			return builder.create();
		case 74:
			messageId = R.string.dialogmsg_factrialcodeng_unlock;
			view = Helper.createWebDialog(this, messageId, id);
			builder.setView(view);
			builder.setCancelable(false);
			return builder.create();
		case 75:
			messageId = R.string.dialogmsg_factrialcode_doorunlock;
			view = Helper.createDialDialog(this, messageId, id);
			builder.setView(view);
			builder.setCancelable(false);
			return builder.create();
		case 76:
			messageId = R.string.dialogmsg_factrialcode_dooropen;
			view = Helper.createWebDialog(this, messageId, id);
			builder.setView(view);
			builder.setCancelable(false);
			return builder.create();
		case 77:
			messageId = R.string.dialogmsg_factrialcode_hoodopen;
			view = Helper.createWebDialog(this, messageId, id);
			builder.setView(view);
			builder.setCancelable(false);
			return builder.create();
		case 78:
			messageId = R.string.dialogmsg_factrialcode_shiftp;
			view = Helper.createDialDialog(this, messageId, id);
			builder.setView(view);
			builder.setCancelable(false);
			return builder.create();
		case 79:
			messageId = R.string.dialogmsg_factrialcode_brakeon;
			view = Helper.createWebDialog(this, messageId, id);
			builder.setView(view);
			builder.setCancelable(false);
			return builder.create();
		case 80:
			messageId = R.string.dialogmsg_factrialcode_other;
			view = Helper.createWebDialog(this, messageId, id);
			builder.setView(view);
			builder.setCancelable(false);
			return builder.create();
		case 85:
			messageId = R.string.dialogmsg_factrialcode_2dshiftp;
			view = Helper.createDialDialog(this, messageId, id);
			builder.setView(view);
			builder.setCancelable(false);
			return builder.create();
		case 86:
			messageId = R.string.dialogmsg_stoperrforkey;

			view = Helper.createWebDialog(this, messageId, id);
			builder.setView(view);
			builder.setCancelable(false);
			return builder.create();

		// Five IDs share the socket-error message, each still passing its own ID to the helper.
		case 61:
		case 81:
		case 82:
		case 83:
		case 84:
			messageId = R.string.dialogmsg_cmdsocketerror;
			view = Helper.createWebDialog(this, messageId, id);
			builder.setView(view);
			builder.setCancelable(false);
			return builder.create();

		// An ID not listed here gets no dialog.
		default:
			return null;
		}
	}

	/**
	 * 端末のキー押下時の処理を行う.<br>
	 * バックキー押下：確認ダイアログ表示
	 *
	 * @param keyCode
	 * @param event
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed and opens the confirmation dialog 0 instead of the default back
		// handling. All other keys go to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.showDialog(0);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 低メモリ対応 利用可能メモリ残量と、Android OSのメモリしきい値を取得する.<br>
	 */
	@Override
	public void onLowMemory() {
		// 利用可能メモリ残量、Android OSのメモリしきい値取得
		ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		activityManager.getMemoryInfo(memoryInfo);

		// Integer division gives whole megabytes, truncated. For example, 157286400 bytes /
		// 1048576 gives 150.
		String avilMsg = "memoryInfo.availMem[MB] = "
				+ (int) (memoryInfo.availMem / (1024 * 1024));
		String threMsg = "memoryInfo.threshold[MB] = "
				+ (int) (memoryInfo.threshold / (1024 * 1024));
		super.onLowMemory();
	}

	/**
	 * Activityのライフサイクル制御用。 タイマーは停止。
	 */
	@Override
	protected void onPause() {

		// メイン：通信処理タイマーキャンセル
		if (mainTask != null) {
			// A task still in its background step is cancelled with interruption, and its spinner,
			// dialog 104, is dismissed and removed.
			if (mainTask.getStatus() == AsyncTask.Status.RUNNING) {
				mainTask.cancel(true);
				if (progressDialog != null && progressDialog.isShowing()) {
					dismissDialog(104);
					removeDialog(104);
					progressDialog = null;
				}
				appBean.setRemoteEnabled(false);
			} else {
				/*
				 * タイマーを全て破棄
				 */
				mainTask.stopCountdown();
				if (mainTask.chainedTask != null) {
					mainTask.chainedTask.stopCountdown();
				}
				// A non-null poll timer means a request is still awaiting its result. Only in that
				// case is the progress saved for onResume.
				if (mainTask.pollTimer != null) {
					mainTask.pollTimer.cancel();
					mainTask.pollTimer.purge();
					// Nulling the timer after cancel and purge lets any later check see that
					// polling has stopped.
					mainTask.pollTimer = null;

					/*
					 * 受付番号とリトライ回数をshared prefereceに保存.
					 */
					if (mainTask.getTrackingId() != null) {
						SharedPreferences.Editor editor = prefs.edit();
						editor.putString(getString(R.string.prefs_trackingId),
								mainTask.getTrackingId());
						editor.putInt(getString(R.string.prefs_retryCount),
								mainTask.getRetryCount());
						// Re-numbers the command into the stored scheme as (command + 4) % 5. For
						// example, door lock 3 is stored as 2, and onResume's (2 + 1) % 5 turns it
						// back into 3. A command outside 0 to 4 writes no command, so any older
						// value remains.
						if (command == 0) {
							editor.putInt(getString(R.string.prefs_command), 4);
						} else if (command == 1) {
							editor.putInt(getString(R.string.prefs_command), 0);
						} else if (command == 2) {
							editor.putInt(getString(R.string.prefs_command), 1);
						} else if (command == 3) {
							editor.putInt(getString(R.string.prefs_command), 2);
						} else if (command == 4) {
							editor.putInt(getString(R.string.prefs_command), 3);
						}
						// commit writes synchronously, so the values are on disk before the pause
						// completes.
						editor.commit();
					}
					if (progressDialog != null && progressDialog.isShowing()) {
						dismissDialog(104);
						removeDialog(104);
						progressDialog = null;
					}
					appBean.setRemoteEnabled(false);
				}
			}
			// The timeouts are stopped in both branches, whether or not the task was still
			// running.
			mainTask.stopTimeout();
			if (mainTask.chainedTask != null) {
				mainTask.chainedTask.stopTimeout();
			}
		}

		// サブ：通信処理タイマーキャンセル
		if (secondaryTask != null) {
			// Same handling as the main task, except the spinner is dialog 105 and the
			// remaining-time timer is cleared instead of the countdowns.
			if (secondaryTask.getStatus() == AsyncTask.Status.RUNNING) {
				secondaryTask.cancel(true);
				if (progressDialog != null && progressDialog.isShowing()) {
					dismissDialog(105);
					removeDialog(105);
					progressDialog = null;
				}
				appBean.setRemoteEnabled(false);
			} else {
				/*
				 * 残時間取得タイマーを破棄
				 */
				secondaryTask.clearRemainTime();
				/*
				 * ポーリング制御用タイマー破棄
				 */
				if (secondaryTask.pollTimer != null) {
					secondaryTask.pollTimer.cancel();
					secondaryTask.pollTimer.purge();
					secondaryTask.pollTimer = null;

					/*
					 * 受付番号とリトライ回数をshared prefereceに保存.
					 */
					if (secondaryTask.getTrackingId() != null) {
						SharedPreferences.Editor editor = prefs.edit();
						editor.putString(getString(R.string.prefs_trackingId),
								secondaryTask.getTrackingId());
						editor.putInt(getString(R.string.prefs_retryCount),
								secondaryTask.getRetryCount());
						if (command == 0) {
							editor.putInt(getString(R.string.prefs_command), 4);
						} else if (command == 1) {
							editor.putInt(getString(R.string.prefs_command), 0);
						} else if (command == 2) {
							editor.putInt(getString(R.string.prefs_command), 1);
						} else if (command == 3) {
							editor.putInt(getString(R.string.prefs_command), 2);
						} else if (command == 4) {
							editor.putInt(getString(R.string.prefs_command), 3);
						}
						editor.commit();
					}
					if (progressDialog != null && progressDialog.isShowing()) {
						dismissDialog(105);
						removeDialog(105);
						progressDialog = null;
					}
					appBean.setRemoteEnabled(false);
				}
			}
			/*
			 * 通信処理監視用タイマーをキャンセル.
			 */
			secondaryTask.stopCountdown();
		}

		// These are the flags onResume reads when no tracking ID is saved. Locked true leads into
		// the branch that clears it, and logged-in true selects the request type from the age of
		// the last center-info fetch.
		appBean.setLocked(true);
		appBean.setLoggedIn(true);
		// Matches the debuggable-only registration in onResume. Without this check, a release
		// build would call listen on a null telephonyManager.
		if(SecureLocationUtil.isDebuggable(getApplicationContext())) {
			telephonyManager
					.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		}
		super.onPause();
	}

	/**
	 * Activity再開時の呼び出し。<br>
	 * ここではAppBeanのデータを基に、ポーリング動作からの復帰を行う。
	 */
	@Override
	protected void onResume() {
		// The superclass is resumed first, as the Activity lifecycle requires.
		super.onResume();
		if(SecureLocationUtil.isDebuggable(getApplicationContext())) {
			telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			telephonyManager.listen(phoneStateListener,
					PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
			wifiManager = (WifiManager) getApplicationContext().getSystemService(
					Context.WIFI_SERVICE);
			wifiInfo = wifiManager.getConnectionInfo();
		}
		// 共有データ保存領域：アプリケーション全体保存
		appBean = (AppBean) this.getApplication();
		if(SecureLocationUtil.isDebuggable(getApplicationContext())) {
			signalInfo = appBean.getSignalInfo();
		}
		// The preferences must be opened before the command and tracking ID are read from them.
		prefs = getSharedPreferences(getString(R.string.preference_name),
				MODE_PRIVATE);

		// 既に処理中の受付番号が存在しないか、共有プリファレンスから取得.
		// prefs_command holds the pending command in the numbering shared by the tabs (0 engine
		// start to 4 status refresh); shifted back to this screen's numbering, none saved gives 0.
		command = (prefs.getInt(getString(R.string.prefs_command), 4) + 1) % 5;
		String trackingId = prefs.getString(
				getString(R.string.prefs_trackingId), null);
		boolean isProgress = false;
		// A saved tracking ID means a request from an earlier session is still pending.
		if (trackingId != null) {
			/*
			 * 受付番号が保存されている場合。
			 */
			isProgress = true;
		}

		/*
		 * ステータス取得タスクを生成
		 */
		int requestType = 0;
		boolean ecuRequested = false;
		if (isProgress) {
			// A pending engine or door command, 1 to 4, resumes polling with the flag true. A
			// pending status refresh, 0, falls through to a status task with request type 11 and
			// ecuRequested set.
			switch (command) {
			case 1:
			case 2:
			case 3:
			case 4:
				secondaryTask = new StatusPoller(this, command, true, signalInfo);
				appBean.setLoggedIn(false);
				secondaryTask.execute();
				// Returning skips the status task below, so mainTask keeps whatever it held
				// before.
				return;
			default:
				requestType = 11;
				ecuRequested = true;
				break;
			}
		} else {
			if (appBean.isLocked()) {
				appBean.setLocked(false);
				if (appBean.isLoggedIn()) {
					// sharedPrefsから最終センター取得時刻を取得
					long centerGetTime = prefs.getLong(
							getString(R.string.prefs_centerInfoGetDate), -1);
					// 現時刻取得
					Date currentTime = new Date();
					// With no stored fetch time the default -1 makes the difference huge, so
					// request type 7 is chosen. For a fetch 30 minutes ago, 1800000 ms is below
					// 3600000 ms, so 10 is chosen.
					if (currentTime.getTime() - centerGetTime < 60 * 60 * 1000) {
						/* 1時間以内に取得済みの場合 */
						requestType = 10;
					} else {
						/*
						 * 1時間以上経過している場合
						 */
						requestType = 7;
					}
				} else {
					// Not logged in: a command 1 to 4 read from preferences starts the poller with
					// the flag false. Otherwise a status task runs with request type 8 and
					// ecuRequested set.
					switch (command) {
					case 1:
					case 2:
					case 3:
					case 4:
						secondaryTask = new StatusPoller(this, command, false,
								signalInfo);
						appBean.setLoggedIn(false);
						secondaryTask.execute();
						return;
					default:
						requestType = 8;
						ecuRequested = true;
						break;
					}

				}
			} else {
				// Not locked, so a plain status request of type 10 is made.
				requestType = 10;
			}
		}
		mainTask = new CarStatusTask(this, requestType, ecuRequested, null, signalInfo);
		// The logged-in flag is cleared before each task starts; onPause sets it back to true.
		appBean.setLoggedIn(false);
		mainTask.execute();
	}
}
