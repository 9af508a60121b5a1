/*
 * Sets the screen orientation on each tab change: the tab tagged Constants2.tags[3] may rotate,
 * and every other tab is locked to portrait.
 */
package com.melnerio.resplus.activity;

import android.content.pm.ActivityInfo;
import android.os.Build;
import android.widget.TabHost;

import com.melnerio.resplus.api.Constants2;

final class MainTabChangeListener implements TabHost.OnTabChangeListener {
    final MainActivity activity;

    MainTabChangeListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onTabChanged(String tabId) {
        // Every tab switch clears the app's locked state before the orientation is set.
        activity.app.setLocked(false);

        if (tabId.equals(Constants2.tags[3])) {
            // Below Froyo (API 8) that tab is forced to landscape instead of being left
            // unspecified.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }
        } else {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }
}
