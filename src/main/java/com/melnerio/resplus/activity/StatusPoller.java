/*
 * Sends one remote vehicle command in the background and then polls for its outcome. onPreExecute
 * reads the auth info and creates the handlers, doInBackground sends the command under a lock, and
 * onPostExecute either shows a dialog for a returned error code or starts a PollTask timer that
 * queries by tracking id every two seconds. When the task is cancelled, the tracking id and retry
 * count are committed to preferences. A later instance built with resuming set then skips sending
 * and polls that saved id at once. updateDisplay and the countdown methods fill the status views
 * from PrimaryInfoStore.
 */
package com.melnerio.resplus.activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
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

public final class StatusPoller extends AsyncTask {
    private boolean resuming;
    private String hashedPin;
    private String authInfo;
    /**
     * Held for the whole of executeCommand, so sends that share this instance run one at a time.
     */
    private Object lock;
    /**
     * Values 0 to 4 select the request in sendCommand; any other value sends the same request as
     * 0.
     */
    int command;
    private String errorCode;
    /**
     * Counts null poll results in PollTask. It is restored from preferences when resuming and
     * committed again on cancel.
     */
    int retryCount;
    /**
     * Last poll response: null after a throw or an empty reply, and "0" makes queryStatus report
     * false.
     */
    String result;
    /**
     * Replaced on every send by sendCommand. PollTask stops the timer as soon as it finds this
     * null.
     */
    String trackingId;
    private TextView outTempView;
    private TextView engineView;
    private TextView doorView;
    private TextView locationView;
    TextView remainTimeView;
    SharedPreferences prefs;
    private Button refreshButton;
    Handler remainTimeHandler;
    Runnable remainTimeTask;
    /**
     * Daemon timer that drives PollTask; every stop path cancels it, purges it and sets it to
     * null.
     */
    public Timer pollTimer;
    /**
     * Seconds used by updateRemainTime. updateDisplay sets it from Helper.getRemainingSeconds or
     * from the auto-refresh interval.
     */
    int waitSeconds;
    private Runnable countdownTask;
    Handler countdownHandler;
    /**
     * Whole seconds left until the last fetched status is 180000 ms old; set by startCountdown.
     */
    int countdownSeconds;
    /**
     * PollTask sends it empty message 0 from the timer thread when polling ends.
     */
    Handler finishHandler;
    Handler refreshHandler;
    /**
     * Only passed on to Helper.logSignalInfo on debuggable builds.
     */
    int[] signalInfo;
    AppBean app;
    Activity activity;

    /**
     * Only stores the arguments and looks up views. The handlers and prefs are created in
     * onPreExecute, so methods that use them need the task to have been executed first.
     */
    public StatusPoller(Activity activity, int cmd, boolean resuming,
            int[] signalInfo) {
        this.lock = new Object();
        this.hashedPin = "";
        this.retryCount = 0;
        this.pollTimer = null;
        this.waitSeconds = 0;
        this.finishHandler = new ResultHandler(this);
        this.refreshHandler = new PrefsSaveHandler(this);
        this.activity = activity;
        this.command = cmd;
        this.resuming = resuming;
        this.signalInfo = signalInfo;
        this.app = (AppBean) this.activity.getApplication();
        this.outTempView = (TextView) activity.findViewById(R.id.textViewOut);
        this.engineView = (TextView) activity.findViewById(R.id.textViewEngine);
        this.doorView = (TextView) activity.findViewById(R.id.textViewDoor);
        this.locationView = (TextView) activity
                .findViewById(R.id.textViewLocation);
        this.remainTimeView = (TextView) activity
                .findViewById(R.id.textRemainTime);
        this.refreshButton = (Button) activity.findViewById(R.id.buttonRefresh);
    }

    /**
     * The period is 2000 ms in both cases. The delay is 0 when resuming a saved id and 5000 ms
     * after a fresh send.
     */
    private void startPolling(long delay) {
        this.pollTimer = new Timer(true);
        this.pollTimer.schedule(new PollTask(this), delay, 2000L);
    }

