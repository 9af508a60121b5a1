/*
 * Gates app start on a device check. onStart first requires usage access, then queries Google Play
 * services and, when they are available, requests a SafetyNet attestation with a fresh nonce,
 * handing the response to listener objects bound to this activity. verifyAttestation turns a
 * decoded attestation payload into a numeric verdict. Reports go out off the UI thread:
 * startWorker stores code and extra in fields, and run reads them on the worker thread, then sends
 * message 0 to uiHandler when the report gets no response. A five-second timeout runnable is
 * posted in onStart and removed in onStop.
 */
package com.melnerio.resplus.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.safetynet.SafetyNet;
import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.safetynet.SafetyNetClient;
import com.google.android.gms.tasks.Task;
import com.google.api.client.json.webtoken.JsonWebToken;
import com.melnerio.resplus.R;
import com.melnerio.resplus.api.VehicleRequests;
import com.melnerio.resplus.util.ForegroundAppDetector;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

public class SplashActivity extends Activity implements Runnable {
	private static final int DIALOG_PERMISSION_REQ = 111;
	private static final int DIALOG_ATTESTATION_FAILED = 109;
	private static final int DIALOG_ATTESTATION_DEVICE = 108;
	private static final int DIALOG_NOTIFY_CONN_RESTRICT = 22;
	private static final String SAFETYNET_KEY = "YOUR_SAFETYNET_API_KEY";
	private static final int ATTESTATION_INIT = 0;
	private static final int ATTESTATION_GOOGLE_SERVICE_NG = 2;
	private static final int ATTESTATION_GOOGLE_SERVICE_OK = 1;
	private static final int ATTESTATION_ANALYSIS_STATUS_REQ_ERROR = 103;
	private static final int ATTESTATION_ANALYSIS_STATUS_FORBIDDEN = 102;
    /**
     * SecureRandom supplies the 24 random bytes at the head of every nonce.
     */
    private final Random random = new SecureRandom();
    private SafetyNetClient safetyNetClient = null;
    private String extra = null;
    /**
     * Moves from ATTESTATION_INIT to GOOGLE_SERVICE_OK or GOOGLE_SERVICE_NG on the first onStart
     * that has usage access, and nothing in this class resets it, so Play services availability is
     * checked once per activity instance.
     */
    private int playServicesState = ATTESTATION_INIT;
    private Handler uiHandler = new SplashResultHandler(this);
	ForegroundAppDetector securityChecker = null;
    /**
     * Static, so at most one report thread is alive across all instances; startWorker ignores
     * calls while it runs.
     */
    static Thread worker;
    /**
     * code and extra are written by startWorker before the thread starts and are read by run on
     * that thread.
     */
    int code;
    final Handler handler = new Handler();
    boolean paused = false;
    private boolean initialized = false;

    /**
     * 校验SafetyNet返回的JWS payload。
     * 0:正常 1:error 2:nonce不一致 3:ctsProfileMatch为false 4:包名不一致 5:证书不一致
     */
    static int verifyAttestation(JsonWebToken.Payload payload, byte[] nonce) {
        // Checks run in a fixed order and the first failure wins, so ctsProfileMatch (3) is tested
        // before the nonce (2): a payload with ctsProfileMatch false and a wrong nonce returns 3.
        // The digest list must equal the payload's list exactly, in both size and order, so a
        // payload carrying one extra digest returns 5.
        List<String> digests = new ArrayList<>(Arrays.asList(new String[]{"v7RwKlDB6NO/jikeFmtA/cBOLN89D0KuGVlA4CMAfxk="}));
        if (payload.containsKey("error")) {
            return 1;
        }
        if (!(Boolean) payload.get("ctsProfileMatch")) {
            return 3;
        }
        String sentNonce = (String) payload.get("nonce");
        // The nonce bytes are Base64-encoded without line breaks and compared as text with the
        // payload's nonce string.
        if (!Base64.encodeToString(nonce, Base64.NO_WRAP).equals(sentNonce)) {
            return 2;
        }
        if (!"com.melnerio.resplus".equals((String) payload.get("apkPackageName"))) {
            return 4;
        }
        if (!digests.equals((List) payload.get("apkCertificateDigestSha256"))) {
            return 5;
        }
        return 0;
    }

