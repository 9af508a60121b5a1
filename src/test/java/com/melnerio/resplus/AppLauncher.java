/*
 * A single Robolectric test that starts the app the way a launcher would and prints where it ends
 * up. The VehicleBackend is started first and stopped in finally, even when startup throws. After
 * the launcher activity is set up, real sleeps alternate with main-looper time so that background
 * work and scheduled timeouts both get to run. The output is either the latest showing
 * AlertDialog, with its message and visible button labels, or the text of every shown TextView in
 * the activity's window.
 */
package com.melnerio.resplus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melnerio.resplus.backend.VehicleBackend;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as a launcher would: the backend stand-in, then the manifest's MAIN/LAUNCHER activity under
 * Robolectric, on a device whose user granted usage access. It lets the start run its course (the 5 s timeout,
 * the report thread, the main looper) and prints the dialog or screen it ends on. Run it with
 * mvn -q test -Dtest=AppLauncher (surefire does not pick it up by itself).
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        VehicleBackend backend = JobSupport.startBackend();
        try {
            JobSupport.setUsageAccess(true);
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName());
            // This assumes the manifest declares a MAIN/LAUNCHER activity in this package; with
            // none, launcher is null and the next line throws NullPointerException.
            ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
            Class<? extends Activity> start = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
            // setup() runs create, start, postCreate, resume and visible, so the activity is on
            // screen before the waiting begins.
            Activity activity = Robolectric.buildActivity(start, main).setup().get();
            // Six rounds of 300 ms wall time plus 1 s of looper time each. That gives 6 s of
            // looper clock, enough to pass a 5 s timeout, while the real sleeps let other threads
            // run.
            for (int second = 0; second < 6; second++) {
                Thread.sleep(300);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            }
            AlertDialog dialog = JobSupport.latestDialog();
            System.out.println("Started " + start.getSimpleName() + "; it shows:");
            if (dialog != null && dialog.isShowing()) {
                System.out.println("  dialog: " + shadowOf(dialog).getMessage());
                // The button constants are BUTTON_NEUTRAL -3, BUTTON_NEGATIVE -2 and
                // BUTTON_POSITIVE -1, so this visits all three. getButton gives null for a button
                // that was never set, and hidden buttons are skipped.
                for (int button = -3; button <= -1; button++) {
                    if (dialog.getButton(button) != null && dialog.getButton(button).getVisibility() == View.VISIBLE) {
                        System.out.println("  button: " + dialog.getButton(button).getText());
                    }
                }
            } else {
                // With no showing dialog, the screen's text is printed instead.
                printTexts(activity.getWindow().getDecorView());
            }
        } finally {
            backend.stop();
        }
    }

    /**
     * A depth-first walk in child order that prints each shown TextView, which includes Button and
     * EditText. Views hidden by themselves or by a parent fail isShown and are left out.
     */
    private static void printTexts(View view) {
        if (view instanceof TextView && view.isShown()) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
