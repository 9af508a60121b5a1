/*
 * Finds the app used most recently from usage statistics, and looks up its display label.
 * hasUsageAccess reports whether the usage-stats permission is granted. detectForegroundPackage
 * does the lookup and caches the label, which getAppLabel returns afterwards, so the label always
 * belongs to the latest detect call.
 */
package com.melnerio.resplus.util;

import android.app.AppOpsManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public final class ForegroundAppDetector {
    private Context context;
    private String appLabel;
    private String foregroundPackage;

    public ForegroundAppDetector(Context context) {
        this.context = context;
        this.appLabel = null;
        this.foregroundPackage = null;
    }

    /**
     * Only MODE_ALLOWED counts as granted; MODE_DEFAULT, MODE_IGNORED and MODE_ERRORED all give
     * false.
     */
    public final boolean hasUsageAccess() {
        boolean granted = false;
        AppOpsManager appOps = (AppOpsManager) context
                .getSystemService(Context.APP_OPS_SERVICE);
        int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                android.os.Process.myUid(), context.getPackageName());
        if (mode == AppOpsManager.MODE_ALLOWED) {
            granted = true;
        }

        return granted;
    }

    public final String detectForegroundPackage() {
        UsageStatsManager usm = (UsageStatsManager) context
                .getSystemService(Context.USAGE_STATS_SERVICE);
        long time = System.currentTimeMillis();
        SortedMap<Long, UsageStats> usageStatsMap = null;
        // Both fields are cleared first, so an empty query or a failed label lookup never leaves a
        // result from an earlier call.
        appLabel = null;
        foregroundPackage = null;

        List<UsageStats> usageStatsList = usm.queryUsageStats(
                UsageStatsManager.INTERVAL_DAILY, time - 1000 * 1000, time);
        if (usageStatsList != null && usageStatsList.size() > 0) {
            usageStatsMap = new TreeMap<Long, UsageStats>();
            for (UsageStats stats : usageStatsList) {
                // The map is keyed by last-used time, so when two entries share a timestamp the
                // later one in the list replaces the earlier.
                usageStatsMap.put(stats.getLastTimeUsed(), stats);
            }
            if (!usageStatsMap.isEmpty()) {
                // The largest key is the most recent use, so its package is the one reported.
                foregroundPackage = usageStatsMap.get(usageStatsMap.lastKey())
                        .getPackageName();
            }
        }

        if (foregroundPackage != null) {
            PackageManager pm = context.getPackageManager();
            // If the package cannot be found, the label stays null, but the package name is still
            // returned.
            try {
                PackageInfo packageInfo = pm.getPackageInfo(foregroundPackage,
                        PackageManager.GET_ACTIVITIES);
                appLabel = packageInfo.applicationInfo.loadLabel(pm).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // Do nothing
            }
        }

        return foregroundPackage;
    }

    public final String getAppLabel() {
        return appLabel;
    }
}
