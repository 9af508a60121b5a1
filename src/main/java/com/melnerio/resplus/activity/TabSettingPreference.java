/*
 * Shows the vehicle settings screen from R.xml.tabsetting, attaching a listener to each entry, and
 * keeps the car status refreshed while the screen is in front. onResume fetches the AppBean and,
 * unless the refresh interval is REFRESH_OFF or not positive, schedules a CarStatusTask through
 * Helper.startCountdown. onPause cancels that task or its timer, the refresh callback and any
 * running load. A flag on the AppBean links the two: onPause normally sets it, and the next window
 * focus gain starts a CarInfoLoadTask and clears it. In debuggable builds signal strengths are
 * listened to, and the signal info is passed to the tasks and logged on logout.
 */
package com.melnerio.resplus.activity;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.widget.ListView;

import com.melnerio.resplus.R;
import com.melnerio.resplus.api.Helper;
import com.melnerio.resplus.util.SecureLocationUtil;

public class TabSettingPreference extends PreferenceActivity {

    private static final int BACK_KEY = 0;
    private static final int CALL_TO_DEALER = 6;
    private static final int USERNAME_NOT_FOUND = 11;
    private static final int RESET_ON_AUTH = 12;
    private static final int DIALOG_RETRY_ON_ERROR = 23;
    private static final int PROGRESS = 104;
    /**
     * COM_METRO_LOAD and COM_CTRL_OPEN are handed to the load and poll tasks as request codes;
     * they are not used as dialog ids here.
     */
    private static final int COM_METRO_LOAD = 3;
    private static final int COM_CTRL_OPEN = 6;
    /**
     * A refresh interval equal to this value means automatic refresh is off, and onResume then
     * schedules nothing.
     */
    private static final int REFRESH_OFF = 3600;

    private CarInfoLoadTask loadTask = null;
    private Runnable refreshRunnable = null;
    private Handler refreshHandler = null;
	private ProgressDialog progressDialog = null;
	/**
	 * When false, the next onPause leaves the AppBean flag alone and resets this field to true, so
	 * exactly one pause is skipped.
	 */
	private boolean saveOnPause = true;
	private CarStatusTask pollTask = null;
    /**
     * Assigned in onResume; onPause and onWindowFocusChanged use it and rely on onResume having
     * run first.
     */
    AppBean app;
    TelephonyManager telephonyManager = null;
    /**
     * Four entries by default. In debuggable builds onResume replaces this with
     * app.getSignalInfo(), and the tasks receive whichever array is current when they are
     * created.
     */
    int[] signalInfo = new int[4];


    Preference.OnPreferenceClickListener listPreferenceClickListener = new DisableSettingClickListener(this);
    Preference.OnPreferenceChangeListener acChangeListener = new TabSettingAcChangeListener(this);
    Preference.OnPreferenceChangeListener tempChangeListener = new TabSettingTempChangeListener(this);
	Preference.OnPreferenceChangeListener distChangeListener = new DistanceSummaryChangeListener(this);
    Preference.OnPreferenceClickListener logoutClickListener = new LogoutClickListener(this);
    Preference.OnPreferenceClickListener manualClickListener = new ManualClickListener(this);
    Preference.OnPreferenceClickListener faqClickListener = new FaqClickListener(this);
    Preference.OnPreferenceClickListener mailClickListener = new MailClickListener(this);
    Preference.OnPreferenceClickListener phoneClickListener = new PhoneClickListener(this);
    Preference.OnPreferenceClickListener eulaClickListener = new EulaClickListener(this);
    Preference.OnPreferenceClickListener privacyClickListener = new PrivacyClickListener(this);
    private PhoneStateListener phoneStateListener = new TabSettingSignalListener(this);

    /**
     * In debuggable builds the signal info is logged before the app closes.
     */
    static void logout(TabSettingPreference preference, boolean skipLogin) {
        if (SecureLocationUtil.isDebuggable(preference.getApplicationContext())) {
            Helper.logSignalInfo(preference, preference.signalInfo);
        }
        // skipLogin is passed through unchanged to Helper.logout after the optional signal log.
        Helper.logout(preference, skipLogin);
    }
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView lv = getListView();
        lv.setBackgroundResource(R.drawable.pat_background_jp_h);
        lv.setCacheColorHint(Color.TRANSPARENT);	//残像予防
        this.addPreferencesFromResource(R.xml.tabsetting);

