package com.melnerio.resplus.activity;

import android.content.DialogInterface;

final class TabLockEmptyClickListenerC
  implements DialogInterface.OnClickListener
{
  final TabLockActivity tabLockActivity;

  TabLockEmptyClickListenerC(TabLockActivity tabLockActivity)
  {
    this.tabLockActivity = tabLockActivity;
  }

  /**
   * Nothing happens on click; the activity reference is only stored.
   */
  @Override
  public final void onClick(DialogInterface dialog, int which)
  {
  }
}
