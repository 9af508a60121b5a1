/*
 * Any message posted to this handler marks the activity's app as not initialized and then has the
 * activity refresh its car info.
 */
package com.melnerio.resplus.activity;

import android.os.Handler;
import android.os.Message;

final class CarFinderCameraHandler extends Handler
{

    final CarFinderCameraActivity activity;

    CarFinderCameraHandler(CarFinderCameraActivity activity)
    {
        this.activity = activity;
    }

    public final void handleMessage(Message message)
    {
        activity.app.setInitialized(false);
        activity.refreshCarInfo();
    }
}
