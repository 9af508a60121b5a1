/*
 * Runs one vehicle request on an AsyncTask and updates the status screen from the outcome.
 * onPreExecute loads the saved preferences and, from the request type, chooses between an initial
 * car-info fetch and a tracking request, then shows progress dialog 104. doInBackground calls
 * fetchCarInfo off the UI thread. onPostExecute then redraws the views, shows an error dialog, or
 * starts a Timer that calls pollStatus through StatusPollTask. CountdownTicker and StatusPollTask
 * read and write this task's package-private fields directly, and cancelling saves trackingId and
 * retryCount so that a later type 11 task can resume polling.
 */
package com.melnerio.resplus.activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import com.melnerio.resplus.R;
import com.melnerio.resplus.api.Helper;
import com.melnerio.resplus.api.VehicleRequests;
import com.melnerio.resplus.util.PrimaryInfoStore;
import com.melnerio.resplus.util.SecureLocationUtil;

import java.util.Date;
import java.util.Timer;

public final class CarStatusTask extends AsyncTask {
    TextView remainTimeView;
    public CarStatusTask chainedTask = null;
    Handler countdownHandler;
    Runnable countdownRunnable;
    Handler timeoutHandler;
    private String errorCode;
    AppBean appBean;
    private String authInfo;
    private Runnable timeoutRunnable;
    private SharedPreferences prefs;
    private TextView engineView;
    private TextView doorView;
    private TextView locationView;
    private TextView outTempView;
    /**
     * When true, a successful initial fetch also stamps the ECU info date, which
     * refreshStatusViews and startEcuTimeout use to judge how fresh the data is.
     */
    boolean ecuRequested;
    Handler callback;
    String trackingId;
    int requestType;
    /**
     * Counts polls in a row that got no reply; StatusPollTask ends polling after five and resets
     * it to 0.
     */
    int retryCount;
    /**
     * Last reply from pollStatus; null means no answer, which StatusPollTask counts as a retry,
     * while "0" keeps polling without counting.
     */
    String statusResult;
    /**
     * Seconds until the ECU data turns three minutes old, set by startEcuTimeout; while it is 0,
     * CountdownTicker shows "-" instead of minutes.
     */
    int timeoutSeconds;
    /**
     * Counted down once per second by CountdownTicker; the tick that finds 1 ends the countdown.
     */
    int remainingSeconds;
    Activity activity;
    /**
     * StatusPollTask sends message 0 here from the Timer thread when polling ends.
     */
    Handler pollResultHandler = new TaskResultHandler(this);
    /**
     * Non-null only while polling runs; each path that stops polling cancels, purges and nulls it.
     */
    public Timer pollTimer = null;
    int[] signalInfo;
    /**
     * Held for the whole request body in fetchCarInfo.
     */
    private Object lock = new Object();
    /**
     * True selects the car-info fetch in fetchCarInfo and false selects the tracking request;
     * onPreExecute sets it per type and onPostExecute clears it after the first fetch.
     */
    private boolean initialRequest = true;
    private boolean success = false;
    /**
     * Set when the server accepted a tracking request, so onPostExecute starts polling instead of
     * finishing.
     */
    private boolean pollPending = false;
    private Button refreshButton;

    /**
     * Types 6 and 12 leave every view field null, so code that touches views must stay behind type
     * checks.
     */
    public CarStatusTask(Activity parent, int type, boolean ecu, Handler handler, int[] signalInfo) {
        activity = parent;
        remainingSeconds = 0;
        requestType = type;
        ecuRequested = ecu;
        callback = handler;
        // Passed to Helper.logSignalInfo around each request and handed on to the type 13 task
        // that CountdownTicker may start.
        this.signalInfo = signalInfo;
        // Types 6 and 12 run without the status screen's views
        if (requestType != 6 && requestType != 12) {
            outTempView = ((TextView) activity.findViewById(R.id.textViewOut));
            engineView = ((TextView) activity.findViewById(R.id.textViewEngine));
            doorView = ((TextView) activity.findViewById(R.id.textViewDoor));
            locationView = ((TextView) activity.findViewById(R.id.textViewLocation));
            remainTimeView = ((TextView) activity.findViewById(R.id.textRemainTime));
            refreshButton = ((Button) activity.findViewById(R.id.buttonRefresh));
        }
    }