    final void startWorker(int code, String extra) {
        //启动子线程
        if (worker != null && worker.isAlive()) return;
        this.code = code;
        this.extra = extra;
        Thread t = new Thread(this);
        t.start();
        worker = t;
    }

    /**
     * 前台是其他应用时上报并用Toast提示，返回true。
     */
    static boolean checkOverlappingApp(SplashActivity activity, String reportPrefix) {
        String packageName = activity.securityChecker.detectForegroundPackage();
        String appLabel = activity.securityChecker.getAppLabel();
        // Only another app in front while not paused counts. A null package, this app's own
        // package and any com.android. package are ignored, and a com.google. package returns
        // false before anything is reported.
        if (!activity.paused && packageName != null && !packageName.equals(activity.getPackageName()) && !packageName.startsWith("com.android.")) {
            if (packageName.startsWith("com.google.")) {
                return false;
            }
            // Falls back to the package name when securityChecker gives no label.
            String displayName = appLabel == null ? packageName : appLabel;
            // Reports with code 130, using the caller's prefix followed by the foreground package
            // name as extra.
            activity.startWorker(130, reportPrefix + packageName);
            String message = String.format(activity.getString(R.string.dialogmsg_overlap_error),
                    activity.getString(R.string.app_name), displayName);
            Handler toastHandler = new Handler();
            // Delays of 0, 3400 and 6800 ms pass the test and 10200 does not, so three long toasts
            // are queued, which keeps the warning on screen for about ten seconds.
            for (int delay = 0; delay < 10000; delay += 3400) {
                Toast toast = Toast.makeText(activity, message, Toast.LENGTH_LONG);
                toastHandler.postDelayed(new SplashToastRunnable(activity, toast), delay);
            }
            return true;
        }
        return false;
    }

    /**
     * Nonce表示不重复的随机数，用来防止请求重放。
     * 这里使用随机字节加上timestamp。
     */
    private synchronized void attestDevice() {
        // A new client is taken on every attestation because onStop clears safetyNetClient.
        safetyNetClient = SafetyNet.getClient(this);
        byte[] nonce = buildNonce();

        // The request time and the exact nonce bytes sent are both handed to the success listener.
        final long requestTime = System.currentTimeMillis();
        final Task<SafetyNetApi.AttestationResponse> task = safetyNetClient.attest(nonce, SAFETYNET_KEY);
        // Both listeners are registered with this activity, so Play services removes them when the
        // activity stops, and a response that arrives after that is not delivered here.
        task.addOnSuccessListener(this, new SafetyNetSuccessListener(this, requestTime, nonce));
        task.addOnFailureListener(this, new SafetyNetFailureListener(this));
    }