    // Shows the remaining wait time in minutes, rounded up
    void updateRemainTime(boolean show) {
        // A countdownSeconds of 0 clears the text even when show is true.
        if (this.countdownSeconds == 0) {
            this.remainTimeView.setText("-");
            return;
        }
        // A negative wait or show false leaves whatever text is already there.
        if (this.waitSeconds < 0 || !show) {
            return;
        }
        if (this.waitSeconds == 0) {
            this.remainTimeView.setText("-");
            return;
        }
        // Example: 90 seconds gives 1.5, truncated to 1, plus 1 because 90 % 60 is 30, so 2 is
        // shown; 120 seconds shows exactly 2.
        double minutes = this.waitSeconds / 60.0;
        int shown = this.waitSeconds % 60 == 0 ? (int) minutes
                : (int) minutes + 1;
        this.remainTimeView.setText(shown + " "
                + this.activity.getText(R.string.status_remainright_one));
    }

    /**
     * Posts a CountdownRunnable with no delay on remainTimeHandler, which is null until
     * onPreExecute has run.
     */
    private void scheduleRefresh(boolean showRemaining) {
        // Keeps only the latest runnable in remainTimeTask, so clearRemainTime can remove only
        // that one.
        this.remainTimeTask = new CountdownRunnable(this, showRemaining);
        this.remainTimeHandler.postDelayed(this.remainTimeTask, 0L);
    }

    /**
     * Returns 2 when resuming, without sending anything. onPostExecute tests errorCode before the
     * return value, so a refusal that also returns 1 is handled as an error code.
     */
    private Long executeCommand() {
        if (this.resuming) {
            return 2L;
        }
        // Reset first, so an error code from an earlier run is never reported for this one.
        this.errorCode = null;
        // Cancellation is checked both before and after the request. A cancel that lands while the
        // request is in flight still returns 0, and no polling starts. A null return with no
        // errorCode means the command was accepted; 1 with no errorCode, that the request threw.
        synchronized (this.lock) {
            this.app.setInitialized(false);
            if (isCancelled()) {
                return 0L;
            }
            if (!sendCommand()) {
                return 1L;
            }
            if (isCancelled()) {
                return 0L;
            }
            return null;
        }
    }

    /**
     * Assigns a new tracking id before each request, so the id polled afterwards is the one sent
     * with this command.
     */
    private boolean sendCommand() {
        // Stays true only when the command was accepted; a returned error code or a thrown
        // request makes it false.
        boolean accepted = true;
        try {
            if (SecureLocationUtil.isDebuggable(this.activity
                    .getApplicationContext()))
                Helper.logSignalInfo(this.activity, this.signalInfo);
            this.trackingId = Helper.generateId();
            switch (this.command) {
            default:
                this.errorCode = VehicleRequests.requestResUpdate(
                        this.activity.getApplicationContext(), this.authInfo,
                        this.trackingId);
                break;

            // Commands 1 and 4 send Helper.hashSha256 of the auth info and the stored password.
            // The stored password is emptied before the request goes out, so it serves a single
            // send.
            case 1:
                this.hashedPin = Helper.hashSha256(this.authInfo,
                        this.app.getPassword());
                this.app.setPassword("");
                // The set_ac value from the default preferences, or setting_ac_value1 when unset,
                // is sent along with the engine start.
                this.errorCode = VehicleRequests.startEngineRemote(this.activity
                        .getApplicationContext(), this.hashedPin,
                        this.authInfo,
                        PreferenceManager.getDefaultSharedPreferences(this.activity.getApplicationContext())
                                .getString(this.activity.getApplicationContext()
                                        .getString(R.string.set_ac),
                                this.activity.getApplicationContext().getString(
                                        R.string.setting_ac_value1)),
                        this.trackingId);
                break;

            case 2:
                this.errorCode = VehicleRequests.stopEngine(this.activity.getApplicationContext(), this.authInfo,
                        this.trackingId);
                break;

            case 3:
                this.errorCode = VehicleRequests.lockDoors(this.activity
                        .getApplicationContext(), this.authInfo,
                        this.trackingId);
                break;

            case 4:
                this.hashedPin = Helper.hashSha256(
                        this.authInfo, this.app.getPassword());
                this.app.setPassword("");
                this.errorCode = VehicleRequests.unlockDoorsWithFlag(this.activity
                        .getApplicationContext(), this.hashedPin,
                        this.authInfo, this.trackingId);
                break;

            case 0:
                this.errorCode = VehicleRequests.requestResUpdate(this.activity
                        .getApplicationContext(), this.authInfo,
                        this.trackingId);
                break;
            }
            // Any error code, whatever its value, makes the send count as refused; onPostExecute
            // maps it to a dialog.
            if (this.errorCode != null) {
                if (SecureLocationUtil.isDebuggable(this.activity
                        .getApplicationContext()))
                    Helper.logSignalInfo(this.activity, this.signalInfo);
                accepted = false;
            }
        } catch (Exception exception) {
            if (SecureLocationUtil.isDebuggable(this.activity.getApplicationContext()))
                Helper.logSignalInfo(this.activity, this.signalInfo);
            return false;
        }
        return accepted;
    }

