package com.melnerio.resplus.activity;

import android.content.DialogInterface;

final class TabLockRetryClickListenerC
  implements DialogInterface.OnClickListener
{
  final TabLockActivity tabLockActivity;

  TabLockRetryClickListenerC(TabLockActivity tabLockActivity)
  {
    this.tabLockActivity = tabLockActivity;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which)
  {
    // Identical to the other retry listeners; the arguments are never read.
    this.tabLockActivity.logout(false);
  }
}
