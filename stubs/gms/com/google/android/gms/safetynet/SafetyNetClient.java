/*
 * Stand-in for Google Play services' SafetyNetClient: attestation always fails, as it does on a device now that
 * SafetyNet Attestation has been shut down.
 */
package com.google.android.gms.safetynet;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class SafetyNetClient {

    SafetyNetClient() {
    }

    public Task<SafetyNetApi.AttestationResponse> attest(byte[] nonce, String apiKey) {
        // Always fails here without contacting Play services, unlike the real client.
        return Tasks.forException(new IllegalStateException("SafetyNet Attestation is not available"));
    }
}
