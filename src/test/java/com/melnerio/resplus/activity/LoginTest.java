/*
 * Drives LoginActivity under Robolectric against a VehicleBackend that JobSupport.startBackend
 * starts fresh for each test and stopBackend stops afterwards, so no test sees another test's
 * requests. Tests type into the real views and press the real buttons, then wait for
 * LoginActivity.loginThread to become null, because the login runs on a worker thread and its
 * result only reaches the screen after that. Checks read what the backend recorded through
 * lastRequest and reports, the app's shared preferences, dialogs captured by ShadowDialog and
 * intents recorded on the activity's shadow. The helpers keep the order every test depends on:
 * input, action, idle or wait, then assert.
 */
package com.melnerio.resplus.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.melnerio.resplus.JobSupport;
import com.melnerio.resplus.R;
import com.melnerio.resplus.api.Constants2;
import com.melnerio.resplus.backend.VehicleBackend;
import com.melnerio.resplus.util.SecureLocationUtil;

import java.time.Duration;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsageStatsManager;

/** The login screen's jobs, from LoginActivity against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * The application context; its preferences are the same files LoginActivity writes, so stored
     * values can be read and seeded without going through the activity.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private VehicleBackend backend;
    /**
     * The last lastTimeUsed given to the usage statistics by foreground, kept across calls so that
     * each new entry is strictly later than the one before.
     */
    private long lastUsed;

    @Before
    public void startBackend() throws Exception {
        backend = JobSupport.startBackend();
    }

    @After
    public void stopBackend() {
        // Null only after lockedAccountDownBackendAndNoNetworkShowTheirDialogs has already stopped
        // the backend itself.
        if (backend != null) {
            backend.stop();
        }
    }

    /**
     * Clearing this file, as bindDemoToAnotherPhone does, drops the remembered ID, the authInfo
     * and the stored phone id together, because the tests read all three from it.
     */
    private SharedPreferences prefs() {
        return context.getSharedPreferences(context.getString(R.string.preference_name), Context.MODE_PRIVATE);
    }

    private String text(LoginActivity login, int id) {
        // Works for EditText too, since it extends TextView; an empty field gives "", which the
        // tests compare against.
        return ((TextView) login.findViewById(id)).getText().toString();
    }

    /**
     * The box that decides whether the typed ID is remembered for the next visit.
     */
    private static CheckBox remember(LoginActivity login) {
        return login.findViewById(R.id.checkBoxMemoId);
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    /** Presses a dialog button; the dialog handles the press on the main looper. */
    private static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Without idling the main looper, the dismissal and any activity the button starts would
        // not yet be visible to the assertion that follows.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types ID and password, presses login and waits until the login worker has answered. */
    private static void press(LoginActivity login, String id, String password) {
        ((EditText) login.findViewById(R.id.editText_id)).setText(id);
        ((EditText) login.findViewById(R.id.editText_pass)).setText(password);
        // The login is started exactly as a tap on the button starts it, so the activity's own
        // empty-field and network checks run first.
        login.findViewById(R.id.buttonLogin).performClick();
        // waitFor reports whether the condition came true; asserting it turns a hung worker into a
        // failure instead of letting later checks run against a login that never finished.
        assertTrue(JobSupport.waitFor(() -> LoginActivity.loginThread == null));
    }

    /** The ID remembered on an earlier visit, stored as the login stores it. */
    private void rememberId(String id) {
        // Stored with the same encrypt call and "US" argument the login uses, so the activity
        // decrypts it as a remembered ID; commit writes synchronously, before the next activity is
        // built.
        prefs().edit().putString(context.getString(R.string.prefs_memorizeid),
                SecureLocationUtil.encrypt(id, context, "US")).commit();
    }

    /** demo logs in on one phone, which binds the account to it; then the app's data is gone (another phone). */
    private void bindDemoToAnotherPhone() {
        // A full login, so the account is bound to the phone id stored in this run's preferences.
        JobSupport.login(JobSupport.openLogin().get(), "demo", "demo1234");
        // commit rather than apply, so the cleared file is in place before the next openLogin
        // reads it.
        prefs().edit().clear().commit();
    }

    @Test
    public void loginStoresTheAccountAndOpensTheStatusTab() {
        // From openLogin, which returns the controller; get() gives the already set-up activity.
        LoginActivity login = JobSupport.openLogin().get();
        ((EditText) login.findViewById(R.id.editText_id)).setText("demo");
        login.findViewById(R.id.buttonLogin).performClick();
        // With the password still empty, the press opens no dialog at all, not even a progress
        // dialog.
        assertNull(ShadowDialog.getLatestDialog());

        ((EditText) login.findViewById(R.id.editText_pass)).setText("demo1234");
        login.findViewById(R.id.buttonLogin).performClick();
        // The progress dialog is shown synchronously on the click, before the worker answers.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        Intent[] next = new Intent[1];
        // The one-element array lets the lambda hand the started intent out, since a lambda may
        // only capture effectively final locals; waiting for the intent rather than for
        // loginThread also covers the car-status request that follows the login request.
        assertTrue(JobSupport.waitFor(() -> (next[0] = shadowOf(login).getNextStartedActivity()) != null));
        // The progress dialog is dismissed and the login screen finished once the next screen has
        // been started.
        assertFalse(progress.isShowing());
        assertTrue(login.isFinishing());

        SharedPreferences prefs = prefs();
        Map<String, String> request = backend.lastRequest("loginfirst");
        assertEquals("demo", request.get("id"));
        assertEquals("3", request.get("deviceType"));
        // The phone id sent equals the stored uuid decrypted with the "PH" argument, so the
        // preferences hold the encrypted form of exactly what went over the wire.
        assertEquals(SecureLocationUtil.decrypt(prefs.getString(context.getString(R.string.prefs_uuid), null), context,
                "PH"), request.get("phoneId"));
        String authInfo = prefs.getString(context.getString(R.string.prefs_authinfo), "");
        // The token stored after the login is expected to be 32 characters long.
        assertEquals(32, authInfo.length());
        // The car-status request carries the same token, which ties the second request to the
        // session the first one opened.
        assertEquals(authInfo, backend.lastRequest("ecuinfo").get("authInfo"));
        // The nickname and the four capability flags come from the car-status answer and must all
        // be stored as true before the main screen opens.
        assertEquals("My Car", prefs.getString(context.getString(R.string.prefs_nickname), null));
        for (int flag : new int[] { R.string.prefs_hasFuncStart, R.string.prefs_hasFuncUnlock,
                R.string.prefs_hasAuthStart, R.string.prefs_hasAuthCarLoc }) {
            assertTrue(prefs.getBoolean(context.getString(flag), false));
        }

        // The main screen is built from the captured intent, so any extras the login put in it
        // take effect.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next[0]).setup().get();
        // With no login action chosen, the first tab, tag "tag1", holds the status activity.
        assertEquals("tag1", main.getTabHost().getCurrentTabTag());
        assertTrue(main.getCurrentActivity() instanceof TabStatusActivity);
    }

    @Test
    public void wrongPasswordShowsLoginFailedAndKeepsTheRememberedId() {
        rememberId("demo");
        LoginActivity login = JobSupport.openLogin().get();
        // The remembered ID makes the box start checked; the wrong password must not change that.
        press(login, "demo", "wrong");
        // A wrong password is reported in the text view under the form, not in a dialog; only the
        // password field is cleared.
        assertEquals(login.getString(R.string.login_failedmsg), text(login, R.id.textViewLoginMsg));
        assertEquals("", text(login, R.id.editText_pass));
        assertEquals("demo", text(login, R.id.editText_id));
        assertTrue(remember(login).isChecked());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void phoneIdOfAnotherPhoneAsksAndYesLogsInAgainWithTheUpdate() {
        bindDemoToAnotherPhone();
        LoginActivity login = JobSupport.openLogin().get();
        // The account is bound to the phone of bindDemoToAnotherPhone, so this login is answered
        // with the phone-id question.
        press(login, "demo", "demo1234");
        AlertDialog dialog = JobSupport.latestDialog();
        assertEquals(login.getString(R.string.dialogmsg_uuid), message(dialog));
        // Answering no closes the question and starts no screen, leaving the user on the login
        // form.
        click(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(login).getNextStartedActivity());

        // A second attempt asks the same question again.
        press(login, "demo", "demo1234");
        dialog = JobSupport.latestDialog();
        assertTrue(dialog.isShowing());
        // Answering yes sends the login again on a new worker, hence the second wait on
        // loginThread.
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertTrue(JobSupport.waitFor(() -> LoginActivity.loginThread == null));
        // Only this retry carries phoneIdUpdate "1", and it then opens MainActivity.
        assertEquals("1", backend.lastRequest("loginfirst").get("phoneIdUpdate"));
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void lockedAccountDownBackendAndNoNetworkShowTheirDialogs() {
        rememberId("blocked");
        LoginActivity login = JobSupport.openLogin().get();
        // A locked account also forgets the remembered ID: the stored key is removed, the ID field
        // emptied and the box unchecked.
        press(login, "blocked", "block1234");
        assertEquals(login.getString(R.string.dialogmsg_accountlock), message(JobSupport.latestDialog()));
        assertFalse(prefs().contains(context.getString(R.string.prefs_memorizeid)));
        assertEquals("", text(login, R.id.editText_id));
        assertFalse(remember(login).isChecked());
        click(JobSupport.latestDialog(), DialogInterface.BUTTON_POSITIVE);

        // From here on every press is followed by closing its dialog, so the next latestDialog
        // call sees the new one.
        JobSupport.failEndpoint(backend, "ecuinfo"); // the login is taken, the car's status fails
        press(login, "demo", "demo1234");
        // The login request succeeds, but a failed second request still ends in the server-busy
        // dialog and opens no screen.
        assertEquals(login.getString(R.string.dialogmsg_serverbusy), message(JobSupport.latestDialog()));
        assertNull(shadowOf(login).getNextStartedActivity());
        click(JobSupport.latestDialog(), DialogInterface.BUTTON_POSITIVE);

        // With the backend gone, the connection itself fails, which shows the same server-busy
        // dialog as the failed endpoint above.
        backend.stop();
        backend = null;
        press(login, "demo", "demo1234");
        assertEquals(login.getString(R.string.dialogmsg_serverbusy), message(JobSupport.latestDialog()));
        click(JobSupport.latestDialog(), DialogInterface.BUTTON_POSITIVE);

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is reported as Wi-Fi in the DISCONNECTED state.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        press(login, "demo", "demo1234");
        // With no network, the communication-error dialog is shown instead of the server-busy one,
        // and no screen is opened.
        assertEquals(login.getString(R.string.dialogmsg_comneterr), message(JobSupport.latestDialog()));
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void rememberedIdComesBackCheckedAndIsClearedWhenUnchecked() {
        LoginActivity login = JobSupport.openLogin().get();
        // Checked before the login, so a successful login stores the ID.
        remember(login).setChecked(true);
        press(login, "demo", "demo1234");
        String stored = prefs().getString(context.getString(R.string.prefs_memorizeid), null);
        // The stored value is not the plain ID but decrypts to it with the "US" argument.
        assertNotEquals("demo", stored);
        assertEquals("demo", SecureLocationUtil.decrypt(stored, context, "US"));

        login = JobSupport.openLogin().get();
        // On the next visit the ID is filled in, the box is checked and focus sits in the password
        // field, so only the password needs typing.
        assertEquals("demo", text(login, R.id.editText_id));
        assertTrue(remember(login).isChecked());
        assertTrue(login.findViewById(R.id.editText_pass).isFocused());

        remember(login).setChecked(false);
        EditText password = login.findViewById(R.id.editText_pass);
        password.setText("demo1234");
        // The keyboard's Go action on the password field starts the same login as the button,
        // which is why the same wait on loginThread follows.
        password.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertTrue(JobSupport.waitFor(() -> LoginActivity.loginThread == null));
        // A login with the box unchecked removes the stored ID, so the next visit starts with an
        // empty field and an unchecked box.
        assertFalse(prefs().contains(context.getString(R.string.prefs_memorizeid)));
        login = JobSupport.openLogin().get();
        assertEquals("", text(login, R.id.editText_id));
        assertFalse(remember(login).isChecked());
    }

    @Test
    public void typingShowsClearButtonsWhichEmptyTheirFields() {
        LoginActivity login = JobSupport.openLogin().get();
        // Each row holds a field, its clear button and its hint view; the loop checks both fields
        // in the same way.
        int[][] fields = { { R.id.editText_id, R.id.imageButtonClear1, R.id.textIdInfo },
                { R.id.editText_pass, R.id.imageButtonClear2, R.id.textPassInfo } };
        for (int[] f : fields) {
            View clear = login.findViewById(f[1]);
            View hint = login.findViewById(f[2]);
            // The clear button is hidden while the field is empty.
            assertEquals(View.INVISIBLE, clear.getVisibility());
            ((EditText) login.findViewById(f[0])).setText("demo");
            // Typing shows the clear button and hides the hint.
            assertEquals(View.VISIBLE, clear.getVisibility());
            assertEquals(View.INVISIBLE, hint.getVisibility());
            // Clearing empties the field, gives it focus, hides the button and shows the hint
            // again.
            clear.performClick();
            assertEquals("", text(login, f[0]));
            assertTrue(login.findViewById(f[0]).isFocused());
            assertEquals(View.INVISIBLE, clear.getVisibility());
            assertEquals(View.VISIBLE, hint.getVisibility());
        }
    }

    @Test
    public void forgotPasswordAsksThenOpensTheFaq() {
        LoginActivity login = JobSupport.openLogin().get();
        login.findViewById(R.id.buttonForgot).performClick();
        AlertDialog dialog = JobSupport.latestDialog();
        // Forgot-password first asks; only the positive button opens the FAQ URL in an ACTION_VIEW
        // intent.
        assertEquals(login.getString(R.string.dialogmsg_faq), message(dialog));
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        Intent browser = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(login.getString(R.string.url_faq_login), browser.getDataString());
    }

    @Test
    public void loginActionChoiceChangesTheButtonAndOpensTheChosenTab() {
        LoginActivity login = JobSupport.openLogin().get();
        TextView button = login.findViewById(R.id.buttonLoginAction);
        String[] actions = login.getResources().getStringArray(R.array.login_action_list);
        // The button's text is the login_action prefix followed by the chosen entry of
        // login_action_list, entry 0 by default.
        assertEquals(login.getString(R.string.login_action) + actions[0], button.getText().toString());
        button.performClick();
        AlertDialog dialog = JobSupport.latestDialog();
        assertEquals(login.getString(R.string.login_action_dlg_title), shadowOf(dialog).getTitle().toString());
        // Choosing entry 3 closes the list and puts that entry's text on the button.
        shadowOf(dialog).clickOnItem(3);
        assertFalse(dialog.isShowing());
        assertEquals(login.getString(R.string.login_action) + actions[3], button.getText().toString());

        // JobSupport.login returns the intent the login started, from which the main screen is
        // built.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, JobSupport.login(login, "demo", "demo1234"))
                .setup().get();
        // The saved choice selects the tab with the same index in Constants2.tags, here index 3,
        // which holds CarFinderCameraActivity, with the orientation left unspecified.
        assertEquals(Constants2.tags[3], main.getTabHost().getCurrentTabTag());
        assertEquals(CarFinderCameraActivity.class, main.getCurrentActivity().getClass());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, main.getRequestedOrientation());
    }

    @Test
    public void eulaOnFirstVisitOpensThePageAndStaysAwayOnceAccepted() {
        // Usage access is granted before the activity is built; the test then expects only the
        // EULA dialog.
        JobSupport.setUsageAccess(true);
        // Built directly with Robolectric on fresh preferences, so this is a first visit with no
        // accepted EULA.
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity login = controller.get();
        AlertDialog eula = JobSupport.latestDialog();
        assertTrue(eula.isShowing());
        // The EULA dialog shows a custom view whose root has the id layoutRoot.
        assertEquals(R.id.layoutRoot, shadowOf(eula).getView().getId());
        // The positive button opens the EULA page but does not accept it.
        click(eula, DialogInterface.BUTTON_POSITIVE);
        Intent page = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(login.getString(R.string.url_eula), page.getDataString());

        // After a pause and resume the EULA is still unaccepted, so the dialog is showing again.
        controller.pause().resume();
        eula = JobSupport.latestDialog();
        assertTrue(eula.isShowing());
        // The negative button closes the dialog and stores "1.0" under the key
        // preference_eula_name, in a preference file of the same name.
        click(eula, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(eula.isShowing());
        String name = login.getString(R.string.preference_eula_name);
        assertEquals("1.0", context.getSharedPreferences(name, Context.MODE_PRIVATE).getString(name, null));
        Robolectric.buildActivity(LoginActivity.class).setup();
        // A later visit opens no new dialog: the latest dialog is still the one just closed.
        assertSame(eula, JobSupport.latestDialog());

        // A stored "0.9" instead of "1.0" makes the next visit show a new EULA dialog.
        context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().putString(name, "0.9").commit();
        Robolectric.buildActivity(LoginActivity.class).setup();
        assertTrue(JobSupport.latestDialog().isShowing());
        assertNotSame(eula, JobSupport.latestDialog());
    }

    /** The package used last, as the device's usage statistics tell it (each call later than the one before). */
    private void foreground(String packageName) {
        // The entry covers the last minute, from now minus 60000 ms up to now.
        long now = System.currentTimeMillis();
        // Forces strictly rising times: if lastUsed is 1000 and now is also 1000, the next entry
        // gets 1001, so the package passed last is also the one used last.
        lastUsed = Math.max(now, lastUsed + 1);
        shadowOf(context.getSystemService(UsageStatsManager.class)).addUsageStats(UsageStatsManager.INTERVAL_DAILY,
                ShadowUsageStatsManager.UsageStatsBuilder.newBuilder().setPackageName(packageName)
                        .setFirstTimeStamp(now - 60000).setLastTimeStamp(now).setLastTimeUsed(lastUsed).build());
    }

    /** The user comes back to the login screen (onRestart, onStart, onResume). */
    private static void comeBack(ActivityController<LoginActivity> controller) {
        // The full stop and restart makes onRestart run; a pause and resume alone, as in other
        // tests, does not reach it.
        controller.pause().stop().restart().resume();
    }

    @Test
    public void laterStartAsksForUsageAccessOrReportsAForeignApp() {
        ActivityController<LoginActivity> controller = JobSupport.openLogin();
        LoginActivity login = controller.get();
        // Usage access is withdrawn before the return, so coming back asks for it.
        JobSupport.setUsageAccess(false);
        comeBack(controller);
        AlertDialog dialog = JobSupport.latestDialog();
        assertEquals(login.getString(R.string.dialogmsg_permission_needed), message(dialog));
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        // The positive button opens the system's usage-access settings.
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(login).getNextStartedActivity().getAction());

        JobSupport.setUsageAccess(true);
        // An installed package with a label, so the app can name it in its message.
        PackageInfo overlay = new PackageInfo();
        overlay.packageName = "com.example.overlay";
        overlay.applicationInfo = new ApplicationInfo();
        overlay.applicationInfo.packageName = overlay.packageName;
        overlay.applicationInfo.nonLocalizedLabel = "Overlay";
        shadowOf(context.getPackageManager()).installPackage(overlay);
        // Reported as the package used last, while this app is in front.
        foreground(overlay.packageName);
        comeBack(controller);
        // The check runs after the return; 2000 ms of main-looper time lets it fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        // The report goes to the backend from another thread, so the test waits for it rather than
        // idling.
        assertTrue(JobSupport.waitFor(() -> !backend.reports().isEmpty()));
        Map<String, String> report = backend.reports().get(0);
        // The report carries errorCode "130" and an errorMessage that ends with the foreign
        // package name.
        assertEquals("130", report.get("errorCode"));
        assertEquals("response time: null, com.example.overlay", report.get("errorMessage"));
        // 6800 ms more lets the overlap toast be shown three times, the last text formatted with
        // the app's name and the foreign app's label.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6800));
        assertEquals(3, ShadowToast.shownToastCount());
        assertEquals(String.format(login.getString(R.string.dialogmsg_overlap_error), "RES+", "Overlay"),
                ShadowToast.getTextOfLatestToast());

        JobSupport.setUsageAccess(false);
        comeBack(controller);
        // Refusing usage access with the negative button finishes the login screen.
        click(JobSupport.latestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(login.isFinishing());
    }

    @Test
    public void overlapCheckSparesThisAppSystemAppsGoogleAppsAndTheHomeKey() {
        ActivityController<LoginActivity> controller = JobSupport.openLogin();
        // This app, a system app and a Google app in turn are each the package used last; none of
        // them may be reported.
        for (String packageName : new String[] { context.getPackageName(), "com.android.settings",
                "com.google.android.youtube" }) {
            foreground(packageName);
            comeBack(controller);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        }
        foreground("com.example.overlay");
        comeBack(controller);
        // ACTION_CLOSE_SYSTEM_DIALOGS, which the system broadcasts when the home key is pressed,
        // right after the return spares even the foreign package.
        context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        // No toast and no report across all four returns.
        assertEquals(0, ShadowToast.shownToastCount());
        assertTrue(backend.reports().isEmpty());
    }

    @Test
    public void phoneIdUpdateGoesOnlyWithTheRetryAfterYes() {
        bindDemoToAnotherPhone();
        String flag = context.getString(R.string.prefs_phidup);
        // A phone-id update flag already stored as "1" before the first attempt.
        prefs().edit().putString(flag, "1").commit();
        ActivityController<LoginActivity> controller = JobSupport.openLogin();
        LoginActivity login = controller.get();
        press(login, "demo", "demo1234");
        // The first attempt still sends phoneIdUpdate "0": the stored flag does not go with it.
        assertEquals("0", backend.lastRequest("loginfirst").get("phoneIdUpdate"));
        AlertDialog dialog = JobSupport.latestDialog();
        assertEquals(login.getString(R.string.dialogmsg_uuid), message(dialog));

        // The question survives a pause and resume.
        controller.pause().resume();
        assertTrue(dialog.isShowing());
        // After yes here, the stored flag is removed, no progress dialog is the latest dialog and
        // no worker is running.
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertFalse(prefs().contains(flag));
        assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertNull(LoginActivity.loginThread);
    }

    @Test
    public void resultCodesMapToTheirDialogs() {
        LoginActivity login = JobSupport.openLogin().get();
        // Each row: the loginError flag, the result code and the string the user must see, either
        // as a dialog message or in the text view under the form.
        Object[][] table = { { false, "ZZZZ-99999", R.string.dialogmsg_comneterr },
                { false, "APA-0010", R.string.dialogmsg_uuid },
                { false, "APA-0027", R.string.dialogmsg_accountlock },
                { true, "APA-0010", R.string.dialogmsg_serverbusy }, // a failed request outranks any code
                { false, "APA-0099", R.string.login_failedmsg },
                { false, "", R.string.login_failedmsg } };
        for (Object[] row : table) {
            // The text view is emptied so that a stale message from the previous row cannot pass
            // the check.
            login.loginMsgView.setText("");
            login.active = true;
            // The fields are set directly and the handler is called synchronously; the Message is
            // empty, so the outcome comes from these fields alone.
            login.loginError = (Boolean) row[0];
            login.result = (String) row[1];
            new LoginResultHandler(login).handleMessage(Message.obtain());
            AlertDialog dialog = JobSupport.latestDialog();
            // No dialog, or only the one dismissed for an earlier row, means the result went to
            // the text view.
            boolean shown = dialog != null && dialog.isShowing();
            // The result code is the failure message, naming the row that failed.
            assertEquals((String) row[1], login.getString((Integer) row[2]),
                    shown ? message(dialog) : text(login, R.id.textViewLoginMsg));
            if (shown) {
                // Dismissed so that the next row sees a dialog as shown only if that row opened
                // it.
                dialog.dismiss();
            }
        }
        // an answer that comes after the user left the screen shows nothing
        login.active = false;
        // A locked-account code, which would show a dialog while active.
        login.result = "APA-0027";
        new LoginResultHandler(login).handleMessage(Message.obtain());
        // The latest dialog is still the one dismissed above, so nothing new was shown.
        assertFalse(JobSupport.latestDialog().isShowing());
    }
}
