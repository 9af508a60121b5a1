/*
 * Drives a vehicle engine start and stop screen: it shows the start or stop button from stored
 * vehicle state and permission flags, sends the command on a worker thread, and follows the result
 * by polling. onResume loads the saved auth info. When a command was pending at the last onPause,
 * it reopens the progress dialog and restarts polling; otherwise refreshEngineState either
 * launches a car-info load or redraws the buttons from PrimaryInfoStore. startEngineCommand runs
 * run() on a separate thread, which sends the request, posts MESSAGE_COMMAND_RESULT back to
 * updateHandler and, on success, starts the poll Timer. onPause stops the timers and tasks and
 * writes trackingId, retryCount and the command to preferences so the next onResume can pick them
 * up. engineOn, busy, trackingId and the AppBean flags are shared across all of these steps.
 */
package com.melnerio.resplus.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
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
import com.melnerio.resplus.api.Helper;
import com.melnerio.resplus.api.VehicleRequests;
import com.melnerio.resplus.util.PrimaryInfoStore;
import com.melnerio.resplus.util.SecureLocationUtil;

import java.util.Timer;

/**
 * Implements Runnable so that run() is the body of the worker thread started by
 * startEngineCommand; the listeners, handlers and tasks below all receive this activity as their
 * argument.
 */
public class TabStartActivity extends Activity implements Runnable {

	/**
	 * Ids of the two progress dialogs; onCreateDialog stores whichever was built in dialogId so
	 * onPause can dismiss and remove that one.
	 */
	private static final int PROCESS_DIALOG = 102;
	private static final int SEARCH_DIALOG = 104;

	/**
	 * The only message this class sends to updateHandler, posted at the end of run() whatever the
	 * outcome.
	 */
	private static final int MESSAGE_COMMAND_RESULT = 0;

	/**
	 * Period between status polls in scheduleTimer; the delay before the first poll is passed
	 * separately, 5000 ms after a send and 0 when resuming.
	 */
	private static final long MESSAGE_COMMAND_STATUS_POLL_WAIT_MILLIS = 2000;

	/**
	 * Ids handed to showDialog; each maps to one case of onCreateDialog, and some pairs share a
	 * case and a message.
	 */
	private static final int DIALOG_BACK_CONFIRM = 0;
	private static final int DIALOG_SERVERBUSY_RETRY = 5;
	private static final int DIALOG_USERNOTFOUND = 11;
	private static final int DIALOG_AUTH_EXPIRED = 12;
	private static final int DIALOG_PHONE_ID_ERR = 13;
	private static final int DIALOG_FAQ = 16;
	private static final int DIALOG_NOAUTH_START = 17;
	private static final int DIALOG_COMNETERROR = 22;
	private static final int DIALOG_SERVERBUSY = 23;
	private static final int DIALOG_COMMAND_START_NG = 24;
	private static final int DIALOG_NOAUTH_STOP = 29;
	private static final int DIALOG_COMMAND_STOP_NG = 32;
	private static final int DIALOG_CARINFO_NG_START = 36;
	private static final int DIALOG_CARINFO_NG_STOP = 37;
	private static final int PIN_DIALOG = 42;
	private static final int DIALOG_OTHER_USER_START = 45;
	private static final int DIALOG_OTHER_USER_STOP = 46;
	private static final int DIALOG_GETCOMMAND_START_NG = 50;
	private static final int DIALOG_GETCOMMAND_STOP_NG = 51;
	private static final int DIALOG_NOTUSERSTARTENGINE_START_TIMER = 55;
	private static final int DIALOG_ENGINE_STOPPED = 56;
	private static final int DIALOG_CMD_ENGINE_START_NG = 60;
	private static final int DIALOG_ENGINE_CMD_MANUAL = 62;
	private static final int DIALOG_ENGINE_CMD_REMOSTA = 63;
	private static final int DIALOG_ENGINE_NOTIME = 64;
	private static final int DIALOG_ENGINE_STOP_MANUAL = 65;
	private static final int DIALOG_ENGINE_STOP_STOPPED = 70;
	private static final int DIALOG_FARCTIAL_CODE_START_NG = 71;
	private static final int DIALOG_FARCTIAL_CODE_STOP_NG = 72;
	private static final int DIALOG_FARCTIAL_CODE_DOOR_UNLOCK = 75;
	private static final int DIALOG_FARCTIAL_CODE_DOOR_OPEN = 76;
	private static final int DIALOG_FARCTIAL_CODE_HOOD_OPEN = 77;
	private static final int DIALOG_FARCTIAL_CODE_SHIFT_P = 78;
	private static final int DIALOG_FARCTIAL_CODE_BRAKE_ON = 79;
	private static final int DIALOG_FARCTIAL_CODE_OTHER = 80;
	private static final int DIALOG_ENGINE_COMMAND_ALLSOCKET_ERROR_START = 81;
	private static final int DIALOG_ENGINE_COMMAND_ALLSOCKET_ERROR_STOP = 82;
	private static final int DIALOG_FARCTIAL_CODE_2D_SHIFTP = 85;
	private static final int DIALOG_STOPERROR = 86;
	private static final int DIALOG_SERVERBUSY_ERROR = 99;

