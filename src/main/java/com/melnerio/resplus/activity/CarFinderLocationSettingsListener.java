/*
 * Opens the system location-source settings screen when a dialog button is pressed, so the user
 * can turn location on and then come back to CarFinderCameraActivity.
 */
package com.melnerio.resplus.activity;

import android.content.DialogInterface;
import android.content.Intent;

final class CarFinderLocationSettingsListener implements DialogInterface.OnClickListener {
    final CarFinderCameraActivity activity;

    CarFinderLocationSettingsListener(CarFinderCameraActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        // NEW_TASK starts the settings screen in its own task instead of stacking it on this
        // activity's task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }
}
