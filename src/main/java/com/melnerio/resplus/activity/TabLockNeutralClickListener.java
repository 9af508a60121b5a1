package com.melnerio.resplus.activity;

import android.content.DialogInterface;

final class TabLockNeutralClickListener
  implements DialogInterface.OnClickListener
{
  final TabLockActivity tabLockActivity;

  /**
   * The click is ignored; the stored activity reference is not used by this listener.
   */
  TabLockNeutralClickListener(TabLockActivity tabLockActivity)
  {
    this.tabLockActivity = tabLockActivity;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which)
  {
  }
}
