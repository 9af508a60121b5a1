/*
 * Runs after a command request and reads what the TabLockActivity stored beforehand
 * (requestAccepted, progressDialog, errorCode, mode) rather than anything in the Message. When
 * polling does not take over, it tears down progress dialog 103, ends the command, clears the
 * pending command and trackingId, and picks one dialog id. The id comes from testing errorCode
 * against fixed strings in order, with mode 0 or any other value choosing between paired ids.
 */
package com.melnerio.resplus.activity;

import android.os.Handler;
import android.os.Message;

/**
 * Maps the activity's errorCode to a dialog; requestAccepted (set when the command was accepted)
 * short-circuits to polling its result instead.
 */
final class TabLockErrorHandler extends Handler
{
  final TabLockActivity tabLockActivity;

  TabLockErrorHandler(TabLockActivity tabLockActivity)
  {
    this.tabLockActivity = tabLockActivity;
  }

  @Override
  public final void handleMessage(Message message)
  {
    // With requestAccepted set, the command's result is polled from 5000 ms on; no dialog appears.
    if (this.tabLockActivity.requestAccepted)
    {
      // Among the shown code, this is the only place retryPending becomes true.
      // TabLockResponseHandler later passes it to updateLockState when the polled result is "1".
      this.tabLockActivity.retryPending = true;
      this.tabLockActivity.startTimer(5000L);
      return;
    }
    // Dismissing and then removing dialog 103 drops its saved instance, and remote use is switched
    // off with it. Both happen only when a progress dialog is held.
    if (this.tabLockActivity.progressDialog != null)
    {
      this.tabLockActivity.dismissDialog(103);
      this.tabLockActivity.removeDialog(103);
      this.tabLockActivity.progressDialog = null;
      this.tabLockActivity.appBean.setRemoteEnabled(false);
    }
    // The command ends on every path below, including a null errorCode.
    this.tabLockActivity.commandInProgress = false;
    this.tabLockActivity.clearPendingCommand();
    this.tabLockActivity.trackingId = null;
    // A null errorCode means the request threw: the server is shown as busy.
    if (this.tabLockActivity.errorCode == null)
    {
      this.tabLockActivity.showDialog(23);
    }
    else
    {
      if (this.tabLockActivity.errorCode.equals("APA-0012"))
      {
        // Mode 0 takes the first id of each pair (47, 52, 33) and any other mode the second;
        // TabLockPasscodeEntryClickListener sets mode to 1.
        if (this.tabLockActivity.mode == 0)
        {
          this.tabLockActivity.showDialog(47);
          return;
        }
        this.tabLockActivity.showDialog(48);
        return;
      }
      if (this.tabLockActivity.errorCode.equals("APA-0015"))
      {
        if (this.tabLockActivity.mode == 0)
        {
          this.tabLockActivity.showDialog(52);
          return;
        }
        this.tabLockActivity.showDialog(53);
        return;
      }
      // Four codes share dialog 11. TabLockResponseHandler maps three of them to 11 as well, but
      // it has no APA-0024 branch.
      if ((this.tabLockActivity.errorCode.equals("APP-0007")) || (this.tabLockActivity.errorCode.equals("APA-0009")) || (this.tabLockActivity.errorCode.equals("APA-0024")) || (this.tabLockActivity.errorCode.equals("APA-0030")))
      {
        this.tabLockActivity.showDialog(11);
        return;
      }
      if (this.tabLockActivity.errorCode.equals("APA-0011"))
      {
        this.tabLockActivity.showDialog(13);
        return;
      }
      if ((this.tabLockActivity.errorCode.equals("APA-0002")) || (this.tabLockActivity.errorCode.equals("APA-0029")))
      {
        this.tabLockActivity.showDialog(12);
        return;
      }
      if (this.tabLockActivity.errorCode.equals("APA-0006"))
      {
        this.tabLockActivity.showDialog(30);
        return;
      }
      if (this.tabLockActivity.errorCode.equals("APA-0007"))
      {
        this.tabLockActivity.showDialog(31);
        return;
      }
      if (this.tabLockActivity.errorCode.equals("ZZZZ-99999"))
      {
        this.tabLockActivity.showDialog(22);
        return;
      }
      if (this.tabLockActivity.errorCode.equals("APA-0028"))
      {
        this.tabLockActivity.showDialog(42);
        return;
      }
      // Any non-null code not matched above falls through to the generic pair, 33 for mode 0 and
      // 34 otherwise.
      if (this.tabLockActivity.mode == 0)
      {
        this.tabLockActivity.showDialog(33);
        return;
      }
      this.tabLockActivity.showDialog(34);
    }
  }
}
