/*
 * Runs the login overlapping-app check with a log prefix that records no measured response time.
 */
package com.melnerio.resplus.activity;

final class LoginResponseTimeRunnable implements Runnable {
    final LoginActivity activity;

    LoginResponseTimeRunnable(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.checkOverlappingApp("response time: null, ");
    }
}
