/*
 * Dialog click handler for the car finder screen that ignores the dialog and the button index and
 * calls the static CarFinderCameraActivity.logout with the stored activity and true.
 */
package com.melnerio.resplus.activity;

import android.content.DialogInterface;

final class CarFinderExitClickListener implements DialogInterface.OnClickListener {

    /** 呼び出し元アクティビティ */
    final CarFinderCameraActivity activity;

    CarFinderExitClickListener(CarFinderCameraActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Passes true to the activity's logout helper, whichever button of the dialog
        // is pressed.
        CarFinderCameraActivity.logout(activity, true);
    }

}
