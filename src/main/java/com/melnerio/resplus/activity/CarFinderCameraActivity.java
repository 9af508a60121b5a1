/*
 * Shows a camera preview with an overlay that points from the phone's current position toward the
 * stored car position, and a status text giving remaining distance, update age and accuracy. The
 * lifecycle sets it up in steps: onCreate finds the layout and services, onStart adds the overlay,
 * onResume probes the camera and starts a load task, and the public refreshCarInfo registers
 * sensors and location updates, reads the car data and draws the first result. After that,
 * onLocationChanged recomputes bearing and distance through computeDistance and updateDisplay, and
 * onSensorChanged passes a corrected compass azimuth to the overlay. Shared fields such as
 * hasCarLocation, carAccuracy, gpsEnabled and phoneLocation gate both callbacks, and onPause,
 * onStop and onDestroy unregister sensors and location updates.
 */
package com.melnerio.resplus.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.melnerio.resplus.R;
import com.melnerio.resplus.control.CarFinderCameraView;
import com.melnerio.resplus.control.CarFinderDirectionView;
import com.melnerio.resplus.util.PrimaryInfoStore;
import com.melnerio.resplus.util.SecureLocationUtil;
import com.melnerio.resplus.api.Constants;
import com.melnerio.resplus.api.Helper;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Activity to draw Car Finder  screen on top of a camera preview
 */