	ViewFlipper viewFlipper;
	ImageView startButton;
	ImageView stopButton;
	EditText passcodeEditText;
	TextView passcodeMsgView;
	TextView engineMsgView;
	TextView engineMsgView2;
	AppBean appBean;
	/**
	 * Picks stop over start in sendEngineCommand and in the progress message; set from stored
	 * engine state or from the saved command in onResume.
	 */
	boolean engineOn;
	Handler handler;
	/**
	 * The countdown task last posted by scheduleStatusCheck, which cancelStatusCheck removes from
	 * handler.
	 */
	private Runnable statusCheckRunnable;
	/**
	 * Written by the worker thread in run() just before the result message is posted.
	 */
	boolean commandSucceeded;
	/**
	 * Code returned by the last start or stop request; null means the request was accepted.
	 */
	String resultCode;
	/**
	 * Loaded in onResume from preferences, with "0" when nothing is stored, and sent with every
	 * request.
	 */
	String authInfo;
	/**
	 * Set to a fresh id by each sendEngineCommand; while it is non-null, onPause saves it so
	 * polling can resume.
	 */
	String trackingId;
	/**
	 * Result code of the last status query, reset to null at the start of each fetchCommandResult.
	 */
	String commandResultCd;
	/**
	 * True while a car-info load or an engine command is under way; onWindowFocusChanged skips its
	 * refresh while it is set, and onPause and onResume clear it.
	 */
	boolean busy;
	/**
	 * Id of the progress dialog most recently built, used by onPause to dismiss it.
	 */
	private int dialogId;
	/**
	 * Saved and restored across onPause and onResume, and zeroed by every scheduleTimer call.
	 */
	int retryCount;

	/**
	 * Sent with each start request; onResume resets both to zero.
	 */
	private double latitude = 0.0D;
	private double longitude = 0.0D;

	/**
	 * At most one poll timer exists; scheduleTimer leaves an existing one running, and onPause
	 * cancels it and sets this to null.
	 */
	Timer pollTimer = null;

	/**
	 * Sent with each start request; starts at 1, and resetPhase restores that value.
	 */
	private int phase = 1;

	/**
	 * Seconds left on the countdown, read from Helper in refreshEngineState.
	 */
	int remainingSeconds = 0;

	/**
	 * Static, so a thread started by any instance of this activity blocks a new command until it
	 * ends.
	 */
	static Thread workerThread;

	CarInfoLoadTask carInfoTask = null;

	boolean countdownActive = false;

	/**
	 * Cancelled in onPause along with carInfoTask.
	 */
	CarStatusTask pollingTask = null;

	boolean faqDialogShown = false;

	Activity parentActivity = null;

	/**
	 * Cleared on every onResume; a start request is refused with PIN_DIALOG while it is null, but
	 * a stop needs none.
	 */
	String passcode = null;

	ProgressDialog progressDialog = null;
	TelephonyManager telephonyManager = null;
	WifiManager wifiManager = null;
	WifiInfo wifiInfo = null;

	/**
	 * Four ints handed to the signal logging; in debuggable builds, onResume replaces this array
	 * with the one held by AppBean.
	 */
	int[] signalInfo = new int[4];

	/**
	 * Created during construction on the main thread, so messages posted from the worker thread
	 * are handled on the main thread.
	 */
	private Handler updateHandler = new CommandResultHandler(this);
	View.OnTouchListener startTouchListener = new StartButtonTouchListener(
			this);
	View.OnTouchListener stopTouchListener = new StopButtonTouchListener(this);
	View.OnClickListener engineClickListener = new EngineButtonClickListener(this);
	View.OnClickListener forgotPassListener = new TabStartForgotPasscodeClickListener(
			this);

	/**
	 * Handed to CarInfoLoadTask so the task can report the outcome of a car-info load.
	 */
	Handler resultHandler = new StartStatusHandler(this);

	Handler timerHandler = new TabStartMessageHandler(this);
	private PhoneStateListener phoneStateListener = new TabStartSignalListener(
			this);

	/**
	 * Starts a daemon Timer that runs CommandStatusPollTask after delay and then every 2000 ms.
	 * With delay 5000, the polls fall at 5, 7 and 9 seconds, and so on. retryCount is zeroed
	 * before the check, so it is reset even when a timer already exists and no new one is made.
	 */
	private void scheduleTimer(long delay) {
		retryCount = 0;

		if (pollTimer != null) {
			return;
		}

		// A daemon timer thread does not keep the process alive on its own.
		pollTimer = new Timer(true);
		pollTimer.schedule(new CommandStatusPollTask(this), delay,
				MESSAGE_COMMAND_STATUS_POLL_WAIT_MILLIS);
	}

	/**
	 * Logs out through Helper. In debuggable builds only, it first logs the signal info.
	 */
	void logout(boolean skipLogin) {
		if (SecureLocationUtil.isDebuggable(getApplicationContext())) {
			Helper.logSignalInfo(this, signalInfo);
		}
		Helper.logout(this, skipLogin);
	}

