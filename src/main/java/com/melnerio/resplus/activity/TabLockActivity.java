/*
 * Runs the remote door lock and unlock screen and keeps a sent command alive across pause and
 * resume. A button press leads to startCommand, which clears the saved door result, shows spinner
 * 103 and runs requestCommand on a worker thread. The thread's result comes back through
 * uiHandler. startTimer polls on a daemon Timer, and checkCommandResult asks the server for the
 * outcome of the current trackingId. onPause saves trackingId, retryCount and a command code to
 * preferences; onResume reads them back and resumes polling. When nothing is pending, onResume
 * redraws the buttons from preference flags and replays the last door result for up to three
 * minutes.
 */
package com.melnerio.resplus.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.melnerio.resplus.R;
import com.melnerio.resplus.util.SecureLocationUtil;
import com.melnerio.resplus.api.Helper;
import com.melnerio.resplus.api.VehicleRequests;

import java.util.Date;
import java.util.Timer;

/**
 * The activity is its own Runnable, so run is the body of the worker thread that startCommand
 * starts.
 */
public class TabLockActivity extends Activity implements Runnable {
	ViewFlipper flipper;
	TextView lockStatusText;
	TextView noAuthText;
	TextView statusMessage;
	EditText passcodeInput;
	TextView passcodeMessage;
	ImageView lockButton;
	ImageView unlockButton;
	ImageView lockedImage;
	ImageView unlockedImage;
	AppBean appBean;
	Handler timerHandler;
	/**
	 * Null means no polling is active; startTimer creates the timer only while this is null, and
	 * onPause cancels it and sets it back to null.
	 */
	Timer timer = null;
	private Runnable countdownRunnable;
	private CarInfoLoadTask carInfoTask = null;
	private Runnable pollCountdown = null;
	private Handler pollHandler = null;
	private CarStatusTask pollTask = null;
	/**
	 * 0 selects lock and 1 selects unlock in requestCommand, resumeCountdown and the progress
	 * message; onPause stores it as command 2 or 3.
	 */
	int mode;
	String authInfo;
	String trackingId;
	/**
	 * Set by resumeCountdown from the time left before the saved door result expires.
	 */
	int remainingSeconds;
	boolean requestAccepted;
	String errorCode;
	String commandResultCode;
	int retryCount;
	boolean retryPending = false;
	private int dialogId;
	/**
	 * Static, so every instance of this activity sees the same thread; startCommand refuses a new
	 * command while it is alive.
	 */
	static Thread workerThread;
	boolean faqDialogShown = false;
	/**
	 * Reset to null on every onResume; startCommand will not send an unlock while it is null.
	 */
	String passcode = null;
	/**
	 * While true, onWindowFocusChanged does not start another refresh.
	 */
	boolean commandInProgress;
	ProgressDialog progressDialog = null;
	TelephonyManager telephonyManager = null;
	WifiManager wifiManager = null;
	WifiInfo wifiInfo = null;
	/**
	 * Replaced in onResume by the application's signal info, but only in debuggable builds.
	 */
	int[] signalInfo = new int[4];

	/**
	 * retryCount is reset even when a timer already exists, and the early return keeps it to one
	 * timer. Example: startTimer(0) from onResume schedules the first poll at once and then one
	 * every 2000 ms on a daemon thread.
	 */
	void startTimer(long timeout) {
		retryCount = 0;

		if (timer != null) {
			return;
		}

		timer = new Timer(true);
		timer.schedule(new TabLockCommandPollTask(this), timeout, 2000);
	}

	/**
	 * Signal info is logged only in debuggable builds, and only before the shared logout helper
	 * runs.
	 */
	void logout(boolean skipLogin) {
		if (SecureLocationUtil.isDebuggable(getApplicationContext())) {
			Helper.logSignalInfo(this, signalInfo);
		}
		Helper.logout(this, skipLogin);
	}

