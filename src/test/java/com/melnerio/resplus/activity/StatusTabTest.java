/*
 * Checks TabStatusActivity, tab 0 of MainActivity, after setUp logs in and waits for the tab's
 * first status task. Tests press refresh, switch tabs, drive the host through pause, stop, restart
 * and resume, and move the main looper's clock so countdowns and scheduled polls fire. Dialogs are
 * read from ShadowDialog's list of shown dialogs rather than by id, and preconditions are set by
 * posting forms straight to the backend or by editing shared preferences. tearDown pauses the host
 * so the tab stops polling, then waits for the AsyncTask pool to go idle before it stops the
 * backend.
 */
package com.melnerio.resplus.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.TextView;

import com.melnerio.resplus.JobSupport;
import com.melnerio.resplus.R;
import com.melnerio.resplus.api.Helper;
import com.melnerio.resplus.backend.VehicleBackend;
import com.melnerio.resplus.util.HttpPoster;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** The status tab's jobs after a real login, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StatusTabTest {
    private VehicleBackend backend;
    private ActivityController<MainActivity> host;
    private TabStatusActivity status;

    @Before
    public void setUp() throws Exception {
        backend = JobSupport.startBackend();
        // The login intent opens the host, whose current tab is the status tab.
        host = Robolectric.buildActivity(MainActivity.class,
                JobSupport.login(JobSupport.openLogin().get(), "demo", "demo1234")).setup();
        status = (TabStatusActivity) host.get().getCurrentActivity();
        // Opening the tab starts mainTask, and every test begins after it has ended.
        settle();
    }

    @After
    public void tearDown() {
        // nothing of a test may run on into the next: the tab's onPause stops its polls, running loads end
        if (!status.isFinishing()) {
            host.pause();
        }
        // The result is not checked, so teardown goes on even if tasks are still active when the
        // wait gives up.
        JobSupport.waitFor(() -> ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0);
        backend.stop();
    }

    private String text(int id) {
        return ((TextView) status.findViewById(id)).getText().toString();
    }

    private String str(int id) {
        return status.getString(id);
    }

    private SharedPreferences prefs() {
        return status.getSharedPreferences(str(R.string.preference_name), Context.MODE_PRIVATE);
    }

    private String authInfo() {
        return prefs().getString(str(R.string.prefs_authinfo), null);
    }

    /** Waits until the tab's status task has run to its end. */
    private void settle() {
        // mainTask is replaced by later loads, so each call waits for the newest one.
        assertTrue(JobSupport.waitFor(() -> status.mainTask.getStatus() == AsyncTask.Status.FINISHED));
    }

    private void showTab(int tab) {
        host.get().getTabHost().setCurrentTab(tab);
    }

    /** The user leaves the app (home) and comes back to it. */
    private void leaveAppAndReturn() {
        host.pause().stop().restart().resume();
    }

    /** The countdowns post once a second on the main looper: its clock is moved on. */
    private static void passSeconds(int seconds) {
        // idleFor moves the looper's clock forward and runs everything that falls due up to that
        // point; for example, 60 seconds takes one minute off the countdown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Text of the showing spinner (progress true) or of the showing message dialog, or null. */
    private static String shown(boolean progress) {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // The list is walked from the end, so the most recently shown matching dialog wins.
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            Dialog d = dialogs.get(i);
            if (d.isShowing() && (d instanceof ProgressDialog) == progress) {
                TextView web = d.findViewById(R.id.textMsg);
                // A ProgressDialog's text is read from its private mMessageView field; a message
                // dialog uses its custom textMsg view if present, otherwise android.R.id.message.
                TextView view = progress ? ReflectionHelpers.getField(d, "mMessageView")
                        : web != null ? web : (TextView) d.findViewById(android.R.id.message);
                return view.getText().toString();
            }
        }
        return null;
    }

    /** Presses a button of the showing message dialog (null: just closes it). */
    private static void press(Integer button) {
        // Acts on every showing message dialog, not only the newest, then runs what the clicks
        // posted.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && !(d instanceof ProgressDialog)) {
                if (button == null) {
                    d.dismiss();
                } else {
                    ((AlertDialog) d).getButton(button).performClick();
                }
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Posts a form straight to the backend stand-in, for a test's precondition. */
    private static String post(String endpoint, String... fields) {
        List<NameValuePair> form = new ArrayList<>();
        // Fields alternate name and value, so an odd count throws at fields[i + 1].
        for (int i = 0; i < fields.length; i += 2) {
            form.add(new BasicNameValuePair(fields[i], fields[i + 1]));
        }
        return HttpPoster.postForm("http://127.0.0.1:18080/resplus/" + endpoint, form, 5000);
    }

    /** Sends a command to the backend and polls it (the second poll applies it); returns its tracking ID. */
    private String commandAtBackend(String endpoint, int polls) {
        String id = Helper.generateId();
        post(endpoint, "authInfo", authInfo(), "pin", Helper.hashSha256(authInfo(), "1234"), "trackingId", id);
        for (int i = 0; i < polls; i++) {
            post("command", "authInfo", authInfo(), "trackingId", id);
        }
        return id;
    }

    private String minutesLeft(int minutes) {
        // For example, 10 gives "10 " followed by the remaining-time string.
        return minutes + " " + str(R.string.status_remainright_one);
    }

    /** Opens another tab, dates the car's last report (the values are the login's), and comes back. */
    private void reopenTab(long carReported) {
        // Leaving for tab 4 and coming back makes the tab load again, this time with the changed
        // report time; settle waits for that load.
        showTab(4);
        prefs().edit().putLong(str(R.string.prefs_ecuInfoGetDate), carReported).commit();
        showTab(0);
        settle();
    }

    @Test
    public void openingTheTabShowsNicknameTemperatureAndWhatTheCarReportedInTheLastThreeMinutes() {
        assertEquals("My Car", text(R.id.textViewHomeTitle));
        assertEquals("70 °F", text(R.id.textViewOut)); // 21.5 °C = 70.7 °F, cut to whole degrees
        // engine, doors and location show what the car reported in the last 3 minutes: nothing since login
        assertEquals("-", text(R.id.textViewEngine));
        assertEquals("-", text(R.id.textViewDoor));
        assertEquals("-", text(R.id.textViewLocation));
        PreferenceManager.getDefaultSharedPreferences(status).edit()
                .putString(str(R.string.set_temp), str(R.string.setting_temp_valuec)).commit();
        long now = System.currentTimeMillis();
        // 170000 ms ago is within the 180000 ms of three minutes, so the values show; 181000 ms is
        // past it, so they show "-".
        reopenTab(now - 170000);
        assertEquals(str(R.string.status_off), text(R.id.textViewEngine));
        assertEquals(str(R.string.lock_locked), text(R.id.textViewDoor));
        assertEquals("CHIYODA, TOKYO", text(R.id.textViewLocation));
        assertEquals("21 °C", text(R.id.textViewOut));
        reopenTab(now - 181000);
        assertEquals("-", text(R.id.textViewEngine));
        assertEquals("-", text(R.id.textViewDoor));
        assertEquals("-", text(R.id.textViewLocation));
    }

    @Test
    public void refreshShowsProgressThenTheCarsValuesAndTheRunTimeCountsDown() {
        commandAtBackend("enginestart", 2); // precondition: the engine runs
        status.findViewById(R.id.buttonRefresh).performClick();
        // The spinner appears at once, before the backend answers.
        assertEquals(str(R.string.progress_msg), shown(true));
        assertTrue(JobSupport.waitFor(() -> str(R.string.status_on).equals(text(R.id.textViewEngine))));
        Map<String, String> refresh = backend.lastRequest("resupdate");
        assertEquals(authInfo(), refresh.get("authInfo"));
        // The poll uses the tracking id that the refresh request sent.
        assertEquals(refresh.get("trackingId"), backend.lastRequest("command").get("trackingId"));
        assertNull(shown(true));
        assertNull(shown(false));
        assertEquals(str(R.string.lock_locked), text(R.id.textViewDoor));
        assertEquals("CHIYODA, TOKYO", text(R.id.textViewLocation));
        assertEquals("70 °F", text(R.id.textViewOut));
        // The run shows ten minutes left, and one minute of looper time takes it to nine.
        assertEquals(minutesLeft(10), text(R.id.textRemainTime));
        passSeconds(60);
        assertEquals(minutesLeft(9), text(R.id.textRemainTime));
    }

    @Test
    public void refreshErrorsShowTheirDialogsAndAnExpiredLoginLogsOutToTheLoginScreen() {
        ConnectivityManager cm = (ConnectivityManager) status.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        status.findViewById(R.id.buttonRefresh).performClick();
        // With no network the error dialog shows and no spinner is opened.
        assertTrue(JobSupport.waitFor(() -> str(R.string.dialogmsg_comneterr).equals(shown(false))));
        assertNull(shown(true));
        press(AlertDialog.BUTTON_POSITIVE);
        shadowOf(cm).setActiveNetworkInfo(network);

        post("logout", "authInfo", authInfo()); // the backend ended this login
        Map<String, String> ended = backend.lastRequest("logout");
        status.findViewById(R.id.buttonRefresh).performClick();
        // The refresh carries the session the backend already ended, which gives the expired-login
        // dialog.
        assertTrue(JobSupport.waitFor(() -> str(R.string.dialogmsg_authexpired).equals(shown(false))));
        press(AlertDialog.BUTTON_POSITIVE);
        // the tab finishes (on a device its finish finishes the tab host)
        assertTrue(JobSupport.waitFor(() -> status.isFinishing()));
        // Confirming sends another logout, recorded as a new map.
        assertNotSame(ended, backend.lastRequest("logout"));
        // The login screen's intent is read from the application's shadow.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void requestsTheServerFailsShowItBusyAndNothingIsPolled() {
        JobSupport.failEndpoint(backend, "carinfo");
        leaveAppAndReturn(); // the car info load on return fails, retried once
        assertTrue(JobSupport.waitFor(() -> str(R.string.dialogmsg_serverbusy).equals(shown(false))));
        assertNull(shown(true));
        press(AlertDialog.BUTTON_POSITIVE);

        // A failed refresh request shows busy, and no poll follows.
        JobSupport.failEndpoint(backend, "resupdate");
        status.findViewById(R.id.buttonRefresh).performClick();
        assertTrue(JobSupport.waitFor(() -> str(R.string.dialogmsg_serverbusy).equals(shown(false))));
        assertNull(shown(true));
        assertNull(backend.lastRequest("command"));
    }

    @Test
    public void pollResultsMapToDialogsAndTheReloadFollows() {
        Object[][] cases = { { null, R.string.dialogmsg_serverbusy }, { "APA-0009", R.string.dialogmsg_usernotfound_home },
                { "APA-0011", R.string.dialogmsg_phoneid_err }, { "APA-0002", R.string.dialogmsg_authexpired },
                { "9999", R.string.dialogmsg_serverbusy }, { "APA-0028", R.string.dialogmsg_pinng },
                { "CMA-0035", R.string.dialogmsg_cmdsocketerror }, { "CMA-0001", R.string.dialogmsg_othercommand_ref } };
        for (Object[] c : cases) {
            // The task is not executed: statusResult is set by hand and the poll handler runs on
            // it directly, so each code maps to a dialog without any network work.
            CarStatusTask task = new CarStatusTask(status, 8, true, null, status.signalInfo);
            task.statusResult = (String) c[0];
            task.pollResultHandler.handleMessage(new Message());
            assertEquals((String) c[0], str((Integer) c[1]), shown(false));
            press(null);
            // Some results start a follow-up task, which is waited out so it does not overlap the
            // next case.
            if (task.chainedTask != null) {
                assertTrue(JobSupport.waitFor(() -> task.chainedTask.getStatus() == AsyncTask.Status.FINISHED));
            }
        }
        // an auto refresh (13) ends quietly; a done refresh ("1") reloads with the car's report
        CarStatusTask quiet = new CarStatusTask(status, 13, true, null, status.signalInfo);
        quiet.statusResult = "APA-0009";
        quiet.pollResultHandler.handleMessage(new Message());
        assertNull(shown(false));
        assertTrue(JobSupport.waitFor(() -> quiet.chainedTask.getStatus() == AsyncTask.Status.FINISHED));
        CarStatusTask done = new CarStatusTask(status, 8, true, null, status.signalInfo);
        // "1" shows no dialog and reloads the car's report, engine off.
        done.statusResult = "1";
        done.pollResultHandler.handleMessage(new Message());
        assertTrue(JobSupport.waitFor(() -> str(R.string.status_off).equals(text(R.id.textViewEngine))));
        assertNull(shown(false));
    }

    @Test
    public void leavingTheTabWhileARefreshIsPolledResumesItsTrackingIdOnReturn() {
        status.findViewById(R.id.buttonRefresh).performClick();
        // accepted: its first poll is due in 5 s
        assertTrue(JobSupport.waitFor(() -> status.mainTask.pollTimer != null));
        String trackingId = backend.lastRequest("resupdate").get("trackingId");
        showTab(4);
        // Leaving the tab saves the pending tracking id in the preferences and closes the spinner.
        assertEquals(trackingId, prefs().getString(str(R.string.prefs_trackingId), null));
        assertNull(shown(true));
        showTab(0);
        // Coming back reopens the spinner and polls the saved id; the saved id is removed once the
        // poll ends.
        assertEquals(str(R.string.progress_msg), shown(true));
        assertTrue(JobSupport.waitFor(() -> str(R.string.status_off).equals(text(R.id.textViewEngine))));
        assertEquals(trackingId, backend.lastRequest("command").get("trackingId"));
        assertFalse(prefs().contains(str(R.string.prefs_trackingId)));
        assertNull(shown(true));
    }

    /** Saves a pending command as the tabs do when left while it is polled. */
    private void savePending(String trackingId, int command) {
        // Three keys form one pending entry: the tracking id, a retry count of 0 and the command
        // number that selects the progress text.
        prefs().edit().putString(str(R.string.prefs_trackingId), trackingId).putInt(str(R.string.prefs_retryCount), 0)
                .putInt(str(R.string.prefs_command), command).commit();
    }

    @Test
    public void aCommandLeftPendingByAnotherTabIsFinishedHereByItsSavedNumber() {
        showTab(4);
        // an engine start accepted, not yet polled, saved as TabStartActivity.onPause saves it (0: start)
        String trackingId = commandAtBackend("enginestart", 0);
        savePending(trackingId, 0);
        showTab(0);
        // The saved number 0 selects the engine-start progress text.
        assertEquals(str(R.string.progress_msg_engine), shown(true));
        assertTrue(JobSupport.waitFor(() -> str(R.string.status_on).equals(text(R.id.textViewEngine))));
        assertEquals(trackingId, backend.lastRequest("command").get("trackingId"));
        assertNull(shown(true));
        assertEquals(minutesLeft(10), text(R.id.textRemainTime));
        passSeconds(60);
        assertEquals(minutesLeft(9), text(R.id.textRemainTime));

        // 1 engine stop, 2 lock, 3 unlock, 4 status refresh; the backend knows none of these ids (9999)
        int[] messages = { R.string.progress_msg_enginestop, R.string.progress_msg_lock, R.string.progress_msg_unlock,
                R.string.progress_msg };
        for (int saved = 1; saved <= 4; saved++) {
            showTab(4);
            // These ids are unknown to the backend, so each poll ends in busy and the dialog is
            // closed before the next round.
            savePending("3unknown" + saved, saved);
            showTab(0);
            assertEquals(str(messages[saved - 1]), shown(true));
            assertTrue(JobSupport.waitFor(() -> str(R.string.dialogmsg_serverbusy).equals(shown(false))));
            assertNull(shown(true));
            press(AlertDialog.BUTTON_POSITIVE);
        }
    }

    @Test
    public void anEngineStartSentFromThisTabTakesTheAirConditioningSetting() {
        // onResume builds this poller only in a state the tabs never leave; it is built here as onResume does
        PreferenceManager.getDefaultSharedPreferences(status).edit()
                .putString(str(R.string.set_ac), str(R.string.setting_ac_value2)).commit();
        status.secondaryTask = new StatusPoller(status, 1, false, status.signalInfo);
        status.secondaryTask.execute();
        // The wait ends once the request is recorded and the spinner is closed.
        assertTrue(JobSupport.waitFor(() -> backend.lastRequest("enginestart") != null && shown(true) == null));
        assertEquals(str(R.string.setting_ac_value2), backend.lastRequest("enginestart").get("acsetting"));
    }

    @Test
    public void backKeyAsksAndYesLogsOutAndClosesTheApp() {
        String session = authInfo();
        host.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(str(R.string.dialogmsg_backkey), shown(false));
        // No keeps the tab open and closes the dialog.
        press(AlertDialog.BUTTON_NEGATIVE);
        assertNull(shown(false));
        assertFalse(status.isFinishing());
        host.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Yes logs out with the session read earlier, and no next screen is started.
        press(AlertDialog.BUTTON_POSITIVE);
        // the tab finishes (on a device its finish finishes the tab host)
        assertTrue(JobSupport.waitFor(() -> status.isFinishing()));
        assertEquals(session, backend.lastRequest("logout").get("authInfo"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void theIconShowsTheInfoWhoseButtonOpensTheTerms() {
        // The icon shows dialogmsg_city, whose positive button opens the terms address.
        status.findViewById(R.id.i_icon).performClick();
        assertEquals(str(R.string.dialogmsg_city), shown(false));
        press(AlertDialog.BUTTON_POSITIVE);
        Intent terms = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, terms.getAction());
        assertEquals(str(R.string.url_terms), terms.getDataString());
    }

    @Test
    public void anEngineReportedRunningIsRefreshedWhenItsRunTimeEndsAndOldValuesAreCleared() {
        commandAtBackend("enginestart", 2);
        // back in the app: the server's data (engine running) is loaded, as none was loaded in the last hour
        leaveAppAndReturn();
        assertEquals(str(R.string.progress_msg), shown(true));
        assertTrue(JobSupport.waitFor(() -> backend.lastRequest("carinfo") != null && shown(true) == null));
        Map<String, String> loaded = backend.lastRequest("carinfo");
        assertEquals("-", text(R.id.textViewEngine)); // not the car's own report
        // A second return within the hour loads nothing: the carinfo map is the same object and no
        // refresh was sent.
        leaveAppAndReturn();
        settle();
        assertSame(loaded, backend.lastRequest("carinfo"));
        assertNull(backend.lastRequest("resupdate"));
        // the looper's clock outruns the backend's: the backend is brought to the run's end, engine off
        commandAtBackend("enginestop", 2);
        // Ten minutes of looper time end the run's countdown, which sends a refresh that finds the
        // engine off.
        passSeconds(600);
        assertTrue(JobSupport.waitFor(() -> backend.lastRequest("resupdate") != null));
        assertTrue(JobSupport.waitFor(() -> str(R.string.status_off).equals(text(R.id.textViewEngine))));
        assertEquals(str(R.string.lock_locked), text(R.id.textViewDoor));
        // 181 seconds later the report is older than three minutes, so engine, doors and location
        // go back to "-".
        passSeconds(181);
        assertEquals("-", text(R.id.textViewEngine));
        assertEquals("-", text(R.id.textViewDoor));
        assertEquals("-", text(R.id.textViewLocation));
    }
}
