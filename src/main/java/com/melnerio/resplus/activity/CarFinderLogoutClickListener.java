/*
 * Dialog click handler that hands every button press to the static CarFinderCameraActivity.logout
 * with false, where the car finder's exit handler passes true instead.
 */
package com.melnerio.resplus.activity;

import android.content.DialogInterface;

/**
 * OK of the finder's user-not-found, phone-ID and auth-expired dialogs: logs out and opens the
 * login screen.
 */
final class CarFinderLogoutClickListener implements DialogInterface.OnClickListener {
    /**
     * Activity handed to logout; it is set once in the constructor and never replaced.
     */
    final CarFinderCameraActivity activity;

    CarFinderLogoutClickListener(CarFinderCameraActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        CarFinderCameraActivity.logout(activity, false);
    }
}
