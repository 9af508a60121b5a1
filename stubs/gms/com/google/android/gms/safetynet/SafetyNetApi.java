/*
 * Stand-in for Google Play services' SafetyNetApi: only the attestation answer type the app reads.
 */
package com.google.android.gms.safetynet;

public interface SafetyNetApi {

    interface AttestationResponse {
        String getJwsResult();
    }
}