    /**
     * Writes 24 random bytes followed by the text "time:" and the current epoch milliseconds in
     * decimal, encoded with the platform default charset; a 13-digit timestamp gives 24 + 5 + 13 =
     * 42 bytes. Returns null if writing to the stream throws.
     */
    private byte[] buildNonce() {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        byte[] nonceBytes = new byte[24];
        random.nextBytes(nonceBytes);
        String timeStamp = "time:" + System.currentTimeMillis();
        try {
            os.write(nonceBytes);
            os.write(timeStamp.getBytes());
        } catch (IOException e) {
            return null;
        }
        return os.toByteArray();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.splash_activity) ;
        // onStart and checkOverlappingApp both dereference securityChecker, so they depend on this
        // running first.
        securityChecker = new ForegroundAppDetector(this);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Every known id builds a dialog that cannot be cancelled, so the user must press one of
        // its buttons; unknown ids return null.
        AlertDialog.Builder build = new AlertDialog.Builder(this);
        switch (id) {
            case DIALOG_NOTIFY_CONN_RESTRICT:
                //报错并且结束应用程序
                build.setMessage(getText(R.string.dialogmsg_comneterr_with_app_close));
                build.setPositiveButton(getText(R.string.alertbtn_ok),
                        new SplashFinishListener(this));
                break;
            case DIALOG_ATTESTATION_DEVICE:
                //校验Device报错
                build.setMessage(getText(R.string.dialogmsg_validation_error));
                build.setPositiveButton(getText(R.string.alertbtn_dial), new SplashCallListener(this));
                build.setNegativeButton(getText(R.string.alertbtn_ok), new SplashFinishListener(this));
                break;
            case DIALOG_ATTESTATION_FAILED:
                //重新打包检测报错
                build.setMessage(getText(R.string.dialogmsg_repackage_error));
                build.setPositiveButton(getText(R.string.alertbtn_dial), new SplashCallListener(this));
                build.setNegativeButton(getText(R.string.alertbtn_ok), new SplashFinishListener(this));
                break;
            case DIALOG_PERMISSION_REQ:
                //缺少权限
                build.setMessage(getText(R.string.dialogmsg_permission_needed));
                build.setPositiveButton(getText(R.string.alertbtn_setting), new UsageAccessSettingsListener(this));
                build.setNegativeButton(getText(R.string.alertbtn_appclose), new SplashFinishListener(this));
                break;
            default:
                return null;
        }
        build.setCancelable(false);
        return build.create();
    }

    @Override
    protected void onPause() {
        // closeDialogReceiver is registered in onResume, so each pause unregisters the
        // registration that its matching resume made.
        this.unregisterReceiver(closeDialogReceiver);
        super.onPause();
    }

    private final BroadcastReceiver closeDialogReceiver = new SplashReceiver(this);

    final Runnable mTimeout = new SplashResponseTimeRunnable(this);

    @Override
    protected void onResume() {
        super.onResume();
		// paused is only cleared here; checkOverlappingApp skips its check while it is true.
		paused = false;
        IntentFilter filter = new IntentFilter();
        // The system sends this action when it asks temporary system dialogs to close, for example
        // after the home key, so the receiver hears of such user actions while this screen is in
        // front.
        filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        this.registerReceiver(closeDialogReceiver, filter);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Without usage access the permission dialog is shown and nothing else runs: no timeout is
        // posted and no attestation starts.
        if (!securityChecker.hasUsageAccess()){
            this.showDialog(DIALOG_PERMISSION_REQ);
            return;
        }

        // The timeout is posted on every start that has usage access, even when Play services were
        // already found missing.
        handler.postDelayed(mTimeout, 5000);
        boolean can_proceed = true;
        switch(playServicesState){
            case ATTESTATION_INIT:
                GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
                int status = apiAvailability.isGooglePlayServicesAvailable(this);
                if (status == ConnectionResult.SUCCESS) {
                    playServicesState = ATTESTATION_GOOGLE_SERVICE_OK;
                    attestDevice();
                } else {
                    playServicesState = ATTESTATION_GOOGLE_SERVICE_NG;
                    // A user-resolvable status is reported as 102 and Play services' own error
                    // dialog is shown with request code 22210; any other failure is reported as
                    // 103. Either way the device-check dialog is shown as well.
                    if (apiAvailability.isUserResolvableError(status)) {
                        startWorker(ATTESTATION_ANALYSIS_STATUS_FORBIDDEN, null);
                        apiAvailability.showErrorDialogFragment(this, status, 22210);
                    } else {
                        startWorker(ATTESTATION_ANALYSIS_STATUS_REQ_ERROR, null);
                    }
                    can_proceed = false;
                }
                break;
            case ATTESTATION_GOOGLE_SERVICE_OK:
                // Later starts with Play services present attest again, each with a new nonce.
                attestDevice();
                break;
            // After a failed check, later starts do nothing here and can_proceed stays true, so
            // the device-check dialog is not shown again.
            case ATTESTATION_GOOGLE_SERVICE_NG:
            default:
                break;
        }
        if(!can_proceed) {
            this.showDialog(DIALOG_ATTESTATION_DEVICE);
        }
    }

    @Override
    protected void onStop(){
        super.onStop();
        // Removes the timeout if it has not fired yet, so it cannot run while the activity is
        // stopped.
        handler.removeCallbacks(mTimeout);
        safetyNetClient = null;
    }

    @Override
    public void run() {
        // Reads the stored UUID, defaulting to "none", and sends the report with the code and
        // extra set by startWorker. A non-null response ends the thread quietly; a null response
        // or any exception falls through to message 0 on uiHandler.
        String strUUID = getSharedPreferences(getString(R.string.preference_name),
                MODE_PRIVATE).getString(getString(R.string.prefs_uuid), "none");
        try {
            String res = VehicleRequests.reportSafetyNetError(getApplicationContext(), strUUID, code, extra);
            if ( res != null ) {
                return;
            }
        } catch (Exception e) {
        }
        uiHandler.sendEmptyMessage(0);
    }
}
