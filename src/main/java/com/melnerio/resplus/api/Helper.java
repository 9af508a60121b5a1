package com.melnerio.resplus.api;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.melnerio.resplus.R;
import com.melnerio.resplus.activity.CarStatusTask;
import com.melnerio.resplus.util.PrimaryInfoStore;
import com.melnerio.resplus.util.SecureLocationUtil;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.Timer;
import java.util.UUID;

/**
 * Static helpers for dialogs, preferences and cached vehicle values.
 */
public final class Helper {
    /**
     * Creates the view of a dialog with an OK button that dismisses the
     * dialog and a Web button that opens the page matching the dialog.
     * 
     * @param activity
     *            the activity to create the view for.
     * @param messageId
     *            message ID.
     * @param id
     *            dialog ID.
     * @return a view.
     */
    public static View createWebDialog(Activity activity, int messageId, int id) {
        // The inflater comes from the application context, not the activity.
        LayoutInflater inflater = LayoutInflater.from(activity.getApplicationContext());
        // When the activity has a layoutRoot view, inflate attaches the layout to it and returns
        // that root, so the lookups below search the root.
        View     layout = inflater.inflate(R.layout.web_dialog, (ViewGroup) activity.findViewById(R.id.layoutRoot));
        TextView tview  = (TextView) layout.findViewById(R.id.textMsg);

        // messageId is a string resource ID, not literal text.
        tview.setText(messageId);
        ((Button) layout.findViewById(R.id.buttonOk)).setOnClickListener(new DismissDialogListener(activity, id));
        ((Button) layout.findViewById(R.id.buttonWeb)).setOnClickListener(new UrlDialogClickListener(id, activity));
        return layout;
    }

    /**
     * Shared by all countdowns: a new startCountdown resets the count seen by any countdown still
     * posting.
     */
    static int seconds;

    /**
     * Starts a countdown that ticks once a second and runs the loader when
     * it reaches one.
     * 
     * @param n
     *            number of seconds.
     * @param countingHandler
     *            the handler the countdown is posted to.
     * @param activity
     *            the current activity.
     * @param loader
     *            the task to run at the end of the countdown.
     * @return a task that will perform the countdown.
     */
    public static Runnable startCountdown(int n, Handler countingHandler, final Activity activity, final CarStatusTask loader) {
        // With n = 3 the task ticks at 1 s and 2 s and runs the loader at 3 s. n must be at least
        // 1; smaller values are decremented past 1 and keep posting every second.
        seconds = n;
        Runnable countdown = new CountdownTask(activity, loader, countingHandler);
        // The first tick comes one second after the call, not at once.
        countingHandler.postDelayed(countdown, 1000);
        return countdown;
    }

    /**
     * Generates a unique ID: "3" followed by a random UUID without dashes.
     * 
     * @return a unique ID.
     */
    public static String generateId() {
        // Result is 33 characters: the "3" plus 32 hex digits.
        return "3" + UUID.randomUUID().toString().replaceAll("-", "");
    }

    /**
     * Converts the time elapsed since the given date into a coded string.
     * 
     * @param date
     *            a date in the form "hh:mm a M/d/yyyy".
     * @return the coded elapsed time, or null if it is a week or more.
     */
    public static String formatTimeAgo(String date) {
        Date    rightNow    = new Date();
        // 12-hour pattern: the "a" marker is required to tell morning from afternoon.
        SimpleDateFormat sdf        = new SimpleDateFormat("hh:mm a M/d/yyyy");
        Date    dateAndTime = null;
        String  timeAgo     = null;

        try {
            dateAndTime = sdf.parse(date);
        } catch (Exception e) {
            // A ParseException is rethrown unchecked rather than returning null.
            throw sneakyThrow(e);
        }

        long msAgo  = rightNow.getTime() - dateAndTime.getTime();
        // Integer division truncates, so 119 seconds counts as 1 minute. A future date gives a
        // negative minAgo, which takes the "< 10" branch.
        long minAgo = msAgo / 1000 / 60;

        // Up to one minute gives "10". Examples: 7 min gives "75", 25 min "205", 180 min "32",
        // 4320 min "34", 10080 min or more null.
        if (minAgo == 0 || minAgo == 1) {
            timeAgo = "10";
        } else if (minAgo < 10) {
            timeAgo = minAgo + "5";
        } else if (minAgo < 60) {
            // Only the tens digit is kept: 25 and 29 minutes both give "205".
            timeAgo = minAgo / 10 + "05";
        } else if (minAgo < 120) {
            timeAgo = "11";
        } else if (minAgo < 1440) {
            // Whole hours: 179 minutes gives "22".
            timeAgo = minAgo / 60 + "2";
        } else if (minAgo < 2880) {
            timeAgo = "13";
        } else if (minAgo < 10080) {
            timeAgo = minAgo / 1440 + "4";
        }

        return timeAgo;
    }

