/*
 * Logs in through MainActivity against a VehicleBackend started for each test. It checks the
 * label, icon and screen of each of the five tabs and the screen orientation each tab requests. It
 * then destroys the activity and checks that the session preferences and the PrimaryInfoStore
 * values are cleared. The backend is started in @Before and stopped in @After, so every test gets
 * fresh in-memory accounts, sessions and commands.
 */
package com.melnerio.resplus.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabWidget;
import android.widget.TextView;

import com.melnerio.resplus.JobSupport;
import com.melnerio.resplus.R;
import com.melnerio.resplus.api.Constants2;
import com.melnerio.resplus.backend.VehicleBackend;
import com.melnerio.resplus.util.PrimaryInfoStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The tab host that a real login opens. */
@RunWith(RobolectricTestRunner.class)
public class TabHostTest {

    private VehicleBackend backend;

    @Before
    public void startBackend() throws Exception {
        // A new backend for each test, so the login below has a server to reach, and state from an
        // earlier test never carries over.
        backend = JobSupport.startBackend();
    }

    @After
    public void stopBackend() {
        // Stops the server started in @Before, so the next test's start gets its own listener.
        backend.stop();
    }

    @Test
    public void fiveTabsHoldPortraitButTheFinderAndClosingClearsTheSession() {
        Context context = RuntimeEnvironment.getApplication();
        // The second argument of buildActivity is the Intent that JobSupport.login returns, and
        // setup() runs create, start and resume before any tab is inspected.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                JobSupport.login(JobSupport.openLogin().get(), "demo", "demo1234")).setup();
        MainActivity main = controller.get();

        // labels, icons and screens are parallel arrays, indexed by tab position 0 to 4.
        int[] labels = { R.string.icon_home, R.string.icon_start, R.string.icon_lock, R.string.icon_map,
                R.string.icon_setting };
        int[] icons = { R.drawable.tabhomesel, R.drawable.tabstartsel, R.drawable.tablocksel,
                R.drawable.tabcarfindersel, R.drawable.tabsettingsel };
        Class<?>[] screens = { TabStatusActivity.class, TabStartActivity.class, TabLockActivity.class,
                CarFinderCameraActivity.class, TabSettingPreference.class };
        TabWidget tabs = main.getTabHost().getTabWidget();
        assertEquals(5, tabs.getTabCount());
        for (int i = 0; i < 5; i++) {
            View tab = tabs.getChildTabViewAt(i);
            assertEquals(main.getString(labels[i]), ((TextView) tab.findViewById(R.id.textTab)).getText().toString());
            // The shadow's getCreatedFromResId gives the resource id the tab image was inflated
            // from, so the tab's drawable is compared with the expected selector resource.
            assertEquals(icons[i],
                    shadowOf(((ImageView) tab.findViewById(R.id.imageTab)).getDrawable()).getCreatedFromResId());
        }
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, main.getRequestedOrientation());
        // Tab 0 is current after setup, so it is visited last; that makes returning to it a real
        // tab switch that the checks can see.
        for (int i : new int[] { 1, 2, 3, 4, 0 }) {
            main.getTabHost().setCurrentTab(i);
            // Constants2.tags is indexed by the same tab position as the arrays above.
            assertEquals(Constants2.tags[i], main.getTabHost().getCurrentTabTag());
            assertEquals(screens[i], main.getCurrentActivity().getClass());
            // Only tab 3, the car finder, lifts the portrait lock; visiting tabs 4 and 0 after it
            // checks that portrait comes back.
            assertEquals(i == 3 ? ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,
                    main.getRequestedOrientation());
        }

        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.preference_name),
                Context.MODE_PRIVATE);
        PrimaryInfoStore store = PrimaryInfoStore.getInstance();
        store.init(context);
        // While the activity is alive, the login has stored its auth info and the vehicle's
        // nickname.
        assertTrue(prefs.contains(context.getString(R.string.prefs_authinfo)));
        assertEquals("My Car", store.getValue("resEcuNickName"));
        // Destroying the activity is what must clear the session, so every check below depends on
        // this teardown.
        controller.pause().stop().destroy();
        int[] session = { R.string.prefs_trackingId, R.string.prefs_retryCount, R.string.prefs_command,
                R.string.prefs_hasFuncStart, R.string.prefs_hasFuncStop, R.string.prefs_hasFuncLock,
                R.string.prefs_hasFuncUnlock, R.string.prefs_hasAuthStart, R.string.prefs_hasAuthCarLoc,
                R.string.prefs_hasAuthLock, R.string.prefs_hasAuthUnlock, R.string.prefs_nickname,
                R.string.prefs_authinfo, R.string.prefs_ecuInfoGetDate, R.string.prefs_centerInfoGetDate,
                R.string.prefs_carInfoGet, R.string.prefs_doorDispDate, R.string.prefs_doorMode };
        for (int key : session) {
            // The key string is the failure message, so a failure names the key that was left
            // behind.
            assertFalse(context.getString(key), prefs.contains(context.getString(key)));
        }
        for (String key : Constants2.keys) {
            // After logout, each stored key must read back as an empty string, not keep the
            // logged-in value.
            assertEquals(key, "", store.getValue(key));
        }
    }
}