    /**
     * Runs on the PollTask timer thread and reports true only for a non-null response other than
     * "0". result is reset first, so a throw leaves it null, which PollTask counts against the
     * retry limit. A "0" reply returns false but leaves result non-null, so it is not counted.
     */
    final boolean queryStatus() {
        this.result = null;
        try {
            if (SecureLocationUtil.isDebuggable(this.activity
                    .getApplicationContext()))
                Helper.logSignalInfo(this.activity, this.signalInfo);
            this.result = VehicleRequests.sendCommand(this.activity,
                    this.authInfo, this.trackingId);
            if (this.result != null && !this.result.equals("0")) {
                return true;
            }
            if (SecureLocationUtil.isDebuggable(this.activity
                    .getApplicationContext()))
                Helper.logSignalInfo(this.activity, this.signalInfo);
            return false;
        } catch (Exception exception) {
            if (SecureLocationUtil.isDebuggable(this.activity
                    .getApplicationContext()))
                Helper.logSignalInfo(this.activity, this.signalInfo);
        }
        return false;
    }

    /**
     * Fills the status views from PrimaryInfoStore when the last fetch is less than 180000 ms old,
     * and otherwise shows placeholders and may schedule an auto refresh. It uses prefs, so it must
     * run after onPreExecute.
     */
    final void updateDisplay() {
        try {
            PrimaryInfoStore infoStore = PrimaryInfoStore.getInstance();
            infoStore.init(this.activity.getApplicationContext());
            String nickname = this.prefs.getString(
                    this.activity.getString(R.string.prefs_nickname), null);
            if (nickname != null) {
                TextView textview = (TextView) this.activity
                        .findViewById(R.id.textViewHomeTitle);
                textview.setText(nickname);
            }
            // Defaults to -1, so with no stored fetch time the age is far above three minutes and
            // placeholders are shown.
            long updateMillis = this.prefs.getLong(
                    this.activity.getString(R.string.prefs_ecuInfoGetDate), -1L);
            // Compares the parsed integer of the set_temp preference with the parsed Fahrenheit
            // value. A non-numeric setting throws and ends in the catch.
            boolean fahrenheit = Integer
                    .parseInt(PreferenceManager.getDefaultSharedPreferences(
                            this.activity.getApplicationContext()).getString(
                            this.activity.getString(R.string.set_temp),
                            this.activity
                                    .getString(R.string.setting_temp_valuef))) == Integer
                    .parseInt(this.activity
                            .getString(R.string.setting_temp_valuef));
            if (new Date().getTime() - updateMillis < 180000L) {
                CharSequence statusText = null;
                // Only state 3 with canStopEngine equal to 1 can start the remaining-time refresh;
                // every other state clears it.
                switch (Integer.parseInt(infoStore
                        .getValue(this.activity
                                .getString(R.string.key_engineState)))) {
                case 3:
                    statusText = this.activity
                            .getText(R.string.status_on);
                    if (Integer
                            .parseInt(infoStore
                                    .getValue(this.activity
                                            .getString(R.string.key_canStopEngine))) == 1) {
                        this.waitSeconds = Helper
                                .getRemainingSeconds(this.activity
                                        .getApplicationContext());
                        // A remaining time of 0 or less neither schedules nor clears, so any
                        // refresh already posted keeps running.
                        if (this.waitSeconds > 0) {
                            scheduleRefresh(true);
                        }
                    } else {
                        clearRemainTime();
                    }
                    break;

                case 2:
                case 1:
                    statusText = this.activity
                            .getText(R.string.status_off);
                    clearRemainTime();
                    break;

                default:
                    statusText = this.activity
                            .getText(R.string.status_default);
                    clearRemainTime();
                    break;
                }
                this.engineView.setText(statusText);
                CharSequence doorText = "-";
                switch (Integer.parseInt(infoStore
                        .getValue(this.activity
                                .getString(R.string.key_doorState)))) {
                case 2:
                    doorText = this.activity
                            .getText(R.string.lock_unlocked);
                    break;

                case 1:
                    doorText = this.activity
                            .getText(R.string.lock_locked);
                    break;

                default:
                    doorText = "-";
                    break;
                }
                this.doorView.setText(doorText);
                String location = infoStore.getValue(this.activity
                        .getString(R.string.key_location));
                if (!TextUtils.isEmpty(location)) {
                    this.locationView.setText(location.toUpperCase());
                } else {
                    this.locationView.setText("-");
                }
                Animation refreshAnim = AnimationUtils.loadAnimation(
                        this.activity.getApplicationContext(),
                        R.anim.refresh_translate);
                this.refreshButton.startAnimation(refreshAnim);
            } else {
                showPlaceholders();
                int autoRefreshInterval = Helper.getRefreshInterval(this.activity
                        .getApplicationContext());
                // Example: an interval of 600 sets waitSeconds to 600 and posts the runnable with
                // showRemaining false, while 3600 or 0 posts nothing.
                if (autoRefreshInterval != 3600 && autoRefreshInterval > 0) {
                    this.waitSeconds = autoRefreshInterval;
                    scheduleRefresh(false);
                }
            }
            String temperature = null;
            String labelFormat = null;
            if (fahrenheit) {
                temperature = infoStore.getValue(this.activity
                        .getString(R.string.key_temp_f));
                labelFormat = this.activity.getString(R.string.status_outtempf);
            } else {
                temperature = infoStore.getValue(this.activity
                        .getString(R.string.key_temp_c));
                labelFormat = this.activity.getString(R.string.status_outtempc);
            }
            String latitude = infoStore.getValue(this.activity
                    .getString(R.string.key_latitude));
            String longitude = infoStore.getValue(this.activity
                    .getString(R.string.key_longitude));
            String updateTime = infoStore.getValue(this.activity
                    .getString(R.string.key_updateTime));
            // A non-empty update time with an empty latitude or longitude shows the no-vehicle
            // text instead of a temperature. A null store value here throws and ends in the catch.
            if (updateTime.length() != 0 && (latitude.length() == 0 || longitude.length() == 0)) {
                this.outTempView.setText(R.string.status_no_vehicle);
            } else if (!TextUtils.isEmpty(temperature)) {
                // The temperature is truncated toward zero: "21.7" shows 21 and "-3.5" shows -3.
                this.outTempView
                        .setText(String.format(labelFormat, new Object[] { Integer
                                .valueOf((int) Double.parseDouble(temperature)) }));
            } else {
                this.outTempView.setText("-");
            }
        } catch (Exception exception) {
            this.activity.showDialog(23);
        }
    }

