/*
 * Handles a finished attestation on the splash screen: it measures the elapsed time, parses the
 * returned JWS, checks its signer and lets SplashActivity.verifyAttestation classify the payload.
 * Results 1 to 5 show an error dialog, and 2 to 5 also start a worker with their own code. Any
 * other result proceeds to LoginActivity. Parse and verification errors share one catch that
 * reports code 2.
 */
package com.melnerio.resplus.activity;

import android.content.Intent;

import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.api.client.extensions.android.json.AndroidJsonFactory;
import com.google.api.client.json.webtoken.JsonWebSignature;
import com.google.api.client.json.webtoken.JsonWebToken;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import org.apache.http.conn.ssl.DefaultHostnameVerifier;

final class SafetyNetSuccessListener implements OnSuccessListener {
    final SplashActivity activity;
    /**
     * Milliseconds when the request was sent; the response time in the log is measured from it.
     */
    final long timestamp;
    /**
     * Nonce given at construction, passed along with the payload to verifyAttestation.
     */
    final byte[] nonce;

    SafetyNetSuccessListener(SplashActivity activity, long timestamp, byte[] nonce) {
        this.activity = activity;
        this.timestamp = timestamp;
        this.nonce = nonce;
    }

    @Override
    public void onSuccess(Object data) {
        SafetyNetApi.AttestationResponse response = (SafetyNetApi.AttestationResponse) data;

        // Example: timestamp 1000 and now 1350 give "response time: 350msec, ".
        long delta = System.currentTimeMillis() - timestamp;
        String responseLog = "response time: " + Long.toString(delta) + "msec, ";

        String jwsResult = response.getJwsResult();

        try {
            AndroidJsonFactory jsonFactory = AndroidJsonFactory.getDefaultInstance();
            JsonWebSignature json = new JsonWebSignature.Parser(jsonFactory).parse(jwsResult);
            // The payload counts only when the signature verifies against the token's certificate
            // chain, trusted and issued to attest.android.com.
            X509Certificate signer = json.verifySignature();
            if (signer == null) {
                throw new GeneralSecurityException("attestation signature not verified");
            }
            // A name mismatch throws SSLException, a subclass of IOException, so it is caught
            // below.
            new DefaultHostnameVerifier().verify("attest.android.com", signer);
            JsonWebToken.Payload payload = json.getPayload();

            switch (SplashActivity.verifyAttestation(payload, nonce)) {
                // Case 1 shows dialog 22 without starting a worker.
                case 1:
                    activity.showDialog(22);
                    break;
                // Cases 2 to 5 each pair their own worker code with dialog 108 or 109.
                case 2:
                    activity.startWorker(100, responseLog);
                    activity.showDialog(108);
                    break;
                case 3:
                    activity.startWorker(101, responseLog);
                    activity.showDialog(108);
                    break;
                case 4:
                    activity.startWorker(120, responseLog);
                    activity.showDialog(109);
                    break;
                case 5:
                    activity.startWorker(121, responseLog);
                    activity.showDialog(109);
                    break;
                default:
                    // Any value outside 1 to 5 counts as passing; the pending timeout is cancelled
                    // so it cannot fire after the splash finishes.
                    activity.handler.removeCallbacks(activity.mTimeout);
                    SplashActivity.checkOverlappingApp(activity, responseLog);

                    Intent intent = new Intent(activity.getApplication(), LoginActivity.class);
                    activity.startActivity(intent);
                    activity.finish();
                    break;
            }
        } catch (IOException | GeneralSecurityException e) {
            // Parse errors, an unverified signature and a hostname mismatch all end here alike.
            activity.startWorker(2, responseLog);
            activity.showDialog(22);
        }
    }
}
