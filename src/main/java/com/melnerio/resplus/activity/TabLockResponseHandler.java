/*
 * Reads the polled command outcome from TabLockActivity.commandResultCode rather than from the
 * Message. A chain of string tests decides three things: which dialog to show, whether to mark
 * appBean initialized, and whether to call updateLockState. The first of two groups of codes shows
 * a dialog and stops. The second shows a dialog and then reloads; a null code also reloads.
 */
package com.melnerio.resplus.activity;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;

final class TabLockResponseHandler extends Handler
{
  final TabLockActivity tabLockActivity;

  TabLockResponseHandler(TabLockActivity tabLockActivity)
  {
    this.tabLockActivity = tabLockActivity;
  }

  @Override
  public final void handleMessage(Message message)
  {
    // The command ends and the timer stops before any branch, so every result leaves polling off.
    this.tabLockActivity.commandInProgress = false;
    if (this.tabLockActivity.timer != null)
    {
      // Cancelling ends the Timer so no further task runs. Nulling the field makes a later message
      // skip this block.
      this.tabLockActivity.timer.cancel();
      this.tabLockActivity.timer.purge();
      this.tabLockActivity.timer = null;
    }
    // equals is only called on a non-null code; a null code skips to the end.
    if (this.tabLockActivity.commandResultCode != null)
    {
      // Only result "1" passes retryPending on to the car info reload; every other path that
      // reloads passes false.
      if (this.tabLockActivity.commandResultCode.equals("1"))
      {
        // Result "1" is the only path that hides the lock status and no-auth texts and shows no
        // dialog.
        this.tabLockActivity.lockStatusText.setVisibility(View.INVISIBLE);
        this.tabLockActivity.noAuthText.setVisibility(View.INVISIBLE);
        this.tabLockActivity.appBean.setInitialized(true);
        // retryPending is true only when TabLockErrorHandler switched to polling, so this call
        // reports whether the result came through that path.
        this.tabLockActivity.updateLockState(this.tabLockActivity.retryPending);
        return;
      }
      // This branch and the two after it show a dialog but start no car info reload.
      if ((this.tabLockActivity.commandResultCode.equals("APP-0007")) || (this.tabLockActivity.commandResultCode.equals("APA-0009")) || (this.tabLockActivity.commandResultCode.equals("APA-0030")))
      {
        this.tabLockActivity.showDialog(11);
        return;
      }
      if (this.tabLockActivity.commandResultCode.equals("APA-0011"))
      {
        this.tabLockActivity.showDialog(13);
        return;
      }
      if (this.tabLockActivity.commandResultCode.equals("APA-0002"))
      {
        this.tabLockActivity.showDialog(12);
        return;
      }
      // Both codes close the progress dialog and drop the keep-screen-on flag before dialog 42 or
      // 99; neither reloads the car info.
      if ((this.tabLockActivity.commandResultCode.equals("9999")) || (this.tabLockActivity.commandResultCode.equals("APA-0028")))
      {
        if (this.tabLockActivity.progressDialog != null)
        {
          this.tabLockActivity.dismissDialog(103);
          this.tabLockActivity.removeDialog(103);
          this.tabLockActivity.progressDialog = null;
          this.tabLockActivity.appBean.setRemoteEnabled(false);
        }
        // Stop keeping the screen on.
        this.tabLockActivity.getParent().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (this.tabLockActivity.commandResultCode.equals("APA-0028"))
        {
          this.tabLockActivity.showDialog(42);
          return;
        }
        if (this.tabLockActivity.commandResultCode.equals("9999"))
        {
          this.tabLockActivity.showDialog(99);
          return;
        }
        if (this.tabLockActivity.mode == 0)
        {
          this.tabLockActivity.showDialog(33);
          return;
        }
        this.tabLockActivity.showDialog(34);
        return;
      }
      // From here on, each code shows its dialog and reloads the car info with false.
      if ((this.tabLockActivity.commandResultCode.equals("CMA-0029")) || (this.tabLockActivity.commandResultCode.equals("CMA-0035")) || (this.tabLockActivity.commandResultCode.equals("SYS-0002")))
      {
        // Mode 0 takes the first id of each pair (83, 73, 33) and any other mode the second, as in
        // TabLockErrorHandler.
        if (this.tabLockActivity.mode == 0)
          this.tabLockActivity.showDialog(83);
        else
          this.tabLockActivity.showDialog(84);
        this.tabLockActivity.appBean.setInitialized(true);
        this.tabLockActivity.updateLockState(false);
        return;
      }
      // Each of the four CMA codes below has its own dialog id (66 to 69) regardless of mode.
      if (this.tabLockActivity.commandResultCode.equals("CMA-0046"))
      {
        this.tabLockActivity.showDialog(66);
        this.tabLockActivity.appBean.setInitialized(true);
        this.tabLockActivity.updateLockState(false);
        return;
      }
      if (this.tabLockActivity.commandResultCode.equals("CMA-0047"))
      {
        this.tabLockActivity.showDialog(67);
        this.tabLockActivity.appBean.setInitialized(true);
        this.tabLockActivity.updateLockState(false);
        return;
      }
      if (this.tabLockActivity.commandResultCode.equals("CMA-0049"))
      {
        this.tabLockActivity.showDialog(68);
        this.tabLockActivity.appBean.setInitialized(true);
        this.tabLockActivity.updateLockState(false);
        return;
      }
      if (this.tabLockActivity.commandResultCode.equals("CMA-0050"))
      {
        this.tabLockActivity.showDialog(69);
        this.tabLockActivity.appBean.setInitialized(true);
        this.tabLockActivity.updateLockState(false);
        return;
      }
      if (this.tabLockActivity.commandResultCode.equals("CMR-0002"))
      {
        if (this.tabLockActivity.mode == 0)
          this.tabLockActivity.showDialog(73);
        else
          this.tabLockActivity.showDialog(74);
        this.tabLockActivity.appBean.setInitialized(true);
        this.tabLockActivity.updateLockState(false);
        return;
      }
      // Any other non-null code gets the generic pair 33/34 and still reloads with false.
      if (this.tabLockActivity.mode == 0)
      {
        this.tabLockActivity.showDialog(33);
        this.tabLockActivity.appBean.setInitialized(true);
        this.tabLockActivity.updateLockState(false);
        return;
      }
      this.tabLockActivity.showDialog(34);
      this.tabLockActivity.appBean.setInitialized(true);
      this.tabLockActivity.updateLockState(false);
      return;
    }
    // A null result code shows dialog 23 and still reloads the car info.
    this.tabLockActivity.showDialog(23);
    this.tabLockActivity.appBean.setInitialized(true);
    this.tabLockActivity.updateLockState(false);
  }
}
