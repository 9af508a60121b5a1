/*
 * Checks SplashActivity's start-up paths under Robolectric: the usage-access dialog and its two
 * buttons, a device check the backend refuses, the verdict codes verifyAttestation returns, and
 * three screens that only show a layout. Activities are built with setup(), which runs create,
 * start and resume, so a dialog the start-up raises already exists when setup() returns. Dialogs
 * come from JobSupport.latestDialog and started intents from the activity's shadow, which hands
 * them out one at a time.
 */
package com.melnerio.resplus.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.provider.Settings;
import android.util.Base64;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.api.client.extensions.android.json.AndroidJsonFactory;
import com.google.api.client.json.webtoken.JsonWebSignature;
import com.google.api.client.json.webtoken.JsonWebToken;
import com.melnerio.resplus.JobSupport;
import com.melnerio.resplus.R;
import com.melnerio.resplus.backend.VehicleBackend;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    /**
     * Reads the message the shadow recorded when the dialog was built; a dialog that has no
     * message would make toString throw.
     */
    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void withoutUsageAccessAsksForItAndStopsThere() {
        // The dialog exists as soon as setup() returns, so the flag has to be set before the
        // activity is built.
        JobSupport.setUsageAccess(false);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        AlertDialog dialog = JobSupport.latestDialog();
        assertEquals(splash.getString(R.string.dialogmsg_permission_needed), message(dialog));
        assertEquals(splash.getString(R.string.alertbtn_setting), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        assertEquals(splash.getString(R.string.alertbtn_appclose), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        JobSupport.waitFor(() -> true);
        // getNextStartedActivity removes the oldest started intent from the shadow's queue, so
        // this reads the intent the positive button started.
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(splash).getNextStartedActivity().getAction());
        // The dialog is shown again under id 111 so that its negative button can be clicked;
        // latestDialog then returns this newer dialog.
        splash.showDialog(111);
        JobSupport.latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        JobSupport.waitFor(() -> true);
        assertTrue(splash.isFinishing());
    }

    @Test
    public void deviceCheckIsRefusedReportedAndShown() throws Exception {
        // The backend must run before the activity is built, because the check starts during
        // setup(); the finally block stops it even when an assertion fails.
        VehicleBackend backend = JobSupport.startBackend();
        try {
            JobSupport.setUsageAccess(true);
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            // The report reaches the backend asynchronously, so the assertion waits for the first
            // one to arrive and the checks below read only that first one.
            assertTrue(JobSupport.waitFor(() -> !backend.reports().isEmpty()));
            Map<String, String> report = backend.reports().get(0);
            assertEquals("103", report.get("errorCode"));
            assertEquals("none", report.get("phoneId"));
            AlertDialog dialog = JobSupport.latestDialog();
            assertTrue(dialog.isShowing());
            assertEquals(splash.getString(R.string.dialogmsg_validation_error), message(dialog));
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            JobSupport.waitFor(() -> true);
            assertTrue(splash.isFinishing());
            // A null here means the refusal closes the app without starting another screen.
            assertEquals(null, shadowOf(splash).getNextStartedActivity());
        } finally {
            backend.stop();
        }
    }

    /**
     * Builds a compact JWS (base64url header, payload and signature, joined by dots) so the parser
     * yields a payload with exactly the given JSON. The parser only decodes the parts, so a fixed
     * header and signature text are enough.
     */
    private static JsonWebToken.Payload parse(String payloadJson) throws Exception {
        String header = "{\"alg\":\"RS256\"}";
        // URL_SAFE uses '-' and '_', NO_PADDING drops the trailing '=' and NO_WRAP adds no line
        // breaks, which matches the form of JWS segments.
        int flags = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;
        String jws = Base64.encodeToString(header.getBytes(StandardCharsets.UTF_8), flags) + "."
                + Base64.encodeToString(payloadJson.getBytes(StandardCharsets.UTF_8), flags) + "."
                + Base64.encodeToString("signature".getBytes(StandardCharsets.UTF_8), flags);
        return new JsonWebSignature.Parser(AndroidJsonFactory.getDefaultInstance()).parse(jws).getPayload();
    }

    @Test
    public void attestationVerdictFollowsThePayloadInOrder() throws Exception {
        byte[] nonce = "nonce-bytes".getBytes(StandardCharsets.UTF_8);
        // The payload carries the nonce as standard Base64 without line breaks, and
        // verifyAttestation receives the raw bytes to compare it with.
        String sent = Base64.encodeToString(nonce, Base64.NO_WRAP);
        // This payload passes every check (verdict 0), and each line below changes one thing to
        // get one failure code.
        String good = "\"ctsProfileMatch\":true,\"nonce\":\"" + sent + "\",\"apkPackageName\":\"com.melnerio.resplus\","
                + "\"apkCertificateDigestSha256\":[\"v7RwKlDB6NO/jikeFmtA/cBOLN89D0KuGVlA4CMAfxk=\"]";
        assertEquals(0, SplashActivity.verifyAttestation(parse("{" + good + "}"), nonce));
        // An "error" field gives 1 even though every other field is good.
        assertEquals(1, SplashActivity.verifyAttestation(parse("{\"error\":\"internal\"," + good + "}"), nonce));
        // Replacing "true" with "false" makes ctsProfileMatch false, which gives 3.
        assertEquals(3, SplashActivity.verifyAttestation(parse("{" + good.replace("true", "false") + "}"), nonce));
        // The payload is unchanged but the expected nonce is different, which gives 2.
        assertEquals(2, SplashActivity.verifyAttestation(parse("{" + good + "}"), "other".getBytes(StandardCharsets.UTF_8)));
        // Only the package name is changed, which gives 4.
        assertEquals(4, SplashActivity.verifyAttestation(parse("{" + good.replace("com.melnerio.resplus", "com.example.copy") + "}"), nonce));
        // The first characters of the digest are changed so that the list no longer holds the
        // expected digest, which gives 5.
        assertEquals(5, SplashActivity.verifyAttestation(parse("{" + good.replace("v7Rw", "AAAA") + "}"), nonce));
    }

    @Test
    public void layoutOnlyScreensShowTheirLayouts() {
        // The two arrays are read by the same index, so each screen is paired with the text its
        // layout must show first.
        Class<?>[] screens = {EngineActivity.class, LockActivity.class, PasscodeActivity.class};
        String[] texts = {"Engine", "Lock", "Passcode"};
        for (int i = 0; i < screens.length; i++) {
            Activity screen = Robolectric.buildActivity(screens[i].asSubclass(Activity.class)).setup().get();
            // The content frame holds the inflated layout as its first child, and that root's
            // first child must be a TextView, or the cast fails.
            ViewGroup content = (ViewGroup) screen.findViewById(android.R.id.content);
            ViewGroup root = (ViewGroup) content.getChildAt(0);
            assertEquals(texts[i], ((TextView) root.getChildAt(0)).getText().toString());
        }
    }
}
