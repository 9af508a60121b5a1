/*
 * Ticks a CarStatusTask's countdown once per second on its countdownHandler, reading and writing
 * the task's fields directly. Each run decrements remainingSeconds and reposts itself; the run
 * that finds 1 stops instead and, unless a remote request is running, starts a type 13 task with
 * the same signal info.
 */
package com.melnerio.resplus.activity;

import android.widget.TextView;

import com.melnerio.resplus.R;

final class CountdownTicker
  implements Runnable
{
  final CarStatusTask task;
  final boolean showRemaining;

  CountdownTicker(CarStatusTask task, boolean showRemaining)
  {
    this.task = task;
    this.showRemaining = showRemaining;
  }

  @Override
  public final void run()
  {
    // When logged in, the ticker stops without touching the view.
    if (this.task.appBean.isLoggedIn()) {
      this.task.countdownHandler.removeCallbacks(this);
      return;
    }
    if (this.task.remainingSeconds == 1) {
      this.task.remainingSeconds -= 1;
      this.task.countdownHandler.removeCallbacks(this.task.countdownRunnable);
      this.task.stopCountdown();
      if (!this.task.appBean.isRemoteEnabled()) {
        new CarStatusTask(this.task.activity, 13, true, null, this.task.signalInfo).execute(new String[0]);
        this.task.appBean.setSessionActive(true);
      }
    } else {
    	this.task.remainingSeconds -= 1;
    	this.task.countdownHandler.postDelayed(this, 1000L);
    }
    TextView textView;
    String text;
    // Minutes are shown only while an ECU timeout is set and showRemaining is true; otherwise the
    // view shows "-" or is left as it is.
    if (this.task.timeoutSeconds != 0) {
      if (this.task.remainingSeconds < 0)
        return;
      if (!this.showRemaining)
        return;
      StringBuilder localStringBuilder = new StringBuilder();
      if (this.task.remainingSeconds != 0) {
        // Remaining time is shown in whole minutes, rounded up
        double d = this.task.remainingSeconds / 60.0D;
        StringBuilder stringBuilder;
        int minutes;
        // For example, 120 s shows 2 and 121 s shows 3.
        if (this.task.remainingSeconds % 60 == 0)
        {
          stringBuilder = new StringBuilder();
          minutes = (int)d;
        }
        else
        {
          stringBuilder = new StringBuilder();
          minutes = 1 + (int)d;
        }
        textView = this.task.remainTimeView;
        text = localStringBuilder.append(stringBuilder.append(minutes).append(" ").toString()).append(this.task.activity.getText(R.string.status_remainright_one)).toString();
      }
      else
      {
        textView = this.task.remainTimeView;
        text = "-";
      }
    }
    else
    {
      textView = this.task.remainTimeView;
      text = "-";
    }
    textView.setText(text);
  }
}