	/**
	 * Works in one of two modes. When AppBean's initialized flag is set, it consumes the flag,
	 * starts a CarInfoLoadTask and returns without touching the buttons. Otherwise it redraws the
	 * buttons from the engine state in PrimaryInfoStore and then applies the function and
	 * authorization flags from preferences. Any exception, including a stored value that is not a
	 * number, ends in DIALOG_SERVERBUSY.
	 */
	void refreshEngineState(boolean fullQuery) {
		try {
			SharedPreferences pref = getSharedPreferences(
					getString(R.string.preference_name), Activity.MODE_PRIVATE);

			String nickname = pref.getString(
					getString(R.string.prefs_nickname), null);
			// The title keeps its layout text when no nickname is stored.
			if (nickname != null) {
				TextView textView = (TextView) findViewById(R.id.textViewEngineTitle);
				textView.setText(nickname);
			}
			// Clearing the flag first means the next call redraws from stored values instead of
			// launching another load.
			if (appBean.isInitialized()) {
				appBean.setInitialized(false);
				int commandCode;
				// The code passed to the task is 5 when the logged-in flag was set, which is also
				// cleared here. Otherwise it is 16 when engineOn is true and 2 when it is false.
				// For example, after a plain onPause followed by a focus gain the flag is set, so
				// the code is 5.
				if (appBean.isLoggedIn()) {
					appBean.setLoggedIn(false);
					commandCode = 5;
				} else {
					commandCode = engineOn ? 16 : 2;
				}
				carInfoTask = new CarInfoLoadTask(this, commandCode,
						resultHandler, fullQuery, this.signalInfo);
				carInfoTask.execute(new Integer[0]);
				// Marks the load as under way so that onWindowFocusChanged starts no second
				// refresh.
				busy = true;

				return;
			}

			PrimaryInfoStore infoStore = PrimaryInfoStore.getInstance();
			infoStore.init(getApplicationContext());

			// Both messages are hidden until the permission checks below decide otherwise.
			engineMsgView.setVisibility(View.INVISIBLE);
			engineMsgView2.setVisibility(View.INVISIBLE);
			String value = infoStore
					.getValue(getString(R.string.key_engineState));
			// A null or empty state skips the switch and leaves the buttons as they were; the
			// permission checks below still run.
			if (!TextUtils.isEmpty(value))
				switch (Integer.parseInt(value)) {
				// States 0 to 2 all show the start button, hide the stop button and cancel any
				// pending countdown.
				case 0:
				case 1:
				case 2:
					this.engineOn = false;

					this.startButton.setVisibility(View.VISIBLE);
					this.stopButton.setVisibility(View.INVISIBLE);
					this.startButton.setEnabled(true);
					this.startButton
							.setImageResource(R.drawable.btn_start_big_jp_h);
					this.stopButton.setEnabled(true);
					this.stopButton.setImageResource(R.drawable.btn_stop_jp_h);

					cancelStatusCheck();
					break;
				case 3:

					// State 3 counts as running only when canStopEngine is 1 and ignState is 2; a
					// missing or non-numeric value here throws and leads to the server-busy
					// dialog.
					String value2 = infoStore
							.getValue(getString(R.string.key_canStopEngine));
					String value3 = infoStore
							.getValue(getString(R.string.key_ignState));
					if (Integer.parseInt(value2) == 1
							&& Integer.parseInt(value3) == 2) {
						this.engineOn = true;

						this.startButton.setVisibility(View.INVISIBLE);
						this.stopButton.setVisibility(View.VISIBLE);
						this.startButton.setEnabled(true);
						this.startButton
								.setImageResource(R.drawable.btn_start_big_jp_h);
						this.stopButton.setEnabled(true);
						this.stopButton
								.setImageResource(R.drawable.btn_stop_jp_h);

						remainingSeconds = Helper
								.getRemainingSeconds(getApplicationContext());
						// A positive remainder starts the countdown as it is. With none left and a
						// session active, break leaves the switch without scheduling. With no
						// session, remainingSeconds becomes 1 so the countdown runs once. In every
						// case the permission checks below still run.
						if (remainingSeconds > 0) {
							this.countdownActive = true;
						} else {
							if (appBean.isSessionActive()) {
								break;
							}
							this.countdownActive = true;
							remainingSeconds = 1;
						}
						// scheduleStatusCheck also clears the session flag, so a later refresh
						// with no time left will force the one-second countdown.
						scheduleStatusCheck();
					} else {
						// Any other combination in state 3 is treated like states 0 to 2.
						this.engineOn = false;

						this.startButton.setVisibility(View.VISIBLE);
						this.stopButton.setVisibility(View.INVISIBLE);
						this.startButton.setEnabled(true);
						this.startButton
								.setImageResource(R.drawable.btn_start_big_jp_h);
						this.stopButton.setEnabled(true);
						this.stopButton.setImageResource(R.drawable.btn_stop_jp_h);

						cancelStatusCheck();
					}
					break;
				// Other state values leave the buttons unchanged.
				default:
					break;
				}

			// Without the start function the method returns here, so the stop and authorization
			// checks are skipped and the stop button keeps the state set above.
			if (!pref.getBoolean(getString(R.string.prefs_hasFuncStart), false)) {
				this.startButton.setEnabled(false);
				this.startButton
						.setImageResource(R.drawable.btn_start_big_td_jp_h);
				return;
			}
			// A missing stop function only disables the stop button; the checks continue.
			if (!pref.getBoolean(getString(R.string.prefs_hasFuncStop), false)) {
				this.stopButton.setEnabled(false);
				this.stopButton.setImageResource(R.drawable.btn_stop_td_jp_h);
			}
			// Without start authorization, both buttons are disabled and the no-auth message is
			// shown.
			if (!pref.getBoolean(getString(R.string.prefs_hasAuthStart), false)) {
				this.startButton.setEnabled(false);
				this.startButton
						.setImageResource(R.drawable.btn_start_big_td_jp_h);
				this.stopButton.setEnabled(false);
				this.stopButton.setImageResource(R.drawable.btn_stop_td_jp_h);

				cancelStatusCheck();

				this.engineMsgView.setText(R.string.engine_msg_noauth);

				this.engineMsgView.setVisibility(View.VISIBLE);

				this.engineMsgView2.setText(R.string.noauth_msg_line2);

				this.engineMsgView2.setVisibility(View.VISIBLE);
				return;
			}

			// Reached only with both the start function and start authorization. Stop is
			// re-enabled only when its function flag is set, so a stop button disabled by the
			// check above stays disabled.
			this.startButton.setEnabled(true);
			this.startButton
					.setImageResource(R.drawable.btn_start_big_jp_h);
			if (pref.getBoolean(getString(R.string.prefs_hasFuncStop), false)) {
				this.stopButton.setEnabled(true);
				this.stopButton.setImageResource(R.drawable.btn_stop_jp_h);
			}
		} catch (Exception e) {
			showDialog(DIALOG_SERVERBUSY);
		}
	}

