package com.melnerio.resplus.activity;

import android.widget.TabHost;

import com.melnerio.resplus.api.ApiLevelUtil;
import com.melnerio.resplus.api.Constants2;

final class MainTabChangeListener implements TabHost.OnTabChangeListener {
    final MainActivity activity;

    MainTabChangeListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onTabChanged(String tabId) {
        activity.app.setLocked(false);

        if (tabId.equals(Constants2.tags[3])) {
            if (ApiLevelUtil.getApiLevel() < 8) {
                activity.setRequestedOrientation(0);
            } else {
                activity.setRequestedOrientation(-1);
            }
        } else {
            activity.setRequestedOrientation(1);
        }
    }
}