	/**
	 * Either starts a car info load, when appBean is flagged initialized, or redraws the lock and
	 * unlock buttons and their notices from the function and authorization flags in preferences.
	 */
	void updateLockState(boolean ecuRequested) {
		SharedPreferences prefs = getSharedPreferences(getString(R.string.preference_name), Context.MODE_PRIVATE);
		String nickname = prefs.getString(getString(R.string.prefs_nickname), null);
		if (nickname != null) {
			((TextView) findViewById(R.id.textViewLockTitle)).setText(nickname);
		}

		// The flag is consumed here, so the next call takes the redraw branch unless something
		// sets it again.
		if (appBean.isInitialized()) {
			// State initialized
			appBean.setInitialized(false);
			// The command's spinner 103 gives way to the car info load's own spinner 104.
			removeDialog(103);

			// The code is 4 when the logged-in flag is set, and that flag is cleared too;
			// otherwise it is 1 in lock mode and 15 in unlock mode.
			int command;
			if (appBean.isLoggedIn()) {
				appBean.setLoggedIn(false);
				command = 4;
			} else {
				if (mode == 0) {
					command = 1;
				} else {
					command = 15;
				}
			}

			carInfoTask = new CarInfoLoadTask(this, command, resultHandler, ecuRequested, signalInfo);

			carInfoTask.execute();

			// Keeps onWindowFocusChanged from starting a second load while this one runs.
			commandInProgress = true;

			return;
		} else {
			lockStatusText.setVisibility(View.INVISIBLE);
			lockStatusText.setText("");
			noAuthText.setVisibility(View.INVISIBLE);
			noAuthText.setText("");
			
			lockButton.setVisibility(View.VISIBLE);
			lockButton.setEnabled(true);
			lockButton.setImageResource(R.drawable.btn_lock_big_jp_h);
			unlockButton.setVisibility(View.VISIBLE);
			unlockButton.setEnabled(true);
			unlockButton.setImageResource(R.drawable.btn_unlock_jp_h);

			// The last matching branch wins. Example: lock function present but not authorized,
			// unlock function present and authorized: the lock button stays visible but disabled
			// with the td image, and the message is noauthlock.
			int messageId = 0;
			// A missing function flag hides the button; a function without authorization leaves it
			// visible but disabled.
			if (!prefs.getBoolean(getString(R.string.prefs_hasFuncLock), false)) {
				lockButton.setVisibility(View.INVISIBLE);
			} else if (!prefs.getBoolean(getString(R.string.prefs_hasAuthLock), false)) {
				lockButton.setEnabled(false);
				lockButton.setImageResource(R.drawable.btn_lock_big_td_jp_h);
				messageId = R.string.lock_msg_noauthlock;
			}
			if (!prefs.getBoolean(getString(R.string.prefs_hasFuncUnlock), false)) {
				unlockButton.setVisibility(View.INVISIBLE);
			} else if (!prefs.getBoolean(getString(R.string.prefs_hasAuthUnlock), false)) {
				unlockButton.setEnabled(false);
				unlockButton.setImageResource(R.drawable.btn_unlock_td_jp_h);
				messageId = R.string.lock_msg_noauthunlock;
			}
			
			// With both functions present and neither authorized, the combined message replaces
			// the noauthunlock text set just above.
			if (prefs.getBoolean(getString(R.string.prefs_hasFuncLock), false) &&
					prefs.getBoolean(getString(R.string.prefs_hasFuncUnlock), false) &&
					!prefs.getBoolean(getString(R.string.prefs_hasAuthLock), false) && 
					!prefs.getBoolean(getString(R.string.prefs_hasAuthUnlock), false)) {
				messageId = R.string.lock_msg_noauthboth;
			}
			
			if (messageId != 0) {
				lockStatusText.setText(messageId);
				lockStatusText.setVisibility(View.VISIBLE);
				// The same condition picks the second notice line: line2 when neither function is
				// authorized, line3 for any other message.
				if (prefs.getBoolean(getString(R.string.prefs_hasFuncLock), false) &&
						prefs.getBoolean(getString(R.string.prefs_hasFuncUnlock), false) &&
						!prefs.getBoolean(getString(R.string.prefs_hasAuthLock), false) && 
						!prefs.getBoolean(getString(R.string.prefs_hasAuthUnlock), false)) {
					noAuthText.setText(R.string.noauth_msg_line2);
				} else {
					noAuthText.setText(R.string.noauth_msg_line3);
				}
				noAuthText.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Runs on the worker thread. It returns false when the request call reports a non-null
	 * errorCode or throws, and leaves errorCode for the UI side to read. A mode other than 0 or 1
	 * sends nothing and returns true.
	 */
	private boolean requestCommand() {

		boolean result = true;
		try {
			errorCode = null;

			// Each attempt gets a fresh id, and checkCommandResult and onPause both use this
			// latest one.
			trackingId = Helper.generateId();

			switch (mode) {
				// *** Lock ***********************************************
				case 0:

					if (SecureLocationUtil.isDebuggable(getApplicationContext()))
						Helper.logSignalInfo(this, signalInfo);

					errorCode = VehicleRequests.lockDoors(getApplicationContext(), authInfo, trackingId);
					if (errorCode != null) {
						if (SecureLocationUtil.isDebuggable(getApplicationContext()))
							Helper.logSignalInfo(this, signalInfo);
						result = false;
					}
					break;
				// *** Unlock *********************************************
				case 1:

					if (SecureLocationUtil.isDebuggable(getApplicationContext()))
						Helper.logSignalInfo(this, signalInfo);

					// Only unlock carries the passcode; startCommand has already made sure it is
					// not null in mode 1.
					errorCode = VehicleRequests.unlockDoors(getApplicationContext(), passcode, authInfo,
							trackingId);
					if (errorCode != null) {
						if (SecureLocationUtil.isDebuggable(getApplicationContext()))
							Helper.logSignalInfo(this, signalInfo);
						result = false;
					}
					break;
			}

		} catch (Exception e) {
			// ***** Exception *****************************************
			result = false;

			if (SecureLocationUtil.isDebuggable(getApplicationContext())) Helper.logSignalInfo(this, signalInfo);
		}

		return result;
	}

	/**
	 * Returns true only when the server gives a result code that is neither null nor "0"; a throw
	 * also gives false. The code stays in commandResultCode for the caller.
	 */
	final boolean checkCommandResult() {

		boolean result;
		commandResultCode = null;

		try {
			if (SecureLocationUtil.isDebuggable(getApplicationContext()))
				Helper.logSignalInfo(this, signalInfo);

			commandResultCode = VehicleRequests.sendCommand(getApplicationContext(), authInfo,
					trackingId);
			if ((commandResultCode == null) || commandResultCode.equals("0")) {
				if (SecureLocationUtil.isDebuggable(getApplicationContext()))
					Helper.logSignalInfo(this, signalInfo);
				result = false;
			} else {
				result = true;
			}
		} catch (Exception e) {
			// ***** Exception *****************************************
			result = false;

			if (SecureLocationUtil.isDebuggable(getApplicationContext())) Helper.logSignalInfo(this, signalInfo);
		}

		return result;
	}

	private final Handler uiHandler = new TabLockErrorHandler(this);

	View.OnTouchListener lockButtonTouchListener = new TabLockLockButtonTouchListener(this);

	View.OnTouchListener unlockButtonTouchListener = new TabLockUnlockButtonTouchListener(this);

	View.OnClickListener lockClickListener = new TabLockLockButtonClickListener(this);

	View.OnClickListener unlockClickListener = new TabLockPasscodeEntryClickListener(this);

	View.OnClickListener forgotClickListener = new TabLockForgotPasscodeClickListener(this);

	@Override
	public void run() {
		// The result goes into the field before the message is posted, so whoever handles message
		// 0 reads the value for this run.
		requestAccepted = requestCommand();
		uiHandler.sendEmptyMessage(0);
	}

	/**
	 * Synchronized together with the liveness check on the static thread, so two quick taps cannot
	 * start two workers.
	 */
	final synchronized void startCommand() {

		if ((workerThread != null) && workerThread.isAlive()) {
			return;
		}

		stopCountdown();

		SharedPreferences prefs = getSharedPreferences(
				getString(R.string.preference_name), Context.MODE_PRIVATE);
		Editor editor = prefs.edit();
		// Removing the saved date and mode stops resumeCountdown from showing the previous door
		// result again.
		editor.remove(getString(R.string.prefs_doorDispDate));
		editor.remove(getString(R.string.prefs_doorMode));
		editor.commit();

		// An unlock without an entered passcode shows dialog 42 and sends nothing.
		if ((mode == 1) && (passcode == null)) {
			showDialog(42);
		} else {
			// Keeps the screen on through the parent window while the command runs; onPause clears
			// the flag.
			getParent().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

			appBean.setRemoteEnabled(true);

			showDialog(103);
			
			commandInProgress = true;

			Thread worker = new Thread(this);
			worker.start();
			workerThread = worker;
		}
	}

	/**
	 * Shows the saved door result only within 180000 ms of its saved date. Example: saved at T,
	 * now T+60000, expiry T+180000, so remainingSeconds is 120. A date of 0 or an expired one
	 * clears the text and both images.
	 */
	final void resumeCountdown() {

		SharedPreferences prefs = getSharedPreferences(
				getString(R.string.preference_name), Context.MODE_PRIVATE);

		long displayedDate = prefs.getLong(
				getString(R.string.prefs_doorDispDate), 0l);

		boolean showText = false;
		if (displayedDate != 0) {
			// Door response display still needed
			long expired = displayedDate + 180000; // 3 minutes
			if (expired >= new Date().getTime()) {
				// Not timed out
				showText = true;
				remainingSeconds = (int) ((expired - new Date().getTime()) / 1000);
			}
		}

		if (showText) {
			// Show door message
			int doorMode = prefs.getInt(
					getString(R.string.prefs_doorMode), 999);
			// A missing door mode reads as 999, which matches neither case, so the status view is
			// shown with whatever text it already holds.
			switch (doorMode) {
				case 0: // Lock
					statusMessage.setText(R.string.statusmsg_locksuccess);
					lockedImage.setVisibility(View.VISIBLE);
					unlockedImage.setVisibility(View.INVISIBLE);
					break;
				case 1: // Unlock
					statusMessage.setText(R.string.statusmsg_unlocksuccess);
					lockedImage.setVisibility(View.INVISIBLE);
					unlockedImage.setVisibility(View.VISIBLE);
					break;
			}
			statusMessage.setVisibility(View.VISIBLE);
			lockStatusText.setVisibility(View.INVISIBLE);
			noAuthText.setVisibility(View.INVISIBLE);
			
			// The first tick runs one second later; stopCountdown removes it through the same
			// field.
			countdownRunnable = new TabLockCountdownRunnable(this);

			timerHandler.postDelayed(countdownRunnable, 1000);
		} else {
			statusMessage.setText("");
			lockedImage.setVisibility(View.INVISIBLE);
			unlockedImage.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * timerHandler is null until the first onResume, so the check lets this run before then; it
	 * also puts the lock notices back.
	 */
	final void stopCountdown() {
		if (timerHandler != null) {
			timerHandler.removeCallbacks(countdownRunnable);
		}
		statusMessage.setVisibility(View.INVISIBLE);
		lockedImage.setVisibility(View.INVISIBLE);
		unlockedImage.setVisibility(View.INVISIBLE);
		lockStatusText.setVisibility(View.VISIBLE);
		noAuthText.setVisibility(View.VISIBLE);
	}

	/**
	 * Removes the same three keys that onPause writes for a pending command.
	 */
	void clearPendingCommand() {
		Editor editor = getSharedPreferences(
				getString(R.string.preference_name), Context.MODE_PRIVATE).edit();
		editor.remove(getString(R.string.prefs_trackingId));
		editor.remove(getString(R.string.prefs_retryCount));
		editor.remove(getString(R.string.prefs_command));
		editor.commit();
	}

	/**
	 * Only wires views and listeners. appBean is assigned in onResume, so anything that uses it
	 * needs onResume to have run first.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.tablock_activity);

		lockStatusText = (TextView) findViewById(R.id.textViewLockStatus);
		noAuthText = (TextView) findViewById(R.id.textViewLockStatus3);
		
		statusMessage = (TextView) findViewById(R.id.textViewLockStatus2);

		flipper = (ViewFlipper) findViewById(R.id.viewFlipperLock);
		passcodeInput = (EditText) findViewById(R.id.editTextPasscode);
		lockButton = (ImageView) findViewById(R.id.buttonLock);
		unlockButton = (ImageView) findViewById(R.id.buttonUnlock);
		passcodeMessage = (TextView) findViewById(R.id.textViewPasscodeMsg);
		
		lockedImage = (ImageView) findViewById(R.id.imageLocked);
		unlockedImage = (ImageView) findViewById(R.id.imageUnlocked);

		lockButton.setOnClickListener(lockClickListener);
		lockButton.setOnTouchListener(lockButtonTouchListener);

		unlockButton.setOnClickListener(unlockClickListener);
		unlockButton.setOnTouchListener(unlockButtonTouchListener);

		passcodeInput.addTextChangedListener(new TabLockPasscodeTextWatcher(
				this));

		Button button;
		button = (Button) findViewById(R.id.buttonPassForgot);
		button.setOnClickListener(forgotClickListener);
	}

	private final Handler resultHandler = new TabLockResultHandler(this);

	final Handler refreshHandler = new TabLockResponseHandler(this);

	/**
	 * Alert dialogs are built not cancelable, and unknown ids return null. Spinners 103 and 104
	 * return early and record dialogId so onPause can dismiss the one that is showing. The text of
	 * 103 depends on mode when it is built, and removeDialog(103) discards it so the next build
	 * can pick up a new mode.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		switch (id) {
			case 42:
				builder.setMessage(getText(R.string.dialogmsg_pinng));
				builder.setPositiveButton(getText(R.string.alertbtn_ok),
						new TabLockEmptyClickListener(this));
				break;
			case 16:
				builder.setMessage(getText(R.string.dialogmsg_faq));
				builder.setPositiveButton(getText(R.string.alertbtn_yes),
						new TabLockFaqClickListener(this));
				builder.setNegativeButton(getText(R.string.alertbtn_no),
						new TabLockClearFlagClickListener(this));
				break;
			case 22:
				builder.setMessage(getText(R.string.dialogmsg_comneterr));
				builder.setPositiveButton(getText(R.string.alertbtn_ok),
						new TabLockEmptyClickListener(this));
				break;
			case 23:
				builder.setMessage(getText(R.string.dialogmsg_serverbusy));
				builder.setPositiveButton(getText(R.string.alertbtn_ok),
						new TabLockEmptyClickListener(this));
				break;
			case 38:
				builder.setMessage(getText(R.string.dialogmsg_carinfong_lock));
				builder.setPositiveButton(getText(R.string.alertbtn_ok),
						new TabLockEmptyClickListener(this));
				break;
			case 39:
				builder.setMessage(getText(R.string.dialogmsg_carinfong_unlock));
				builder.setPositiveButton(getText(R.string.alertbtn_ok),
						new TabLockEmptyClickListener(this));
				break;
			case 33:
				builder.setView(Helper.createDialDialog(this,
						R.string.dialogmsg_getcommand_lockng, id));
				break;
			case 34:
				builder.setView(Helper.createDialDialog(this,
						R.string.dialogmsg_getcommand_unlockng, id));
				break;
			case 47:
				builder.setView(Helper.createWebDialog(this,
						R.string.dialogmsg_othercommand_lockng, id));
				break;
			case 52:
				builder.setView(Helper.createDialDialog(this,
						R.string.dialogmsg_getcommand_lockng, id));
				break;
			case 48:
				builder.setView(Helper.createWebDialog(this,
						R.string.dialogmsg_othercommand_unlockng, id));
				break;
			case 53:
				builder.setView(Helper.createDialDialog(this,
						R.string.dialogmsg_getcommand_unlockng, id));
				break;
			case 73:
				builder.setView(Helper.createWebDialog(this,
						R.string.dialogmsg_factrialcodeng_lock, id));
				break;
			case 74:
				builder.setView(Helper.createWebDialog(this,
						R.string.dialogmsg_factrialcodeng_unlock, id));
				break;
			case 83:
			case 84:
				builder.setView(Helper.createWebDialog(this,
						R.string.dialogmsg_cmdsocketerror, id));
				break;
			case 99:
				builder.setMessage(getText(R.string.dialogmsg_serverbusy));
				builder.setPositiveButton(getText(R.string.alertbtn_ok),
						new TabLockEmptyClickListener(this));
				break;
			case 11:
				builder.setMessage(getText(R.string.dialogmsg_usernotfound_home));
				builder.setPositiveButton(getText(R.string.alertbtn_ok),
						new TabLockLogoutClickListener(this));
				break;
			case 12:
				builder.setMessage(getText(R.string.dialogmsg_authexpired));
				builder.setPositiveButton(getText(R.string.alertbtn_ok),
						new TabLockLogoutClickListener(this));
				break;
			case 13:
				builder.setMessage(getText(R.string.dialogmsg_phoneid_err));
				builder.setPositiveButton(getText(R.string.alertbtn_ok),
						new TabLockLogoutClickListener(this));
				break;
			case 30:
				builder.setMessage(getText(R.string.dialogmsg_noauth_lock));
				builder.setPositiveButton(getText(R.string.alertbtn_ok),
						new TabLockEmptyClickListener(this));
				break;
			case 31:
				builder.setMessage(getText(R.string.dialogmsg_noauth_unlock));
				builder.setPositiveButton(getText(R.string.alertbtn_ok),
						new TabLockEmptyClickListener(this));
				break;
			case 67:
				builder.setView(Helper.createWebDialog(this,
						R.string.dialogmsg_cmddoorlockng_remosta, id));
				break;
			case 69:
				builder.setView(Helper.createWebDialog(this,
						R.string.dialogmsg_cmddoorunlockng_remosta, id));
				break;
			case 68:
				builder.setView(Helper.createWebDialog(this,
						R.string.dialogmsg_cmddoorunlockng_manual, id));
				break;
			case 66:
				builder.setView(Helper.createWebDialog(this,
						R.string.dialogmsg_cmddoorlockng_manual, id));
				break;
			case 103:
				dialogId = 103;
				progressDialog = new ProgressDialog(this);
				if (mode == 0) {
					progressDialog.setMessage(getText(R.string.progress_msg_lock));
				} else {
					progressDialog.setMessage(getText(R.string.progress_msg_unlock));
				}
				progressDialog.setIndeterminate(false);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.setCancelable(false);
				progressDialog.setOnKeyListener(new TabLockSearchKeyListener(this));

				return progressDialog;
			case 104:
				dialogId = 104;
				progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getText(R.string.progress_msg));
				progressDialog.setIndeterminate(false);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.setCancelable(false);
				progressDialog.setOnKeyListener(new TabLockSearchKeyListener(this));

				return progressDialog;
			case 0:
				builder.setMessage(getText(R.string.dialogmsg_backkey));
				builder.setPositiveButton(getText(R.string.alertbtn_yes),
						new TabLockExitClickListener(this));
				builder.setNegativeButton(getText(R.string.alertbtn_no),
						new TabLockEmptyClickListener(this));
				break;
			default:
				return null;
		}

		builder.setCancelable(false);
		return builder.create();
	}

	/**
	 * On the passcode page, child 1 of the flipper, back returns to the first page; otherwise it
	 * asks with dialog 0. The key is consumed in both cases.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				if (flipper.getDisplayedChild() == 1) {
					flipper.showPrevious();
				} else {
					showDialog(0);
				}
				return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onLowMemory() {

		ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);

		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		activityManager.getMemoryInfo(memoryInfo);

		super.onLowMemory();
	}

	/**
	 * Hides the keyboard, resets the appBean flags, drops any spinner, cancels the command timer,
	 * and saves a pending command for onResume to pick up.
	 */
	@Override
	protected void onPause() {

		// Hide virtual keyboard
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(passcodeInput.getWindowToken(), 0);

		// The logged-in flag is set first and cleared again below when a command is pending, so
		// onResume and focus handling can tell the two cases apart.
		appBean.setLoggedIn(true);
		appBean.setLocked(false);
		appBean.setRemoteEnabled(false);
		
		if ((progressDialog != null) && progressDialog.isShowing()) {
			dismissDialog(dialogId);
			removeDialog(dialogId);
			progressDialog = null;
		}

		getParent().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		if (timer != null) {
			timer.cancel();
			timer.purge();
			timer = null;
		}

		// Transaction Id retained
		if (trackingId != null) {
			SharedPreferences prefs = getSharedPreferences(
					getString(R.string.preference_name), Context.MODE_PRIVATE);
			Editor editor = prefs.edit();
			editor.putString(getString(R.string.prefs_trackingId), trackingId);
			editor.putInt(getString(R.string.prefs_retryCount), retryCount);
			// The reverse of the mapping in onResume: mode 0 is saved as 2 and mode 1 as 3.
			int command = (mode == 0) ? 2 : 3;
			editor.putInt(getString(R.string.prefs_command), command);
			editor.commit();
			appBean.setLoggedIn(false);
		}

		if (carInfoTask != null) {
			carInfoTask.cancel(true);
			carInfoTask = null;
		}

		if (pollHandler != null) {
			pollHandler.removeCallbacks(pollCountdown);
		}

		// A running status task is cancelled; otherwise only its own timer is stopped.
		if (pollTask != null) {
			if (pollTask.getStatus() == AsyncTask.Status.RUNNING) {
				pollTask.cancel(true);
			} else {
				if (pollTask.pollTimer != null) {
					pollTask.pollTimer.cancel();
					pollTask.pollTimer.purge();
				}
			}
		}

		stopCountdown();

		// The listener is registered only in debuggable builds in onResume, so telephonyManager is
		// set only when this branch is taken.
		if (SecureLocationUtil.isDebuggable(getApplicationContext()))
			telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);

		super.onPause();
	}

	@Override
	protected void onResume() {

		super.onResume();

		if (SecureLocationUtil.isDebuggable(getApplicationContext())) {
			telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);

			wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			wifiInfo = wifiManager.getConnectionInfo();
		}

		// Taken from the application object on every resume, before anything below reads it.
		appBean = (AppBean) getApplication();

		if (SecureLocationUtil.isDebuggable(getApplicationContext())) signalInfo = appBean.getSignalInfo();

		if (flipper.getDisplayedChild() == 1) {
			// The passcode page is left on screen only while faqDialogShown is set.
			if (!faqDialogShown) {
				flipper.showPrevious();
			}
		}

		SharedPreferences prefs = getSharedPreferences(
				getString(R.string.preference_name), Context.MODE_PRIVATE);

		// Missing auth info is read as "0".
		authInfo = prefs.getString(getString(R.string.prefs_authinfo), "0");

		passcode = null;

		timerHandler = new Handler();

		// A saved trackingId means a command was sent before the last pause, and retryCount
		// continues from its saved value.
		trackingId = prefs.getString(getString(R.string.prefs_trackingId), null);
		if (trackingId != null) {
			retryCount = prefs.getInt(getString(R.string.prefs_retryCount), 0);

			int command = prefs.getInt(getString(R.string.prefs_command), 999);
			switch (command) {
				case 2: // Lock
					mode = 0;
					break;
				case 3: // Unlock
					mode = 1;
					break;
			}

			// The keys are removed so a later resume does not replay them; onPause writes them
			// again if a trackingId is still set. Any other command code falls through to the
			// normal redraw with mode unchanged.
			if ((command == 2) || (command == 3)) {
				// A command was still pending; resume checking its result.
				Editor prefsEditor = prefs.edit();
				prefsEditor.remove(getString(R.string.prefs_trackingId));
				prefsEditor.remove(getString(R.string.prefs_retryCount));
				prefsEditor.remove(getString(R.string.prefs_command));
				prefsEditor.commit();

				appBean.setRemoteEnabled(true);

				showDialog(103);

				retryPending = true;

				// A delay of 0 checks the pending command right away, and the return skips the
				// redraw and the status polling.
				startTimer(0);

				return;
			}
		}

		commandInProgress = false;
		
		updateLockState(false);

		// Restart countdown
		resumeCountdown();

		// Check for polling
		int sec = Helper.getRefreshInterval(getApplicationContext());
		// An interval of 3600 turns off background status polling here, a positive interval starts
		// a countdown that runs the status task, and zero or below does nothing.
		if (sec == 3600) {
			return;
		} else if (sec > 0) {
			pollHandler = new Handler();
			pollTask = new CarStatusTask(this,
					6, true, null, signalInfo);
			pollCountdown = Helper.startCountdown(sec, pollHandler, this, pollTask);
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {

		super.onWindowFocusChanged(hasFocus);

		// Regaining focus with the logged-in flag set and no command running forces the load
		// branch of updateLockState, then clears the flag.
		if (hasFocus) {
			if (appBean.isLoggedIn()) {
				if (!commandInProgress) {
					appBean.setInitialized(true);
					updateLockState(false);
					appBean.setLoggedIn(false);
				}
			}
		}
	}

	/**
	 * Used only in debuggable builds; onResume registers it for signal strength changes and
	 * onPause unregisters it.
	 */
	private PhoneStateListener phoneStateListener = new TabLockSignalStrengthListener(this);
		
}