	/**
	 * Queries the status of the command under trackingId and returns true only when a non-null
	 * code other than "0" comes back. For example, "0" or null gives false, while any other string
	 * gives true with commandResultCd holding it. An exception also gives false, and
	 * commandResultCd stays null when the query itself throws.
	 */
	final boolean fetchCommandResult() {
		// Cleared first so that a failed query never leaves the previous code in place.
		this.commandResultCd = null;
		try {

			if (SecureLocationUtil.isDebuggable(getApplicationContext())) {
				Helper.logSignalInfo(this, signalInfo);
			}
			this.commandResultCd = VehicleRequests.sendCommand(
					getApplicationContext(), this.authInfo, this.trackingId);

			if (this.commandResultCd != null
					&& !this.commandResultCd.equals("0")) {
				return true;
			}

			if (SecureLocationUtil.isDebuggable(getApplicationContext())) {
				Helper.logSignalInfo(this, signalInfo);
			}
			return false;

		} catch (Exception e) {
			if (SecureLocationUtil.isDebuggable(getApplicationContext())) {
				Helper.logSignalInfo(this, signalInfo);
			}
			return false;
		}
	}

	/**
	 * Sends start or stop depending on engineOn, each under a new trackingId. Start also sends the
	 * passcode, position, air-conditioning setting and phase. A non-null code from either request,
	 * or a thrown exception, counts as a failure and returns false.
	 */
	private boolean sendEngineCommand() {
		try {

			// Each attempt gets its own id, replacing any earlier one; this is the id onPause
			// saves and fetchCommandResult later queries.
			trackingId = Helper.generateId();
			if (!engineOn) {
				// The air-conditioning setting comes from the default shared preferences rather
				// than the named file used elsewhere, falling back to setting_ac_value1.
				String ac = PreferenceManager.getDefaultSharedPreferences(
						getApplicationContext()).getString(
						getString(R.string.set_ac),
						getString(R.string.setting_ac_value1));

				// Reset before the call so that a thrown exception leaves no earlier code behind.
				resultCode = null;

				if (SecureLocationUtil.isDebuggable(getApplicationContext())) {
					Helper.logSignalInfo(this, signalInfo);
				}

				resultCode = VehicleRequests.startEngine(
						getApplicationContext(), this.passcode, this.authInfo,
						this.latitude, this.longitude, ac, this.phase,
						this.trackingId);

				if (resultCode != null) {

					if (SecureLocationUtil.isDebuggable(getApplicationContext())) {
						Helper.logSignalInfo(this, signalInfo);
					}
					return false;
				}
			} else {
				this.resultCode = null;

				if (SecureLocationUtil.isDebuggable(getApplicationContext())) {
					Helper.logSignalInfo(this, signalInfo);
				}

				this.resultCode = VehicleRequests.stopEngine(
						getApplicationContext(), this.authInfo, this.trackingId);

				if (this.resultCode != null) {

					if (SecureLocationUtil.isDebuggable(getApplicationContext())) {
						Helper.logSignalInfo(this, signalInfo);
					}
					return false;
				}
			}
			return true;
		} catch (Exception e) {
			if (SecureLocationUtil.isDebuggable(getApplicationContext())) {
				Helper.logSignalInfo(this, signalInfo);
			}
			return false;
		}
	}