    /**
     * Hashes a password with a salt using SHA-256.
     * 
     * @param password
     *            password to hash.
     * @param salt
     *            salt to prepend.
     * @return the hash as lowercase hex, or null if either value is empty or
     *         hashing fails.
     */
    public static String hashSha256(String password, String salt) {
        String hash = null;

        // An empty or null password or salt returns null without hashing.
        if (!TextUtils.isEmpty(password)) {
            if (TextUtils.isEmpty(salt)) {
                return hash;
            }

            password = salt + password;

            try {
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                // getBytes uses the platform default charset, which is UTF-8 on Android.
                digest.update(password.getBytes());

                byte    hashByte[] = digest.digest();
                int         val;
                StringBuilder   sb = new StringBuilder();

                for (byte b : hashByte) {
                    val = b;

                    // Java bytes are signed; adding 256 maps -1 to 255.
                    if (val < 0) {
                        val += 256;
                    }

                    // Pads values below 16 so each byte gives two digits (0x0a as "0a"), for 64
                    // characters in all.
                    if (val < 16) {
                        sb.append("0");
                    }

                    // generates lowercase hex.
                    sb.append(Integer.toString(val, 16));
                }
                hash = sb.toString();
            } catch (Exception e) {
            }
        }
        return hash;
    }

    /**
     * Shows the progress dialog and sends the logout request in the
     * background; afterwards the activity is finished and, if skipLogin is
     * false, the Login Activity is started.
     * 
     * @param activity
     *            the current activity.
     * @param skipLogin
     *            false to open the Login Activity afterwards.
     */
    public static void logout(Activity activity, boolean skipLogin) {
        // Dialog 104 is dismissed by LogoutHandler once the request ends.
        activity.showDialog(104);

        SharedPreferences prefs = activity.getSharedPreferences(activity.getString(R.string.preference_name),
                                              Activity.MODE_PRIVATE);
        // "0" is sent when no auth token is stored.
        String        authToken = prefs.getString(activity.getString(R.string.prefs_authinfo), "0");
        // The handler binds to the calling thread's looper, so call this from a thread that has
        // one, such as the UI thread.
        Handler       handler   = new LogoutHandler(activity, skipLogin);
        LogoutTask    logoutTask = new LogoutTask(activity, authToken, handler);
        // A daemon timer thread does not keep the process alive.
        Timer         timer     = new Timer(true);

        // Runs at once on the timer thread, off the UI thread; the result returns through the
        // handler.
        timer.schedule(logoutTask, 0);
    }

    /**
     * Stores the Wi-Fi signal in the given info when Wi-Fi is available and
     * builds a description of the signal info.
     * 
     * @param activity
     *            the current activity.
     * @param signalInfo
     *            signal info: value, network kind, level and extra value.
     */
    public static void logSignalInfo(Activity activity, int signalInfo[]) {
        // When isDebuggable is false, returns at once and leaves signalInfo untouched.
        if (!SecureLocationUtil.isDebuggable(activity.getApplicationContext())) {
            return;
        }

        WifiManager wm = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo    wi = wm.getConnectionInfo();

        // Wi-Fi overrides the stored values only when its level on a 20-step scale is above zero.
        if (wm.isWifiEnabled() && WifiManager.calculateSignalLevel(wi.getRssi(), 20) > 0) {
            // signalInfo must hold at least four elements.
            signalInfo[0] = wi.getRssi();
            signalInfo[1] = 3;
            // Wi-Fi level on a scale of 5
            signalInfo[2] = WifiManager.calculateSignalLevel(signalInfo[0], 5);
            signalInfo[3] = 99;
        }

        StringBuilder sb = new StringBuilder();

        // Network kinds: 0 GSM, 1 CDMA, 2 EV-DO, 3 Wi-Fi; any other kind returns without output.
        if (signalInfo[1] == 0) {
            // GSM
            sb.append("Network kind> GSM").append(" : Strength> ").append(String.valueOf(signalInfo[0])).append("asu").append(" : Wave Level> ")
                .append(String.valueOf(signalInfo[2]));
        } else if (signalInfo[1] == 1) {
            // CDMA
            sb.append("Network kind> CDMA").append(" : RSSI> ").append(String.valueOf(signalInfo[0])).append("dBm").append(" : Ec/Io> ")
                .append(String.valueOf(signalInfo[3])).append("dB*10").append(" : Wave Level> ").append(String.valueOf(signalInfo[2]));
        } else if (signalInfo[1] == 2) {
            // EV-DO
            sb.append("Network kind> EV-DO").append(" : RSSI> ").append(String.valueOf(signalInfo[0])).append("dBm").append(" : Snr(0-8) > ")
                .append(String.valueOf(signalInfo[3])).append(" : Wave Level> ").append(String.valueOf(signalInfo[2]));
        } else if (signalInfo[1] == 3) {
            // Wi-Fi
            sb.append("Network kind> Wi-Fi").append(" : RSSI> ").append(String.valueOf(signalInfo[0])).append(" : Wave Level> ")
                .append(String.valueOf(signalInfo[2]));
        } else {
            return;
        }
    }

