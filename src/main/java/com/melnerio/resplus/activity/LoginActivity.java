/*
 * Runs the sign-in screen. onResume registers a receiver, shows the EULA when the stored version
 * differs, loads preferences, restores a remembered ID and clears leftover session keys.
 * prepareLogin loads or creates the device UUID and calls startLogin, which shows a progress
 * dialog and starts a worker running run(). With loginStep 1, run() logs in, stores the auth info,
 * fetches ECU info, saves the nickname and function flags, and stops at the first failure. With
 * loginStep 2 it instead reports a foreground app found by checkOverlappingApp. Both paths share
 * the static loginThread, and every exit that reaches resultHandler sends an empty message.
 */
package com.melnerio.resplus.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.melnerio.resplus.R;
import com.melnerio.resplus.api.Helper;
import com.melnerio.resplus.api.VehicleRequests;
import com.melnerio.resplus.util.ForegroundAppDetector;
import com.melnerio.resplus.util.PrimaryInfoStore;
import com.melnerio.resplus.util.SecureLocationUtil;

/**
 * login activity
 *
 */
public class LoginActivity extends Activity implements Runnable
{
	/**
	 * login request thread
	 */
	static Thread loginThread;
	/**
	 * Set to 130 by checkOverlappingApp and sent with the loginStep 2 report.
	 */
	int errorCode;

	/**
	 * Chooses the path in run(): startLogin sets 1 and checkOverlappingApp sets 2, and run()
	 * treats any value other than 2 as a credential login.
	 */
	int loginStep;
	private ImageButton loginImageButton;

	// / view instances
	EditText		idField, passwordField;
	TextView		loginMsgView;
	CheckBox		rememberIdCheck;
	ImageButton		clearIdButton, clearPasswordButton;
	Button			loginActionButton;

	/**
	 * Assigned in onCreate and again in onResume.
	 */
	AppBean			app;
	/**
	 * login result flag
	 */
	boolean loginSucceeded = false;

	/**
	 * EULA dialog
	 */
	AlertDialog eulaDialog = null;

	/**
	 * login error flag<br>
	 * <table>
	 * <tr><th>true</th><td>error</td></tr>
	 * <tr><th>false</th><td>no error</td></tr>
	 * </table>
	 */
	boolean loginError = false;

	/**
	 * login action menu index
	 */
	int loginActionIndex = 0;

	/**
	 * progress dialog instance
	 */
	ProgressDialog progressDialog = null;

	/**
	 * telepohony manager
	 */
	TelephonyManager telephonyManager = null;

	/**
	 * Wi-Fi manager
	 */
	WifiManager wifiManager = null;

	/**
	 * Wi-Fi informaion
	 */
	WifiInfo wifiInfo = null;

	/**
	 * signal info
	 */
	int[] signalInfo = new int[4];


	/**
	 * Set true by startLogin and cleared by onPause and onResume. run() checks it before each
	 * server request, so a worker stops once the screen is left.
	 */
	boolean active;
    /**
     * A non-null value from a VehicleRequests call makes run() stop. Reset to null in each
     * onResume.
     */
    String result;
	/**
	 * uuid holds the decrypted device ID from prepareLogin. appVersion is the package versionName,
	 * or "0.0" when the package lookup fails.
	 */
	String uuid, appVersion;

	/** progrss bar dialog ID */
	private static final int PROGRESS 			 = 100;

	/**
	 * Ids passed to showDialog; onCreateDialog switches on them, and the id PROGRESS shares that
	 * switch.
	 */
	static final private int FAQ_DIALOG				 = 1;
	static final private int PHONE_DUPLICATE_DIALOG  = 9;
	static final private int COMM_ERROR_DIALOG		 = 22;
	static final private int SERVER_BUSY_DIALOG		 = 23;
	static final private int ACCOUNT_LOCK_DIALOG	 = 41;
	static final private int REQUEST_PERMISSION_DIALOG = 111;
	static final private int LOGIN_ACTION_DIALOG	 = 200;

	/**
	 * prefs is the preference_name file, loaded in onResume. eulaPrefs stores the accepted EULA
	 * version under a key equal to its own file name.
	 */
	SharedPreferences prefs, eulaPrefs;

