/*
 * When the attestation task fails, starts the worker with code 1 and no response-time log, then
 * shows dialog 22.
 */
package com.melnerio.resplus.activity;

import com.google.android.gms.tasks.OnFailureListener;

final class SafetyNetFailureListener implements OnFailureListener {
    final SplashActivity activity;

    SafetyNetFailureListener(SplashActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onFailure(Exception e) {
        activity.startWorker(1, null);
        activity.showDialog(22);
    }
}
