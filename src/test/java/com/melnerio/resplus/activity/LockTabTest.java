/*
 * Drives the door lock tab of MainActivity under Robolectric against a locally started
 * VehicleBackend. Each test logs in through JobSupport and switches to the third tab. It then
 * touches the lock and unlock buttons or types a passcode, and checks images, managed dialogs by
 * id, shared preferences and the requests the backend recorded. The backend is started before each
 * test and stopped after it, and restartBackend swaps in a new one partway through a test. The
 * last tests call the tab's error handlers directly, so that each result code is tied to its
 * dialog without sending a real command.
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
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnerio.resplus.JobSupport;
import com.melnerio.resplus.R;
import com.melnerio.resplus.backend.VehicleBackend;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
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

/** The door lock tab after a real login, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LockTabTest {

    /**
     * Reassigned by restartBackend, so the server that stopBackend stops is always the current
     * one.
     */
    private VehicleBackend backend;
    /**
     * Kept so tests can drive the lifecycle (pause, stop, restart, resume) and window focus of the
     * hosting activity.
     */
    private ActivityController<MainActivity> host;
    private MainActivity main;
    private TabLockActivity lock;

    @Before
    public void startBackend() throws Exception {
        // A fresh server for every test; stopBackend stops it afterwards.
        backend = JobSupport.startBackend();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /** Restarts the backend from its data file with some account lines changed (it forgets every session). */
    private void restartBackend(String lines) throws Exception {
        // The old server is stopped first because the new one starts on the same DEFAULT_PORT.
        backend.stop();
        Path file = Files.createTempFile("accounts", ".properties");
        // The default data is read in full and the extra lines are written after it.
        // restartBackend("") therefore keeps the accounts but still yields a new server.
        String data = new String(Files.readAllBytes(Paths.get(VehicleBackend.DEFAULT_DATA_FILE)), StandardCharsets.UTF_8);
        Files.write(file, (data + "\n" + lines + "\n").getBytes(StandardCharsets.UTF_8));
        backend = VehicleBackend.start(file.toString(), VehicleBackend.DEFAULT_PORT);
    }

    /** Real login, then the lock tab (tab 3) with its window focused as on a device, which reloads the car info. */
    private TabLockActivity openLockTab(String id, String password) {
        LoginActivity login = JobSupport.openLogin().get();
        // JobSupport.login produces what MainActivity is built from, and setup() takes the
        // activity through create, start and resume.
        host = Robolectric.buildActivity(MainActivity.class, JobSupport.login(login, id, password)).setup();
        main = host.get();
        // Index 2 is the third tab, the lock tab.
        main.getTabHost().setCurrentTab(2);
        lock = (TabLockActivity) main.getCurrentActivity();
        // Window focus is not dispatched by itself here; on a device the newly shown tab gets it.
        host.windowFocusChanged(true);
        // Passes only once the backend has seen a carinfo request and appBean no longer reports
        // remote as enabled, so the reload has finished before the test touches anything.
        assertTrue(JobSupport.waitFor(() -> backend.lastRequest("carinfo") != null && !lock.appBean.isRemoteEnabled()));
        return lock;
    }

    private static void idle() {
        // Runs every main-looper task that is due, so posted UI changes and handler messages land
        // before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, at x 10 and y 10 inside the view, with no meta
        // state.
        MotionEvent event = MotionEvent.obtain(now, now, action, 10, 10, 0);
        view.dispatchTouchEvent(event);
        // dispatchTouchEvent has returned by this point, so the pooled event can go back.
        event.recycle();
        idle();
    }

    private static void tap(View view) {
        // A tap is a down followed by an up, with the looper idled after each so the pressed image
        // and the click both take effect.
        touch(view, MotionEvent.ACTION_DOWN);
        touch(view, MotionEvent.ACTION_UP);
    }

    private void typePasscode(String digits) {
        for (char digit : digits.toCharArray()) {
            // Appending one character at a time lets any listener on the field see lengths 1, 2, 3
            // and 4 in turn, as with typing; the tests expect the fourth digit to send the
            // command.
            lock.passcodeInput.append(String.valueOf(digit));
        }
        idle();
    }

    private static int image(ImageView view) {
        // The resource id the drawable was created from, compared with R.drawable constants to
        // tell which button image is shown.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /** A managed dialog is closed once dismissed or removed (removeDialog dismisses on a device; Robolectric only forgets it). */
    private boolean showing(int id) {
        // getDialogById returns null for an id never shown or already removed, so both count as
        // not showing.
        Dialog dialog = shadowOf(lock).getDialogById(id);
        return dialog != null && dialog.isShowing();
    }

    private String message(int id) {
        Dialog dialog = shadowOf(lock).getDialogById(id);
        // Dialogs with a custom layout hold their text in textMsg; the others are read as
        // AlertDialog messages, and the cast fails for a dialog that is neither.
        TextView custom = dialog.findViewById(R.id.textMsg);
        return custom != null ? custom.getText().toString() : shadowOf((AlertDialog) dialog).getMessage().toString();
    }

    /** Presses the dialog's positive button (OK or Yes). */
    private void pressOk(int id) {
        ((AlertDialog) shadowOf(lock).getDialogById(id)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private String text(int id) {
        return lock.getString(id);
    }

    private String authInfo() {
        // The session string saved by the login; the lock, unlock and logout requests are checked
        // against it.
        return lock.getSharedPreferences(text(R.string.preference_name), Context.MODE_PRIVATE)
                .getString(text(R.string.prefs_authinfo), null);
    }

    private void assertButtonsUsable() {
        // Dialog 103 is the progress spinner shown while a command runs; usable buttons mean it
        // has gone.
        assertFalse(showing(103));
        assertEquals(View.VISIBLE, lock.lockButton.getVisibility());
        assertTrue(lock.lockButton.isEnabled());
        assertTrue(lock.unlockButton.isEnabled());
    }

    /** Waits until the result switched to the status tab and returns the door state it shows. */
    private String statusTabDoorsAfterResult() {
        // A finished command switches the host to tab 0, the status tab.
        assertTrue(JobSupport.waitFor(() -> main.getTabHost().getCurrentTab() == 0));
        assertFalse(showing(103));
        assertFalse(showing(104));
        TextView doors = main.getCurrentActivity().findViewById(R.id.textViewDoor);
        // The result of this wait is ignored: whatever the door text is when it ends is returned,
        // and the caller's assertEquals catches a timeout.
        JobSupport.waitFor(() -> !"-".equals(doors.getText().toString()) && doors.getText().length() > 0);
        return doors.getText().toString();
    }

    /**
     * The active NetworkInfo saved when the network is switched off and put back when it is
     * switched on. Switching off twice in a row would save null.
     */
    private NetworkInfo network;

    private void setNetwork(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (!connected) {
            network = cm.getActiveNetworkInfo();
        }
        shadowOf(cm).setActiveNetworkInfo(connected ? network : null);
    }

    // --- jobs ---

    @Test
    public void openingTheTabDrawsTheButtonsAndAStoredResult() {
        // Built by hand instead of with openLockTab so the stored result can be written before the
        // tab is first shown.
        LoginActivity login = JobSupport.openLogin().get();
        host = Robolectric.buildActivity(MainActivity.class, JobSupport.login(login, "demo", "demo1234")).setup();
        main = host.get();
        // an unlock result stored a minute ago is still within its three minutes
        main.getSharedPreferences(main.getString(R.string.preference_name), Context.MODE_PRIVATE).edit()
                .putLong(main.getString(R.string.prefs_doorDispDate), System.currentTimeMillis() - 60000)
                .putInt(main.getString(R.string.prefs_doorMode), 1).commit();
        // The tab reads the preferences written above when it is shown.
        main.getTabHost().setCurrentTab(2);
        lock = (TabLockActivity) main.getCurrentActivity();

        assertEquals("My Car", ((TextView) lock.findViewById(R.id.textViewLockTitle)).getText().toString());
        assertEquals(0, lock.flipper.getDisplayedChild());
        assertButtonsUsable();
        assertEquals(View.VISIBLE, lock.unlockButton.getVisibility());
        assertEquals(R.drawable.btn_lock_big_jp_h, image(lock.lockButton));
        assertEquals(R.drawable.btn_unlock_jp_h, image(lock.unlockButton));
        assertEquals(View.INVISIBLE, lock.lockStatusText.getVisibility());
        assertEquals(text(R.string.statusmsg_unlocksuccess), lock.statusMessage.getText().toString());
        assertEquals(View.VISIBLE, lock.statusMessage.getVisibility());
        assertEquals(View.VISIBLE, lock.unlockedImage.getVisibility());
        assertEquals(View.INVISIBLE, lock.lockedImage.getVisibility());
        // The three-minute display runs for 180 s and one minute has passed, so about 120 s
        // remain, a little less after the time the test itself takes.
        assertTrue(lock.remainingSeconds > 110 && lock.remainingSeconds <= 120);
    }

    @Test
    public void lockShowsLockedWithItsCountdownAndTheStatusTabShowsTheDoorsLocked() throws Exception {
        // The doors start unlocked here, so the lock command has a state to change.
        restartBackend("demo.doors=unlocked");
        openLockTab("demo", "demo1234");

        // While the finger is down the pressed image is shown; lifting it restores the normal
        // image and sends the command.
        touch(lock.lockButton, MotionEvent.ACTION_DOWN);
        assertEquals(R.drawable.btn_lock_big_pu_jp_h, image(lock.lockButton));
        touch(lock.lockButton, MotionEvent.ACTION_UP);
        assertEquals(R.drawable.btn_lock_big_jp_h, image(lock.lockButton));
        assertTrue(showing(103));
        assertEquals(text(R.string.progress_msg_lock), shadowOf((ProgressDialog) shadowOf(lock).getDialogById(103)).getMessage());

        assertEquals(text(R.string.lock_locked), statusTabDoorsAfterResult());
        // The lock request carries the session saved at login.
        assertEquals(authInfo(), backend.lastRequest("lock").get("authInfo"));

        main.getTabHost().setCurrentTab(2);
        assertEquals(text(R.string.statusmsg_locksuccess), lock.statusMessage.getText().toString());
        assertEquals(View.VISIBLE, lock.statusMessage.getVisibility());
        assertEquals(View.VISIBLE, lock.lockedImage.getVisibility());
        assertEquals(View.INVISIBLE, lock.unlockedImage.getVisibility());
        // the result shows for three minutes
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(170));
        assertEquals(View.VISIBLE, lock.statusMessage.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals(View.INVISIBLE, lock.statusMessage.getVisibility());
        assertEquals(View.INVISIBLE, lock.lockedImage.getVisibility());
    }

    @Test
    public void unlockWithThePasscodeSendsItsHashAndShowsUnlocked() throws Exception {
        openLockTab("demo", "demo1234");

        touch(lock.unlockButton, MotionEvent.ACTION_DOWN);
        assertEquals(R.drawable.btn_unlock_pu_jp_h, image(lock.unlockButton));
        touch(lock.unlockButton, MotionEvent.ACTION_UP);
        // Child 1 of the flipper is the passcode page; the fourth digit turns back to child 0 and
        // clears the field.
        assertEquals(1, lock.flipper.getDisplayedChild());
        assertEquals(text(R.string.passcode_msg), lock.passcodeMessage.getText().toString());
        typePasscode("1234");
        assertEquals(0, lock.flipper.getDisplayedChild());
        assertEquals("", lock.passcodeInput.getText().toString());
        assertEquals(text(R.string.progress_msg_unlock), shadowOf((ProgressDialog) shadowOf(lock).getDialogById(103)).getMessage());

        assertEquals(text(R.string.lock_unlocked), statusTabDoorsAfterResult());
        StringBuilder hash = new StringBuilder();
        // Expected pin: SHA-256 over the passcode followed by the session string in UTF-8, as
        // lowercase hex. b & 0xff gives 0 to 255, so each byte is two digits, e.g. -1 becomes ff.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(("1234" + authInfo()).getBytes(StandardCharsets.UTF_8))) {
            hash.append(String.format("%02x", b & 0xff));
        }
        assertEquals(hash.toString(), backend.lastRequest("unlock").get("pin"));

        main.getTabHost().setCurrentTab(2);
        assertEquals(text(R.string.statusmsg_unlocksuccess), lock.statusMessage.getText().toString());
        assertEquals(View.VISIBLE, lock.unlockedImage.getVisibility());
        assertEquals(View.INVISIBLE, lock.lockedImage.getVisibility());
    }

    @Test
    public void refusedCommandsShowTheirDialogsAndLeaveTheButtonsUsable() {
        openLockTab("demo", "demo1234");

        // The wrong passcode 0000 is sent and the server's refusal shows dialog 42.
        tap(lock.unlockButton);
        typePasscode("0000");
        assertTrue(JobSupport.waitFor(() -> showing(42)));
        assertEquals(text(R.string.dialogmsg_pinng), message(42));
        assertButtonsUsable();
        pressOk(42);

        // With no active network the lock tap ends in dialog 22 and the buttons stay usable.
        setNetwork(false);
        tap(lock.lockButton);
        assertTrue(JobSupport.waitFor(() -> showing(22)));
        assertEquals(text(R.string.dialogmsg_comneterr), message(22));
        assertButtonsUsable();
        pressOk(22);

        // a request the server fails was never taken: server busy at once, and nothing is polled
        setNetwork(true);
        // The failed lock request leads at once to dialog 23, and no command poll is ever sent.
        JobSupport.failEndpoint(backend, "lock");
        tap(lock.lockButton);
        assertTrue(JobSupport.waitFor(() -> showing(23)));
        assertEquals(text(R.string.dialogmsg_serverbusy), message(23));
        assertNull(backend.lastRequest("command"));
        assertButtonsUsable();
    }

    @Test
    public void withoutAuthorityTheButtonsAreGreyedAndTheServerRefusesWith30And31() {
        // The viewer account has neither authority, so both buttons come up disabled with their
        // greyed images.
        openLockTab("viewer", "view1234");
        assertFalse(lock.lockButton.isEnabled());
        assertFalse(lock.unlockButton.isEnabled());
        assertEquals(R.drawable.btn_lock_big_td_jp_h, image(lock.lockButton));
        assertEquals(R.drawable.btn_unlock_td_jp_h, image(lock.unlockButton));
        assertEquals(text(R.string.lock_msg_noauthboth), lock.lockStatusText.getText().toString());
        assertEquals(text(R.string.noauth_msg_line2), lock.noAuthText.getText().toString());
        assertEquals(View.VISIBLE, lock.noAuthText.getVisibility());
        // A tap on the disabled button shows no spinner and sends no lock request.
        tap(lock.lockButton);
        assertFalse(showing(103));
        assertNull(backend.lastRequest("lock"));

        // The phone's flags can be older than the owner's withdrawal; then the server refuses.
        main.getSharedPreferences(text(R.string.preference_name), Context.MODE_PRIVATE).edit()
                .putBoolean(text(R.string.prefs_hasAuthLock), true).putBoolean(text(R.string.prefs_hasAuthUnlock), true).commit();
        // Leaving the tab and coming back makes it redraw from the authority flags just written.
        main.getTabHost().setCurrentTab(0);
        main.getTabHost().setCurrentTab(2);
        tap(lock.lockButton);
        assertTrue(JobSupport.waitFor(() -> showing(30)));
        assertEquals(text(R.string.dialogmsg_noauth_lock), message(30));
        pressOk(30);
        tap(lock.unlockButton);
        typePasscode("1234");
        assertTrue(JobSupport.waitFor(() -> showing(31)));
        assertEquals(text(R.string.dialogmsg_noauth_unlock), message(31));
        assertButtonsUsable();
    }

    @Test
    public void expiredLoginShows12AndOkLogsOutToTheLoginScreen() throws Exception {
        openLockTab("demo", "demo1234");
        String session = authInfo();
        // The new server knows no session from before, so the next lock request is refused and
        // dialog 12 appears.
        restartBackend("");

        tap(lock.lockButton);
        assertTrue(JobSupport.waitFor(() -> showing(12)));
        assertEquals(text(R.string.dialogmsg_authexpired), message(12));
        pressOk(12);
        assertTrue(JobSupport.waitFor(() -> main.isFinishing()));
        // OK on dialog 12 logs out with the old session, then finishes MainActivity and starts
        // LoginActivity.
        assertEquals(session, backend.lastRequest("logout").get("authInfo"));
        Intent next = shadowOf(lock).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }

    /** A poll that gets no answer in time, and a second command in the same visit. */
    @Test
    public void aPollWithoutAnswerEndsWith23AndASecondCommandInTheSameVisitWorks() {
        openLockTab("demo", "demo1234");
        tap(lock.lockButton);
        // A non-null timer means the command was accepted and polling for its result has begun.
        assertTrue(JobSupport.waitFor(() -> lock.timer != null));
        // the network goes away while the result is polled: the polls get no answer
        setNetwork(false);
        // If the first wait times out, a second one is tried, which doubles the time the poll has
        // to give up.
        assertTrue(JobSupport.waitFor(() -> showing(23)) || JobSupport.waitFor(() -> showing(23)));
        assertEquals(text(R.string.dialogmsg_serverbusy), message(23));
        assertTrue(JobSupport.waitFor(() -> !lock.appBean.isRemoteEnabled()));
        assertButtonsUsable();
        // A failed poll leaves the host on the lock tab instead of switching to status.
        assertEquals(2, main.getTabHost().getCurrentTab());
        pressOk(23);
        // Two dialogs are open; 23 is closed first, then 22.
        pressOk(22); // the car info reload after it found no network either

        setNetwork(true);
        tap(lock.unlockButton);
        typePasscode("1234");
        assertEquals(text(R.string.lock_unlocked), statusTabDoorsAfterResult());
    }

    @Test
    public void forgotPasscodeAsksAndOpensTheFaq() {
        openLockTab("demo", "demo1234");
        tap(lock.unlockButton);
        tap(lock.findViewById(R.id.buttonPassForgot));
        assertEquals(text(R.string.dialogmsg_faq), message(16));
        pressOk(16);
        Intent faq = shadowOf(lock).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, faq.getAction());
        assertEquals(text(R.string.url_faq_login), faq.getDataString());
    }

    @Test
    public void leavingDuringAPollAndComingBackResumesAndFinishesIt() {
        openLockTab("demo", "demo1234");
        tap(lock.unlockButton);
        typePasscode("1234");
        assertTrue(JobSupport.waitFor(() -> lock.timer != null));
        // The poll made after resuming must use this same trackingId, so the command is followed
        // up and not sent again.
        String trackingId = backend.lastRequest("unlock").get("trackingId");

        // Stopping hides the spinner, and resuming shows it again and carries on polling until the
        // result arrives.
        host.pause().stop();
        assertFalse(showing(103));
        host.restart().resume();
        assertTrue(showing(103));
        assertEquals(text(R.string.lock_unlocked), statusTabDoorsAfterResult());
        assertEquals(trackingId, backend.lastRequest("command").get("trackingId"));
    }

    @Test
    public void backKeyAsksAndYesLogsOutAndCloses() {
        openLockTab("demo", "demo1234");
        String session = authInfo();
        tap(lock.unlockButton);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The first back press only closes the passcode page (flipper child 0); the second one
        // asks with dialog 0.
        main.dispatchKeyEvent(back);
        idle();
        assertEquals(0, lock.flipper.getDisplayedChild());
        main.dispatchKeyEvent(back);
        idle();
        assertEquals(text(R.string.dialogmsg_backkey), message(0));
        pressOk(0);
        assertTrue(JobSupport.waitFor(() -> main.isFinishing()));
        assertEquals(session, backend.lastRequest("logout").get("authInfo"));
        // After Yes the app closes without opening the login screen.
        assertNull(shadowOf(lock).getNextStartedActivity());
    }

    // --- rules the jobs rest on ---

    @Test
    public void buttonsFollowTheFunctionAndAuthorityFlags() {
        openLockTab("demo", "demo1234");
        // For a case whose image column is 0, only hiding is checked. For the others, the disabled
        // button's greyed image and both text lines are checked.
        int[][] cases = {
            // flag switched off, its button (0 lock, 1 unlock), that button's image (0: hidden), message, second line
            { R.string.prefs_hasFuncLock, 0, 0, 0, 0 },
            { R.string.prefs_hasAuthLock, 0, R.drawable.btn_lock_big_td_jp_h, R.string.lock_msg_noauthlock, R.string.noauth_msg_line3 },
            { R.string.prefs_hasAuthUnlock, 1, R.drawable.btn_unlock_td_jp_h, R.string.lock_msg_noauthunlock, R.string.noauth_msg_line3 },
        };
        SharedPreferences prefs = lock.getSharedPreferences(text(R.string.preference_name), Context.MODE_PRIVATE);
        for (int[] c : cases) {
            // One flag at a time is turned off and the view redrawn; it is turned back on at the
            // end of the loop so each case starts from all flags true.
            prefs.edit().putBoolean(text(c[0]), false).commit();
            lock.updateLockState(false);
            ImageView button = c[1] == 0 ? lock.lockButton : lock.unlockButton;
            ImageView other = c[1] == 0 ? lock.unlockButton : lock.lockButton;
            if (c[2] == 0) {
                assertEquals(View.INVISIBLE, button.getVisibility());
                assertEquals(View.INVISIBLE, lock.lockStatusText.getVisibility());
            } else {
                assertFalse(button.isEnabled());
                assertEquals(c[2], image(button));
                assertEquals(text(c[3]), lock.lockStatusText.getText().toString());
                assertEquals(text(c[4]), lock.noAuthText.getText().toString());
            }
            // The other button must stay visible and enabled whichever flag is off.
            assertEquals(View.VISIBLE, other.getVisibility());
            assertTrue(other.isEnabled());
            prefs.edit().putBoolean(text(c[0]), true).commit();
        }
    }

    @Test
    public void commandCodesMapToTheirDialogs() {
        openLockTab("demo", "demo1234");
        // Dialog ids per code, for lock and for unlock. A ZZZZ-99999 row shows that an unlisted
        // code falls back to dialog 22.
        Object[][] refused = { // errorCode of the lock or unlock request, dialog when locking, when unlocking
            { "APA-0012", 47, 48 }, { "APA-0015", 52, 53 }, { "APP-0007", 11, 11 }, { "APA-0009", 11, 11 },
            { "APA-0024", 11, 11 }, { "APA-0030", 11, 11 }, { "APA-0011", 13, 13 }, { "APA-0002", 12, 12 },
            { "APA-0029", 12, 12 }, { "APA-0006", 30, 30 }, { "APA-0007", 31, 31 }, { "ZZZZ-99999", 22, 22 },
            { "APA-0028", 42, 42 }, { "CMR-0003", 33, 34 },
        };
        // Built around the open tab and fed an empty Message; the handler works only from the
        // fields set on lock.
        TabLockErrorHandler requestHandler = new TabLockErrorHandler(lock);
        for (Object[] row : refused) {
            // Runs both modes only when the dialogs differ. For example, APA-0012 runs mode 0
            // expecting 47 and mode 1 expecting 48, while APP-0007 runs only mode 0 expecting 11.
            for (int mode = 0; mode < (row[1].equals(row[2]) ? 1 : 2); mode++) {
                int dialog = (Integer) row[1 + mode];
                lock.mode = mode;
                lock.requestAccepted = false; // (true means accepted)
                lock.errorCode = (String) row[0];
                // The spinner is shown first so the test can see the handler take it down.
                lock.showDialog(103);
                requestHandler.handleMessage(Message.obtain());
                assertTrue(row[0] + " mode " + mode, showing(dialog));
                assertFalse(showing(103));
                // Removing the dialog lets the next row start with nothing showing.
                lock.removeDialog(dialog);
            }
        }

        Object[][] polled = { // eventState or code of the poll, dialog when locking, when unlocking, car info reloads
            { "APP-0007", 11, 11, false }, { "APA-0009", 11, 11, false }, { "APA-0030", 11, 11, false },
            { "APA-0011", 13, 13, false }, { "APA-0002", 12, 12, false }, { "9999", 99, 99, false },
            { "APA-0028", 42, 42, false }, { "CMA-0029", 83, 84, true }, { "CMA-0035", 83, 84, true },
            { "SYS-0002", 83, 84, true }, { "CMA-0046", 66, 66, true }, { "CMA-0047", 67, 67, true },
            { "CMA-0049", 68, 68, true }, { "CMA-0050", 69, 69, true }, { "CMR-0002", 73, 74, true },
            { "CMR-0003", 33, 34, true }, { null, 23, 23, true },
        };
        for (Object[] row : polled) {
            for (int mode = 0; mode < (row[1].equals(row[2]) ? 1 : 2); mode++) {
                int dialog = (Integer) row[1 + mode];
                // Compared by reference afterwards: a reload counts as happening when
                // lastRequest("carinfo") returns a different map than it did before the handler
                // ran.
                Map<String, String> lastLoad = backend.lastRequest("carinfo");
                lock.mode = mode;
                // A null result code is the no-answer case and ends in dialog 23.
                lock.commandResultCode = (String) row[0];
                lock.showDialog(103);
                lock.refreshHandler.handleMessage(Message.obtain());
                // Waits for the reload or other follow-up work to finish before checking dialogs.
                assertTrue(JobSupport.waitFor(() -> !lock.appBean.isRemoteEnabled()));
                assertTrue(row[0] + " mode " + mode, showing(dialog));
                // 11, 12 and 13 end the session (their OK logs out); the spinner is left behind them
                assertEquals(row[0] + " mode " + mode, dialog == 11 || dialog == 12 || dialog == 13, showing(103));
                assertEquals(row[0] + " mode " + mode, row[3], backend.lastRequest("carinfo") != lastLoad);
                lock.removeDialog(dialog);
                // Both are removed because dialogs 11, 12 and 13 leave the spinner in place.
                lock.removeDialog(103);
            }
        }
    }
}