	/**
	 * Created in onCreate; used by checkOverlappingApp and by the usage-access check in onStart.
	 */
	ForegroundAppDetector securityChecker = null;
	private final Handler handler = new Handler();
	/**
	 * Lets the first onStart return early, so the usage-access check and the delayed runnable only
	 * run on later starts.
	 */
	private boolean firstStart = true;

	/**
	 * login thread event handler
	 */
	private Handler resultHandler = new LoginResultHandler(this);

	/**
	 * Each listener is given this activity, so it can call back into its fields and methods.
	 */
	TextView.OnEditorActionListener editorActionListener = new LoginEditorActionListener(this);
	View.OnClickListener loginClickListener = new LoginButtonClickListener(this);
	View.OnClickListener forgotClickListener = new LoginForgotPasswordClickListener(this);
	View.OnClickListener loginActionClickListener = new LoginActionOpenListener(this);
	View.OnClickListener clearIdClickListener = new ClearIdClickListener(this);
	View.OnClickListener clearPasswordClickListener = new ClearPasswordClickListener(this);

	/**
	 * <p>detect a launch request for an another application while RES+ is launched</p>
	 */
	boolean overlapDetected = false;
	/**
	 * Built as prefix plus package name and sent with the loginStep 2 report.
	 */
	String errorMessage = null;

	/**
	 * Registered in onResume and removed in onPause, in debuggable builds only.
	 */
	private PhoneStateListener phoneStateListener = new SignalStrengthListener(this);

	/**
	 * <p>receives android.intent.action.CLOSE_SYSTEM_DIALOGS while RES+ is launched.</p>
	 */
	private final BroadcastReceiver closeDialogReceiver = new LoginReceiver(this);

	/**
	 * Posted 2000 ms after each onStart except the first, and removed in onStop.
	 */
	private final Runnable loginRunnable = new LoginResponseTimeRunnable(this);

	/**
	 * Checks whether another application is in the foreground and, if so,
	 * reports it and shows a warning toast.
	 */
	final boolean checkOverlappingApp(String prefix) {
		// The package and label are read before the checks, so a null label is replaced by the
		// package name further down.
		String packageName = securityChecker.detectForegroundPackage();
		String appLabel = securityChecker.getAppLabel();
		// Null packages, this app's own package and packages starting with "com.android." are
		// ignored. Nothing is reported while overlapDetected is true.
		if (!overlapDetected && packageName != null && !packageName.equals(getPackageName())
				&& !packageName.startsWith("com.android.")) {
			// "com.google." packages return false with no report and no toast.
			if (packageName.startsWith("com.google.")) {
				return false;
			}
			if (appLabel == null) {
				appLabel = packageName;
			}
			// A report starts only when no login or report thread is alive; otherwise just the
			// toast is shown, and loginStep keeps its value.
			if (loginThread == null || !loginThread.isAlive()) {
				loginStep = 2;
				errorCode = 130;
				// With prefix "X:" and package "com.example.maps", errorMessage becomes
				// "X:com.example.maps".
				errorMessage = prefix + packageName;
				Thread thread = new Thread(this);
				thread.start();
				loginThread = thread;
			}
			String message = String.format(getString(R.string.dialogmsg_overlap_error),
					getString(R.string.app_name), appLabel);
			Handler toastHandler = new Handler();
			// repeat the toast so that it stays visible for a longer time
			for (int delay = 0; delay < 10000; delay += 3400) {
				Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
				toastHandler.postDelayed(new ToastShowRunnable(this, toast), delay);
			}
			// Returns true whenever the toasts are scheduled, whether or not a report thread was
			// started.
			return true;
		}
		return false;
	}

	synchronized final void startLogin(){
		// The phidup flag defaults to "0". When it is "1" and either field is empty, the flag is
		// removed and no login starts. prepareLogin removes this key before calling here, so on
		// that path this branch never fires.
		String tag = getString(R.string.prefs_phidup);
		String value = prefs.getString(tag, "0");
		if(value.equals("1") && (idField.getText().length() == 0 || passwordField.getText().length() == 0)){
			SharedPreferences.Editor edit = prefs.edit();
			edit.remove(tag);
			edit.commit();
			return;
		}
        // A live login or report thread blocks a second start, so repeated taps start only one
        // worker.
        if(loginThread != null && loginThread.isAlive()){
        	return;
        }
		loginStep = 1;
        // The screen stays on until onPause clears this flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		showDialog(PROGRESS);
		// Must be true before the thread starts, because run() returns at once when it sees false.
		active = true;

		Thread thread = new Thread(this);
		thread.start();
		// Static, so the running thread is shared with checkOverlappingApp and any later instance
		// of this activity.
		loginThread = thread;
	}

