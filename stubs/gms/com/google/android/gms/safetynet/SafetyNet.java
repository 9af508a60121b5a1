/*
 * Stand-in for Google Play services' SafetyNet entry point. SafetyNet Attestation is a device service that Google
 * has shut down; the client this returns refuses every attestation.
 */
package com.google.android.gms.safetynet;

import android.content.Context;

public final class SafetyNet {

    private SafetyNet() {
    }

    public static SafetyNetClient getClient(Context context) {
        return new SafetyNetClient();
    }
}
