package com.melnerio.resplus.api;

import android.os.Build;

/**
 * The platform's API level, for the version checks of the car finder and the tab host.
 */
public final class ApiLevelUtil {

    public static int getApiLevel() {
        return Build.VERSION.SDK_INT;
    }

    public static int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }
}