    /**
     * Stops and blanks first. A countdown then runs only when a fetch time is stored and is less
     * than three minutes old. Example: a fetch 60 seconds ago sets countdownSeconds to 120 and
     * posts a TickRunnable after one second.
     */
    final void startCountdown() {
        stopCountdown();
        long l = this.prefs.getLong(
                this.activity.getString(R.string.prefs_ecuInfoGetDate), 0L);
        if (l != 0L) {
            l += 180000L;
            if (l < (new Date()).getTime()) {
                return;
            }
            // Integer division drops partial seconds: 119.8 seconds left gives 119.
            this.countdownSeconds = (int) ((l - (new Date()).getTime()) / 1000L);
            this.countdownTask = new TickRunnable(this);
            this.countdownHandler.postDelayed(this.countdownTask, 1000L);
        }
    }

    /**
     * Blanks every status view and plays the reverse refresh animation; updateDisplay refills them
     * only when the data is fresh.
     */
    private void showPlaceholders() {
        this.engineView.setText("-");
        this.engineView.setText("-");
        this.remainTimeView.setText("-");
        this.doorView.setText("-");
        this.locationView.setText("-");
        Animation animation = AnimationUtils.loadAnimation(this.activity
                .getApplicationContext(), R.anim.refresh_translate_rev);
        this.refreshButton.startAnimation(animation);
    }

    /**
     * Activity.dismissDialog throws IllegalArgumentException when dialog 105 was never shown. That
     * throw also skips the flag clearing and setRemoteEnabled(false) after it.
     */
    final void dismissProgress() {
        try {
            this.activity.dismissDialog(105);
            this.activity.removeDialog(105);
            // Undoes addFlags(FLAG_KEEP_SCREEN_ON) from onPreExecute.
            this.activity.getParent().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            this.app.setRemoteEnabled(false);
        } catch (IllegalArgumentException illegalargumentexception) {
        }
    }

    public final void clearRemainTime() {
        // remainTimeHandler exists only after onPreExecute, so earlier calls just reset the text.
        if (this.remainTimeHandler != null) {
            this.remainTimeHandler.removeCallbacks(this.remainTimeTask);
        }
        this.remainTimeView.setText("-");
    }

