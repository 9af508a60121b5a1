/*
 * Drives the car finder tab of MainActivity against a running VehicleBackend after a real login.
 * Setup adds accelerometer, orientation and magnetic sensors to the shadow SensorManager. Each
 * test places GPS fixes south of the car at a chosen rounded distance and sends orientation events
 * with magnetic declination taken out. The checks read the status and error texts, the drawable
 * names the overlay draws onto a canvas, the camera state and the intents that were started.
 */
package com.melnerio.resplus.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melnerio.resplus.JobSupport;
import com.melnerio.resplus.R;
import com.melnerio.resplus.api.VehicleRequests;
import com.melnerio.resplus.backend.VehicleBackend;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

/** The car finder tab, after a real login against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CarFinderTest {
    /** The demo car (stubs/backend/accounts.properties) in degrees, as the finder reads it. */
    private static final double CAR_LAT = 35.681235;
    private static final double CAR_LNG = 139.767125;
    /**
     * One millionth of a degree of longitude, about 0.09 m at the car's latitude: too little to
     * change any distance or arrow the tests check.
     */
    private static final double OFF_MERIDIAN = 0.000001;

    private VehicleBackend backend;
    private Context app;
    private SensorManager sensors;
    private LocationManager locations;
    /**
     * Starts at the wall clock, and each fix adds 10 s, so fix times only grow across a test.
     */
    private long fixTime = System.currentTimeMillis();

    @Before
    public void setUp() throws Exception {
        backend = JobSupport.startBackend();
        app = RuntimeEnvironment.getApplication();
        sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // These three types are added to the shadow sensor manager before any activity registers,
        // so getDefaultSensor finds them.
        for (int type : new int[] {Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_ORIENTATION, Sensor.TYPE_MAGNETIC_FIELD}) {
            shadowOf(sensors).addSensor(ShadowSensor.newInstance(type));
        }
        locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }

    @After
    public void tearDown() {
        if (backend != null) {
            backend.stop();
        }
    }

    /** Selects the finder tab and waits until the car info load that it starts is over. */
    private static CarFinderCameraActivity openFinder(MainActivity main) {
        // Tab 3 is the finder and tab 4 the settings tab. The progress dialog must already be
        // showing right after selection; the wait fails the test if it does not close within 15 s.
        main.getTabHost().setCurrentTab(3);
        CarFinderCameraActivity finder = (CarFinderCameraActivity) main.getCurrentActivity();
        assertTrue(finder.progressDialog.isShowing());
        assertEquals(finder.getString(R.string.progress_msg), shadowOf(finder.progressDialog).getMessage().toString());
        assertTrue(JobSupport.waitFor(() -> !finder.progressDialog.isShowing()));
        return finder;
    }

    /** Leaves the finder for the settings tab and comes back: a new car info load. */
    private static CarFinderCameraActivity reopenFinder(MainActivity main) {
        // ControllerActivityManager pauses the finder and later resumes the same instance, so this
        // exercises the load started on return, not a newly created activity.
        main.getTabHost().setCurrentTab(4);
        return openFinder(main);
    }

    private static MainActivity loginAs(String id, String password) {
        // Same as JobSupport.loginToTabs but for any account.
        Intent next = JobSupport.login(JobSupport.openLogin().get(), id, password);
        return Robolectric.buildActivity(MainActivity.class, next).setup().get();
    }

    private Location fix(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(5);
        // 10 s apart, more than the 3 s the finder asks between GPS fixes (the location manager drops closer ones)
        fixTime += 10000;
        location.setTime(fixTime);
        // Both clocks are taken from the same milliseconds, so they advance 10 s together.
        location.setElapsedRealtimeNanos(fixTime * 1000000L);
        return location;
    }

    /**
     * A GPS fix south of the car at the distance that the finder rounds up to metres. A hair east of the car's
     * meridian: exactly on it the bearing's arc cosine gets a rounding error above 1, so a NaN bearing.
     */
    private Location south(int metres) {
        // Bisection on the latitude offset in degrees, from 0 to 20. near always gives a distance
        // below metres - 0.5 and far one at or above it, so after 60 halvings (step about 1.7e-17
        // degrees) far is the smallest offset that rounds to metres. Example: 1350 m ends near
        // 0.0122 degrees.
        double near = 0;
        double far = 20;
        float[] result = new float[1];
        for (int i = 0; i < 60; i++) {
            double mid = (near + far) / 2;
            Location.distanceBetween(CAR_LAT - mid, CAR_LNG + OFF_MERIDIAN, CAR_LAT, CAR_LNG, result);
            if (result[0] < metres - 0.5) {
                near = mid;
            } else {
                far = mid;
            }
        }
        // far, not mid, keeps the distance at or above metres - 0.5.
        return fix(CAR_LAT - far, CAR_LNG + OFF_MERIDIAN);
    }

    private void moveTo(Location location) {
        // simulateLocation calls the registered listeners; the idle then runs anything they
        // posted, so the views are updated before the checks.
        shadowOf(locations).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The compass reports the magnetic heading that is trueHeading at the phone's position. */
    private void face(float trueHeading, Location at) {
        // The declination is for the phone's position at the current time. Example: if it were
        // -7.5, true heading 90 would be sent as 97.5, which the finder must correct back to 90.
        GeomagneticField field = new GeomagneticField((float) at.getLatitude(), (float) at.getLongitude(),
                (float) at.getAltitude(), System.currentTimeMillis());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ORIENTATION))
                .setValues(new float[] {trueHeading - field.getDeclination(), 0, 0}).build());
    }

    /** The images the overlay draws over the preview, by resource name. */
    private static String drawn(CarFinderCameraActivity finder) {
        // The overlay is taken to be the last child of the content frame and is drawn onto a
        // 480x800 bitmap.
        ViewGroup content = (ViewGroup) finder.findViewById(android.R.id.content);
        Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
        content.getChildAt(content.getChildCount() - 1).draw(canvas);
        StringBuilder names = new StringBuilder();
        // The shadow canvas describes its draw calls as text; this keeps the drawable names in
        // draw order, so "cfd_direction_360 cfd_carspot_small" means the arrow and then the spot.
        Matcher m = Pattern.compile("drawable/(\\w+)").matcher(shadowOf(canvas).getDescription());
        while (m.find()) {
            names.append(names.length() == 0 ? "" : " ").append(m.group(1));
        }
        return names.toString();
    }

    private static String[] status(CarFinderCameraActivity finder) {
        TextView text = (TextView) finder.findViewById(R.id.cfd_car_text_status);
        assertEquals(View.VISIBLE, text.getVisibility());
        // The status text is four lines; index 2 is the distance and index 3 the accuracy.
        return text.getText().toString().split(System.lineSeparator());
    }

    private static String distance(CarFinderCameraActivity finder) {
        return status(finder)[2] + " / " + status(finder)[3];
    }

    private static String error(CarFinderCameraActivity finder) {
        TextView text = (TextView) finder.findViewById(R.id.cfd_text_error);
        // A hidden error text reads as "", which the tests use to mean no error.
        return text.getVisibility() == View.VISIBLE ? text.getText().toString().trim() : "";
    }

    private static SurfaceView preview(CarFinderCameraActivity finder) {
        return (SurfaceView) ((ViewGroup) finder.findViewById(R.id.cfd_car_layout_main)).getChildAt(0);
    }

    /**
     * The window gives the attached preview its surface, as a device does (Robolectric's holder leaves that to the
     * test); returns the camera the preview opened for it.
     */
    private static Camera createSurface(SurfaceView preview) {
        // The callbacks get surfaceCreated and then a 480x640 surfaceChanged, in the order a
        // device sends them.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        holder.emitSurfaceChanged(PixelFormat.RGBA_8888, 480, 640);
        // The preview's private mCamera field is read by reflection; it is null when Camera.open
        // gave none.
        return ReflectionHelpers.getField(preview, "mCamera");
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    private Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void openingTheTabLoadsTheCarAndShowsPreviewArrowAndDistance() {
        Location here = south(1350);
        // The last known fix is set before login, so the finder has a position as soon as it
        // opens. 1350 m / 1609.344 = 0.84 mile, shown as 0.8.
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        MainActivity main = JobSupport.loginToTabs();
        CarFinderCameraActivity finder = openFinder(main);

        Camera camera = createSurface(preview(finder));
        assertTrue(shadowOf(camera).isPreviewing());
        assertEquals(90, shadowOf(camera).getDisplayOrientation());
        // the distance setting is unset: miles
        assertArrayEquals(new String[] {"Directions are approximate.", "Car position from: 1 min ago",
                "Distance: 0.8 mile", "Accuracy: ±32 feet"}, status(finder));
        assertEquals("", error(finder));
        // Facing east with the car due north puts the car 90 degrees to the left, so the arrow is
        // 270.
        face(90, here);
        assertEquals("cfd_direction_270", drawn(finder));
    }

    @Test
    public void theArrowFollowsTheTurnsAndTheDistanceTheSteps() {
        Location here = south(1350);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        CarFinderCameraActivity finder = openFinder(JobSupport.loginToTabs());
        face(90, here);
        assertEquals("cfd_direction_270", drawn(finder));
        face(270, here);
        assertEquals("cfd_direction_90", drawn(finder));

        // 250 m is 0.155 mile, shown as 0.2.
        Location closer = south(250);
        moveTo(closer);
        assertEquals("Distance: 0.2 mile / Accuracy: ±32 feet", distance(finder));
        face(0, closer);
        // Facing the car at 250 m draws the medium spot; at 1350 m it is the small one.
        assertEquals("cfd_direction_360 cfd_carspot_medium", drawn(finder));
    }

    /** A device with no back-facing camera: Camera.open() gives null. */
    @Implements(Camera.class)
    public static class ShadowNoBackCamera extends ShadowCamera {
        @Implementation
        protected static Camera open() {
            return null;
        }
    }

    @Test
    @Config(shadows = ShadowNoBackCamera.class)
    public void withoutABackCameraThePreviewStaysEmptyAndTheFinderWorks() {
        Location here = south(1350);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        CarFinderCameraActivity finder = openFinder(JobSupport.loginToTabs());
        // Without a camera the overlay still draws the arrow from the sensors.
        assertNull(createSurface(preview(finder)));
        face(90, here);
        assertEquals("cfd_direction_270", drawn(finder));
    }

    @Test
    public void theMapButtonOpensAMapAtTheCar() {
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, south(500));
        CarFinderCameraActivity finder = openFinder(JobSupport.loginToTabs());
        // Consumes any intent already started during login, so the next call returns the map
        // intent.
        nextStarted();
        View map = finder.findViewById(R.id.cf_map_btn);
        assertEquals(View.VISIBLE, map.getVisibility());
        map.performClick();
        Intent intent = nextStarted();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The geo URI carries the car's coordinates both as the map centre and as the query.
        assertEquals("geo:35.681235,139.767125?q=35.681235,139.767125", intent.getDataString());
    }

    @Test
    public void withoutLocationAuthorityOrCarPositionTheFinderSaysSo() {
        // "guest" gets the no-authority message; its preview still runs, but no sensor listener is
        // registered and the map button is hidden.
        CarFinderCameraActivity finder = openFinder(loginAs("guest", "guest1234"));
        assertEquals(finder.getString(R.string.cfd_msg_noauth), error(finder));
        assertTrue(shadowOf(createSurface(preview(finder))).isPreviewing());
        assertFalse(shadowOf(sensors).hasListener(finder));
        assertEquals(View.INVISIBLE, finder.findViewById(R.id.cf_map_btn).getVisibility());

        // "unlocated" logs in with no car position, which gives a different message with the same
        // hidden map button and no sensor listener.
        finder = openFinder(loginAs("unlocated", "unloc1234"));
        assertEquals(finder.getString(R.string.cfd_msg_not_car_position), error(finder));
        assertFalse(shadowOf(sensors).hasListener(finder));
        assertEquals(View.INVISIBLE, finder.findViewById(R.id.cf_map_btn).getVisibility());
    }

    @Test
    public void withLocationOffTheFinderOffersTheLocationSettings() {
        // Both providers are turned off before the tab opens, so the finder sees location as
        // disabled from the start.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        CarFinderCameraActivity finder = openFinder(JobSupport.loginToTabs());
        assertEquals(finder.getString(R.string.cfd_msg_error_gpsdisable), error(finder));
        AlertDialog dialog = JobSupport.latestDialog();
        assertEquals(finder.getString(R.string.dialogmsg_carfinder_gpsdisable), message(dialog));
        // Clears earlier intents so the one checked next is the settings intent.
        nextStarted();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles the looper so any work posted by the click runs before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, nextStarted().getAction());
    }

    @Test
    public void whenTheCarInfoFailsTheFinderSaysSo() {
        MainActivity main = JobSupport.loginToTabs();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network the load fails before any request, and a communication error
        // dialog is shown.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        CarFinderCameraActivity finder = openFinder(main);
        assertEquals(finder.getString(R.string.dialogmsg_comneterr), message(JobSupport.latestDialog()));

        shadowOf(connectivity).setActiveNetworkInfo(network);
        backend.stop();
        // Nulled so tearDown does not stop the backend a second time.
        backend = null;
        finder = reopenFinder(main);
        assertEquals(finder.getString(R.string.dialogmsg_carinfong_cf), message(JobSupport.latestDialog()));
    }

    @Test
    public void anExpiredLoginAsksToLogInAgainAndLogsOut() {
        MainActivity main = JobSupport.loginToTabs();
        openFinder(main);
        // Logging the stored session out directly makes the app's auth info invalid on the
        // backend, so the next load sees an expired login.
        String authInfo = app.getSharedPreferences(app.getString(R.string.preference_name), Context.MODE_PRIVATE)
                .getString(app.getString(R.string.prefs_authinfo), null);
        VehicleRequests.logout(app, authInfo);
        // Kept so the later check can tell the app's own logout request apart from this one.
        Map<String, String> ownLogout = backend.lastRequest("logout");

        CarFinderCameraActivity finder = reopenFinder(main);
        AlertDialog dialog = JobSupport.latestDialog();
        assertEquals(finder.getString(R.string.dialogmsg_authexpired), message(dialog));
        nextStarted();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(JobSupport.waitFor(finder::isFinishing));
        // A newer logout record must exist and carry the same auth info, which shows that the app
        // sent its own logout.
        assertNotSame(ownLogout, backend.lastRequest("logout"));
        assertEquals(authInfo, backend.lastRequest("logout").get("authInfo"));
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void leavingTheTabReleasesCameraSensorsAndLocationUpdates() {
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, south(500));
        MainActivity main = JobSupport.loginToTabs();
        CarFinderCameraActivity finder = openFinder(main);
        SurfaceView preview = preview(finder);
        Camera camera = createSurface(preview);
        assertTrue(preview.isAttachedToWindow());
        assertTrue(shadowOf(sensors).hasListener(finder));
        assertTrue(shadowOf(locations).getLocationUpdateListeners().contains(finder));

        // Switching to tab 4 pauses the finder, which must unregister its sensor and location
        // listeners.
        main.getTabHost().setCurrentTab(4);
        assertFalse(shadowOf(sensors).hasListener(finder));
        assertFalse(shadowOf(locations).getLocationUpdateListeners().contains(finder));
        // the preview left the window, so the device takes its surface away
        assertFalse(preview.isAttachedToWindow());
        // Robolectric does not destroy the surface when the view detaches, so the test sends
        // surfaceDestroyed itself; the camera must then be released.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceDestroyed(preview.getHolder());
        }
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    public void distanceTextFollowsTheDistanceSetting() {
        // 10 m from the car reads "around here"; the km setting is stored before login.
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, south(10));
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.set_dist), app.getString(R.string.setting_dist_valuek)).commit();
        MainActivity main = JobSupport.loginToTabs();
        CarFinderCameraActivity finder = openFinder(main);
        assertEquals("Distance: around here / Accuracy: ±10 m", distance(finder));
        // In km mode: 999 m gives "999 m", 1300 gives "1.3 km", 1999 gives "1.9 km" rather than
        // 2.0, 999999 gives "999.9 km", and 1000000 gives the over-1000 text.
        int[] metres = {999, 1300, 1400, 1999, 999999, 1000000};
        String[] texts = {"999 m", "1.3 km", "1.4 km", "1.9 km", "999.9 km", "over 1000 km"};
        for (int i = 0; i < metres.length; i++) {
            moveTo(south(metres[i]));
            assertEquals("Distance: " + texts[i] + " / Accuracy: ±10 m", distance(finder));
        }

        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.set_dist), app.getString(R.string.setting_dist_valuem)).commit();
        // The last known fix at 14 m is set before the tab is reopened, so the new load starts
        // from it.
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, south(14));
        finder = reopenFinder(main);
        assertEquals("Distance: around here / Accuracy: ±32 feet", distance(finder));
        // In miles mode: 15 m is 49.2 feet, shown as 50; 160 m is 524.9 feet, shown as 525; 2414 m
        // is 1.4999 mile, shown as 1.5.
        metres = new int[] {15, 160, 2414, 1000000};
        texts = new String[] {"50 feet", "525 feet", "1.5 mile", "over 625 mile"};
        for (int i = 0; i < metres.length; i++) {
            moveTo(south(metres[i]));
            assertEquals("Distance: " + texts[i] + " / Accuracy: ±32 feet", distance(finder));
        }
    }

    @Test
    public void theArrowPointsFromTheHeadingToTheCar() {
        Location here = south(1350);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        CarFinderCameraActivity finder = openFinder(JobSupport.loginToTabs());
        // car due north, 1.35 km: the small spot while it is within 45 degrees of the heading
        float[] headings = {0, 352, 30, 40, 52, 90, 180, 320, 330};
        // The expected names step in 15 degrees. Heading 352 leaves the car 8 degrees clockwise,
        // drawn as 15. Heading 52 leaves it at 308, drawn as 315 but 52 degrees off, so no spot.
        // Heading 40 leaves it at 320, drawn as 315 with the spot.
        String[] images = {"cfd_direction_360 cfd_carspot_small", "cfd_direction_15 cfd_carspot_small",
                "cfd_direction_330 cfd_carspot_small", "cfd_direction_315 cfd_carspot_small", "cfd_direction_315",
                "cfd_direction_270", "cfd_direction_180", "cfd_direction_45 cfd_carspot_small",
                "cfd_direction_30 cfd_carspot_small"};
        for (int i = 0; i < headings.length; i++) {
            face(headings[i], here);
            assertEquals("heading " + headings[i], images[i], drawn(finder));
        }

        // car due east, then due west, facing north
        Location west = fix(CAR_LAT, CAR_LNG - 0.001);
        // At the car's latitude, 0.001 degrees west puts the car due east, so facing north draws
        // 90.
        moveTo(west);
        face(0, west);
        assertEquals("cfd_direction_90", drawn(finder));
        Location east = fix(CAR_LAT, CAR_LNG + 0.001);
        moveTo(east);
        face(0, east);
        assertEquals("cfd_direction_270", drawn(finder));
        // near the car: the large spot; at it: nothing
        here = south(60);
        // 60 m draws the large spot; 14 m draws nothing at all.
        moveTo(here);
        face(0, here);
        assertEquals("cfd_direction_360 cfd_carspot_large", drawn(finder));
        here = south(14);
        moveTo(here);
        face(0, here);
        assertEquals("", drawn(finder));
        // the display turned upside down: the heading turns with it
        here = south(1350);
        moveTo(here);
        // With the display at ROTATION_180, facing north must draw the arrow at 180.
        shadowOf(finder.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_180);
        face(0, here);
        assertEquals("cfd_direction_180", drawn(finder));
    }
}
