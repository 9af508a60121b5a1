/*
 * Runs one car info request off the main thread and records its outcome in shared preferences.
 * onPreExecute reads the stored auth info, marks the app remote-enabled, keeps the parent window's
 * screen on and opens dialog 104. doInBackground calls VehicleRequests.requestCarInfo and writes
 * the fetch dates and flags. onPostExecute undoes the pre-execute steps, picks an error dialog on
 * failure and reports to the handler. appBean, prefs and authInfo are set only in onPreExecute, so
 * the task must be started through execute and not by calling doInBackground directly.
 */
package com.melnerio.resplus.activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.WindowManager;

import com.melnerio.resplus.R;
import com.melnerio.resplus.api.Helper;
import com.melnerio.resplus.api.VehicleRequests;
import com.melnerio.resplus.util.SecureLocationUtil;

import java.util.Date;

/**
 * Reloads the car info for a tab without touching its views. requestType names the caller: 0 car finder,
 * 1 after lock, 2 after start, 3 settings, 4 lock tab, 5 start tab, 14 start tab after a refused command,
 * 15 after unlock, 16 after stop. The handler gets requestType when the load succeeded (after a command, 1, 2,
 * 15 and 16, only when the command itself did), -1 otherwise.
 */
final class CarInfoLoadTask extends AsyncTask {
    private final Activity activity;
    private final int requestType;
    private final Handler handler;
    private final boolean ecuRequested;
    /**
     * Signal readings passed to Helper.logSignalInfo, which is called only when the app is
     * debuggable.
     */
    private final int[] signalInfo;
    private AppBean appBean;
    private SharedPreferences prefs;
    private String authInfo;
    /**
     * Null after a successful request or after an exception, otherwise the code returned by
     * requestCarInfo; showErrorDialog reads it to pick a dialog.
     */
    private String errorCode;
    /**
     * True only when the request returned null and saving the auth flags did not throw; written in
     * doInBackground and read in onPostExecute.
     */
    private boolean success = false;

    CarInfoLoadTask(Activity parent, int type, Handler callback, boolean ecu, int[] signalInfo) {
        activity = parent;
        requestType = type;
        handler = callback;
        ecuRequested = ecu;
        this.signalInfo = signalInfo;
    }

    @Override
    protected final void onPreExecute() {
        appBean = ((AppBean) activity.getApplication());
        prefs = activity.getSharedPreferences(activity.getString(R.string.preference_name), Activity.MODE_PRIVATE);
        // Falls back to "0" when no auth info has been stored.
        authInfo = prefs.getString(activity.getString(R.string.prefs_authinfo), "0");
        appBean.setRemoteEnabled(true);
        // The flag goes on the parent activity's window and is cleared in onPostExecute, so the
        // activity is expected to be embedded in a parent.
        activity.getParent().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        activity.showDialog(104);
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        // A thrown exception is retried once; a returned error code is not. Two exceptions end the load
        // with success false and nothing committed, as in CarStatusTask.
        for (int attempts = 0; attempts < 2 && !isCancelled(); attempts++) {
            try {
                if (SecureLocationUtil.isDebuggable(activity.getApplicationContext())) {
                    Helper.logSignalInfo(activity, signalInfo);
                }
                errorCode = VehicleRequests.requestCarInfo(activity.getApplicationContext(), authInfo);
                break;
            } catch (Exception connectExc) {
                errorCode = null;
                if (attempts == 1) {
                    return null;
                }
            }
        }
        // A cancelled task writes nothing to preferences.
        if (isCancelled()) {
            return null;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (errorCode == null) {
            try {
                Helper.saveAuthFlags(activity.getApplicationContext());
                // One timestamp serves both date keys, so they hold the same value whenever
                // ecuRequested is true.
                long gmtTime = new Date().getTime();
                editor.putLong(activity.getString(R.string.prefs_centerInfoGetDate), gmtTime);
                editor.putBoolean(activity.getString(R.string.prefs_carInfoGet), true);
                if (ecuRequested) {
                    editor.putLong(activity.getString(R.string.prefs_ecuInfoGetDate), gmtTime);
                }
                success = true;
            } catch (Exception e) {
                // If saveAuthFlags throws, none of the dates or flags have been put yet, so the
                // commit below writes nothing from this branch.
                success = false;
            }
        } else {
            // A failed request clears prefs_carInfoGet but leaves the stored dates unchanged.
            editor.putBoolean(activity.getString(R.string.prefs_carInfoGet), false);
        }
        editor.commit();
        return null;
    }

    @Override
    protected final void onPostExecute(Object result) {
        try {
            activity.dismissDialog(104);
            activity.removeDialog(104);
        } catch (IllegalArgumentException ignored) {
            // 104 was already closed by the host's onPause
        }
        activity.getParent().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        appBean.setRemoteEnabled(false);
        if (!success) {
            showErrorDialog();
        }
        if (handler != null) {
            boolean afterCommand = (requestType == 1) || (requestType == 2) || (requestType == 15) || (requestType == 16);
            // For example requestType 2 with ecuRequested false sends -1 even after a successful
            // load, while requestType 4 sends 4.
            handler.sendEmptyMessage(success && (ecuRequested || !afterCommand) ? requestType : -1);
        }
    }

    private void showErrorDialog() {
        // Known error codes choose a fixed dialog whatever the requestType; any other code,
        // including null after an exception, falls through to the switch on requestType.
        if ("APP-0007".equals(errorCode) || "APA-0009".equals(errorCode) || "APA-0024".equals(errorCode)
                || "APA-0030".equals(errorCode)) {
            activity.showDialog(11);
        } else if ("APA-0011".equals(errorCode)) {
            activity.showDialog(13);
        } else if ("APA-0002".equals(errorCode)) {
            activity.showDialog(12);
        } else if ("ZZZZ-99999".equals(errorCode)) {
            activity.showDialog(22);
        } else {
            switch (requestType) {
                case 0:
                    activity.showDialog(40);
                    break;
                case 1:
                case 4:
                    activity.showDialog(38);
                    break;
                case 15:
                    activity.showDialog(39);
                    break;
                case 2:
                case 5:
                case 14:
                    activity.showDialog(36);
                    break;
                case 16:
                    activity.showDialog(37);
                    break;
                // Settings (3) and any other value use dialog 23.
                default:
                    activity.showDialog(23);
                    break;
            }
        }
    }
}