	/**
	 * Posts a fresh TabStartCountdownTask to run one second later on handler, which onResume must
	 * have created first; the new runnable replaces the one cancelStatusCheck would remove.
	 */
	private void scheduleStatusCheck() {
		appBean.setSessionActive(false);
		statusCheckRunnable = new TabStartCountdownTask(this);
		handler.postDelayed(statusCheckRunnable, 1000L);
	}

	/**
	 * Removes only the runnable currently held in statusCheckRunnable, and does nothing before
	 * onResume has created handler.
	 */
	final void cancelStatusCheck() {
		if (handler != null)
			handler.removeCallbacks(statusCheckRunnable);
	}

	/**
	 * Synchronized on this activity; because workerThread is static, a still-running command
	 * thread from any instance makes this return silently.
	 */
	final synchronized void startEngineCommand() {
		if (workerThread != null && workerThread.isAlive()) {
			return;
		}

		// Starting needs a passcode while stopping does not; without one, the user is told and
		// nothing is sent.
		if (!engineOn && this.passcode == null) {
			showDialog(PIN_DIALOG);
			return;
		}

		// The screen is kept on through the parent's window while the command runs; onPause clears it.
		getParent().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		appBean.setRemoteEnabled(true);

		showDialog(PROCESS_DIALOG);
		// Set before the thread starts so that a focus change in the meantime triggers no refresh.
		busy = true;

		Thread thread = new Thread(this);
		thread.start();

		// Recorded after start, so the guard above sees this thread from then on.
		workerThread = thread;
	}

	/**
	 * Removes the three keys that onPause writes for a pending command, so the next onResume will
	 * not resume polling.
	 */
	void clearSavedCommand() {
		SharedPreferences.Editor editor = getSharedPreferences(
				getString(R.string.preference_name), Activity.MODE_PRIVATE)
				.edit();
		editor.remove(getString(R.string.prefs_trackingId));
		editor.remove(getString(R.string.prefs_retryCount));
		editor.remove(getString(R.string.prefs_command));
		editor.commit();
	}

	public final void resetPhase() {
		phase = 1;
	}