		// Each key comes from a string resource and must name an entry in tabsetting. The casts
		// require the three keyed entries to be ListPreference, and a missing key would leave
		// findPreference returning null here.
		ListPreference acPref = (ListPreference) findPreference(this.getText(R.string.set_ac));
		acPref.setOnPreferenceChangeListener(acChangeListener);
		acPref.setOnPreferenceClickListener(listPreferenceClickListener);
		// The AC summary wraps the chosen entry in the setting_ac_sum format string, while
		// temperature and distance show the entry alone.
		acPref.setSummary(String.format(this.getString(R.string.setting_ac_sum), acPref.getEntry()));

		ListPreference listPref = (ListPreference) findPreference(this.getText(R.string.set_temp));
		listPref.setOnPreferenceChangeListener(tempChangeListener);
		listPref.setOnPreferenceClickListener(listPreferenceClickListener);
		listPref.setSummary(listPref.getEntry());

		listPref = (ListPreference) findPreference(this.getText(R.string.set_dist));
		listPref.setOnPreferenceChangeListener(distChangeListener);
		listPref.setOnPreferenceClickListener(listPreferenceClickListener);
		listPref.setSummary(listPref.getEntry());


        findPreference(this.getText(R.string.set_manual)).setOnPreferenceClickListener(manualClickListener);
        findPreference(this.getText(R.string.set_faq)).setOnPreferenceClickListener(faqClickListener);
        findPreference(this.getText(R.string.set_mail)).setOnPreferenceClickListener(mailClickListener);
        findPreference(this.getText(R.string.set_phone)).setOnPreferenceClickListener(phoneClickListener);
        // The version row only shows the version text; it gets no click listener.
        findPreference(this.getText(R.string.set_version)).setSummary(SecureLocationUtil.getVersionName(getApplicationContext()));
        findPreference(this.getText(R.string.set_eula)).setOnPreferenceClickListener(eulaClickListener);
        findPreference(this.getText(R.string.set_privacy)).setOnPreferenceClickListener(privacyClickListener);
        findPreference(this.getText(R.string.set_logout)).setOnPreferenceClickListener(logoutClickListener);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Builder dialogs are made non-cancelable at the end; the progress dialog returns early
        // and sets that itself.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        switch (id) {
            case PROGRESS:
				// Kept in progressDialog so the instance built for PROGRESS stays reachable from
				// this activity.
				this.progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(this.getText(R.string.progress_msg));
				progressDialog.setIndeterminate(false);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.setCancelable(false);
				progressDialog.setOnKeyListener(new SearchKeyDialogListener(this));
				return this.progressDialog;

			case BACK_KEY:
				builder.setMessage(this.getText(R.string.dialogmsg_backkey));
				builder.setPositiveButton(this.getText(R.string.alertbtn_yes),
						new TabSettingConfirmClickListener(this));
				builder.setNegativeButton(this.getText(R.string.alertbtn_no),
						new NoOpSettingClickListener(this));
				break;

            case DIALOG_RETRY_ON_ERROR:
                builder.setMessage(this.getText(R.string.dialogmsg_serverbusy));
                builder.setPositiveButton(getText(R.string.alertbtn_ok),
                        new NoOpSettingClickListener(this));
                break;

            case CALL_TO_DEALER:
                builder.setMessage(getText(R.string.dialogmsg_phone));
                builder.setPositiveButton(getText(R.string.alertbtn_dial),
                        new CallPhoneClickListener(this));
                builder.setNegativeButton(getText(R.string.alertbtn_cancel),
                        new DisableFlagClickListener(this));
                break;

            case RESET_ON_AUTH:
                builder.setMessage(getText(R.string.dialogmsg_authexpired));
                builder.setPositiveButton(getText(R.string.alertbtn_ok),
                        new ResetClickListener(this) );
                break;
                        