    /**
     * Reads the remote function flags from the store and saves them to the
     * preferences.
     * 
     * @param context
     *            the context.
     * @return true if it could save the flag status, false if some exception
     *         occurred.
     */
    public static boolean saveRemoteFunctionFlags(Context context) {
        try {
            PrimaryInfoStore store = PrimaryInfoStore.getInstance();

            // The store must be initialized before any getValue call.
            store.init(context);

            SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.preference_name),
                                                  Activity.MODE_PRIVATE);
            String engineStart  = store.getValue(context.getString(R.string.key_engineStart));
            String engineStop   = store.getValue(context.getString(R.string.key_engineStop));
            String doorLock     = store.getValue(context.getString(R.string.key_doorLock));
            String doorUnlock   = store.getValue(context.getString(R.string.key_doorUnlock));
            SharedPreferences.Editor editor  = prefs.edit();

            // Only the value 1 maps to true. A null or non-numeric value throws, the method
            // returns false, and nothing is committed because commit comes last.
            editor.putBoolean(context.getString(R.string.prefs_hasFuncStart), Integer.parseInt(engineStart) == 1);
            editor.putBoolean(context.getString(R.string.prefs_hasFuncStop), Integer.parseInt(engineStop) == 1);
            editor.putBoolean(context.getString(R.string.prefs_hasFuncLock), Integer.parseInt(doorLock) == 1);
            editor.putBoolean(context.getString(R.string.prefs_hasFuncUnlock), Integer.parseInt(doorUnlock) == 1);
            // commit writes synchronously, so all four flags land together.
            editor.commit();
            return true;
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Creates the view of a dialog that allows placing a call to the
     * configured phone number.
     * 
     * @param activity
     *            the current activity.
     * @param messageId
     *            message ID.
     * @param dialogId
     *            dialog ID.
     * @return newly created View.
     */
    public static View createDialDialog(Activity activity, int messageId, int dialogId) {
        // As in createWebDialog, the layout attaches to layoutRoot when that view exists.
        LayoutInflater  inflater = LayoutInflater.from(activity.getApplicationContext());
        View layout   = inflater.inflate(R.layout.dial_dialog, (ViewGroup) activity.findViewById(R.id.layoutRoot));
        TextView    tview    = (TextView) layout.findViewById(R.id.textMsg);

        tview.setText(messageId);
        ((Button) layout.findViewById(R.id.buttonOk)).setOnClickListener(new CloseDialogClickListener(activity,
                                             dialogId));
        ((Button) layout.findViewById(R.id.buttonDial)).setOnClickListener(new DialDialogClickListener(activity,
                                             dialogId));
        return layout;
    }

    /**
     * Reads the authorization flags from the store and saves them to the
     * preferences.
     * 
     * @param context
     *            the context.
     * @return true if it was successful.
     */
    public static boolean saveAuthFlags(Context context) {
        boolean result = false;
        SharedPreferences
                prefs  = context.getSharedPreferences(context.getString(R.string.preference_name), Activity.MODE_PRIVATE);

        try {
            PrimaryInfoStore store = PrimaryInfoStore.getInstance();

            // The store must be initialized before reading values.
            store.init(context);

            String engineStart  = store.getValue(context.getString(R.string.key_authEngineStart));
            String doorLock     = store.getValue(context.getString(R.string.key_authDoorLock));
            String doorUnlock   = store.getValue(context.getString(R.string.key_authDoorUnlock));
            String loc          = store.getValue(context.getString(R.string.key_authCarLocation));

            SharedPreferences.Editor
                    editor = prefs.edit();

            // Only 1 maps to true; a null or non-numeric value throws before commit, leaving the
            // preferences unchanged.
            editor.putBoolean(context.getString(R.string.prefs_hasAuthStart), Integer.parseInt(engineStart) == 1);
            editor.putBoolean(context.getString(R.string.prefs_hasAuthLock), Integer.parseInt(doorLock) == 1);
            editor.putBoolean(context.getString(R.string.prefs_hasAuthUnlock), Integer.parseInt(doorUnlock) == 1);
            editor.putBoolean(context.getString(R.string.prefs_hasAuthCarLoc), Integer.parseInt(loc) == 1);
            editor.commit();
            result = true;
        } catch (Exception e) {
            // Failures are rethrown, so this returns true or throws.
            throw e;
        }
        return result;
    }