	/**
	 * Binds the views and wires the listeners; both buttons share one click listener but have
	 * separate touch listeners.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.tabstart_activity);

		viewFlipper = (ViewFlipper) findViewById(R.id.viewFlipperEngine);
		startButton = (ImageView) findViewById(R.id.buttonStart);
		stopButton = (ImageView) findViewById(R.id.buttonStop);
		passcodeEditText = (EditText) findViewById(R.id.editTextPasscode);
		passcodeMsgView = (TextView) findViewById(R.id.textViewPasscodeMsg);
		engineMsgView = (TextView) findViewById(R.id.textViewEngineMsg);

		engineMsgView2 = (TextView) findViewById(R.id.textViewEngineMsg2);
		startButton.setOnClickListener(engineClickListener);
		startButton.setOnTouchListener(startTouchListener);
		stopButton.setOnClickListener(engineClickListener);
		stopButton.setOnTouchListener(stopTouchListener);
		this.passcodeEditText.addTextChangedListener(new TabStartInputWatcher(
				this));
		Button passButton = (Button) findViewById(R.id.buttonPassForgot);
		passButton.setOnClickListener(forgotPassListener);
	}

	/**
	 * Called once per id by showDialog, and the result is cached until removeDialog. The progress
	 * message is therefore chosen from engineOn when the dialog is first built, and onPause
	 * removes it so the next show rebuilds it. Alert dialogs end non-cancelable, and unknown ids
	 * return null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View dialogView;
		switch (id) {
		case DIALOG_BACK_CONFIRM:
			builder.setMessage(getText(R.string.dialogmsg_backkey));
			builder.setPositiveButton(getText(R.string.alertbtn_yes),
					new TabStartExitClickListener(this));
			builder.setNegativeButton(getText(R.string.alertbtn_no),
					new TabStartIgnoreClickListener(this));
			break;
		case DIALOG_SERVERBUSY_RETRY:
			builder.setMessage(getText(R.string.dialogmsg_serverbusy));
			builder.setPositiveButton(getText(R.string.alertbtn_ok),
					new TabStartIgnoreClickListener(this));
			break;
		case DIALOG_USERNOTFOUND:
			builder.setMessage(getText(R.string.dialogmsg_usernotfound_home));
			builder.setPositiveButton(getText(R.string.alertbtn_ok),
					new TabStartLogoutClickListener(this));
			break;
		case DIALOG_AUTH_EXPIRED:
			builder.setMessage(getText(R.string.dialogmsg_authexpired));
			builder.setPositiveButton(getText(R.string.alertbtn_ok),
					new TabStartLogoutClickListener(this));
			break;
		case DIALOG_PHONE_ID_ERR:
			builder.setMessage(getText(R.string.dialogmsg_phoneid_err));
			builder.setPositiveButton(getText(R.string.alertbtn_ok),
					new TabStartLogoutClickListener(this));
			break;
		case DIALOG_FAQ:
			builder.setMessage(getText(R.string.dialogmsg_faq));
			builder.setPositiveButton(getText(R.string.alertbtn_yes),
					new TabStartFaqLoginClickListener(this));
			builder.setNegativeButton(getText(R.string.alertbtn_no),
					new TabStartDismissClickListener(this));
			break;
		case DIALOG_NOAUTH_START:
			builder.setMessage(getText(R.string.dialogmsg_noauth_start));
			builder.setPositiveButton(getText(R.string.alertbtn_ok),
					new TabStartIgnoreClickListener(this));
			break;
		case DIALOG_COMNETERROR:
			builder.setMessage(getText(R.string.dialogmsg_comneterr));
			builder.setPositiveButton(getText(R.string.alertbtn_ok),
					new TabStartIgnoreClickListener(this));
			break;
		case DIALOG_SERVERBUSY:
			builder.setMessage(getText(R.string.dialogmsg_serverbusy));
			builder.setPositiveButton(getText(R.string.alertbtn_ok),
					new TabStartIgnoreClickListener(this));
			break;
		// Each paired id shares one message; createDialDialog and createWebDialog receive the
		// message and the dialog id and return the view set on the builder.
		case DIALOG_COMMAND_START_NG:
		case DIALOG_GETCOMMAND_START_NG:
			dialogView = Helper.createDialDialog(this,
					R.string.dialogmsg_getcommand_startng, id);
			builder.setView(dialogView);
			break;
		case DIALOG_NOAUTH_STOP:
			builder.setMessage(getText(R.string.dialogmsg_noauth_stop));
			builder.setPositiveButton(getText(R.string.alertbtn_ok),
					new TabStartIgnoreClickListener(this));
			break;
		case DIALOG_COMMAND_STOP_NG:
		case DIALOG_GETCOMMAND_STOP_NG:
			dialogView = Helper.createDialDialog(this,
					R.string.dialogmsg_getcommand_stopng, id);
			builder.setView(dialogView);
			break;
		case DIALOG_CARINFO_NG_START:
			builder.setMessage(getText(R.string.dialogmsg_carinfong_start));
			builder.setPositiveButton(getText(R.string.alertbtn_ok),
					new TabStartIgnoreClickListener(this));
			break;
		case DIALOG_CARINFO_NG_STOP:
			builder.setMessage(getText(R.string.dialogmsg_carinfong_stop));
			builder.setPositiveButton(getText(R.string.alertbtn_ok),
					new TabStartIgnoreClickListener(this));
			break;
		case PIN_DIALOG:
			builder.setMessage(getText(R.string.dialogmsg_pinng));
			builder.setPositiveButton(getText(R.string.alertbtn_ok),
					new TabStartIgnoreClickListener(this));
			break;
		case DIALOG_OTHER_USER_START:
			dialogView = Helper.createWebDialog(this,
					R.string.dialogmsg_othercommand_startng, id);
			builder.setView(dialogView);
			break;
		case DIALOG_OTHER_USER_STOP:
			dialogView = Helper.createWebDialog(this,
					R.string.dialogmsg_othercommand_stopng, id);
			builder.setView(dialogView);
			break;
		case DIALOG_NOTUSERSTARTENGINE_START_TIMER:
		case DIALOG_CMD_ENGINE_START_NG:
			dialogView = Helper.createWebDialog(this,
					R.string.dialogmsg_notuserstartengine, id);
			builder.setView(dialogView);
			break;
		case DIALOG_ENGINE_STOPPED:
			dialogView = Helper.createWebDialog(this,
					R.string.dialogmsg_enginestoped, id);
			builder.setView(dialogView);
			break;
		case DIALOG_ENGINE_CMD_MANUAL:
			dialogView = Helper.createWebDialog(this,
					R.string.dialogmsg_cmdenginestartng_manual, id);
			builder.setView(dialogView);
			break;
		case DIALOG_ENGINE_CMD_REMOSTA:
			dialogView = Helper.createWebDialog(this,
					R.string.dialogmsg_cmdenginestartng_remosta, id);
			builder.setView(dialogView);
			break;
		case DIALOG_ENGINE_NOTIME:
			dialogView = Helper.createWebDialog(this,
					R.string.dialogmsg_cmdenginestartng_notime, id);
			builder.setView(dialogView);
			break;
		case DIALOG_ENGINE_STOP_MANUAL:
			dialogView = Helper.createWebDialog(this,
					R.string.dialogmsg_cmdenginestopng_manual, id);
			builder.setView(dialogView);
			break;
		case DIALOG_ENGINE_STOP_STOPPED:
			dialogView = Helper.createWebDialog(this,
					R.string.dialogmsg_cmdenginestopng_stoped, id);
			builder.setView(dialogView);
			break;
		case DIALOG_FARCTIAL_CODE_START_NG:
			dialogView = Helper.createDialDialog(this,
					R.string.dialogmsg_factrialcodeng_start, id);
			builder.setView(dialogView);
			break;
		case DIALOG_FARCTIAL_CODE_STOP_NG:
			dialogView = Helper.createDialDialog(this,
					R.string.dialogmsg_factrialcodeng_stop, id);
			builder.setView(dialogView);
			break;
		case DIALOG_FARCTIAL_CODE_DOOR_UNLOCK:
			dialogView = Helper.createDialDialog(this,
					R.string.dialogmsg_factrialcode_doorunlock, id);
			builder.setView(dialogView);
			break;
		case DIALOG_FARCTIAL_CODE_DOOR_OPEN:
			dialogView = Helper.createWebDialog(this,
					R.string.dialogmsg_factrialcode_dooropen, id);
			builder.setView(dialogView);
			break;
		case DIALOG_FARCTIAL_CODE_HOOD_OPEN:
			dialogView = Helper.createWebDialog(this,
					R.string.dialogmsg_factrialcode_hoodopen, id);
			builder.setView(dialogView);
			break;
		case DIALOG_FARCTIAL_CODE_SHIFT_P:
			dialogView = Helper.createDialDialog(this,
					R.string.dialogmsg_factrialcode_shiftp, id);
			builder.setView(dialogView);
			break;
		case DIALOG_FARCTIAL_CODE_BRAKE_ON:
			dialogView = Helper.createWebDialog(this,
					R.string.dialogmsg_factrialcode_brakeon, id);
			builder.setView(dialogView);
			break;
		case DIALOG_FARCTIAL_CODE_OTHER:
			dialogView = Helper.createWebDialog(this,
					R.string.dialogmsg_factrialcode_other, id);
			builder.setView(dialogView);
			break;
		case DIALOG_ENGINE_COMMAND_ALLSOCKET_ERROR_START:
		case DIALOG_ENGINE_COMMAND_ALLSOCKET_ERROR_STOP:
			dialogView = Helper.createWebDialog(this,
					R.string.dialogmsg_cmdsocketerror, id);
			builder.setView(dialogView);
			break;
		case DIALOG_FARCTIAL_CODE_2D_SHIFTP:
			dialogView = Helper.createDialDialog(this,
					R.string.dialogmsg_factrialcode_2dshiftp, id);
			builder.setView(dialogView);
			break;
		case DIALOG_STOPERROR:
			dialogView = Helper.createWebDialog(this,
					R.string.dialogmsg_stoperrforkey, id);
			builder.setView(dialogView);
			break;
		case DIALOG_SERVERBUSY_ERROR:
			builder.setMessage(getText(R.string.dialogmsg_serverbusy));
			builder.setPositiveButton(getText(R.string.alertbtn_ok),
					new TabStartIgnoreClickListener(this));
			break;
		case PROCESS_DIALOG:
			// Remembered so onPause can dismiss and remove the right dialog; progressDialog holds
			// the latest instance.
			dialogId = PROCESS_DIALOG;
			progressDialog = new ProgressDialog(this);
			if (engineOn) {
				progressDialog
						.setMessage(getText(R.string.progress_msg_enginestop));
			} else {
				progressDialog
						.setMessage(getText(R.string.progress_msg_engine));
			}

			progressDialog.setIndeterminate(false);
			// The dialog cannot be cancelled, so key presses go only to the listener.
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setCancelable(false);
			progressDialog.setOnKeyListener(new StartSearchKeyListener(this));
			return progressDialog;
		case SEARCH_DIALOG:
			dialogId = SEARCH_DIALOG;
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getText(R.string.progress_msg));
			progressDialog.setIndeterminate(false);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setCancelable(false);
			progressDialog
					.setOnKeyListener(new StartSearchKeyListener(this));
			return progressDialog;
		default:
			return null;
		}
		// Every alert variant that breaks out of the switch shares this non-cancelable setting.
		builder.setCancelable(false);
		return builder.create();
	}

	/**
	 * Back on the second flipper page returns to the first, and anywhere else it asks for
	 * confirmation; the key is consumed either way.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (viewFlipper.getDisplayedChild() == 1)
				viewFlipper.showPrevious();
			else
				showDialog(DIALOG_BACK_CONFIRM);
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onLowMemory() {
		ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(mi);
		super.onLowMemory();
	}

	/**
	 * Undoes what was started while the screen was visible: countdown, poll timer, progress
	 * dialog, screen-on flag, remote flag and background tasks. It also saves any pending command.
	 */
	@Override
	protected void onPause() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(this.passcodeEditText.getWindowToken(), 0);