    /**
     * Starts a daemon Timer that runs StatusPollTask first after delayMillis and then every 2 s;
     * for example, 5000 gives polls at 5 s, 7 s, 9 s and so on.
     */
    private void schedulePoll(long delayMillis) {
        pollTimer = new Timer(true);
        pollTimer.schedule(new StatusPollTask(this), delayMillis, 2000L);
    }

    /**
     * The ticker runs at once and then reposts itself each second; remote becomes showRemaining,
     * which lets the ticker write minutes to remainTimeView.
     */
    private void startCountdown(boolean remote) {
        countdownRunnable = new CountdownTicker(this, remote);
        countdownHandler.postDelayed(countdownRunnable, 0L);
    }

    /**
     * Returns 0L only for type 11, which tells onPostExecute to resume polling. Every other path
     * returns null and leaves the outcome in success, errorCode and pollPending.
     */
    private Long fetchCarInfo() {
        if (requestType == 10) {
            return null;
        }
        if (requestType == 11) {
            return 0L;
        }
        // Reset here so that an early return for cancellation or failure leaves success false and
        // errorCode null.
        success = false;
        errorCode = null;
        synchronized (lock) {
            appBean.setInitialized(false);
            if (initialRequest) {
                int attempts = 0;
                // Tries requestCarInfo at most twice. An exception on the first attempt retries,
                // and a second exception returns with success false and errorCode null, which
                // onPostExecute reports through showErrorDialog.
                while (attempts < 2) {
                    try {
                        if (!isCancelled()) {
                            if (SecureLocationUtil.isDebuggable(activity.getApplicationContext())) {
                                Helper.logSignalInfo(activity, signalInfo);
                            }
                            // A null return means the server accepted the request; any other value
                            // is an error code that showErrorDialog maps to a dialog.
                            errorCode = VehicleRequests.requestCarInfo(activity.getApplicationContext(), authInfo);
                            if (SecureLocationUtil.isDebuggable(activity.getApplicationContext())) {
                                Helper.logSignalInfo(activity, signalInfo);
                            }
                            break;
                        }
                        // Cancelled before the attempt: return without touching preferences.
                        return null;
                    } catch (Exception connectExc) {
                        if (SecureLocationUtil.isDebuggable(activity.getApplicationContext())) {
                            Helper.logSignalInfo(activity, signalInfo);
                        }
                        ++attempts;
                        if (attempts == 2) {
                            return null;
                        }
                    }
                }
                // The carInfoGet flag is written on both outcomes; it is set to true only on the
                // success path below.
                SharedPreferences.Editor editor = prefs.edit();
                if (errorCode == null) {
                    if (!isCancelled()) {
                        try {
                            Helper.saveAuthFlags(activity.getApplicationContext());
                            // One timestamp marks the center info and, when ecuRequested, the ECU
                            // info, so refreshStatusViews treats ECU data as fresh for three
                            // minutes from this moment.
                            long gmtTime = new Date().getTime();
                            editor.putLong(activity.getString(R.string.prefs_centerInfoGetDate), gmtTime);
                            editor.putBoolean(activity.getString(R.string.prefs_carInfoGet), true);
                            if (ecuRequested) {
                                editor.putLong(activity.getString(R.string.prefs_ecuInfoGetDate), gmtTime);
                            }
                            // success is set only after every save step; an exception leaves it
                            // false, but the editor below is still committed.
                            success = true;
                        } catch (Exception e) {
                        }
                    } else {
                        return null;
                    }
                } else {
                    editor.putBoolean(activity.getString(R.string.prefs_carInfoGet), false);
                }
                editor.commit();
                return null;
            } else {
                // Non-initial requests send a tracking request instead. pollPending tells
                // onPostExecute to start polling after 5 s.
                pollPending = false;
                if (!isCancelled()) {
                    if (sendTrackingRequest()) {
                        pollPending = true;
                    }
                    return null;
                } else {
                    return null;
                }
            }
        }
    }

