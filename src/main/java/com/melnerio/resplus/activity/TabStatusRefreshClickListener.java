/*
 * Manual refresh for the status tab halts the countdowns and timeouts of the secondary, main and
 * chained tasks. It then resets the command and zeroes the retry count before starting a new car
 * status task.
 */
package com.melnerio.resplus.activity;

import android.view.View;

final class TabStatusRefreshClickListener
    implements android.view.View.OnClickListener
{

    final TabStatusActivity activity;

    TabStatusRefreshClickListener(TabStatusActivity activity1)
    {
        activity = activity1;
    }

    public final void onClick(View view)
    {
        if(activity.secondaryTask != null)
        {
            activity.secondaryTask.clearRemainTime();
            activity.secondaryTask.stopCountdown();
        }
        if(activity.mainTask != null)
        {
            activity.mainTask.stopCountdown();
            activity.mainTask.stopTimeout();
            if(activity.mainTask.chainedTask != null)
            {
                activity.mainTask.chainedTask.stopCountdown();
                activity.mainTask.chainedTask.stopTimeout();
            }
        }
        TabStatusActivity.resetCommand(activity);
        activity.appBean.setRetryCount(0);
        // mainTask is replaced only after its timers are stopped, so the stopped task is no longer
        // reachable from this field.
        activity.mainTask = new CarStatusTask(activity, 8, true, null, activity.signalInfo);
        activity.mainTask.execute(new String[0]);
    }
}
