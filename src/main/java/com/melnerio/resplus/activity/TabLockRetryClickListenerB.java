package com.melnerio.resplus.activity;

import android.content.DialogInterface;

final class TabLockRetryClickListenerB
  implements DialogInterface.OnClickListener
{
  final TabLockActivity tabLockActivity;

  TabLockRetryClickListenerB(TabLockActivity tabLockActivity)
  {
    this.tabLockActivity = tabLockActivity;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which)
  {
    // Same as the other retry listeners; which button fired makes no difference.
    this.tabLockActivity.logout(false);
  }
}