    /**
     * Makes a new trackingId on each call. Returns true only when the server accepted the request,
     * so polling starts; an error code or a thrown exception returns false.
     */
    private boolean sendTrackingRequest() {
        try {
            // A fresh id on each call lets StatusPollTask ask for this request's result.
            trackingId = Helper.generateId();
            if (SecureLocationUtil.isDebuggable(activity.getApplicationContext())) {
                Helper.logSignalInfo(activity, signalInfo);
            }
            errorCode = VehicleRequests.requestResUpdate(activity.getApplicationContext(), authInfo, trackingId);
            if (errorCode != null) {
                if (SecureLocationUtil.isDebuggable(activity.getApplicationContext())) {
                    Helper.logSignalInfo(activity, signalInfo);
                }
                return false;
            } else {
                // Here success only means the request was accepted; the vehicle's answer arrives
                // later through polling.
                success = true;
                return true;
            }
        } catch (Exception localException) {
            if (SecureLocationUtil.isDebuggable(activity.getApplicationContext())) {
                Helper.logSignalInfo(activity, signalInfo);
            }
            return false;
        }
    }

    /**
     * Maps errorCode to a dialog id. ZZZZ-99999 shows 22 only for type 8, unknown codes show 28
     * except for type 9, and any case left unhandled shows 35 for type 9 with ecuRequested. No
     * code, after a request threw, shows 23 except for type 9.
     */
    private void showErrorDialog() {
        if (errorCode != null) {
            if ((errorCode.equals("APP-0007")) || (errorCode.equals("APA-0009")) || (errorCode.equals("APA-0024")) || (errorCode.equals("APA-0030"))) {
                activity.showDialog(11);
                return;
            } else if (errorCode.equals("APA-0011")) {
                activity.showDialog(13);
                return;
            } else if (errorCode.equals("APA-0002")) {
                activity.showDialog(12);
                return;
            } else if (errorCode.equals("APA-0012")) {
                activity.showDialog(49);
                return;
            } else if (errorCode.equals("APA-0015")) {
                activity.showDialog(28);
                return;
            } else if (errorCode.equals("ZZZZ-99999")) {
                if (requestType == 8) {
                    activity.showDialog(22);
                    return;
                }
            } else if (requestType != 9) {
                activity.showDialog(28);
                return;
            }
        }
        if ((requestType == 9) && (ecuRequested)) {
            activity.showDialog(35);
            return;
        }
        // A non-null code that reaches this point shows no dialog, for example ZZZZ-99999 with
        // type 7.
        if ((errorCode == null) && (requestType != 9)) {
            activity.showDialog(23);
        }
    }

    /**
     * Runs on the Timer thread and asks for the result of the request named by trackingId. It
     * returns true only for a reply other than null or "0"; an exception leaves statusResult null.
     */
    final boolean pollStatus() {
        statusResult = null;
        try {
            Helper.logSignalInfo(activity, signalInfo);
            statusResult = VehicleRequests.sendCommand(activity.getApplicationContext(), authInfo, trackingId);
            if ((statusResult == null) || (statusResult.equals("0"))) {
                if (SecureLocationUtil.isDebuggable(activity.getApplicationContext())) {
                    Helper.logSignalInfo(activity, signalInfo);
                }
                return false;
            } else {
                return true;
            }
        } catch (Exception localException) {
            if (SecureLocationUtil.isDebuggable(activity.getApplicationContext())) {
                Helper.logSignalInfo(activity, signalInfo);
            }
            return false;
        }
    }