		if (handler != null) {
			cancelStatusCheck();
		}
		if (pollTimer != null) {
			pollTimer.cancel();
			pollTimer.purge();
			pollTimer = null;
		}
		// Only a showing dialog is dismissed, and dialogId tells which of the two progress dialogs
		// it is.
		if (progressDialog != null && progressDialog.isShowing()) {
			dismissDialog(dialogId);
			removeDialog(dialogId);
			progressDialog = null;
		}
		appBean.setRemoteEnabled(false);
		// Like startEngineCommand, this uses getParent() directly, so the activity must be
		// embedded in a parent activity.
		getParent().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		busy = false;
		// Setting the logged-in flag makes the next focus gain run a full refresh; it is cleared
		// again below when a command is pending, since onResume resumes polling instead.
		appBean.setLoggedIn(true);

		appBean.setLocked(false);
		if (trackingId != null) {

			// For example, a stop in flight saves command 1 and a start saves 0, each with its
			// trackingId and retryCount.
			SharedPreferences.Editor editor = getSharedPreferences(
					getString(R.string.preference_name), Activity.MODE_PRIVATE)
					.edit();

			editor.putString(getString(R.string.prefs_trackingId), trackingId);

			editor.putInt(getString(R.string.prefs_retryCount), retryCount);

			editor.putInt(getString(R.string.prefs_command), engineOn ? 1
					: 0);

			editor.commit();

			appBean.setLoggedIn(false);
		}