public class CarFinderCameraActivity extends Activity implements
        SensorEventListener, LocationListener {
    private boolean created = false;
    /**
     * The handler and poll task are built by refreshCarInfo for its countdown; onPause removes the
     * handler's runnable and cancels the task, or its poll timer if the task is not running.
     */
    private Handler refreshHandler = null;
    private CarStatusTask pollTask = null;

    private LinearLayout mainLayout;
    private CarFinderCameraView cameraView;

    // custom car finder view
    private CarFinderDirectionView overlayView;

    // rotation matrices and orientation values
    private float[] r = new float[16];
    /**
     * r holds the raw rotation matrix and r2 the copy remapped for an upright phone; 16 floats is
     * the 4x4 form that SensorManager.getRotationMatrix accepts.
     */
    private float[] r2 = new float[16];
    /**
     * Inclination matrix that getRotationMatrix fills alongside r; it is not read afterwards.
     */
    private float[] i = new float[16];
    /**
     * Azimuth, pitch and roll in radians from SensorManager.getOrientation; only the roll at index
     * 2 is used.
     */
    private float[] values = new float[3];
    /**
     * Latest magnetometer and accelerometer readings, cloned from each event so that later events
     * cannot overwrite them.
     */
    private float[] mags = new float[3];
    private float[] accels = new float[3];
    /**
     * Wall-clock milliseconds of the last GPS fix; because it starts at 0, network fixes are
     * accepted until the first GPS fix arrives.
     */
    private long lastGpsTime = 0L;

    // Layout
    private TextView statusText;
    /**
     * Car position in decimal degrees, taken from the stored last location in refreshCarInfo.
     */
    double carLat;
    double carLng;
    /**
     * Car fix accuracy from the store. A value above 25 stops the finder, and the value is shown
     * in the status text as metres or converted to miles or feet.
     */
    private double carAccuracy;
    /**
     * Degrees clockwise from north, from the phone to the car, in the range 0 to 360.
     * updateDisplay computes it and onSensorChanged reuses it.
     */
    private double bearing;
    /**
     * True only when refreshCarInfo read a non-null stored location; every display path checks it
     * first.
     */
    private boolean hasCarLocation;

    // text string representing time car information was updated
    private String updateTimeText;

    // GPS
    private LocationManager locationManager;
    /**
     * True when either the GPS or the network provider was enabled at refresh, or after any
     * accepted fix; onSensorChanged waits for it.
     */
    private boolean gpsEnabled;

    // Current position of the phone
    private Location phoneLocation;
    private double phoneLat;
    private double phoneLng;
    /**
     * Distance to the car in whole metres, rounded up in updateDisplay.
     */
    private float distance;
    /**
     * Compass heading corrected for magnetic declination and display rotation, set in
     * onSensorChanged.
     */
    private float azimuth;
    private float[] distanceResults;
    private SensorManager sensorManager;

    /**
     * Obtained only in debuggable builds, in onResume; onPause uses it under the same check.
     */
    TelephonyManager telephonyManager = null;
    /**
     * The signal info passed to the load and status tasks. In debuggable builds onResume
     * replaces them with the app's array.
     */
    int[] signalInfo = new int[4];

    /**
     * Chosen in onResume from the distance-unit preference; it selects miles and feet over metres
     * and kilometres everywhere in updateDisplay.
     */
    private boolean imperialUnits;

    private OrientationEventListener orientationListener;
    /**
     * -1 after onCreate, the display's Surface rotation constant when the orientation listener is
     * enabled, and 999 after onPause.
     */
    int lastRotation;

    // map button
    private ImageButton mapButton;

    /**
     * Default shared preferences; onResume reads the distance-unit setting from them.
     */
    private SharedPreferences prefs;

    /**
     * Cast from getApplication in onResume; onPause calls it, so onPause relies on onResume having
     * run first.
     */
    AppBean app;
    /**
     * Created only for dialog id 104 in onCreateDialog.
     */
    public ProgressDialog progressDialog = null;

    // Threads
    private CarInfoLoadTask loadTask = null;

    /**
     * Runnable returned by Helper.startCountdown; onPause removes it from refreshHandler.
     */
    private Runnable refreshRunnable = null;

    /*
    * Convert distance values to miles.
    */
    private static float metersToMiles(float meters) {
        // 1609 metres per mile; for example 2000 m gives 1.243 and rounds to 1.2.
        float miles = meters / 1609.0f;

        // String.valueOf gives the float's short decimal text, so the rounding below works on, for
        // example, 1.25 rather than its longer binary expansion.
        BigDecimal tmod = new BigDecimal(String.valueOf(miles));

        // Below 0.1 mile (about 161 m) the result is 0; callers read that as the cue to show feet,
        // so 150 m gives 0.093 and returns 0.0.
        if (miles < 0.1f) {
            return 0.0f;
        }

        // round to 1 decimal place
        tmod = tmod.setScale(1, BigDecimal.ROUND_HALF_UP);
        return tmod.floatValue();
    }

    /*
     * Log out, logging the signal info first when debuggable.
     */
    static void logout(CarFinderCameraActivity activity, boolean skipLogin) {
        // The signal info is logged only in a debuggable build, and always before the logout runs.
        if (SecureLocationUtil.isDebuggable(activity.getApplicationContext())) {
            Helper.logSignalInfo(activity, activity.signalInfo);
        }
        Helper.logout(activity, skipLogin);
    }

    /*
     * Show an error message on the screen instead of the usual UI.
     */
    private void showError(String errMsg) {
        // Shares one error label with every failure path; errors and the status text are never
        // shown together.
        TextView tErr = (TextView) findViewById(R.id.cfd_text_error);

        // A null or empty message only hides the error label; the status text stays hidden until
        // updateDisplay makes it visible again.
        if (TextUtils.isEmpty(errMsg)) {
            tErr.setVisibility(View.INVISIBLE);
        } else {
            // Blank lines before and after the message pad it inside the label.
            StringBuffer sb = new StringBuffer();
            sb.append(System.getProperty("line.separator"));
            sb.append(errMsg);
            sb.append(System.getProperty("line.separator"));

            tErr.setText(sb.toString());
            tErr.setVisibility(View.VISIBLE);
            statusText.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Passed to CarInfoLoadTask in onResume so the task can report back on the UI thread.
     */
    private Handler uiHandler = new CarFinderCameraHandler(this);


    /**
     * Needs phoneLat, phoneLng and a non-null phoneLocation to be set first, and takes results
     * from computeDistance; both callers assign these just before calling.
     */
    private void updateDisplay(float[] results) {
        if (!hasCarLocation) {
            // no car position so nothing to do
            overlayView.reset();
            return;
        }

        // We'll need to calculate the bearing from the phone to the car.
        double myLat = phoneLat;
        double carLatitude = carLat;

        // Turns latitude into colatitude, the angle from the north pole; both branches give 90
        // minus latitude, so 35 becomes 55 and -20 becomes 110.
        if (phoneLat >= 0) {
            myLat = 90 - phoneLat;
        } else if (phoneLat < 0) {
            myLat = 90 + (-1.0 * phoneLat);
        }

        // a1 and a2 are the colatitudes of the phone and the car in radians, the two sides that
        // meet at the pole in the spherical triangle of pole, phone and car.
        double a1 = myLat * Math.PI / 180.0;

        if (carLat >= 0) {
            carLatitude = 90 - carLat;
        } else if (carLat < 0) {
            carLatitude = 90 + (-1.0 * carLat);
        }

        double a2 = carLatitude * Math.PI / 180.0;
        // Longitude difference from the phone to the car in degrees; its sign and size decide
        // which half of the compass the car lies in.
        double c1 = phoneLng - carLng;

        // West is chosen for c1 from 0 up to but not including 180, and for c1 at or below -180;
        // east is chosen for c1 between -180 and 0 and for c1 of 180 or more. For example, phone
        // at longitude 10 and car at 0 gives c1 = 10, so the car is west.
        boolean isWest = false;
        if (c1 < 0) {
            if (c1 > -180) {
                isWest = false;
            } else {
                isWest = true;
            }
        } else if (c1 < 180) {
            isWest = true;
        } else {
            isWest = false;
        }

        if (c1 > 180) {
            c1 *= -1.0;
        }

        // The pole angle b of the triangle, in radians.
        double b = c1 * Math.PI / 180.0;

        // Spherical law of cosines: centralAngle is the angle c between phone and car, in radians.
        double centralAngle = Math.acos((Math.cos(a2) * Math.cos(a1)) + (Math.sin(a2) * Math.sin(a1) * Math
                .cos(b)));

        // Solves the spherical law of cosines for angle B at the phone, between north and the
        // great circle to the car. With phone (0,10) and car (0,0): a1 = a2 = 90°, centralAngle =
        // 10°, cosB = 0, so B = 90°.
        double cosB = (Math.cos(a2) - (Math.cos(centralAngle) * Math.cos(a1)))
                / (Math.sin(a1) * Math.sin(centralAngle));

        // acos only returns 0 to 180 degrees, so the west case mirrors the angle; the example
        // above becomes 360 - 90 = 270, due west.
        bearing = (Math.acos(cosB)) * 180 / Math.PI;

        if (isWest) {
            bearing = 360 - bearing;
        }

        String s = "";
        // Adding 0.99 and truncating rounds fractional metres up: 14.2 becomes 15, while 14.0
        // stays 14 and 14.005 also becomes 14.
        int m = (int) (results[0] + 0.99f);
        distance = (float) m;
        // Metric tiers: below 15 m shows a proximity text, below 1000 m shows whole metres, below
        // 1,000,000 m shows kilometres, and anything larger shows a capped value.
        if (imperialUnits == false) {// Metic
            if (m < 0) {
                s = "";
            } else if (m < 15) {
                s = getString(R.string.text_remain)
                        + " "
                        + getString(R.string.text_around_here_m);
            } else if (m < 1000) {
                // From 15 to 999 m the whole metre count is shown, for example "15 m".
                s = getString(R.string.text_remain) + " " + m + " "
                        + "m";
            } else if (m < 1000000) {
                // Kilometers are floored to one decimal, so 1234 m shows 1.2 km and 1999 m shows
                // 1.9 km. As in metersToMiles, the float's decimal string keeps 1300 m at 1.3 km.
                BigDecimal distanceBigDecimal = new BigDecimal(
                        String.valueOf(distance / 1000.0f));

                // round down to 1 decimal place
                distanceBigDecimal = distanceBigDecimal.setScale(1,
                        BigDecimal.ROUND_FLOOR);
                float distanceKM = distanceBigDecimal.floatValue();
                s = getString(R.string.text_remain) + " "
                        + distanceKM + " " + "km";
            } else if (m < 1000000) {
                s = "";
            } else {
                // The cap is computed as (int)(1000 + 0.99) = 1000, so the text reads over 1000
                // km.
                s = getString(R.string.text_remain)
                        + " "
                        + getString(R.string.text_over)
                        + " " + ((int) (1000000.0 / 1000.0 + 0.99)) + " "
                        + "km";
            }
        } else { // this is US Mile
            // Imperial tiers use the same 15 m and 1,000,000 m limits as the metric ones, with
            // miles and feet between them.
            if (m < 0) {
                s = "";
            } else if (m < 15) {
                s = getString(R.string.text_remain)
                        + " "
                        + getString(R.string.text_around_here_f);
            } else if (m >= 1000000) {
                // At 1,000,000 m or more the text is fixed at over 625 mile, about 1,000,000 /
                // 1609.
                s = getString(R.string.text_remain)
                        + " "
                        + getString(R.string.text_over)
                        + " " + 625 + " "
                        + "mile";
            } else {
                // A result of 0 from metersToMiles falls through to feet: 100 m gives 0.062 mile,
                // so 0, and then ceil(328.08) = 329 feet.
                float mile = metersToMiles(distance);
                if (mile >= 0.1) {
                    s = getString(R.string.text_remain) + " "
                            + mile + " " + "mile";
                } else {
                    BigDecimal feet_tmp = new BigDecimal(
                            distance * 3.2808f);
                    int feet = (int) Math.ceil(feet_tmp.floatValue());
                    s = getString(R.string.text_remain) + " "
                            + feet + " " + "feet";
                }
            }
        }
        // The field is looked up again if it is null, so the display still works if the onCreate
        // lookup failed.
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.cfd_car_text_status);
        }
        if (statusText.getVisibility() == View.INVISIBLE) {
            statusText.setVisibility(View.VISIBLE);
        }

        // Builds four lines: the warning, the update time or "-", the distance text or dashes, and
        // the accuracy.
        StringBuffer buffer = new StringBuffer(
                getString(R.string.cfd_text_warning));
        if (TextUtils.isEmpty(updateTimeText) || !hasCarLocation) {
            buffer.append(System.getProperty("line.separator"));
            buffer.append(getString(R.string.cfd_text_update) + " ");
            buffer.append("-");
        } else {
            buffer.append(System.getProperty("line.separator"));
            buffer.append(getString(R.string.cfd_text_update) + " ");
            buffer.append(updateTimeText);
        }

        // s is empty only when m is negative, and then dashes stand in for the distance.
        if (!TextUtils.isEmpty(s)) {
            buffer.append(System.getProperty("line.separator"));
            buffer.append(s);
        } else {
            buffer.append(System.getProperty("line.separator"));
            if (imperialUnits == false) {
                buffer.append(getString(R.string.text_remain)
                        + " " + "--- m");
            } else {
                buffer.append(getString(R.string.text_remain)
                        + " " + "--- mile");
            }
        }

        buffer.append(System.getProperty("line.separator"))
                .append(getString(R.string.cfd_text_accuracy))
                .append(" ").append("\u00b1");

        if (imperialUnits == false) {
            // Metric accuracy is floored to whole metres, so 12.7 shows 12 m; dashes appear when
            // there is no phone fix or no distance text.
            if (phoneLocation != null && !TextUtils.isEmpty(s)) {
                // US Metric
                buffer.append(String.valueOf(new Float(Math
                        .floor(carAccuracy)).intValue()) + " "
                        + "m");
            } else {
                buffer.append("---" + "m");
            }
        } else {
            // US Standard
            if (phoneLocation != null && !TextUtils.isEmpty(s)) {
                // US Mile
                float mile = metersToMiles((float) carAccuracy);
                if (mile >= 0.1f) {
                    buffer.append(String.valueOf(mile) + " "
                            + "mile");
                } else {
                    BigDecimal feet_tmp = new BigDecimal(
                            (float) carAccuracy * 3.2808f);
                    mile = feet_tmp.floatValue();
                    int feet = (int) Math.floor(mile);
                    buffer.append(feet + " " + "feet");
                }
            } else {
                buffer.append("---" + "mi");
            }

        }
        statusText.setText(buffer.toString());

        StringBuffer sb = new StringBuffer();
        sb.append(String.format("Car[%f,%f", carLat, carLng));
        sb.append(String.format(" acc:" + carAccuracy + "], "));
        sb.append(String.format("Phone[%f,%f", phoneLat, phoneLng));
        // phoneLocation.getAccuracy() here is why phoneLocation must be non-null on entry.
        sb.append(String.format(" acc:" + phoneLocation.getAccuracy()
                + "], "));
        sb.append(String.format("headingUp[" + bearing + "], "));
        sb.append(String.format("D[" + distance + "], "));

        // Update the display with our new orientation values and the new
        // distances from SensorListener.
        overlayView.updateDirection(bearing, azimuth, distance);
    }

    private void initLocationManager() {
        // Created lazily because stopLocationUpdates sets the field back to null, so every restart
        // must come through here.
        if (locationManager == null) {
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        }
    }

    /*
     * Compute the distance between the car's location and the phone's location.
     */
    private float[] computeDistance() {
        // Location.distanceBetween writes the distance in metres to results[0] and the initial and
        // final bearings to [1] and [2]; only [0] is used.
        float[] results = {
                0, 0, 0
        };
        Location.distanceBetween(phoneLat, phoneLng, carLat, carLng, results);
        return results;
    }

    /**
     * Opens the default camera only to test that it is available, then releases it straight away
     * so the preview view can open it later.
     */
    private boolean checkCamera() {
        Camera camera = null;

        try {
            try {
                camera = Camera.open();
            } catch (Exception e) {
                showError(getString(R.string.cfd_msg_not_camera));
                return false;
            }
        } finally {
            if (camera != null) {
                camera.release();
            }
        }

        return true;
    }

    private void stopSensors() {
        // Kill compass SensorListener
        if (sensorManager != null) {
            // Removes this activity from every sensor it is registered for in one call.
            sensorManager.unregisterListener(this);
        }
    }

    private void startLocationUpdates() {
        // Register the locationManager with the GPS and network providers
        if (locationManager != null) {
            // GPS every 3000 ms and network every 1000 ms, both with a minimum distance of 0; both
            // providers feed onLocationChanged, which gives GPS priority.
            locationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER, 3000, 0, this);
            locationManager.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER, 1000, 0, this);
        }
    }

    private void stopLocationUpdates() {
        // Unregister the location manager
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }

        // Setting the field to null forces initLocationManager before the next start;
        // refreshCarInfo checks for this case.
        locationManager = null;
    }

    final void setupCameraView() {

        // The layout is cleared first so repeated calls do not stack camera views; the same
        // cameraView instance is reused.
        mainLayout.removeAllViewsInLayout();

        if (cameraView == null) {
            cameraView = new CarFinderCameraView(this);
        }

        // Camera display orientation is applied only from API level 8, which is the level this
        // check names.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            int rotation;

            switch (getWindowManager().getDefaultDisplay().getRotation()) {
                case Surface.ROTATION_90: {
                    rotation = 90;
                    break;
                }
                case Surface.ROTATION_180: {
                    rotation = 180;
                    break;
                }
                case Surface.ROTATION_270: {
                    rotation = 270;
                    break;
                }
                default:
                    rotation = 0;
            }

            // the camera rotation from its natural orientation
            rotation = (90 - rotation + 360) % 360;

            cameraView.setDisplayOrientation(rotation);
        }

        mainLayout.addView(cameraView);
    }


    // refresh car information
    public final void refreshCarInfo() {

        // start count down
        SharedPreferences preferences = getSharedPreferences(getString(R.string.preference_name),
                MODE_PRIVATE);

        // request interval of the parking location
        int requestInterval = Helper.getRefreshInterval(getApplicationContext());
        // The countdown starts only for a positive interval other than 3600, and each call creates
        // a new handler and poll task.
        if (requestInterval != 3600) {
            if (requestInterval > 0) {
                refreshHandler = new Handler();

                pollTask = new CarStatusTask(this,
                        6, true, null, signalInfo);
                refreshRunnable = Helper.startCountdown(
                        requestInterval, refreshHandler, this, pollTask);
            }
        }

        // check whether car info has been received
        final boolean HAS_AUTHORIZED_CAR_LOCATION = preferences.getBoolean(
                getString(R.string.prefs_hasAuthCarLoc),
                false);

        // Without authorization the camera still shows with an error message, but no sensors or
        // location updates are registered.
        if (!HAS_AUTHORIZED_CAR_LOCATION) {
            setupCameraView();

            if (orientationListener != null) {
                orientationListener.enable();
                lastRotation = getWindowManager().getDefaultDisplay().getRotation();
            }

            phoneLocation = null;

            showError(getString(R.string.cfd_msg_noauth));

            if (overlayView != null) {
                overlayView.reset();
            }

            return;
        }

        try {
            // Get a capability of device
            sensorManager.registerListener(this,
                    sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                    SensorManager.SENSOR_DELAY_UI);
            sensorManager.registerListener(this,
                    sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION),
                    SensorManager.SENSOR_DELAY_UI);
            sensorManager.registerListener(this,
                    sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
                    SensorManager.SENSOR_DELAY_UI);

            setupCameraView();

            if (orientationListener != null) {
                orientationListener.enable();
                lastRotation = getWindowManager().getDefaultDisplay().getRotation();
            }

            // start listening for location updates
            initLocationManager();
            startLocationUpdates();

            // Get it from prefs. Get a primaryInfo from the global app context
            PrimaryInfoStore store = PrimaryInfoStore.getInstance();
            store.init(getApplicationContext());

            // get last location
            try {
                // Reading the car accuracy can throw before hasCarLocation is set; in that case
                // the catch shows an error and hasCarLocation keeps its earlier value.
                LatLng lastLocation = SecureLocationUtil
                        .getLastLocation(getApplicationContext());
                // last location
                carAccuracy = Double.parseDouble(store
                        .getValue(getApplicationContext().getString(
                                R.string.key_accuracy)));

                if (lastLocation != null) {
                    carLat = lastLocation.latitude
                            * 1e6 / 1000000;

                    carLng = lastLocation.longitude
                            * 1e6 / 1000000;

                    hasCarLocation = true;
                } else {
                    hasCarLocation = false;
                }
            } catch (Exception e) {
                showError(getString(R.string.cfd_msg_error_vehicleposition));
            }

            // Get a updateTime from the global app context
            store = PrimaryInfoStore.getInstance();
            store.init(getApplicationContext());

            try {
                String updateTime = store
                        .getValue(getString(R.string.key_updateTime));

                if (!TextUtils.isEmpty(updateTime)) {
                    TimeZone tz = TimeZone.getTimeZone("UTC");
                    TimeZone timeZoneNow = TimeZone.getDefault();

                    // The stored time is parsed as UTC in the pattern yyyy/MM/dd HH:mm:ss.S, then
                    // formatted in the device time zone as hh:mm a M/d/yyyy.
                    SimpleDateFormat sdf = new SimpleDateFormat(
                            "yyyy/MM/dd HH:mm:ss.S");
                    sdf.setTimeZone(tz);
                    Date date = sdf.parse(updateTime);
                    sdf.applyPattern("hh:mm a M/d/yyyy");
                    sdf.setTimeZone(timeZoneNow);
                    updateTime = sdf.format(date);
                    // A null result from formatTimeAgo makes the absolute local time the display
                    // text; any other result is read as a numeric code.
                    updateTime = Helper.formatTimeAgo(updateTime);

                    if (updateTime == null) {
                        updateTime = sdf.format(date);
                        updateTimeText = updateTime;
                    } else {
                        // A negative code clears the time. Otherwise the last digit picks the unit
                        // and the digits before it give the count, so "32" becomes 3, a space, the
                        // ago_hours text and " ago".
                        if (Integer.parseInt(updateTime) < 0) {
                            updateTimeText = null;
                        } else {
                            StringBuffer sb = new StringBuffer();
                            sb.append(updateTime.substring(0,
                                    updateTime.length() - 1));
                            sb.append(" ");
                            // Unit codes: 0 gives ago_min, 1 ago_hour, 2 ago_hours, 3 ago_day, 4
                            // ago_days and 5 ago_mins; any other digit appends no unit.
                            switch (Integer
                                    .parseInt(updateTime.substring(updateTime
                                            .length() - 1))) {
                                case 1:
                                    sb.append(getString(R.string.ago_hour));
                                    break;
                                case 2:
                                    sb.append(getString(R.string.ago_hours));
                                    break;
                                case 3:
                                    sb.append(getString(R.string.ago_day));
                                    break;
                                case 4:
                                    sb.append(getString(R.string.ago_days));
                                    break;
                                case 0:
                                    sb.append(getString(R.string.ago_min));
                                    break;
                                case 5:
                                    sb.append(getString(R.string.ago_mins));
                                    break;
                            }

                            updateTime = sb.append(" ago")
                                    .toString();
                            updateTimeText = updateTime;
                        }
                    }

                } else {
                    updateTimeText = null;
                }

            } catch (Exception ex) {
            }

            try {
                if (locationManager == null) {
                    initLocationManager();
                    startLocationUpdates();
                }

                Criteria criteria = new Criteria();
                // getBestProvider with empty criteria and enabledOnly true returns null when no
                // provider is enabled, and the last known fix can also be null.
                String bestProvider = locationManager.getBestProvider(criteria,
                        true);
                Location location = null;
                if (bestProvider != null) {
                    location = locationManager
                            .getLastKnownLocation(bestProvider);
                }
                // remember location
                phoneLocation = location;

                // Checks run in this order: car position, car accuracy, provider state, phone fix.
                // The first two also stop sensors and updates; the last two keep listening, so a
                // later fix can recover through onLocationChanged.
                if (!hasCarLocation) {
                    overlayView.reset();
                    showError(getString(R.string.cfd_msg_not_car_position));
                    stopSensors();
                    stopLocationUpdates();
                    return;
                }

                if (carAccuracy > 25) {
                    overlayView.reset();
                    showError(getString(R.string.cfd_msg_gps_error_distance));
                    stopSensors();
                    stopLocationUpdates();
                    return;
                }

                // The map button, hidden by onResume, appears only once the car position has
                // passed both checks.
                mapButton.setVisibility(View.VISIBLE);

                boolean gpsEnabledTest = locationManager
                        .isProviderEnabled(LocationManager.GPS_PROVIDER);
                boolean locationEnabledTest = locationManager
                        .isProviderEnabled(LocationManager.NETWORK_PROVIDER);

                gpsEnabled = (gpsEnabledTest || locationEnabledTest);

                if (!gpsEnabled) {
                    overlayView.reset();
                    showError(getString(R.string.cfd_msg_error_gpsdisable));
                    // Dialog 107 offers the location settings screen.
                    showDialog(107);
                    return;
                }

                if (phoneLocation == null) {
                    overlayView.reset();
                    showError(getString(R.string.cfd_msg_not_your_position));
                    return;
                }
                phoneLat = phoneLocation.getLatitude();
                phoneLng = phoneLocation.getLongitude();

                // compute the distance and refresh the display
                distanceResults = computeDistance();
                updateDisplay(distanceResults);
            } catch (Exception e) {
                if (overlayView != null) {
                    overlayView.reset();
                }
                // Any failure while reading location state resets the overlay and shows the
                // generic start-error dialog 25.
                showDialog(25);
            }
        } catch (Exception e) {
            if (overlayView != null) {
                overlayView.reset();
            }
            showDialog(25);
        }
    }


    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }


    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        this.prefs = PreferenceManager
                .getDefaultSharedPreferences(getApplication()
                        .getApplicationContext());
        // requestWindowFeature must come before setContentView, which is called below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        created = true;

        try {
            setContentView(R.layout.cf_car);

            // show camera and composite image with compass
            mainLayout = (LinearLayout) findViewById(R.id.cfd_car_layout_main);

            // car status text
            statusText = (TextView) findViewById(R.id.cfd_car_text_status);
            statusText.setVisibility(View.INVISIBLE);

            // add map launch button
            mapButton = (ImageButton) findViewById(R.id.cf_map_btn);
        } catch (Exception e) {
            // A layout failure shows dialog 25; if showing it throws, it is tried once more and
            // onCreate returns.
            try {
                showDialog(25);
            } catch (Exception ex) {
                showDialog(25);
                return;
            }
        }

        try {
            sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

            initLocationManager();

            // -1 marks that no rotation has been recorded yet; the listener is enabled later in
            // refreshCarInfo.
            lastRotation = -1;
            orientationListener = new RotationOrientationListener(this,
                    getApplicationContext());

            // setup map load button listener
            mapButton.setOnClickListener(mapClickListener);
        } catch (Exception e) {
            showDialog(25);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        // Id 0 asks to confirm the back key, 22 reports a communication error, 25 a start error,
        // 40 a car-info problem and 107 disabled location, while 11, 12 and 13 log out on OK.
        // Unknown ids return null.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        switch (id) {
            case 0:
                builder.setMessage(
                        getText(R.string.dialogmsg_backkey)).setPositiveButton(
                        getText(R.string.alertbtn_yes),
                        new CarFinderExitClickListener(this)).setNegativeButton(
                        getText(R.string.alertbtn_no), new CarFinderEmptyClickListener(this));
                break;

            case 22:
                builder.setMessage(
                        getText(R.string.dialogmsg_comneterr)).setPositiveButton(
                        getText(R.string.alertbtn_ok),
                        new CarFinderEmptyClickListener(this));

                break;

            case 25:

                builder.setMessage(
                        getString(R.string.cfd_msg_error_start)).setPositiveButton(
                        getText(R.string.alertbtn_ok),
                        new CarFinderEmptyClickListener(this));
                break;

            case 104:

                // Id 104 returns a spinner that cannot be cancelled; its key listener handles key
                // presses while it is shown, and it is returned before the shared setCancelable
                // step.
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getText(R.string.progress_msg));
                progressDialog.setIndeterminate(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setCancelable(false);
                progressDialog.setOnKeyListener(new CarFinderSearchKeyListener(this));

                return progressDialog;

            case 40:
                builder.setMessage(
                        getText(R.string.dialogmsg_carinfong_cf)).setPositiveButton(
                        getText(R.string.alertbtn_ok),
                        new CarFinderEmptyClickListener(this));
                break;

            case 107:
                // location setting activity
                builder.setMessage(
                        getString(R.string.dialogmsg_carfinder_gpsdisable));
                builder.setPositiveButton(getText(R.string.alertbtn_settings),
                        new CarFinderLocationSettingsListener(this));
                builder.setNegativeButton(
                        getText(R.string.alertbtn_cancel), new CarFinderEmptyClickListener(this));
                break;

            case 11:
                // user not found
                builder.setMessage(
                        getText(R.string.dialogmsg_usernotfound_home)).setPositiveButton(
                        getText(R.string.alertbtn_ok), new CarFinderLogoutClickListener(this));
                break;
            case 13:
                // phone ID mismatch
                builder.setMessage(
                        getText(R.string.dialogmsg_phoneid_err)).setPositiveButton(
                        getText(R.string.alertbtn_ok), new CarFinderLogoutClickListener(this));
                break;
            case 12:
                // auth expired
                builder.setMessage(
                        getText(R.string.dialogmsg_authexpired)).setPositiveButton(
                        getText(R.string.alertbtn_ok), new CarFinderLogoutClickListener(this));
                break;
            default:
                return null;

        }

        // Every builder dialog is non-cancelable, so only its buttons close it.
        builder.setCancelable(false);
        return builder.create();
    }

    @Override
    protected final void onDestroy() {
        super.onDestroy();
        // Sensors and location are stopped again here, even if onPause and onStop already did so.
        stopSensors();
        stopLocationUpdates();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back is consumed and dialog 0 asks for confirmation instead of closing at once.
            showDialog(0);

            return true;

        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public final void onLocationChanged(Location location) {
        try {
            // Applies the same checks as refreshCarInfo, but only an inaccurate car fix stops
            // listening; a null fix just waits for the next one.
            if (!hasCarLocation) {
                showError(getString(R.string.cfd_msg_not_car_position));
                return;
            }

            if (location == null) {
                phoneLocation = null;
                overlayView.reset();
                showError(getString(R.string.cfd_msg_not_your_position));
                return;
            }

            if (carAccuracy > 25) {
                overlayView.reset();
                showError(getString(R.string.cfd_msg_gps_error_distance));
                stopSensors();
                stopLocationUpdates();
                return;
            }

            // Clears any earlier error; updateDisplay below shows the status text again.
            showError(null);

            // Give GPS priority. We'll accept a network coordinate if we
            // don't get anything out of GPS in 60 seconds.
            if (location.getProvider().equals(LocationManager.GPS_PROVIDER)) {
                lastGpsTime = System.currentTimeMillis();
            } else if (location.getProvider().equals(
                    LocationManager.NETWORK_PROVIDER)) {
                // A network fix is dropped within 60 s of the last GPS fix. With GPS at t = 0, a
                // network fix at 30 s is ignored and one at 61 s is used.
                if (System.currentTimeMillis() - lastGpsTime < 60000) {
                    return;
                }
            }

            // Any accepted fix counts as location being enabled, which unblocks onSensorChanged.
            gpsEnabled = true;
            phoneLocation = location;
            phoneLat = phoneLocation.getLatitude();
            phoneLng = phoneLocation.getLongitude();

            // compute the distance and refresh the display
            distanceResults = computeDistance();
            updateDisplay(distanceResults);
        } catch (Exception e) {
            if (overlayView != null) {
                overlayView.reset();
            }
            showError(getString(R.string.cfd_msg_error_location));
        }
    }


    @Override
    public void onLowMemory() {
        final ActivityManager activityManager = (ActivityManager) getSystemService(
                Context.ACTIVITY_SERVICE);

        final ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();

        activityManager.getMemoryInfo(memoryInfo);

        StringBuilder sb = new StringBuilder();
        // Bytes are divided by 1024 twice to give megabytes, so 536870912 gives 512.
        sb.append("memoryInfo.availMem[MB] = ")
                .append((int) (memoryInfo.availMem / 1024 / 1024));

        sb = new StringBuilder();
        sb.append("memoryInfo.threshold[MB] = ")
                .append((int) (memoryInfo.threshold / 1024 / 1024));

        super.onLowMemory();
    }


    @Override
    protected final void onPause() {

        super.onPause();

        // getParent() must return a hosting activity, because the keep-screen-on flag lives on
        // that parent's window; onResume adds the flag and this removes it.
        getParent().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        showError(null);
        // Removes the camera view; setupCameraView adds it back on the next refresh.
        mainLayout.removeAllViewsInLayout();

        stopSensors();
        stopLocationUpdates();

        // onResume sets loggedIn to false after starting the load task, and this sets it back to
        // true.
        app.setLoggedIn(true);
        app.setLocked(false);

        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }

        if (refreshHandler != null) {
            refreshHandler.removeCallbacks(refreshRunnable);
        }

        // cancelPollTask
        if (pollTask != null) {
            // A running task is cancelled with interruption; otherwise only its poll timer is
            // cancelled and purged.
            if (pollTask.getStatus() == AsyncTask.Status.RUNNING) {
                pollTask.cancel(true);
            } else if (pollTask.pollTimer != null) {
                pollTask.pollTimer.cancel();
                pollTask.pollTimer.purge();
            }
        }

        // 999 marks the activity as paused for whatever reads lastRotation.
        lastRotation = 999;

        if (orientationListener != null) {
            orientationListener.disable();
        }

        if (SecureLocationUtil.isDebuggable(getApplicationContext())) {
            // The listener is removed under the same debuggable check that registered it in
            // onResume, so telephonyManager is set whenever this line runs.
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }


    @Override
    protected final void onResume() {

        super.onResume();

        // prevent turning off screen
        getParent().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if (SecureLocationUtil.isDebuggable(getApplicationContext())) {
            // Signal strength listening happens only in debuggable builds.
            telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
        }

        app = (AppBean) getApplication();

        if (SecureLocationUtil.isDebuggable(getApplicationContext())) {
            signalInfo = app.getSignalInfo();
        }

        skipSensor = false;

        // Units are imperial when the stored setting parses equal to setting_dist_valuem, which is
        // also the default, so a missing setting means imperial.
        imperialUnits =
                Integer.parseInt(prefs.getString(getString(R.string.set_dist),
                        getString(R.string.setting_dist_valuem)))
                        == Integer.parseInt(getString(R.string.setting_dist_valuem));

        // Hidden until refreshCarInfo shows it for a usable car position.
        mapButton.setVisibility(View.INVISIBLE);

        // Without a camera the error from checkCamera stays on screen and no load task starts.
        if (!checkCamera()) {
            if (overlayView != null) {
                overlayView.reset();
            }
            return;
        }

        // Run load task
        loadTask = new CarInfoLoadTask(this, 0, uiHandler, false, signalInfo);
        // The load task reports back through uiHandler and gets the signalInfo chosen above.
        loadTask.execute();

        app.setLoggedIn(false);

    }

    /**
     * Reset to false in onResume; while true, onSensorChanged stops after the roll check.
     */
    private boolean skipSensor;

    @Override
    public final void onSensorChanged(SensorEvent event) {
        try {
            // Below API level 8 the preview is shown or hidden by the roll angle worked out from
            // the accelerometer and magnetometer.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
                switch (event.sensor.getType()) {
                    case Sensor.TYPE_ACCELEROMETER:
                        accels = event.values.clone();
                        break;

                    case Sensor.TYPE_MAGNETIC_FIELD:
                        mags = event.values.clone();
                        break;
                }

                if (mags != null && accels != null) {
                    // getRotationMatrix returns false for readings it cannot use, such as free
                    // fall; the return value is not checked here.
                    SensorManager.getRotationMatrix(r, i, accels, mags);

                    // phones by default are held upright when they are first
                    // powered on, so throw in a AXIS_X, AXIS_Z remap here to keep
                    // the rest of the math in this SensorListener the same even
                    // when
                    // we're upright.
                    SensorManager.remapCoordinateSystem(r,
                            SensorManager.AXIS_X,
                            SensorManager.AXIS_Z, r2);

                    SensorManager.getOrientation(r2, values);

                    // Grab the roll angle.
                    double gamma = Math.toDegrees(values[2]);
                    // Roll is floored to whole degrees, so -34.2 becomes -35 and falls outside the
                    // hiding range, while 20 hides and 150 hides but 60 shows.
                    int roll = (int) Math.floor(gamma);

                    // A roll strictly between -35 and 35 degrees, or beyond -145 or 145, hides the
                    // preview, the overlay and the status text.
                    if ((-35 < roll && 35 > roll)
                            || (-145 > roll || 145 < roll)) {
                        cameraView.setVisibility(View.INVISIBLE);
                        overlayView.reset();
                        statusText.setVisibility(View.INVISIBLE);
                    } else {
                        cameraView.setVisibility(View.VISIBLE);
                        statusText.setVisibility(View.VISIBLE);
                    }
                }
            }

            // Only orientation-sensor events reach the azimuth code below.
            if (skipSensor) return;

            // Don't do anything if the event is not from the compass.
            if (event.sensor.getType() != Sensor.TYPE_ORIENTATION) {
                return;
            }

            // Bearing and distance are valid only with a car position, acceptable car accuracy,
            // location enabled and a phone fix.
            if (!hasCarLocation) {
                overlayView.reset();
                return;
            }

            if (carAccuracy > 25) {
                overlayView.reset();
                return;
            }

            if (!gpsEnabled) {
                return;
            }

            if (phoneLocation == null) {
                return;
            }

            // Get the azimuth value (orientation[0]) in degrees
            azimuth = event.values[0];

            float latitude = (float) phoneLocation.getLatitude();
            float longitude = (float) phoneLocation.getLongitude();
            float altitude = (float) phoneLocation.getAltitude();

            // Declination at the phone's position and the current time turns the magnetic heading
            // into a heading from true north.
            GeomagneticField geomagneticField = new GeomagneticField(
                    latitude, longitude, altitude, new Date().getTime());
            azimuth += geomagneticField.getDeclination();
            // The display rotation is added so the heading follows the screen rather than the
            // device's natural orientation.
            int rotation = getWindowManager().getDefaultDisplay().getRotation();
            switch (rotation) {
                case Surface.ROTATION_0:
                    azimuth += 0.0f;
                    break;
                case Surface.ROTATION_90:
                    azimuth += 90.0f;
                    break;
                case Surface.ROTATION_180:
                    azimuth += 180.0f;
                    break;
                case Surface.ROTATION_270:
                    azimuth += 270.0f;
                    break;
            }

            // Wraps once only: 350 + 5 declination + 90 rotation gives 445, then 85; exactly 360
            // stays 360.
            if (azimuth > 360.0f) azimuth -= 360.0f;

            // Update the display with our new bearing.
            overlayView.updateDirection(bearing, azimuth, distance);
        } catch (Exception e) {
        }
    }

    @Override
    public final void onStart() {
        super.onStart();

        try {
            // Create the overlay views in the main thread.
            if (overlayView == null) {
                // The overlay is created once and then kept across restarts; addContentView places
                // it over the camera layout.
                overlayView = new CarFinderDirectionView(this);
                overlayView.loadCarSpotBitmaps();
                ViewGroup.LayoutParams layoutParams =
                        new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);

                addContentView(overlayView,
                        layoutParams);
            }

            // Set the mode
            overlayView.setMode(Constants.CAMERA_MODE);
        } catch (Exception e) {
            if (overlayView != null) {
                overlayView.reset();
            }
            // Any setup failure resets the overlay and shows dialog 25.
            showDialog(25);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    protected final void onStop() {
        super.onStop();
        // Stopping here as well as in onPause keeps location and sensors off while the activity is
        // not visible.
        stopSensors();
        stopLocationUpdates();
    }

    /**
     * Registered for signal strengths in onResume and removed in onPause, only in debuggable
     * builds.
     */
    private PhoneStateListener phoneStateListener = new CarFinderSignalListener(this);

    /**
     * Set on the map button in onCreate; the button is visible only after refreshCarInfo accepts
     * the car position.
     */
    View.OnClickListener mapClickListener = new MapsLaunchClickListener(this);

}
