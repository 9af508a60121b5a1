/*
 * Orientation listener that rebuilds CarFinderCameraActivity's camera view when the display
 * rotation changes.
 */
package com.melnerio.resplus.activity;

import android.content.Context;
import android.view.OrientationEventListener;

final class RotationOrientationListener extends OrientationEventListener {
    final CarFinderCameraActivity activity;
    
    RotationOrientationListener(CarFinderCameraActivity activity, Context context) {
        super(context);
        this.activity = activity;
    }
    
    @Override
    public final void onOrientationChanged(int orientation) {
        if (orientation == ORIENTATION_UNKNOWN) {
            // no rotation data available
        } else {
            // While lastRotation holds 999, no comparison is made and the view is left alone.
            if (this.activity.lastRotation != 999) {
                int rotation = this.activity.getWindowManager()
                                            .getDefaultDisplay()
                                            .getRotation();
                // Sensor callbacks arrive often, so setupCameraView runs only when the display
                // rotation differs from the stored value; that value is updated first.
                if (rotation != this.activity.lastRotation) {
                    // orientation changed
                    this.activity.lastRotation = rotation;
                    this.activity.setupCameraView();
                }
            }
        }
    }
}