			case USERNAME_NOT_FOUND:
				builder.setMessage(getText(R.string.dialogmsg_usernotfound_home));
				builder.setPositiveButton(getText(R.string.alertbtn_ok),
						new ResetClickListener(this));
				break;
							
			default:
				return null;
		}
		builder.setCancelable(false);
		return builder.create();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed and a yes/no confirmation is shown instead of the default finish.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			showDialog(BACK_KEY);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onLowMemory() {
		ActivityManager am = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(memoryInfo);
		StringBuilder sb = new StringBuilder();
		// Byte counts are turned into whole megabytes by two divisions and a cast that truncates,
		// so 1,600,000,000 bytes gives 1525.
		sb.append("memoryInfo.availMem[MB] = ").append((int)(memoryInfo.availMem / 1024 / 1024));
		sb.setLength(0);
		sb.append("memoryInfo.threshold[MB] = ").append((int)(memoryInfo.threshold / 1024 / 1024));
		super.onLowMemory();
	}
	
	@Override
	protected void onPause() {
      	// When the flag is set here, the next window focus gain reloads car info.
      	if (saveOnPause)
    		app.setLoggedIn(true);
    	else
    		saveOnPause = true;
    	app.setLocked(false);
    	if (this.loadTask != null) {
    		// cancel(true) may interrupt the running load; clearing the field keeps a later pause
    		// from cancelling it again.
    		this.loadTask.cancel(true);
            this.loadTask = null;
    	}
        if (this.refreshHandler != null) {
        	// refreshHandler exists only after a resume with a positive interval, and that resume
        	// also set refreshRunnable.
        	this.refreshHandler.removeCallbacks(this.refreshRunnable);
    	}
        if (this.pollTask != null) {    
        	// A running poll task is cancelled. Otherwise its pollTimer is cancelled and purged,
        	// so that no further scheduled runs fire.
        	if (this.pollTask.getStatus() == AsyncTask.Status.RUNNING)
        		this.pollTask.cancel(true);
        	else if (pollTask.pollTimer != null) {
        		pollTask.pollTimer.cancel();
        		pollTask.pollTimer.purge();
        	}
        }
        // telephonyManager is only assigned by onResume in debuggable builds, so the listener is
        // removed under the same check that added it.
        if (SecureLocationUtil.isDebuggable(this.getApplicationContext()))
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);

    	super.onPause();
	}

	@Override
    protected void onResume() {
		super.onResume();
        if (SecureLocationUtil.isDebuggable(this.getApplicationContext())) {
            telephonyManager =  (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
        }
    	// app is fetched again on every resume, before any code below uses it.
    	this.app = (AppBean) this.getApplication();
        if (SecureLocationUtil.isDebuggable(this.getApplicationContext())) {
            signalInfo = app.getSignalInfo();
        }
        int rate = Helper.getRefreshInterval(getApplicationContext());
        // REFRESH_OFF returns before any handler or poll task is created; a zero or negative rate
        // also schedules nothing.
        if ( rate == REFRESH_OFF )
            return;

        if (rate > 0) {
        	this.refreshHandler = new Handler();
            // A new poll task is built on each resume with the signalInfo array current at this
            // point. Helper.startCountdown receives the handler and the task and returns the
            // runnable that onPause removes.
            this.pollTask = new CarStatusTask(this, COM_CTRL_OPEN, true, null, signalInfo);
            this.refreshRunnable = Helper.startCountdown(rate, this.refreshHandler, this, this.pollTask);
        }
    }
	
	// フォーカス取得時、フラグが立っていれば車の状態を再読み込みする
    @Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
    	// Clearing the flag right after execute means later focus changes do not start another
    	// load until a pause sets it again.
    	if (hasFocus && app.isLoggedIn()) {
	    	// Stored so that onPause can cancel the load if the screen leaves the front.
	    	this.loadTask = new CarInfoLoadTask(this,
					COM_METRO_LOAD,
					null, 
					false,
                    signalInfo);
	    	this.loadTask.execute();
	    	app.setLoggedIn(false);
    	}
    }

	

}
