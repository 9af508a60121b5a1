package com.melnerio.resplus.activity;

final class SplashResponseTimeRunnable implements Runnable {
    final SplashActivity activity;

    SplashResponseTimeRunnable(SplashActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        SplashActivity.logResponseTime(activity, "response time: null, ");
    }
}
