/*
 * Static helpers shared by the tests. They start VehicleBackend on its defaults, make one endpoint
 * fail, set the usage-stats app op, and pump the main looper until a condition holds. The login
 * helpers build on each other: openLogin stores the EULA preference and grants usage access before
 * creating LoginActivity; login fills the fields, clicks and waits; loginToTabs starts
 * MainActivity with the intent that login captured.
 */
package com.melnerio.resplus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageButton;

import com.melnerio.resplus.activity.LoginActivity;
import com.melnerio.resplus.activity.MainActivity;
import com.melnerio.resplus.backend.VehicleBackend;
import com.sun.net.httpserver.HttpServer;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** What the job tests share: the backend stand-in, the device's usage access, waiting, and a real login. */
public final class JobSupport {

    private JobSupport() {
    }

    public static VehicleBackend startBackend() throws Exception {
        return VehicleBackend.start(VehicleBackend.DEFAULT_DATA_FILE, VehicleBackend.DEFAULT_PORT);
    }

    /** From now on the backend fails every request to the endpoint with HTTP 500, as a broken server does. */
    public static void failEndpoint(VehicleBackend backend, String endpoint) {
        // Reads VehicleBackend's private field named server by reflection. HttpServer routes each
        // request to the longest matching path prefix, so this context wins over a broader one,
        // but it throws IllegalArgumentException if this exact path is already registered.
        HttpServer server = ReflectionHelpers.getField(backend, "server");
        server.createContext("/resplus/" + endpoint, exchange -> {
            // A length of -1 means no response body; close ends the exchange.
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
    }

    /** The user's grant (or not) in the device's usage-access settings. */
    public static void setUsageAccess(boolean granted) {
        Context context = RuntimeEnvironment.getApplication();
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        // The mode is set for this process's uid and package; MODE_IGNORED is what an app reads as
        // a grant that was refused.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(),
                context.getPackageName(), granted ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_IGNORED);
    }

    /** Runs the main looper, background threads and timers until the condition holds (at most 15 s). */
    public static boolean waitFor(BooleanSupplier condition) {
        // Each round idles the main looper before checking, so results posted by other threads are
        // handled first. The 20 ms real sleep between rounds gives those threads and timers time.
        // The result is false on timeout or interrupt, and an interrupt also restores the thread's
        // interrupt flag.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }

    public static AlertDialog latestDialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Opens the login screen with the EULA already accepted (the EULA's own test shows the dialog). */
    public static ActivityController<LoginActivity> openLogin() {
        Context context = RuntimeEnvironment.getApplication();
        // The same string serves as both the preference file name and the key. commit() writes
        // synchronously, so the value is stored before the activity reads it.
        context.getSharedPreferences(context.getString(R.string.preference_eula_name), Context.MODE_PRIVATE).edit()
                .putString(context.getString(R.string.preference_eula_name), "1.0").commit();
        setUsageAccess(true);
        return Robolectric.buildActivity(LoginActivity.class).setup();
    }

    /** Types ID and password, presses the login button and waits for the next screen's intent. */
    public static Intent login(LoginActivity login, String id, String password) {
        ((EditText) login.findViewById(R.id.editText_id)).setText(id);
        ((EditText) login.findViewById(R.id.editText_pass)).setText(password);
        // The click only starts the login; the outcome arrives through background work, which is
        // why the wait follows.
        login.findViewById(R.id.buttonLogin).performClick();
        // A one-element array lets the lambda store a result, since lambdas can only capture
        // effectively final locals. getNextStartedActivity removes the intent it returns, so it
        // has to be kept on the poll where it was found.
        Intent[] next = new Intent[1];
        // The wait ends on a started activity, on the login finishing, or on any showing alert
        // dialog that is not a ProgressDialog (ProgressDialog extends AlertDialog). If no activity
        // was started, the result is null.
        waitFor(() -> (next[0] = shadowOf(login).getNextStartedActivity()) != null || login.isFinishing()
                || ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
        return next[0];
    }

    /** Logs in as the demo account and opens the tab host it starts. */
    public static MainActivity loginToTabs() {
        LoginActivity login = openLogin().get();
        // If this login fails, next is null and MainActivity is built with a null intent.
        Intent next = login(login, "demo", "demo1234");
        return Robolectric.buildActivity(MainActivity.class, next).setup().get();
    }
}