    /**
     * Also blanks the views through showPlaceholders, so callers that want values shown must call
     * updateDisplay afterwards, as onPostExecute does.
     */
    public final void stopCountdown() {
        if (this.countdownHandler != null) {
            this.countdownHandler.removeCallbacks(this.countdownTask);
        }
        showPlaceholders();
    }

    public final String getTrackingId() {
        return this.trackingId;
    }

    public final int getRetryCount() {
        return this.retryCount;
    }

    /**
     * Runs on the background thread. AsyncTask hands the Long to onPostExecute only when the task
     * was not cancelled, and calls onCancelled otherwise.
     */
    protected final Object doInBackground(Object[] params) {
        return executeCommand();
    }

    /**
     * When a tracking id exists, commits the id, the retry count and a command code, so a resuming
     * StatusPoller can go on polling. Each command is stored as another number; for example
     * command 1 is stored as 0 and command 0 as 4.
     */
    protected final void onCancelled() {
        clearRemainTime();
        if (this.pollTimer != null) {
            this.pollTimer.cancel();
            this.pollTimer.purge();
            this.pollTimer = null;
        }
        if (this.trackingId != null) {
            Editor editor = this.prefs.edit();
            editor.putString(this.activity.getString(R.string.prefs_trackingId),
                    this.trackingId);
            editor.putInt(this.activity.getString(R.string.prefs_retryCount),
                    this.retryCount);
            if (this.command == 0) {
                editor.putInt(this.activity.getString(R.string.prefs_command),
                        4);
            } else if (this.command == 1) {
                editor.putInt(this.activity.getString(R.string.prefs_command),
                        0);
            } else if (this.command == 2) {
                editor.putInt(this.activity.getString(R.string.prefs_command),
                        1);
            } else if (this.command == 3) {
                editor.putInt(this.activity.getString(R.string.prefs_command),
                        2);
            } else if (this.command == 4) {
                editor.putInt(this.activity.getString(R.string.prefs_command),
                        3);
            }
            editor.commit();
        }
    }

