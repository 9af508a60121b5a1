package com.melnerio.resplus.activity;

import android.content.DialogInterface;

final class TabLockEmptyClickListenerD
  implements DialogInterface.OnClickListener
{
  final TabLockActivity tabLockActivity;

  TabLockEmptyClickListenerD(TabLockActivity tabLockActivity)
  {
    this.tabLockActivity = tabLockActivity;
  }

  /**
   * The click is ignored; the stored activity reference goes unused here.
   */
  @Override
  public final void onClick(DialogInterface dialog, int which)
  {
  }
}
