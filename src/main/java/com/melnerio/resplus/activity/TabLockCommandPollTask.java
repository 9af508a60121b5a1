/*
 * TimerTask run repeatedly by TabLockActivity.timer to poll the outcome of the pending command
 * identified by trackingId. Each run calls checkCommandResult. When a result arrives, it clears
 * the pending command and trackingId, cancels the timer and sends message 0 to refreshHandler.
 * While commandResultCode stays null, it counts polls in retryCount and gives up the same way
 * after the limit. All of these TabLockActivity fields are read and written from the timer's
 * thread.
 */
package com.melnerio.resplus.activity;

import java.util.TimerTask;

/**
 * Polls for the command result on the timer's background thread and stops the timer itself once
 * polling ends.
 */
final class TabLockCommandPollTask extends TimerTask
{
  final TabLockActivity tabLockActivity;

  TabLockCommandPollTask(TabLockActivity tabLockActivity)
  {
    this.tabLockActivity = tabLockActivity;
  }

  @Override
  public final void run()
  {
    // A null trackingId means nothing to poll, so the timer stops without notifying
    // refreshHandler.
    if (this.tabLockActivity.trackingId == null)
    {
      if (this.tabLockActivity.timer != null)
      {
        this.tabLockActivity.timer.cancel();
        // purge drops the cancelled task from the timer's queue, and nulling timer makes every
        // later cancel block here skip its work.
        this.tabLockActivity.timer.purge();
        this.tabLockActivity.timer = null;
      }
      return;
    }
    if (this.tabLockActivity.checkCommandResult())
    {
      // The pending command and trackingId are cleared before refreshHandler is notified, so they
      // are already reset when message 0 is handled.
      this.tabLockActivity.clearPendingCommand();
      this.tabLockActivity.trackingId = null;
      if (this.tabLockActivity.timer != null)
      {
        this.tabLockActivity.timer.cancel();
        this.tabLockActivity.timer.purge();
        this.tabLockActivity.timer = null;
      }
      // UI follow-up goes through refreshHandler because this run is off the main thread.
      this.tabLockActivity.refreshHandler.sendEmptyMessage(0);
      return;
    }
    // A non-null code that failed the result check leaves the timer running unchanged.
    if (this.tabLockActivity.commandResultCode == null)
    {
      // Give up after five polls without a result.
      if (this.tabLockActivity.retryCount < 5)
      {
        // retryCount climbs to 5; the poll that finds 5 stops the timer.
        this.tabLockActivity.retryCount++;
        return;
      }
      // Resetting the counter lets the next command's polling start again at 0.
      this.tabLockActivity.retryCount = 0;
      this.tabLockActivity.clearPendingCommand();
      this.tabLockActivity.trackingId = null;
      if (this.tabLockActivity.timer != null)
      {
        this.tabLockActivity.timer.cancel();
        this.tabLockActivity.timer.purge();
        this.tabLockActivity.timer = null;
      }
      this.tabLockActivity.refreshHandler.sendEmptyMessage(0);
    }
  }
}
