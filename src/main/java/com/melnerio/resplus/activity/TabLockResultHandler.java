/*
 * Applies the final lock or unlock result carried in Message.what. On success it records the time
 * and current mode in the app's private shared preferences. It then shows the matching status text
 * and locked or unlocked image, resumes the countdown and switches the parent MainActivity to tab
 * 0.
 */
package com.melnerio.resplus.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.melnerio.resplus.R;

import java.util.Date;

final class TabLockResultHandler extends Handler
{
  final TabLockActivity tabLockActivity;

  TabLockResultHandler(TabLockActivity tabLockActivity)
  {
    this.tabLockActivity = tabLockActivity;
  }

  // what == 1: lock succeeded, what == 15: unlock succeeded.
  @Override
  public final void handleMessage(Message message)
  {
    // Any what other than 1 or 15 counts as failure: the buttons are rebuilt from the stored flags.
    if ((message.what != 1) && (message.what != 15))
    {
      // Failure sets appBean initialized to false. Every reload in TabLockResponseHandler sets it
      // to true.
      this.tabLockActivity.appBean.setInitialized(false);
      this.tabLockActivity.updateLockState(false);
      return;
    }
    SharedPreferences.Editor editor = this.tabLockActivity.getSharedPreferences(this.tabLockActivity.getString(R.string.preference_name), Context.MODE_PRIVATE).edit();
    // Stores epoch milliseconds from Date.getTime() together with the mode in force when the
    // command succeeded.
    editor.putLong(this.tabLockActivity.getString(R.string.prefs_doorDispDate), new Date().getTime());
    editor.putInt(this.tabLockActivity.getString(R.string.prefs_doorMode), this.tabLockActivity.mode);
    // commit writes both values synchronously before any UI change below.
    editor.commit();
    if (message.what == 1)
    {
      this.tabLockActivity.statusMessage.setText(R.string.statusmsg_locksuccess);
      this.tabLockActivity.lockedImage.setVisibility(View.VISIBLE);
      this.tabLockActivity.unlockedImage.setVisibility(View.INVISIBLE);
    }
    else
    {
      this.tabLockActivity.statusMessage.setText(R.string.statusmsg_unlocksuccess);
      this.tabLockActivity.lockedImage.setVisibility(View.INVISIBLE);
      this.tabLockActivity.unlockedImage.setVisibility(View.VISIBLE);
    }
    this.tabLockActivity.statusMessage.setVisibility(View.VISIBLE);
    this.tabLockActivity.resumeCountdown();
    ((MainActivity)this.tabLockActivity.getParent()).getTabHost().setCurrentTab(0);
  }
}
