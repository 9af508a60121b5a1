/*
 * Logs in as demo through LoginActivity before each test, opens MainActivity on tab 4 and drives
 * the TabSettingPreference held there. Rows are tapped through the list view, so a tap takes the
 * same path as a touch, and list choices are made in the dialog the row opens. Results are read
 * from preference summaries, shared preferences, started intents, dialogs and the other tabs of
 * the same host. Logout is confirmed by posting the saved authInfo straight to the backend, and
 * the host's controller is kept so that tests can pause, resume and move window focus as the
 * device does.
 */
package com.melnerio.resplus.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.melnerio.resplus.JobSupport;
import com.melnerio.resplus.R;
import com.melnerio.resplus.api.Helper;
import com.melnerio.resplus.backend.VehicleBackend;
import com.melnerio.resplus.util.PrimaryInfoStore;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The settings tab after a real login as demo, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTabTest {
    private VehicleBackend backend;
    /**
     * Kept from openTabAfterLogin so that tests can drive the host's lifecycle and window focus.
     */
    private ActivityController<MainActivity> host;
    private MainActivity main;
    private TabSettingPreference tab;
    /**
     * The session token stored by the login, used afterwards to ask the backend whether the
     * session still exists.
     */
    private String authInfo;

    @Before
    public void openTab() throws Exception {
        backend = JobSupport.startBackend();
        openTabAfterLogin();
    }

    /** JobSupport.loginToTabs(), keeping the host's controller so that a test can pause it as the device does. */
    private void openTabAfterLogin() {
        host = Robolectric.buildActivity(MainActivity.class,
                JobSupport.login(JobSupport.openLogin().get(), "demo", "demo1234")).setup();
        main = host.get();
        // Tab 4 holds the settings screen.
        main.getTabHost().setCurrentTab(4);
        tab = (TabSettingPreference) main.getCurrentActivity();
        // The result of waitFor is not asserted here; a later findPreference or click fails
        // instead if the list never binds.
        JobSupport.waitFor(() -> tab.getListView().getAdapter() != null); // PreferenceActivity binds its list later
        // Read from the app's named preference file, the file the login wrote it to.
        authInfo = tab.getSharedPreferences(tab.getString(R.string.preference_name), Context.MODE_PRIVATE)
                .getString(tab.getString(R.string.prefs_authinfo), null);
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    private Preference pref(int keyId) {
        return tab.findPreference(tab.getString(keyId));
    }

    /** Taps the preference's row: the list view hands the tap to PreferenceScreen.onItemClick. */
    private void click(int keyId) {
        // The adapter's rows are searched by identity for the preference object, since the row
        // position is what performItemClick needs.
        ListAdapter rows = tab.getListView().getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getItem(i) == pref(keyId)) {
                // A null view is passed and the position doubles as the row id.
                tab.getListView().performItemClick(null, i, i);
            }
        }
    }

    /** Taps a list preference, then the entry at index in the list dialog it opens; returns the summary. */
    private String choose(int keyId, int index) {
        click(keyId);
        // The condition is already true, so the call is made only for what waitFor does before it
        // checks.
        JobSupport.waitFor(() -> true);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
        JobSupport.waitFor(() -> true);
        return pref(keyId).getSummary().toString();
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        JobSupport.waitFor(() -> true);
    }

    /** Posts authInfo to an endpoint of the backend, as the app does, and returns the answer. */
    private static String post(String endpoint, String authInfo) throws Exception {
        // setDoOutput makes the connection send the body written below as a POST.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:18080/resplus/" + endpoint).openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            // A form body with authInfo as its only field; the token is written as is, without URL
            // encoding.
            out.write(("authInfo=" + authInfo).getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            // The whole answer is read and returned as text.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The logout reached the backend: the session's authInfo is unknown there now. */
    private void assertLoggedOut() throws Exception {
        // A carinfo answer naming code APA-0002 is what this helper takes as the session being
        // unknown.
        assertTrue(post("carinfo", authInfo).contains("<code>APA-0002</code>"));
    }

    /** The tab finished (on a device that finishes the tab host, its parent); returns the screen it opened. */
    private Intent finishedOpening() {
        // Waits because the tab finishes only after its logout answer; the started intent may be
        // null, as after the back key.
        assertTrue(JobSupport.waitFor(tab::isFinishing));
        return shadowOf(tab).getNextStartedActivity();
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void listChoicesShowInTheirSummariesAndAreStoredForTheTabs() {
        // Before any choice the summaries show the defaults; choosing entry 1 in each list changes
        // the summary at once.
        assertEquals("A/C at engine start: On", pref(R.string.set_ac).getSummary());
        assertEquals("Fahrenheit (°F)", pref(R.string.set_temp).getSummary());
        assertEquals("Miles", pref(R.string.set_dist).getSummary());
        assertEquals("A/C at engine start: Off", choose(R.string.set_ac, 1));
        assertEquals("Celsius (°C)", choose(R.string.set_temp, 1));
        assertEquals("Kilometres", choose(R.string.set_dist, 1));
        // what TabStartActivity.sendEngineCommand reads and sends as the A/C setting of an engine start
        assertEquals(tab.getString(R.string.setting_ac_value2), PreferenceManager.getDefaultSharedPreferences(tab)
                .getString(tab.getString(R.string.set_ac), tab.getString(R.string.setting_ac_value1)));
    }

    @Test
    public void celsiusIsShownOnTheStatusTab() {
        choose(R.string.set_temp, 1);
        // Switching to tab 0 after choosing Celsius, the outside temperature must appear as "21
        // °C".
        main.getTabHost().setCurrentTab(0);
        TextView outside = main.getCurrentActivity().findViewById(R.id.textViewOut);
        assertTrue(JobSupport.waitFor(() -> "21 °C".equals(outside.getText().toString())));
    }

    @Test
    public void kilometresAreShownInTheFinder() {
        choose(R.string.set_dist, 1);
        Location phone = new Location(LocationManager.GPS_PROVIDER); // about 2 km north of the car
        phone.setLatitude(35.699236);
        phone.setLongitude(139.767125);
        LocationManager locations = (LocationManager) tab.getSystemService(Context.LOCATION_SERVICE);
        // The phone's last known GPS location, which the finder uses to work out the distance to
        // the car.
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, phone);
        main.getTabHost().setCurrentTab(3);
        TextView status = main.getCurrentActivity().findViewById(R.id.cfd_car_text_status);
        // With kilometres chosen, the finder's status must show a distance with one decimal in km,
        // for example "Distance: 2.0 km".
        assertTrue(JobSupport.waitFor(() -> status.getText().toString().matches("(?s).*Distance: \\d\\.\\d km.*")));
    }

    @Test
    public void pagesMailPhoneAndVersion() throws Exception {
        // Each pair is a preference key and the URL resource its row must open in an ACTION_VIEW
        // intent.
        int[][] pages = { { R.string.set_manual, R.string.url_manual }, { R.string.set_faq, R.string.url_faq_login },
                { R.string.set_privacy, R.string.url_privacy }, { R.string.set_eula, R.string.url_eula } };
        for (int[] page : pages) {
            click(page[0]);
            Intent opened = shadowOf(tab).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertEquals(tab.getString(page[1]), opened.getDataString());
        }
        click(R.string.set_mail);
        Intent mail = shadowOf(tab).getNextStartedActivity();
        // The mail row opens an ACTION_SENDTO intent with a mailto address.
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:support@example.com", mail.getDataString());

        click(R.string.set_phone);
        AlertDialog dialog = JobSupport.latestDialog();
        assertEquals(tab.getString(R.string.dialogmsg_phone), message(dialog));
        // The phone row asks first; the negative button starts nothing.
        press(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(tab).getNextStartedActivity());
        click(R.string.set_phone);
        press(JobSupport.latestDialog(), DialogInterface.BUTTON_POSITIVE);
        Intent call = shadowOf(tab).getNextStartedActivity();
        // The positive button places the call directly with ACTION_CALL.
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+1-202-555-0100", call.getDataString());

        // The version row's summary is the installed package's versionName.
        assertEquals(tab.getPackageManager().getPackageInfo(tab.getPackageName(), 0).versionName,
                pref(R.string.set_version).getSummary());
    }

    @Test
    public void logoutEndsTheSessionAndOpensTheLoginScreen() throws Exception {
        click(R.string.set_logout);
        Dialog progress = ShadowDialog.getLatestDialog();
        // Logout shows a progress dialog while its request runs, then finishes the tab, opens the
        // login screen and closes the dialog.
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        assertEquals(LoginActivity.class.getName(), finishedOpening().getComponent().getClassName());
        assertFalse(progress.isShowing());
        assertLoggedOut();
    }

    @Test
    public void comingBackAfterAPauseReloadsTheCarInfo() {
        // The cached values are cleared so that the nickname can only come back through a reload.
        Helper.clearCachedValues(tab.getApplicationContext());
        PrimaryInfoStore store = PrimaryInfoStore.getInstance();
        // the app goes to the background and comes back: pause, resume, then the window regains focus
        // (the host's focus change reaches the tab through its view hierarchy)
        host.pause().resume().windowFocusChanged(true);
        // The return after a pause reloads the car info under a progress dialog.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        assertTrue(JobSupport.waitFor(() -> !progress.isShowing()));
        assertEquals("My Car", store.getValue(tab.getString(R.string.key_resEcuNickName)));
        // After the reload the nickname is back in PrimaryInfoStore and the latest dialog is still
        // the progress dialog, so no error dialog was shown.
        assertEquals(progress, JobSupport.latestDialog()); // and no error dialog

        // focus coming back without a pause (e.g. after a dialog) reloads nothing
        host.windowFocusChanged(false).windowFocusChanged(true);
        // Losing and regaining focus without a pause opens no new dialog.
        assertEquals(progress, ShadowDialog.getLatestDialog());
    }

    @Test
    public void expiredLoginOnComingBackAsksToLogInAgain() throws Exception {
        // Logging out through the backend directly leaves the app holding an authInfo that the
        // backend no longer knows.
        post("logout", authInfo); // the backend forgets the session meanwhile
        host.pause().resume().windowFocusChanged(true);
        // Waits past the progress dialog of the reload for the dialog that follows it.
        assertTrue(JobSupport.waitFor(() -> JobSupport.latestDialog() != null
                && !(JobSupport.latestDialog() instanceof ProgressDialog)));
        AlertDialog dialog = JobSupport.latestDialog();
        assertEquals(tab.getString(R.string.dialogmsg_authexpired), message(dialog));
        // The positive button on the expired-login dialog finishes the tab and opens the login
        // screen.
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(LoginActivity.class.getName(), finishedOpening().getComponent().getClassName());
    }

    @Test
    public void backKeyAsksThenLogsOutAndCloses() throws Exception {
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The back key is dispatched to the host, which hands it on to the settings tab.
        main.dispatchKeyEvent(back);
        AlertDialog dialog = JobSupport.latestDialog();
        assertEquals(tab.getString(R.string.dialogmsg_backkey), message(dialog));
        // The negative button keeps the session and the tab.
        press(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(dialog.isShowing());
        assertFalse(tab.isFinishing());

        main.dispatchKeyEvent(back);
        press(JobSupport.latestDialog(), DialogInterface.BUTTON_POSITIVE);
        // The positive button logs out and finishes without opening any screen, so the started
        // intent is null.
        assertNull(finishedOpening());
        assertLoggedOut();
    }

    @Test
    public void choicesAreKeptForTheNextSession() {
        choose(R.string.set_ac, 1);
        choose(R.string.set_temp, 1);
        choose(R.string.set_dist, 1);
        // The host is destroyed and a new login opens a fresh host; the choices must come back
        // from the stored preferences, not from the old activities.
        host.pause().stop().destroy();
        openTabAfterLogin();
        assertEquals("A/C at engine start: Off", pref(R.string.set_ac).getSummary());
        assertEquals("Celsius (°C)", pref(R.string.set_temp).getSummary());
        assertEquals("Kilometres", pref(R.string.set_dist).getSummary());
    }
}
