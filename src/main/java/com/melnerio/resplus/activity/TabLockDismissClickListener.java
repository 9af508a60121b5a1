package com.melnerio.resplus.activity;

import android.content.DialogInterface;

final class TabLockDismissClickListener
  implements DialogInterface.OnClickListener
{
  final TabLockActivity tabLockActivity;

  /**
   * Ignores the click; the button press needs no further action on the activity.
   */
  TabLockDismissClickListener(TabLockActivity tabLockActivity)
  {
    this.tabLockActivity = tabLockActivity;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which)
  {
  }
}