	final void restoreSavedId()
    {
        // The stored ID is encrypted with the "US" tag. The checkbox is ticked whenever a value is
        // stored, even if decryption then yields null.
        String encryptedId = prefs.getString(getString(R.string.prefs_memorizeid), null);
        rememberIdCheck.setChecked(encryptedId != null);

        String savedId = encryptedId != null ? SecureLocationUtil.decrypt(encryptedId,
                getApplicationContext(), "US") : null;

        EditText editText;
        // A null result from decryption is treated like no saved ID: the field is cleared and
        // focus goes to the ID field instead of the password.
        if (savedId != null) {
            idField.setText(savedId);
            editText = passwordField;
        } else {
            idField.setText("");
            editText = idField;
        }

        editText.requestFocus();
    }

	/**
	 * Load or create the UUID, then start login
	 */
	final void prepareLogin() {
		// Reset before each attempt, so an earlier success does not carry over.
		loginSucceeded = false;
		uuid = prefs.getString(getString(R.string.prefs_uuid), null);
		SharedPreferences.Editor edit = prefs.edit();
		// On first use a new ID is generated and stored encrypted with the "PH" tag. That entry is
		// written by the commit below, together with the phidup removal.
		if (uuid == null) {
			uuid = Helper.generateId();
			edit.putString(getString(R.string.prefs_uuid),
					SecureLocationUtil.encrypt(uuid, getApplicationContext(), "PH"));
		} else {
			uuid = SecureLocationUtil.decrypt(uuid, getApplicationContext(), "PH");
			// If the stored value cannot be decrypted, a server-busy dialog is shown and nothing
			// is committed or started.
			if (uuid == null) {
				showDialog(SERVER_BUSY_DIALOG);
				return;
			}
		}
		edit.remove(getString(R.string.prefs_phidup));
		edit.commit();
		startLogin();
	}

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		setContentView(R.layout.login_activity);

		idField = (EditText) findViewById(R.id.editText_id);
		passwordField = (EditText) findViewById(R.id.editText_pass);
		loginMsgView = (TextView) findViewById(R.id.textViewLoginMsg);
		rememberIdCheck = (CheckBox) findViewById(R.id.checkBoxMemoId);
		loginImageButton = (ImageButton) findViewById(R.id.buttonLogin);
		loginActionButton = (Button) findViewById(R.id.buttonLoginAction);
		clearIdButton = (ImageButton) findViewById(R.id.imageButtonClear1);
		clearPasswordButton= (ImageButton) findViewById(R.id.imageButtonClear2);

		// Both clear buttons start hidden.
		clearIdButton.setVisibility(View.INVISIBLE);
		clearPasswordButton.setVisibility(View.INVISIBLE);

		idField.requestFocus();

		Button forgotPasswordButton = (Button)findViewById(R.id.buttonForgot);
		forgotPasswordButton.setOnClickListener(forgotClickListener);

		passwordField.setOnEditorActionListener(editorActionListener);
		clearIdButton.setOnClickListener(clearIdClickListener);
		clearPasswordButton.setOnClickListener(clearPasswordClickListener);

		// Each field gets its own watcher instance.
		idField.addTextChangedListener(new LoginTextWatcher(this));
		passwordField.addTextChangedListener(new LoginTextWatcher(this));
		loginImageButton.setOnClickListener(loginClickListener);
		loginActionButton.setOnClickListener(loginActionClickListener);

		app = (AppBean)getApplication();

