/*
 * Runs SplashActivity's overlapping-app check with a log prefix that records no measured response
 * time.
 */
package com.melnerio.resplus.activity;

final class SplashResponseTimeRunnable implements Runnable {
    final SplashActivity activity;

    SplashResponseTimeRunnable(SplashActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        SplashActivity.checkOverlappingApp(activity, "response time: null, ");
    }
}
