/*
 * Counts the start tab's remainingSeconds down once per second by reposting itself on the
 * activity's handler. When a tick finds 1 second left, it cancels the status check. Unless remote
 * is already enabled, it then launches a car status poll and marks the session active.
 */
package com.melnerio.resplus.activity;

final class TabStartCountdownTask
    implements Runnable
{

    final TabStartActivity activity;

    TabStartCountdownTask(TabStartActivity activity)
    {
        this.activity = activity;
    }

    public final void run()
    {
        if(activity.remainingSeconds == 1)
        {
            activity.remainingSeconds--;
            activity.cancelStatusCheck();
            if(!activity.appBean.isRemoteEnabled())
            {
                activity.pollingTask = new CarStatusTask(activity, 6, true, activity.resultHandler, activity.signalInfo);
                activity.pollingTask.execute(new String[0]);
                activity.appBean.setSessionActive(true);
            }
        } else
        {
            activity.remainingSeconds--;
            activity.handler.postDelayed(this, 1000L);
        }
    }
}