    /**
     * Fills the status views from PrimaryInfoStore, choosing by the age of the ECU info date. Any
     * exception in here, such as a NumberFormatException from a stored value that is not a number,
     * shows dialog 23.
     */
    private void refreshStatusViews() {
        try {
            PrimaryInfoStore infoStore = PrimaryInfoStore.getInstance();
            infoStore.init(activity.getApplicationContext());
            String nickname = prefs.getString(activity.getString(R.string.prefs_nickname), null);
            if (nickname != null) {
                TextView textView = (TextView) activity.findViewById(R.id.textViewHomeTitle);
                textView.setText(nickname);
            }
            // When no date was saved this is -1, so now - (-1) fails the age check below and the
            // views are cleared.
            long updateMillis = prefs.getLong(activity.getString(R.string.prefs_ecuInfoGetDate), -1L);
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
            // fahrenheit is true when the temperature setting equals the Fahrenheit value, which
            // is also the default when nothing is set.
            boolean fahrenheit = Integer.parseInt(settings.getString(activity.getString(R.string.set_temp), activity.getString(R.string.setting_temp_valuef))) == Integer.parseInt(activity.getString(R.string.setting_temp_valuef));
            long now = new Date().getTime();
            // ECU data is shown only while it is less than three minutes old
            if (now - updateMillis < 180000L) {
                // States 1 and 2 show off and any other state except 3 shows the default text;
                // each of these stops the countdown. State 3 with canStopEngine 1 starts a
                // countdown only if Helper reports seconds left, and otherwise leaves a running
                // countdown untouched.
                int ecuState = Integer.parseInt(infoStore.getValue(activity.getString(R.string.key_engineState)));
                CharSequence statusText;
                switch (ecuState) {
                    case 1:
                    case 2:
                        statusText = activity.getText(R.string.status_off);
                        stopCountdown();
                        break;
                    case 3:
                        statusText = activity.getText(R.string.status_on);
                        if (Integer.parseInt(infoStore.getValue(activity.getString(R.string.key_canStopEngine))) == 1) {
                            remainingSeconds = Helper.getRemainingSeconds(activity.getApplicationContext());
                            if (remainingSeconds > 0) {
                                startCountdown(true);
                            }
                            break;
                        }
                        stopCountdown();
                        break;
                    case 4:
                    default:
                        statusText = activity.getText(R.string.status_default);
                        stopCountdown();
                        break;
                }
                engineView.setText(statusText);
                // Door state 1 shows locked, 2 shows unlocked, and any other value keeps "-".
                ecuState = Integer.parseInt(infoStore.getValue(activity.getString(R.string.key_doorState)));
                statusText = "-";
                switch (ecuState) {
                    case 1:
                        statusText = activity.getText(R.string.lock_locked);
                        break;
                    case 2:
                        statusText = activity.getText(R.string.lock_unlocked);
                }
                doorView.setText(statusText);
                String vehicleState = infoStore.getValue(activity.getString(R.string.key_location));
                if (!TextUtils.isEmpty(vehicleState)) {
                    locationView.setText(vehicleState.toUpperCase());
                } else {
                    locationView.setText("-");
                }
                Animation refreshAnim = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.refresh_translate);
                refreshButton.startAnimation(refreshAnim);
            } else {
                // Stale or missing ECU data: the views are cleared, and a positive auto-refresh
                // interval other than 3600 is counted down without showing minutes. The ticker
                // then starts a type 13 task when the count ends.
                clearStatusViews();
                int autoRefreshInterval = Helper.getRefreshInterval(activity.getApplicationContext());
                if ((autoRefreshInterval != 3600) && (autoRefreshInterval > 0)) {
                    remainingSeconds = autoRefreshInterval;
                    startCountdown(false);
                }
            }
            String temperature;
            String labelFormat;
            if (fahrenheit) {
                temperature = infoStore.getValue(activity.getString(R.string.key_temp_f));
                labelFormat = activity.getString(R.string.status_outtempf);
            } else {
                temperature = infoStore.getValue(activity.getString(R.string.key_temp_c));
                labelFormat = activity.getString(R.string.status_outtempc);
            }
            String latitude = infoStore.getValue(activity.getString(R.string.key_latitude));
            String longitude = infoStore.getValue(activity.getString(R.string.key_longitude));
            String updateTime = infoStore.getValue(activity.getString(R.string.key_updateTime));
            // An update time stored without both coordinates shows the no-vehicle text instead of
            // a temperature.
            if ((updateTime.length() != 0) && ((latitude.length() == 0) || (longitude.length() == 0))) {
                outTempView.setText(R.string.status_no_vehicle);
            } else if (!TextUtils.isEmpty(temperature)) {
                // The cast truncates toward zero, so "71.8" shows 71 and "-2.5" shows -2.
                int roundedTemp = (int) Double.parseDouble(temperature);
                outTempView.setText(String.format(labelFormat, Integer.valueOf(roundedTemp)));
            } else {
                outTempView.setText("-");
            }
            return;
        } catch (Exception localException) {
            activity.showDialog(23);
            return;
        }
    }

    /**
     * Stops this task's and chainedTask's timeouts, which also clears their views, then posts a
     * CountdownTask after 1 s. With no saved ECU date, or one already older than three minutes,
     * nothing is posted.
     */
    private void startEcuTimeout() {
        stopTimeout();
        if (chainedTask != null) {
            chainedTask.stopTimeout();
        }
        long lastEcuUpdate = prefs.getLong(activity.getString(R.string.prefs_ecuInfoGetDate), 0L);
        if (lastEcuUpdate != 0L) {
            long expiryTime = lastEcuUpdate + 180000L;
            if (expiryTime < new Date().getTime()) {
                return;
            }
            // For example, data saved 60 s ago gives expiryTime 120 s ahead, so timeoutSeconds is
            // 120.
            timeoutSeconds = (int) ((expiryTime - new Date().getTime()) / 1000L);
            timeoutRunnable = new CountdownTask(this);
            timeoutHandler.postDelayed(timeoutRunnable, 1000L);
        }
    }

    /**
     * Resets the status texts to "-" and plays the reverse of the refresh animation that
     * refreshStatusViews plays for fresh data.
     */
    private void clearStatusViews() {
        engineView.setText("-");
        engineView.setText("-");
        remainTimeView.setText("-");
        doorView.setText("-");
        locationView.setText("-");
        Animation refreshAnim = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.refresh_translate_rev);
        refreshButton.startAnimation(refreshAnim);
    }

    /**
     * Undoes what onPreExecute set up: removes dialog 104, lets the screen turn off and clears the
     * remote flag. An IllegalArgumentException from the dialog calls skips the remaining steps.
     */
    final void dismissProgress() {
        try {
            activity.dismissDialog(104);
            activity.removeDialog(104);
            activity.getParent().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            appBean.setRemoteEnabled(false);
        } catch (IllegalArgumentException ignored) {
        }
    }

    /**
     * Removes the pending ticker if one was posted; the view reset is skipped for types 6 and 12,
     * whose view fields are null.
     */
    public final void stopCountdown() {
        if (countdownHandler != null) {
            countdownHandler.removeCallbacks(countdownRunnable);
        }
        if ((requestType != 6) && (requestType != 12)) {
            remainTimeView.setText(R.string.status_default);
        }
    }

    /**
     * Cancels the pending ECU timeout and always clears the status views as well.
     */
    public final void stopTimeout() {
        if (timeoutHandler != null) {
            timeoutHandler.removeCallbacks(timeoutRunnable);
        }
        clearStatusViews();
    }

    public final String getTrackingId() {
        return trackingId;
    }

    public final int getRetryCount() {
        return retryCount;
    }

    @Override
    protected final Object doInBackground(Object[] objects) {
        return fetchCarInfo();
    }

    /**
     * Stops the countdown and polling. If a tracking request is in flight, its id, retry count and
     * command 4 are saved so that a type 11 task can read them back in onPostExecute.
     */
    @Override
    protected final void onCancelled() {
        stopCountdown();
        if (pollTimer != null) {
            pollTimer.cancel();
            pollTimer.purge();
            pollTimer = null;
        }
        if (trackingId != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(activity.getString(R.string.prefs_trackingId), trackingId);
            editor.putInt(activity.getString(R.string.prefs_retryCount), retryCount);
            editor.putInt(activity.getString(R.string.prefs_command), 4);
            editor.commit();
        }
    }

    @Override
    protected final void onPostExecute(Object param) {
        // Only type 11 returns non-null: it reloads the saved id and count, removes the saved keys
        // so they are used once, and polls at once.
        Long resumeResult = (Long) param;
        if (resumeResult != null) {
            trackingId = prefs.getString(activity.getString(R.string.prefs_trackingId), null);
            retryCount = prefs.getInt(activity.getString(R.string.prefs_retryCount), 0);
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove(activity.getString(R.string.prefs_trackingId));
            editor.remove(activity.getString(R.string.prefs_retryCount));
            editor.remove(activity.getString(R.string.prefs_command));
            editor.commit();
            schedulePoll(0L);
            return;
        }
        // Every initial request except type 12 restarts the ECU timeout.
        if ((initialRequest) && (requestType != 12)) {
            startEcuTimeout();
        }
        // Type 10 made no request and onPreExecute returned early for it, so it only marks success
        // and redraws, with no progress dialog to dismiss.
        if (requestType == 10) {
            initialRequest = false;
            success = true;
            refreshStatusViews();
            return;
        }
        // Type 12 has no status views; it only dismisses the progress dialog and sends message 0
        // to callback.
        if (requestType == 12) {
            dismissProgress();
            if (callback != null) {
                callback.sendEmptyMessage(0);
            }
            return;
        }
        if (initialRequest) {
            dismissProgress();
            initialRequest = false;
            refreshStatusViews();
            // A failed fetch never shows an error dialog for type 15.
            if ((!success) && (requestType != 15)) {
                showErrorDialog();
            }
            return;
        } else {
            // An accepted tracking request starts polling after 5 s; otherwise the tracking
            // request failed and the task finishes here.
            if (pollPending) {
                schedulePoll(5000L);
                return;
            }
            dismissProgress();
            if (requestType != 6) {
                startEcuTimeout();
            }
            // Clearing trackingId makes StatusPollTask and onCancelled see no request in flight.
            trackingId = null;
            // Types 6 and 13 end without a dialog; other types show the error and redraw.
            if ((requestType != 6) && (requestType != 13)) {
                showErrorDialog();
                refreshStatusViews();
            }
        }
    }

    /**
     * Runs on the UI thread, so the Handlers created here post the countdown and timeout runnables
     * to it. prefs and authInfo must be loaded before doInBackground reads them. Types not listed,
     * such as 11, keep initialRequest true, and type 10 returns before the progress dialog and the
     * keep-screen-on flag.
     */
    @Override
    protected final void onPreExecute() {
        appBean = ((AppBean) activity.getApplication());
        countdownHandler = new Handler();
        timeoutHandler = new Handler();
        prefs = activity.getSharedPreferences(activity.getString(R.string.preference_name), Activity.MODE_PRIVATE);
        authInfo = prefs.getString(activity.getString(R.string.prefs_authinfo), "0");
        switch (requestType) {
            case 8:
            case 13:
                stopCountdown();
                initialRequest = false;
                break;
            case 6:
                initialRequest = false;
                break;
            case 7:
                startEcuTimeout();
                initialRequest = true;
                break;
            case 9:
            case 15:
                initialRequest = true;
                pollPending = true;
                break;
            case 10:
                startEcuTimeout();
                return;
            case 12:
                initialRequest = true;
                break;
        }
        appBean.setRemoteEnabled(true);
        activity.getParent().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        activity.showDialog(104);
    }
}
