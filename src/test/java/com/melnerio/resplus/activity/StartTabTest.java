/*
 * Checks TabStartActivity, the engine start/stop tab hosted by MainActivity, after a login made
 * through the login screen against a VehicleBackend that setUp starts and tearDown stops.
 * openStartTab has to run first, because it sets host and start, and every helper reads them.
 * Touches, the typed passcode and dialog clicks drive the tab; idle() runs the work they post on
 * the main looper, and JobSupport.waitFor covers results that arrive from background work. Results
 * are checked through drawable resource ids, dialogs looked up by id, the requests the backend
 * recorded, and the switch to the status tab. State shared across the run includes the
 * PrimaryInfoStore singleton, shared preferences and the static VehicleRequests.factorialCode,
 * which the last test resets.
 */
package com.melnerio.resplus.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnerio.resplus.JobSupport;
import com.melnerio.resplus.R;
import com.melnerio.resplus.api.Helper;
import com.melnerio.resplus.api.VehicleRequests;
import com.melnerio.resplus.backend.VehicleBackend;
import com.melnerio.resplus.util.PrimaryInfoStore;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The engine start/stop tab, after a real login against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StartTabTest {

    private VehicleBackend backend;
    /**
     * The controller is kept, not only the activity, so that tests can drive pause, stop, restart,
     * resume and window focus on the host.
     */
    private ActivityController<MainActivity> host;
    /**
     * The activity of tab 1, taken from the host; it stays null until openStartTab runs.
     */
    private TabStartActivity start;

    @Before
    public void setUp() throws Exception {
        backend = JobSupport.startBackend();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /** Logs in (as loginToTabs does, keeping the host's controller) and opens tab 1. */
    private void openStartTab(String user, String password) {
        // The intent that login returns opens the tabs, so the host starts with whatever that
        // login produced.
        Intent tabs = JobSupport.login(JobSupport.openLogin().get(), user, password);
        host = Robolectric.buildActivity(MainActivity.class, tabs).setup();
        // Tab 1 must be the current tab, or the cast below fails.
        host.get().getTabHost().setCurrentTab(1);
        start = (TabStartActivity) host.get().getCurrentActivity();
    }

    /**
     * The host's window gets the focus, as on the device when the screen returns; it reaches the tab, whose
     * onWindowFocusChanged reloads the car info after a pause. Waits until that reload is over.
     */
    private void focus() {
        host.windowFocusChanged(true);
        // If remote is already off before focus, this wait ends at once and does not wait for the
        // reload.
        assertTrue(JobSupport.waitFor(() -> !start.appBean.isRemoteEnabled()));
    }

    /** A finger on the button: down, then up. Returns the image shown while it is down. */
    private static int press(ImageView button) {
        // Both events share the down time t, and the up event comes 80 ms later at the same point
        // (5, 5) inside the button.
        long t = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // The image is read between down and up, which is the only time the pressed drawable is
        // visible.
        int pressed = image(button);
        button.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, 5, 5, 0));
        // Runs what the up event posted, such as the click, so the caller sees its effects.
        idle();
        return pressed;
    }

    /** Start button, then the passcode typed in. */
    private void startWith(String pin) {
        press(start.startButton);
        // No confirm button is pressed: the tests rely on the typed text alone to send the
        // command.
        start.passcodeEditText.setText(pin);
    }

    /** A dialog button pressed; the dialog hands the click on through the main looper. */
    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    private static int image(ImageView view) {
        // Returns the resource id the drawable was loaded from, which the tests compare with
        // R.drawable ids.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    private AlertDialog dialog(int id) {
        // Returns the dialog the activity created for showDialog(id), or null if it was never
        // shown; the cast assumes an AlertDialog.
        return (AlertDialog) shadowOf(start).getDialogById(id);
    }

    /** Waits for dialog id and returns the text it shows (its message, or the text of its web/dial view). */
    private String shown(int id) {
        // dialog(id) is called on every check because the dialog may be created only after
        // background work ends.
        assertTrue("dialog " + id, JobSupport.waitFor(() -> dialog(id) != null && dialog(id).isShowing()));
        AlertDialog d = dialog(id);
        CharSequence message = shadowOf(d).getMessage();
        // A null message means the dialog shows a custom view, whose R.id.textMsg holds the text;
        // if that view is missing too, the cast or the getText call fails.
        return message != null ? message.toString() : ((TextView) d.findViewById(R.id.textMsg)).getText().toString();
    }

    private String authInfo() {
        // This is the session key the login stored; it is null if no login has run.
        return start.getSharedPreferences(start.getString(R.string.preference_name), Context.MODE_PRIVATE)
                .getString(start.getString(R.string.prefs_authinfo), null);
    }

    private static String sha256Hex(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
            // The byte is masked to 0..255 so each one prints as two lowercase hex digits; for
            // example, byte -1 gives "ff".
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    /** The app has switched to the status tab, which shows the engine with the given state. */
    private void statusTabShowsEngine(int state) {
        // Tab 0 is the status tab; the app switches to it by itself once the command has finished.
        assertTrue(JobSupport.waitFor(() -> host.get().getTabHost().getCurrentTab() == 0));
        TextView engine = (TextView) host.get().getCurrentActivity().findViewById(R.id.textViewEngine);
        // The view is found once, and its text is polled until it equals the string resource given
        // as state.
        assertTrue(JobSupport.waitFor(() -> start.getString(state).equals(engine.getText().toString())));
    }

    private boolean spinnerShowing() {
        // The spinner is shown under dialog id 102 (see answer below).
        return dialog(102) != null && dialog(102).isShowing();
    }

    private static void idle() {
        // Runs every task due now on the main looper; delayed tasks stay queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void openingTheTabDrawsTheButtonsFromTheStoredState() {
        openStartTab("demo", "demo1234");
        assertNull(backend.lastRequest("carinfo"));   // drawn from what the login stored
        assertEquals("My Car", ((TextView) start.findViewById(R.id.textViewEngineTitle)).getText().toString());
        // Child 0 is the page with the buttons, and child 1 is the passcode page.
        assertEquals(0, start.viewFlipper.getDisplayedChild());
        assertEquals(View.VISIBLE, start.startButton.getVisibility());
        assertTrue(start.startButton.isEnabled());
        assertEquals(R.drawable.btn_start_big_jp_h, image(start.startButton));
        assertEquals(View.INVISIBLE, start.stopButton.getVisibility());
        assertEquals(View.INVISIBLE, start.engineMsgView.getVisibility());
    }

    @Test
    public void startWithThePasscodeRunsTheEngineAndShowsTheStatusTab() throws Exception {
        openStartTab("demo", "demo1234");
        // the A/C choice as the settings tab stores it
        PreferenceManager.getDefaultSharedPreferences(start).edit()
                .putString(start.getString(R.string.set_ac), start.getString(R.string.setting_ac_value2)).commit();
        // The reload that focus starts is waited out here, so it does not overlap the command that
        // follows.
        focus();

        // press returns the image shown while the finger is down; once it lifts, the normal image
        // is back.
        assertEquals(R.drawable.btn_start_big_pu_jp_h, press(start.startButton));
        assertEquals(R.drawable.btn_start_big_jp_h, image(start.startButton));
        assertEquals(1, start.viewFlipper.getDisplayedChild());
        assertEquals(start.getString(R.string.passcode_msg_engine), start.passcodeMsgView.getText().toString());

        // Typing the passcode takes the flipper back to the buttons and shows spinner 102 at once.
        start.passcodeEditText.setText("1234");
        assertEquals(0, start.viewFlipper.getDisplayedChild());
        assertTrue(spinnerShowing());
        AlertDialog spinner = dialog(102);
        assertTrue(JobSupport.waitFor(() -> backend.lastRequest("enginestart") != null));
        Map<String, String> sent = backend.lastRequest("enginestart");
        // The sent pin is the SHA-256 hex of the passcode followed by authInfo, in that order.
        assertEquals(sha256Hex("1234" + authInfo()), sent.get("pin"));
        // The A/C setting stored in the default preferences before focus is what the request
        // carries.
        assertEquals(start.getString(R.string.setting_ac_value2), sent.get("acsetting"));
        assertEquals(authInfo(), sent.get("authInfo"));
        // lat "0" and distCheck "1" are the exact values the start request is expected to carry.
        assertEquals("0", sent.get("lat"));
        assertEquals("1", sent.get("distCheck"));

        // The status tab shows the engine as on only after the poll confirms the command, and by
        // then the spinner is closed.
        statusTabShowsEngine(R.string.status_on);
        assertFalse(spinner.isShowing());
        // the finished command is not polled again when the tab comes back
        host.get().getTabHost().setCurrentTab(1);
        assertFalse(spinnerShowing());
        assertEquals(View.VISIBLE, start.stopButton.getVisibility());
    }

    @Test
    public void stopWhileRunningTurnsTheEngineOff() {
        openStartTab("demo", "demo1234");
        // the engine was started earlier (this session, at the backend)
        Context context = start.getApplicationContext();
        String trackingId = Helper.generateId();
        // The engine is started straight at the backend; startEngine returns null when the request
        // is accepted, and it uses the same tracking id that is polled below.
        assertNull(VehicleRequests.startEngine(context, Helper.hashSha256(authInfo(), "1234"), authInfo(), 0, 0, "1", 1,
                trackingId));
        // The first poll's answer is ignored; the second one answers "1", the finished command.
        VehicleRequests.sendCommand(context, authInfo(), trackingId);
        assertEquals("1", VehicleRequests.sendCommand(context, authInfo(), trackingId));
        // The reload that focus starts brings in the running engine, so the stop button replaces
        // the start button.
        focus();
        assertEquals(View.INVISIBLE, start.startButton.getVisibility());
        assertEquals(View.VISIBLE, start.stopButton.getVisibility());

        assertEquals(R.drawable.btn_stop_pu_jp_h, press(start.stopButton));
        assertEquals(R.drawable.btn_stop_jp_h, image(start.stopButton));
        // A stop needs no passcode: the spinner shows right after the press.
        assertTrue(spinnerShowing());
        assertTrue(JobSupport.waitFor(() -> backend.lastRequest("enginestop") != null));
        assertEquals(authInfo(), backend.lastRequest("enginestop").get("authInfo"));
        statusTabShowsEngine(R.string.status_off);
        host.get().getTabHost().setCurrentTab(1);
        assertEquals(View.VISIBLE, start.startButton.getVisibility());
        assertEquals(View.INVISIBLE, start.stopButton.getVisibility());
    }

    @Test
    public void wrongPasscodeAndNoNetworkShowTheirDialogs() {
        openStartTab("demo", "demo1234");
        startWith("0000");
        AlertDialog spinner = dialog(102);
        // A wrong passcode closes the spinner and shows dialog 42.
        assertEquals(start.getString(R.string.dialogmsg_pinng), shown(42));
        assertFalse(spinner.isShowing());
        // The keep-screen-on flag is off on the host's window once the command has ended.
        assertEquals(0, host.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        click(dialog(42), DialogInterface.BUTTON_POSITIVE);

        ConnectivityManager cm = (ConnectivityManager) start.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // A null active network means no connection; the saved network is put back further down.
        shadowOf(cm).setActiveNetworkInfo(null);
        Map<String, String> sent = backend.lastRequest("enginestart");
        startWith("1234");
        assertEquals(start.getString(R.string.dialogmsg_comneterr), shown(22));
        // assertSame passes only if the backend recorded no newer enginestart map, so no request
        // was sent.
        assertSame(sent, backend.lastRequest("enginestart"));   // nothing went out
        click(dialog(22), DialogInterface.BUTTON_POSITIVE);

        // a request the server fails was never taken: server busy at once, and nothing is polled
        shadowOf(cm).setActiveNetworkInfo(network);
        // failEndpoint makes the backend fail enginestart, which gives busy dialog 23 with no poll
        // and no spinner.
        JobSupport.failEndpoint(backend, "enginestart");
        startWith("1234");
        assertEquals(start.getString(R.string.dialogmsg_serverbusy), shown(23));
        assertNull(backend.lastRequest("command"));
        assertFalse(spinnerShowing());
    }

    @Test
    public void expiredLoginEndsAtTheLoginScreen() {
        openStartTab("demo", "demo1234");
        String auth = authInfo();
        VehicleRequests.logout(start, auth);    // the session ended at the backend
        Map<String, String> ended = backend.lastRequest("logout");
        // The start request carries the ended session, which gives dialog 12.
        startWith("1234");
        assertEquals(start.getString(R.string.dialogmsg_authexpired), shown(12));
        click(dialog(12), DialogInterface.BUTTON_POSITIVE);
        assertTrue(JobSupport.waitFor(() -> start.isFinishing()));
        // A different map object with the same authInfo shows that confirming the dialog sent a
        // second logout for the old session.
        assertNotSame(ended, backend.lastRequest("logout"));
        assertEquals(auth, backend.lastRequest("logout").get("authInfo"));
        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void withoutStartAuthorityTheButtonsAreOffAndTheServerRefuses() {
        // The viewer account lacks start authority, so both buttons show their disabled images and
        // the message explains why.
        openStartTab("viewer", "view1234");
        assertFalse(start.startButton.isEnabled());
        assertEquals(R.drawable.btn_start_big_td_jp_h, image(start.startButton));
        assertEquals(R.drawable.btn_stop_td_jp_h, image(start.stopButton));
        assertEquals(View.VISIBLE, start.engineMsgView.getVisibility());
        assertEquals(start.getString(R.string.engine_msg_noauth), start.engineMsgView.getText().toString());
        assertEquals(start.getString(R.string.noauth_msg_line2), start.engineMsgView2.getText().toString());
        // A press on the disabled button leaves the flipper on page 0.
        press(start.startButton);
        assertEquals(0, start.viewFlipper.getDisplayedChild());

        // the server refuses too, were it asked on flags stored before the owner took the authority away
        start.passcode = Helper.hashSha256(authInfo(), "1234");
        // The command is called directly, past the disabled button; engineOn false takes the start
        // path (dialog 17), and engineOn true takes the stop path (dialog 29).
        start.startEngineCommand();
        assertEquals(start.getString(R.string.dialogmsg_noauth_start), shown(17));
        start.engineOn = true;
        start.startEngineCommand();
        assertEquals(start.getString(R.string.dialogmsg_noauth_stop), shown(29));
    }

    @Test
    public void forgotPasscodeOffersTheFaqPage() {
        openStartTab("demo", "demo1234");
        press(start.startButton);
        // This button is on the passcode page that the press above opened.
        start.findViewById(R.id.buttonPassForgot).performClick();
        assertEquals(start.getString(R.string.dialogmsg_faq), shown(16));
        click(dialog(16), DialogInterface.BUTTON_POSITIVE);
        // Confirming dialog 16 starts an ACTION_VIEW intent for the FAQ address.
        Intent faq = shadowOf(start).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, faq.getAction());
        assertEquals(start.getString(R.string.url_faq_login), faq.getDataString());
        // back from the FAQ page: the buttons again, not the passcode page
        host.pause().resume();
        assertEquals(0, start.viewFlipper.getDisplayedChild());
    }

    @Test
    public void pollResumesAfterLeavingAndReturning() {
        openStartTab("demo", "demo1234");
        focus();
        startWith("1234");
        // Both fields are set once the command is accepted and its first poll is scheduled.
        assertTrue(JobSupport.waitFor(() -> start.trackingId != null && start.pollTimer != null));
        host.pause().stop();     // the user leaves before the first poll
        // Stopping hides the spinner and sends no poll.
        assertFalse(spinnerShowing());
        assertNull(backend.lastRequest("command"));
        // On return the poll for the saved tracking id goes on: the spinner shows again and the
        // engine ends up on.
        host.restart().resume();
        assertTrue(spinnerShowing());
        statusTabShowsEngine(R.string.status_on);
        assertTrue(backend.lastRequest("command") != null);
    }

    @Test
    public void backKeyLogsOutAndClosesTheApp() {
        openStartTab("demo", "demo1234");
        String auth = authInfo();
        // on the device the host's window hands the key to the tab's window, which holds the focus
        start.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Dialog 0 asks before going back.
        assertEquals(start.getString(R.string.dialogmsg_backkey), shown(0));
        click(dialog(0), DialogInterface.BUTTON_POSITIVE);
        // the tab finishes, and with it its host
        assertTrue(JobSupport.waitFor(() -> start.isFinishing() && host.get().isFinishing()));
        assertEquals(auth, backend.lastRequest("logout").get("authInfo"));
        // No next screen: the app closes instead of going to login.
        assertNull(shadowOf(start).getNextStartedActivity());
    }

    /**
     * Writes the three engine values into the PrimaryInfoStore singleton, which refreshEngineState
     * reads; updateValues must return true.
     */
    private void store(String engineState, String canStopEngine, String ignState) {
        HashMap<String, String> values = new HashMap<>();
        values.put(start.getString(R.string.key_engineState), engineState);
        values.put(start.getString(R.string.key_canStopEngine), canStopEngine);
        values.put(start.getString(R.string.key_ignState), ignState);
        assertTrue(PrimaryInfoStore.getInstance().updateValues(values));
    }

    /**
     * commit writes synchronously, so the next refreshEngineState already sees the new flags.
     */
    private void flags(boolean funcStart, boolean funcStop, boolean authStart) {
        start.getSharedPreferences(start.getString(R.string.preference_name), Context.MODE_PRIVATE).edit()
                .putBoolean(start.getString(R.string.prefs_hasFuncStart), funcStart)
                .putBoolean(start.getString(R.string.prefs_hasFuncStop), funcStop)
                .putBoolean(start.getString(R.string.prefs_hasAuthStart), authStart).commit();
    }

    @Test
    public void buttonsFollowTheEngineStateAndTheFunctionFlags() {
        openStartTab("demo", "demo1234");
        // engineState, canStopEngine, ignState: only 3 with 1 and 2 is a remote run that can be stopped
        String[][] states = {{"0", "0", "0"}, {"2", "0", "0"}, {"3", "1", "2"}, {"3", "0", "2"}, {"3", "1", "0"}};
        for (String[] state : states) {
            store(state[0], state[1], state[2]);
            // Redraws from the stored values without a request; engineOn and both buttons follow
            // them.
            start.refreshEngineState(false);
            // For example, {"3","0","2"} is not stoppable because canStopEngine is "0", so the
            // start button stays.
            boolean stoppable = state[0].equals("3") && state[1].equals("1") && state[2].equals("2");
            assertEquals(stoppable, start.engineOn);
            assertEquals(stoppable ? View.INVISIBLE : View.VISIBLE, start.startButton.getVisibility());
            assertEquals(stoppable ? View.VISIBLE : View.INVISIBLE, start.stopButton.getVisibility());
        }
        store("3", "1", "2");
        flags(true, false, true);       // the car cannot stop its engine remotely
        start.refreshEngineState(false);
        assertFalse(start.stopButton.isEnabled());
        assertEquals(R.drawable.btn_stop_td_jp_h, image(start.stopButton));
        assertTrue(start.startButton.isEnabled());

        store("1", "0", "0");
        flags(false, true, true);       // nor start it
        start.refreshEngineState(false);
        assertFalse(start.startButton.isEnabled());
        assertEquals(R.drawable.btn_start_big_td_jp_h, image(start.startButton));
        // A missing function disables the button but, unlike missing authority, shows no engine
        // message.
        assertEquals(View.INVISIBLE, start.engineMsgView.getVisibility());

        // An engineState that is not a number gives busy dialog 23.
        store("x", "0", "0");
        start.refreshEngineState(false);
        assertEquals(start.getString(R.string.dialogmsg_serverbusy), shown(23));
    }

    /** With the spinner up, a command's answer (commandSucceeded false, resultCode) or poll result arrives. */
    private void answer(Handler handler, boolean stop, String code, int dialogId) {
        start.showDialog(102);
        start.engineOn = stop;
        start.commandSucceeded = false;
        start.resultCode = code;
        start.commandResultCd = code;
        handler.handleMessage(Message.obtain());
        assertTrue(code + (stop ? " stop" : " start"), JobSupport.waitFor(() -> dialog(dialogId) != null
                && dialog(dialogId).isShowing() && !start.appBean.isRemoteEnabled()));
        dialog(dialogId).dismiss();
    }

    @Test
    public void answersAndPollResultsMapToTheirDialogs() {
        openStartTab("demo", "demo1234");
        // code, dialog after a start, dialog after a stop (0: the same)
        Object[][] answers = {{"APA-0012", 45, 46}, {"APA-0015", 50, 51}, {"APP-0007", 11, 0}, {"APA-0024", 11, 0},
            {"APA-0011", 13, 0}, {"APA-0029", 12, 0}, {"APA-0003", 17, 0}, {"APA-0005", 29, 0}, {"ZZZZ-99999", 22, 0},
            {"APA-0028", 42, 0}, {"APA-0099", 24, 32}, {"APA-0020", 24, 56}, {"APA-0016", 24, 55}, {"APA-0031", 24, 86}};
        // These codes go to the tab's timerHandler, the poll side; a null code gives busy dialog
        // 23.
        Object[][] results = {{"9999", 99, 0}, {"APA-0028", 42, 0}, {"APA-0009", 11, 0}, {"APA-0011", 13, 0},
            {"APA-0002", 12, 0}, {"CMA-0035", 81, 82}, {"CMA-0040", 62, 0}, {"CMA-0041", 63, 0}, {"CMA-0042", 64, 0},
            {"CMA-0044", 65, 0}, {"CMA-0051", 70, 0}, {"CMR-0002", 71, 72}, {"CMR-0001", 24, 32},
            {null, 23, 0}};
        Handler command = new CommandResultHandler(start);
        for (Object[][] table : new Object[][][] {answers, results}) {
            for (Object[] row : table) {
                // The tables are compared by identity, so rows of answers go to
                // CommandResultHandler and rows of results go to timerHandler.
                Handler handler = table == answers ? command : start.timerHandler;
                answer(handler, false, (String) row[0], (Integer) row[1]);
                if ((Integer) row[2] != 0) {
                    answer(handler, true, (String) row[0], (Integer) row[2]);
                }
            }
        }
        // Two cases checked only after a stop.
        answer(start.timerHandler, true, "CMA-0016", 60);
        answer(start.timerHandler, true, "CMR-0003", 32);
        // after a start, CMR-0003 comes with the factorial code that names the cause
        String[] factorial = {"22", "26", "27", "28", "29", "3F", "2D", "11"};
        int[] factorialDialogs = {75, 76, 77, 78, 79, 80, 85, 24};
        for (int i = 0; i < factorial.length; i++) {
            // The static factorialCode is read when a start ends in CMR-0003; each value pairs
            // with the dialog at the same index.
            VehicleRequests.factorialCode = factorial[i];
            answer(start.timerHandler, false, "CMR-0003", factorialDialogs[i]);
        }
        // Reset so the last value does not carry on into other tests that share the static field.
        VehicleRequests.factorialCode = "";
    }
}
