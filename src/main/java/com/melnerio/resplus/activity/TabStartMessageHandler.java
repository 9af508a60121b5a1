/*
 * Turns activity.commandResultCd into UI when a command result message arrives for the start tab.
 * It first stops any poll timer, then picks a dialog by code, using engine-on or engine-off
 * variants for some codes. Success, the dialog-only codes and the session-ending codes return
 * early, and the rest fall through to the shared tail. The handler reads commandResultCd,
 * engineOn, countdownActive and progressDialog from the activity, so those must be set before the
 * message is sent.
 */
package com.melnerio.resplus.activity;

import android.os.Handler;
import android.os.Message;
import android.view.WindowManager;

import com.melnerio.resplus.api.VehicleRequests;

final class TabStartMessageHandler extends Handler
{

  final TabStartActivity activity;

  TabStartMessageHandler(TabStartActivity activity)
  {
    this.activity = activity;
  }

  public final void handleMessage(Message message)
  {
    // The timer is cancelled, purged and nulled before any code is looked at, so no further poll
    // ticks run while a result is handled.
    if(activity.pollTimer != null)
    {
      activity.pollTimer.cancel();
      activity.pollTimer.purge();
      activity.pollTimer = null;
    }
    if(activity.commandResultCd != null)
    {
        // Success removes the spinner, marks the app initialized and refreshes with the live
        // countdownActive flag. It then returns so the shared tail's refresh with false is
        // skipped.
        if (activity.commandResultCd.equals("1"))
        {
            activity.removeDialog(102);
            activity.appBean.setInitialized(true);
            activity.refreshEngineState(activity.countdownActive);
            return;
        } else
          if(activity.commandResultCd.equals("APP-0007") || activity.commandResultCd.equals("APA-0009") || activity.commandResultCd.equals("APA-0030"))
          {
            // These three codes, and APA-0011 and APA-0002 below, only show their dialog and
            // return, leaving dialog 102 and the initialized flag untouched.
            activity.showDialog(11);
            return;
          } else
            if(activity.commandResultCd.equals("APA-0011"))
            {
              activity.showDialog(13);
              return;
            } else
              if(activity.commandResultCd.equals("APA-0002"))
              {
                activity.showDialog(12);
                return;
              } else
                if(activity.commandResultCd.equals("9999") || activity.commandResultCd.equals("APA-0028"))
                {
                  // Dialog 102 is dismissed and removed, and remote turned off, only when a
                  // progress dialog is tracked. Either way, keep-screen-on is cleared on the
                  // parent window and busy is reset.
                  if(activity.progressDialog != null)
                  {
                    activity.dismissDialog(102);
                    activity.removeDialog(102);
                    activity.progressDialog = null;
                    activity.appBean.setRemoteEnabled(false);
                  }
                  activity.getParent().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                  activity.busy = false;
                  // APA-0028 maps to dialog 42 and 9999 to 99, and the return then skips the
                  // shared tail, so initialized is not set on this path.
                  if(activity.commandResultCd.equals("APA-0028"))
                    activity.showDialog(42);
                  else
                    if(activity.commandResultCd.equals("9999"))
                      activity.showDialog(99);
                    else
                      if(activity.engineOn)
                        activity.showDialog(32);
                      else
                        activity.showDialog(24);
                  return;
                } else
                  if(activity.commandResultCd.equals("CMA-0016"))
                  {
                    // With the engine off, CMA-0016 shows no dialog but still reaches the shared
                    // tail.
                    if(activity.engineOn)
                      activity.showDialog(60);
                  } else
                    if(activity.commandResultCd.equals("CMA-0029") || activity.commandResultCd.equals("CMA-0035") || activity.commandResultCd.equals("SYS-0002"))
                      if(activity.engineOn)
                        activity.showDialog(82);
                      else
                        activity.showDialog(81);
                    else
                      if(activity.commandResultCd.equals("CMA-0040"))
                        activity.showDialog(62);
                      else
                        if(activity.commandResultCd.equals("CMA-0041"))
                          activity.showDialog(63);
                        else
                          if(activity.commandResultCd.equals("CMA-0042"))
                            activity.showDialog(64);
                          else
                            if(activity.commandResultCd.equals("CMA-0044"))
                              activity.showDialog(65);
                            else
                              if(activity.commandResultCd.equals("CMA-0051"))
                                activity.showDialog(70);
                              else
                                if(activity.commandResultCd.equals("CMR-0002"))
                                  if(activity.engineOn)
                                    activity.showDialog(72);
                                  else
                                    activity.showDialog(71);
                                else
                                  if(activity.commandResultCd.equals("CMR-0003"))
                                  {
                                    // With the engine off, CMR-0003 takes its dialog from the
                                    // static VehicleRequests.factorialCode. For example, "27"
                                    // gives 77 and "2D" gives 85, and any unlisted value falls
                                    // back to 24, the same dialog the final catch-all shows with
                                    // the engine off.
                                    if(activity.engineOn)
                                      activity.showDialog(32);
                                    else
                                    if(VehicleRequests.factorialCode.equals("22"))
                                      activity.showDialog(75);
                                    else
                                    if(VehicleRequests.factorialCode.equals("26"))
                                      activity.showDialog(76);
                                    else
                                    if(VehicleRequests.factorialCode.equals("27"))
                                      activity.showDialog(77);
                                    else
                                    if(VehicleRequests.factorialCode.equals("28"))
                                      activity.showDialog(78);
                                    else
                                    if(VehicleRequests.factorialCode.equals("29"))
                                      activity.showDialog(79);
                                    else
                                    if(VehicleRequests.factorialCode.equals("3F"))
                                      activity.showDialog(80);
                                    else
                                    if(VehicleRequests.factorialCode.equals("2D"))
                                      activity.showDialog(85);
                                    else
                                      activity.showDialog(24);
                                  } else
                                    if(activity.engineOn)
                                      activity.showDialog(32);
                                    else
                                      activity.showDialog(24);
    } else
    {
      // A null result code shows dialog 23 and then runs the shared tail.
      activity.showDialog(23);
    }
    // Every path that did not return ends here: the spinner is closed and the car info is
    // reloaded with false.
    activity.removeDialog(102);
    activity.appBean.setInitialized(true);
    activity.refreshEngineState(false);
  }
}