    /**
     * @param ctx
     *            the context.
     * @return seconds left until the stored update time plus the remainder
     *         time (counted in units of 5 seconds).
     */
    public static int getRemainingSeconds(Context ctx) {
        int         remainingSeconds = 0;
        PrimaryInfoStore store   = PrimaryInfoStore.getInstance();

        // init runs outside the try, so its failures propagate unwrapped.
        store.init(ctx);

        try {
            String  field = store.getValue(ctx.getString(R.string.key_updateTime));
            TimeZone utc  = TimeZone.getTimeZone("UTC");
            // device time zone
            TimeZone dtz  = TimeZone.getDefault();
            // Force parsing into UTC tz
            SimpleDateFormat
                    sdf   = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.S");

            // updateTime is stored in UTC and parsed that way.
            sdf.setTimeZone(utc);

            Date        d    = sdf.parse(field);
            // Force parsing into device tz
            sdf.setTimeZone(dtz);

            // remainderTime counts 5-second units: 12 means 60 seconds.
            int         mn   = Integer.parseInt(store.getValue(ctx.getString(R.string.key_remainderTime))) * 5;

            // Example: update at 10:00:00 UTC, remainder 12, now 10:00:30 UTC gives 30. The result
            // is negative once that moment has passed.
            remainingSeconds = (int) ((sdf.parse(sdf.format(d)).getTime() + (mn * 1000) - new Date().getTime()) / 1000);
            return remainingSeconds;
        } catch (Exception e) {
            // A missing or unparsable value surfaces as its original exception, unchecked.
            throw sneakyThrow(e);
        }
    }

    /**
     * Reset the values for all of those we cached.
     * 
     * @param ctx
     *            the context.
     */
    public static void clearCachedValues(Context ctx) {
        try {
            PrimaryInfoStore store = PrimaryInfoStore.getInstance();

            // init runs inside the outer try, so its failures are ignored too.
            store.init(ctx);
            try {
                HashMap<String, String> map = new HashMap<String, String>();

                // Every key is set to an empty string, not removed; other keys in the store keep
                // their values.
                for (String key : Constants2.keys) {
                    map.put(key, "");
                }
                store.updateValues(map);
            } catch (SQLiteException e) {
                // The rethrown SQLiteException reaches the outer catch and is ignored like any
                // other failure.
                throw e;
            }
        } catch (Exception e) {
        }
    }

    /**
     * @param context
     *            the context.
     * @return time till next check request should be made (1 hour if we can't
     *         do better).
     */
    public static int getRefreshInterval(Context context) {
        PrimaryInfoStore store = PrimaryInfoStore.getInstance();

        store.init(context);

        // Default of 3600 seconds, kept on any failure or unmet condition.
        int nInterval = 60 * 60;

        try {
            String engineState  = store.getValue(context.getString(R.string.key_engineState));
            boolean engineIdleStartable =
                    !TextUtils.isEmpty(engineState) && Integer.parseInt(engineState) == 3;

            if (engineIdleStartable) {
                String stopable = store.getValue(context.getString(R.string.key_canStopEngine));
                String ign      = store.getValue(context.getString(R.string.key_ignState));

                // Needs canStopEngine 1 and ignState 2; the interval can then be zero or negative
                // when the remaining time has passed.
                if (Integer.parseInt(stopable) == 1 && Integer.parseInt(ign) == 2) {
                    // If getRemainingSeconds throws, the assignment is skipped and 3600 stays.
                    nInterval = getRemainingSeconds(context);
                }
            }
        } catch (Exception e) {
        }
        return nInterval;
    }

    /**
     * @param context
     *            the context.
     * @return true if the connection manager currently has an open network
     *         connection.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm      = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo active  = cm.getActiveNetworkInfo();

        // getActiveNetworkInfo returns null when there is no default network.
        if (active == null) {
            return false;
        }
        return active.isConnected();
    }

    /**
     * Rethrows the given exception without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site, and the erased cast lets a checked
        // exception pass undeclared. It never returns; the return type lets callers write "throw
        // sneakyThrow(e)".
        throw (T) thrown;
    }
}
