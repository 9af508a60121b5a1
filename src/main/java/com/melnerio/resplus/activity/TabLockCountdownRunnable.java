/*
 * Counts TabLockActivity.remainingSeconds down by one on each run and reposts itself on
 * timerHandler every 1000 ms. When a run starts at 1, the count drops to 0 and stopCountdown is
 * called instead of reposting.
 */
package com.melnerio.resplus.activity;

final class TabLockCountdownRunnable
  implements Runnable
{
  final TabLockActivity tabLockActivity;

  TabLockCountdownRunnable(TabLockActivity tabLockActivity)
  {
    this.tabLockActivity = tabLockActivity;
  }

  @Override
  public final void run()
  {
    if (this.tabLockActivity.remainingSeconds == 1)
    {
      this.tabLockActivity.remainingSeconds--;
      this.tabLockActivity.stopCountdown();
      return;
    }
    this.tabLockActivity.remainingSeconds--;
    this.tabLockActivity.timerHandler.postDelayed(this, 1000L);
  }
}