		// cancel(true) may interrupt the thread running the task.
		if (this.carInfoTask != null) {
			this.carInfoTask.cancel(true);
			this.carInfoTask = null;
		}
		if (pollingTask != null) {
			// When the task is not running, only its own poll timer is cancelled and purged.
			if (pollingTask.getStatus() == AsyncTask.Status.RUNNING) {
				pollingTask.cancel(true);
			} else if (pollingTask.pollTimer != null) {
				pollingTask.pollTimer.cancel();
				pollingTask.pollTimer.purge();
			}
		}
		// The listener is registered only in debuggable builds, so it is unregistered only then.
		if (SecureLocationUtil.isDebuggable(getApplicationContext())) {

			telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		}

		super.onPause();
	}

	@Override
	protected void onResume() {
		// appBean and handler are set here before the pending-command branch and
		// refreshEngineState rely on them; signalInfo comes from AppBean only in debuggable
		// builds.
		super.onResume();
		if (SecureLocationUtil.isDebuggable(getApplicationContext())) {
			telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

			// Signal strengths feed the debug signal logging.
			telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);

			wifiManager = (WifiManager) getApplicationContext()
					.getSystemService(Context.WIFI_SERVICE);
			wifiInfo = wifiManager.getConnectionInfo();
		}
		parentActivity = this;
		appBean = ((AppBean) getApplication());
		if (SecureLocationUtil.isDebuggable(getApplicationContext())) {
			this.signalInfo = appBean.getSignalInfo();
		}
		this.latitude = 0.0D;
		this.longitude = 0.0D;

		// When returning on the second flipper page without faqDialogShown set, the first page is
		// shown again.
		if ((viewFlipper.getDisplayedChild() == 1) && (!faqDialogShown)) {
			viewFlipper.showPrevious();
		}
		handler = new Handler();

		SharedPreferences pref = getSharedPreferences(
				getString(R.string.preference_name), Activity.MODE_PRIVATE);

		// Read fresh on each resume, with "0" when absent.
		authInfo = pref.getString(getString(R.string.prefs_authinfo),
				"0");

		// Cleared so that a start after returning needs a passcode again.
		this.passcode = null;
		// A saved trackingId means a command was in flight at the last onPause.
		trackingId = pref.getString(getString(R.string.prefs_trackingId),
				null);
		if (trackingId != null) {

			retryCount = pref.getInt(getString(R.string.prefs_retryCount),
					0);

			// The value is 999 when no command was saved; engineOn is then left as it is, and the
			// code falls through to an ordinary refresh with trackingId still set.
			int command = pref.getInt(getString(R.string.prefs_command),
					999);
			switch (command) {
			case 0:
				this.engineOn = false;
				break;
			case 1:
				this.engineOn = true;
				break;
			default:
				break;
			}

			// A command was still pending when the screen was left: resume polling it
			if (command == 0 || command == 1) {

				// The keys are removed before polling restarts, so only this resume acts on them;
				// onPause writes them again if the screen is left while trackingId is set.
				SharedPreferences.Editor editor = pref.edit();

				editor.remove(getString(R.string.prefs_trackingId));

				editor.remove(getString(R.string.prefs_retryCount));

				editor.remove(getString(R.string.prefs_command));
				editor.commit();

				appBean.setRemoteEnabled(true);

				showDialog(PROCESS_DIALOG);
				this.countdownActive = true;
				// A delay of 0 polls at once and then every 2000 ms.
				scheduleTimer(0L);
				return;
			}
		}
		// With no pending command to resume, the screen is redrawn normally.
		busy = false;
		refreshEngineState(false);
	}

	/**
	 * On focus gain with the logged-in flag set and nothing under way, it sets initialized so that
	 * refreshEngineState starts a CarInfoLoadTask. Trace after a plain onPause: loggedIn is true,
	 * so refreshEngineState consumes initialized, clears loggedIn, uses command code 5 and sets
	 * busy. A second focus change then starts nothing.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		if ((hasFocus) && (appBean.isLoggedIn()) && (!busy)) {

			appBean.setInitialized(true);
			refreshEngineState(false);
			appBean.setLoggedIn(false);
		}
	}

	/**
	 * Body of the worker thread; it touches no views and reports only through commandSucceeded and
	 * the message to updateHandler. On success the poll timer starts with a 5000 ms first delay.
	 * On failure no polling starts, and resultCode holds the returned code, or null if the request
	 * itself threw.
	 */
	@Override
	public void run() {
		if (!sendEngineCommand()) {

			this.commandSucceeded = false;
		} else {

			this.commandSucceeded = true;

			// Set before scheduling, so it is already true when the first poll runs.
			this.countdownActive = true;
			scheduleTimer(5000L);
		}

		this.updateHandler.sendEmptyMessage(MESSAGE_COMMAND_RESULT);
	}
}
