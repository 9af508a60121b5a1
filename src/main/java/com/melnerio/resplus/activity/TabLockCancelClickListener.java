package com.melnerio.resplus.activity;

import android.content.DialogInterface;

final class TabLockCancelClickListener
  implements DialogInterface.OnClickListener
{
  final TabLockActivity tabLockActivity;

  /**
   * No action on click; the stored activity reference is never read in this class.
   */
  TabLockCancelClickListener(TabLockActivity tabLockActivity)
  {
    this.tabLockActivity = tabLockActivity;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which)
  {
  }
}