    /**
     * Takes one of four paths: a returned error code, a thrown request (value 1), a resume, or a
     * fresh accepted send. Only the last two start polling.
     */
    protected final void onPostExecute(Object obj) {
        // Removing the saved keys means a later resuming instance finds no id left from this
        // refused send.
        if (this.errorCode != null) {
            Editor editor = this.prefs.edit();
            editor.remove(this.activity
                    .getString(R.string.prefs_trackingId));
            editor.remove(this.activity
                    .getString(R.string.prefs_retryCount));
            editor.remove(this.activity
                    .getString(R.string.prefs_command));
            editor.commit();
            // The dialog depends on both the code and the command. The same code can map
            // differently per command, and codes not listed fall to a per-command default.
            if (this.command == 0) {
                if (this.errorCode.equals("APP-0007")
                        || this.errorCode.equals("APA-0009")
                        || this.errorCode.equals("APA-0024")
                        || this.errorCode.equals("APA-0030")) {
                    this.activity.showDialog(11);
                } else if (this.errorCode.equals("APA-0011")) {
                    this.activity.showDialog(13);
                } else if (this.errorCode.equals("APA-0002")) {
                    this.activity.showDialog(12);
                } else if (this.errorCode.equals("APA-0012")) {
                    this.activity.showDialog(49);
                } else if (this.errorCode.equals("APA-0015")) {
                    this.activity.showDialog(28);
                } else if (this.errorCode.equals("ZZZZ-99999")) {
                    this.activity.showDialog(22);
                } else {
                    this.activity.showDialog(28);
                }
            } else if (this.command == 1 || this.command == 2) {
                if (this.errorCode != null) {
                    if (this.errorCode.equals("APP-0007")
                            || this.errorCode.equals("APA-0009")
                            || this.errorCode.equals("APA-0024")
                            || this.errorCode.equals("APA-0030")) {
                        this.activity.showDialog(11);
                    } else if (this.errorCode.equals("APA-0011")) {
                        this.activity.showDialog(13);
                    } else if (this.errorCode.equals("APA-0002")
                            || this.errorCode.equals("APA-0029")) {
                        this.activity.showDialog(12);
                    } else if (this.errorCode.equals("APA-0003")) {
                        this.activity.showDialog(17);
                    } else if (this.errorCode.equals("APA-0005")) {
                        this.activity.showDialog(29);
                    } else if (this.errorCode.equals("APA-0012")) {
                        // For example APA-0012 shows dialog 46 for command 2 and dialog 45 for
                        // command 1.
                        if (this.command == 2) {
                            this.activity.showDialog(46);
                        } else {
                            this.activity.showDialog(45);
                        }
                    } else if (this.errorCode.equals("APA-0015")) {
                        if (this.command == 2) {
                            this.activity.showDialog(51);
                        } else {
                            this.activity.showDialog(50);
                        }
                    } else if (this.errorCode.equals("APA-0016")) {
                        this.activity.showDialog(55);
                    } else if (this.errorCode.equals("APA-0020")) {
                        this.activity.showDialog(56);
                    } else if (this.errorCode.equals("APA-0031")) {
                        this.activity.showDialog(86);
                    } else if (this.errorCode.equals("ZZZZ-99999")) {
                        this.activity.showDialog(22);
                    } else if (this.errorCode.equals("APA-0028")) {
                        this.activity.showDialog(42);
                    } else if (this.command == 2) {
                        this.activity.showDialog(32);
                    } else {
                        this.activity.showDialog(24);
                    }
                }
            } else if ((this.command == 3 || this.command == 4)
                    && this.errorCode != null) {
                if (this.errorCode.equals("APA-0012")) {
                    if (this.command == 3) {
                        this.activity.showDialog(47);
                    } else {
                        this.activity.showDialog(48);
                    }
                } else if (this.errorCode.equals("APA-0015")) {
                    if (this.command == 3) {
                        this.activity.showDialog(52);
                    } else {
                        this.activity.showDialog(53);
                    }
                } else if (this.errorCode.equals("APP-0007")
                        || this.errorCode.equals("APA-0009")
                        || this.errorCode.equals("APA-0024")
                        || this.errorCode.equals("APA-0030")) {
                    this.activity.showDialog(11);
                } else if (this.errorCode.equals("APA-0011")) {
                    this.activity.showDialog(13);
                } else if (this.errorCode.equals("APA-0002")
                        || this.errorCode.equals("APA-0029")) {
                    this.activity.showDialog(12);
                } else if (this.errorCode.equals("ZZZZ-99999")) {
                    this.activity.showDialog(22);
                } else if (this.errorCode.equals("APA-0028")) {
                    this.activity.showDialog(42);
                } else if (this.command == 3) {
                    this.activity.showDialog(33);
                } else {
                    this.activity.showDialog(34);
                }
            }
            // Order matters: startCountdown blanks the views through stopCountdown, so
            // updateDisplay runs last to refill them. trackingId is cleared because this send
            // produced nothing to poll.
            dismissProgress();
            startCountdown();
            this.trackingId = null;
            updateDisplay();
        } else if (Long.valueOf(1L).equals(obj)) {
            // The request threw, so there is nothing to poll: the server is shown as busy and the
            // display is restored as after an error code.
            this.activity.showDialog(23);
            dismissProgress();
            startCountdown();
            this.trackingId = null;
            updateDisplay();
        } else if (this.resuming) {
            this.trackingId = this.prefs.getString(
                    this.activity.getString(R.string.prefs_trackingId), null);
            this.retryCount = this.prefs.getInt(
                    this.activity.getString(R.string.prefs_retryCount), 0);
            Editor editor1 = this.prefs.edit();
            editor1.remove(this.activity
                    .getString(R.string.prefs_trackingId));
            editor1.remove(this.activity
                    .getString(R.string.prefs_retryCount));
            editor1.remove(this.activity
                    .getString(R.string.prefs_command));
            editor1.commit();
            startPolling(0L);
        } else {
            // A fresh accepted send waits 5000 ms before the first status query, then queries
            // every 2000 ms.
            startPolling(5000L);
        }
    }

    /**
     * AsyncTask runs this on the UI thread before the background work, so the two handlers created
     * here post to that thread. authInfo falls back to "0" when none is stored, and when resuming
     * the remaining-time text is kept.
     */
    protected final void onPreExecute() {
        this.app = (AppBean) this.activity.getApplication();
        this.remainTimeHandler = new Handler();
        this.countdownHandler = new Handler();
        this.prefs = this.activity.getSharedPreferences(
                this.activity.getString(R.string.preference_name), Activity.MODE_PRIVATE);

        this.authInfo = this.prefs.getString(
                this.activity.getString(R.string.prefs_authinfo), "0");
        if (!resuming) {
            clearRemainTime();
        }
        this.app.setRemoteEnabled(true);
        this.activity.getParent().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        this.activity.showDialog(105);
    }

}
