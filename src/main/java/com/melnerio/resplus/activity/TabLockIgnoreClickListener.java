package com.melnerio.resplus.activity;

import android.content.DialogInterface;

final class TabLockIgnoreClickListener
  implements DialogInterface.OnClickListener
{
  final TabLockActivity tabLockActivity;

  /**
   * The click is ignored; the activity reference is only kept, never used.
   */
  TabLockIgnoreClickListener(TabLockActivity tabLockActivity)
  {
    this.tabLockActivity = tabLockActivity;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which)
  {
  }
}