		// initialize login
		loginActionIndex = 0;
		// Each time the screen is created, the shared retry count and password in AppBean are
		// reset.
		app.setRetryCount(0);
		app.setPassword("");
		securityChecker = new ForegroundAppDetector(this);
	}

	/**
	 * create the dialog
	 *
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		// Activity calls this only the first time an id is shown, then caches the dialog until
		// removeDialog; onPause removes PROGRESS so the next showDialog builds a new
		// progressDialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		switch (id)
		{
    		case FAQ_DIALOG:
    			builder.setMessage(getText(R.string.dialogmsg_faq));
    			builder.setPositiveButton(getText(R.string.alertbtn_yes), new FaqOpenListener(this));
    			builder.setNegativeButton(getText(R.string.alertbtn_no), new LoginEmptyClickListener(this));
    			break;

    		case LOGIN_ACTION_DIALOG:
    			String[] loginActionList = getResources().getStringArray(R.array.login_action_list);
    			builder.setTitle(getString(R.string.login_action_dlg_title));
                builder.setSingleChoiceItems(loginActionList, 0, new LoginActionSelectListener(this, loginActionList))
                	   .setNegativeButton(getString(R.string.login_action_cancel), new LoginEmptyClickListener(this))
                	   .setCancelable(true);
                // Returns before setCancelable(false) at the end, so this chooser alone can be
                // dismissed with back.
                return builder.create();

    		case COMM_ERROR_DIALOG:
    			builder.setMessage(getText(R.string.dialogmsg_comneterr));
    			builder.setPositiveButton(getText(R.string.alertbtn_ok), new LoginEmptyClickListener(this));
    			break;

    		case SERVER_BUSY_DIALOG:
    			builder.setMessage(getText(R.string.dialogmsg_serverbusy));
    			builder.setPositiveButton(getText(R.string.alertbtn_ok), new LoginEmptyClickListener(this));
    			break;

    		case ACCOUNT_LOCK_DIALOG:
    			builder.setMessage(getText(R.string.dialogmsg_accountlock));
    			builder.setPositiveButton(getText(R.string.alertbtn_ok), new LoginEmptyClickListener(this));
    			break;

    		case PHONE_DUPLICATE_DIALOG:
    			builder.setMessage(getText(R.string.dialogmsg_uuid));
    			builder.setPositiveButton(getText(R.string.alertbtn_yes), new PhoneDuplicateAcceptListener(this));
    			builder.setNegativeButton(getText(R.string.alertbtn_no), new LoginEmptyClickListener(this));
    			break;

    		case PROGRESS:{
                // Kept in a field so that onPause knows a progress dialog is open and can remove
                // it.
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getText(R.string.progress_msg_login));
                progressDialog.setIndeterminate(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        		// Not cancelable; key events go to LoginSearchKeyListener while the spinner is up.
        		progressDialog.setCancelable(false);
        		progressDialog.setOnKeyListener(new LoginSearchKeyListener(this));
                return progressDialog;
    		}
    		case REQUEST_PERMISSION_DIALOG:
                builder.setMessage(getText(R.string.dialogmsg_permission_needed));
                builder.setPositiveButton(getText(R.string.alertbtn_setting), new UsageAccessClickListener(this));
                builder.setNegativeButton(getText(R.string.alertbtn_appclose), new FinishClickListener(this));
                break;

            // Unknown ids produce no dialog.
            default:
				return null;
		}
		// Every builder dialog that reaches here can be closed only through its buttons.
		builder.setCancelable(false);
		return builder.create();
	}

    @Override
    public void onLowMemory() {
        ActivityManager mActivityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        mActivityManager.getMemoryInfo(mi);
        super.onLowMemory();
    }

    /**
	 * <p>This method is called when the task is switched&nbsp;.</p>
     *
	 * <p>Cancel a dialogs opened each other after the active state or the loading process.</p>
	 * <p>LoginActivity execution process is stopped.</p>
	 */
	protected void onPause()
	{

		// Close the keyboard (the software keyboard)
		InputMethodManager imm = (InputMethodManager) getSystemService(
				Context.INPUT_METHOD_SERVICE);
		// Hides the software keyboard opened for the password field.
		imm.hideSoftInputFromWindow(passwordField.getWindowToken(), 0);

		// Cancel the EULA dialog
		if(eulaDialog != null){
			eulaDialog.cancel();
			eulaDialog = null;
		}
		// Cancel the running progress dialog (a progress bar is stopped)
		if (progressDialog != null)
		{
			// Dismissing and then removing drops the cached instance, so the next login gets a
			// fresh spinner.
			dismissDialog(PROGRESS);
			removeDialog(PROGRESS);
			progressDialog = null;
		}

		// A running worker sees this before its next request and exits through resultHandler.
		active = false;
	    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// The password is wiped every time the screen is left.
		passwordField.setText("");
		passwordField.clearFocus();
		idField.requestFocus();

		// Matches the registration made in each onResume, so every pause has a receiver to remove.
		unregisterReceiver(closeDialogReceiver);
		// Uses the same debuggable check as onResume, so telephonyManager has been set whenever
		// this line runs.
		if(SecureLocationUtil.isDebuggable(getApplicationContext())){
			telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);	// 計測を止める
		}
		super.onPause();
	}


	/** {@inheritDoc} */
	@Override
	protected void onResume() {
		super.onResume();

		// Only debuggable builds listen for signal strength and read the Wi-Fi connection info.
		if(SecureLocationUtil.isDebuggable(getApplicationContext())){
			telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);

			wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			wifiInfo = wifiManager.getConnectionInfo();
		}

		app = (AppBean) getApplication();

		// Returning to this screen always marks the session inactive.
		app.setSessionActive(false);

		if(SecureLocationUtil.isDebuggable(getApplicationContext())){
			// Takes AppBean's shared array, so signal values logged by run() come from the
			// application object.
			signalInfo = app.getSignalInfo();
		}

		overlapDetected = false;
		
		// Receives ACTION_CLOSE_SYSTEM_DIALOGS while resumed; onPause removes it.
		IntentFilter closeDialogFilter = new IntentFilter();
		closeDialogFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		this.registerReceiver(closeDialogReceiver, closeDialogFilter);

		// Check and request EULA acceptance
		eulaPrefs = getSharedPreferences(getString(R.string.preference_eula_name), MODE_PRIVATE);

		PackageManager packageManager = getPackageManager();
		try {
			PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
			appVersion = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			appVersion = "0.0";
		}
		// A missing entry gives null, which never equals appVersion. For example, with app version
		// "2.1" and stored "2.0" the EULA is shown; it is skipped only when a dialog is already
		// open.
		String eulaVersion = eulaPrefs.getString(getString(R.string.preference_eula_name), null);

		if(!appVersion.equals(eulaVersion) && eulaDialog == null){
			AlertDialog.Builder eulaBuilder = new AlertDialog.Builder(this);
			LayoutInflater eulaInflater = (LayoutInflater) getSystemService( LAYOUT_INFLATER_SERVICE );
			View layout = eulaInflater.inflate(R.layout.eula_dialog, (ViewGroup) findViewById(R.id.layoutRoot));

			eulaBuilder.setView(layout);
			eulaBuilder.setPositiveButton(getText(R.string.alertbtn_eula), new EulaViewListener(this));
			eulaBuilder.setNegativeButton(getText(R.string.alertbtn_accept), new EulaAcceptListener(this));
			eulaBuilder.setCancelable(false);
			eulaDialog = eulaBuilder.create();
			eulaDialog.show();
		}

		// Loaded here, before restoreSavedId and any login, which all read prefs.
		prefs = this.getSharedPreferences(getString(R.string.preference_name),
				MODE_PRIVATE);
		Helper.clearCachedValues(getApplicationContext());
		active = false;
		result = null;
		restoreSavedId();

		// The button label is login_action followed by the entry at loginActionIndex, which must
		// be a valid index into login_action_list.
		loginActionButton.setText(getString(R.string.login_action) +
                getResources().getStringArray(R.array.login_action_list)[loginActionIndex]);

		// Remove the settings related to information for subsequent
		// operations, when returning to the authentication screen.
		SharedPreferences.Editor edit = prefs.edit();
		// These session keys are also removed in MainActivity.onDestroy, so a new login starts
		// without the last session's flags or auth info.
		edit.remove(getString(R.string.prefs_hasFuncStart));
		edit.remove(getString(R.string.prefs_hasFuncStop));
		edit.remove(getString(R.string.prefs_hasFuncLock));
		edit.remove(getString(R.string.prefs_hasFuncUnlock));
		edit.remove(getString(R.string.prefs_hasAuthStart));
		edit.remove(getString(R.string.prefs_hasAuthCarLoc));
		edit.remove(getString(R.string.prefs_hasAuthLock));
		edit.remove(getString(R.string.prefs_hasAuthUnlock));
		edit.remove(getString(R.string.prefs_nickname));
		edit.remove(getString(R.string.prefs_authinfo));
		edit.remove(getString(R.string.prefs_ecuInfoGetDate));
		edit.remove(getString(R.string.prefs_centerInfoGetDate));

		edit.remove(getString(R.string.prefs_carInfoGet));
		edit.remove(getString(R.string.prefs_doorDispDate));
		edit.remove(getString(R.string.prefs_doorMode));
		edit.commit();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The first onStart after creation returns without the permission check.
		if(firstStart){
			firstStart = false;
			return;
		}

		// Display an error message if usage access is not granted
		if (!securityChecker.hasUsageAccess()) {
			// Without usage access, a dialog offers the settings screen or closing the app.
			showDialog(REQUEST_PERMISSION_DIALOG);
		} else{
			// Runs loginRunnable after 2000 ms; onStop removes it if the screen stops first.
			handler.postDelayed(loginRunnable, 2000);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		handler.removeCallbacks(loginRunnable);
	}

	/**
	 * Login authentication and ID save
	 */
	@Override
	public void run() {


		if (loginStep == 2) {
			try {
				// Sends the stored encrypted UUID as saved, or "none" when none is stored.
				String sUuid = prefs.getString(getString(R.string.prefs_uuid), "none");
				// A non-null reply ends the thread with no message. A null reply or an exception
				// falls through to the final sendEmptyMessage.
				if (VehicleRequests
						.reportSafetyNetError(getApplicationContext(), sUuid, errorCode, errorMessage) != null) {
					return;
				}
			} catch (Exception e) {
			}
		} else {
			// The field text is read on the worker thread, after startLogin has shown the progress
			// dialog.
			String sID = idField.getText().toString();
			String sPwd = passwordField.getText().toString();
			if (sID.length() == 0 || sPwd.length() == 0
					|| uuid.length() == 0) {
				// The message is always empty (what 0), so the outcome is carried by
				// loginSucceeded, loginError and result.
				resultHandler.sendEmptyMessage(0);
		        return;
			}
			try {
				if (!active) {
					resultHandler.sendEmptyMessage(0);
					return;
				}
				if(SecureLocationUtil.isDebuggable(getApplicationContext())){
					Helper.logSignalInfo(this,signalInfo);
				}
				// A null result means the login passed; any other value stops the sequence.
				result = VehicleRequests.login(getApplicationContext(), sID,sPwd, uuid);
				if (result != null) {
					if(SecureLocationUtil.isDebuggable(getApplicationContext())){
						Helper.logSignalInfo(this,signalInfo);
					}
					resultHandler.sendEmptyMessage(0);
					return;
				}

				// Secure the encrypted authentication information can also be used in subsequent processes
				SharedPreferences.Editor edit = prefs.edit();
				PrimaryInfoStore store = PrimaryInfoStore.getInstance();
				store.init(getApplicationContext());
				final String authinfo = store.getValue(getString(R.string.key_authInfo));
				edit.putString(getString(R.string.prefs_authinfo), authinfo);
				edit.commit();
				if (!active) {
					resultHandler.sendEmptyMessage(0);
					return;
				}
				if(SecureLocationUtil.isDebuggable(getApplicationContext())){
					Helper.logSignalInfo(this,signalInfo);
				}
				// The ECU request must follow the login, because it uses the authinfo the login
				// produced.
				result = VehicleRequests.requestEcuInfo(getApplicationContext(), authinfo);
				if (result != null) {
					if(SecureLocationUtil.isDebuggable(getApplicationContext())){
						Helper.logSignalInfo(this,signalInfo);
					}
					resultHandler.sendEmptyMessage(0);
					return;
				}
				if(SecureLocationUtil.isDebuggable(getApplicationContext())){
					Helper.logSignalInfo(this,signalInfo);
				}
				edit = prefs.edit();
				// The nickname comes from the store entry filled by the ECU request.
				edit.putString(getString(R.string.prefs_nickname), store.getValue(getString(R.string.key_resEcuNickName)));
			    edit.commit();
				// A false return ends the sequence with loginSucceeded still false.
				if (!Helper.saveRemoteFunctionFlags(getApplicationContext())) {
					resultHandler.sendEmptyMessage(0);
					return;
				}
			} catch (Exception e) {
				if(SecureLocationUtil.isDebuggable(getApplicationContext())){
					Helper.logSignalInfo(this,signalInfo);
				}
				// Any exception in the sequence sets loginError before the message is sent.
				loginError = true;
				resultHandler.sendEmptyMessage(0);
				return;
			}
			// The password reaches AppBean, and loginSucceeded becomes true, only after every step
			// has passed and before the final message.
			app.setPassword(sPwd);
			loginSucceeded = true;
		}
		resultHandler.sendEmptyMessage(0);
	}
}
