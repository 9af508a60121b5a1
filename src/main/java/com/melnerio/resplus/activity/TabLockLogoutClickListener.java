/*
 * Dialog click handler on the lock tab that passes every button press to TabLockActivity.logout
 * with false, where the exit handler passes true.
 */
package com.melnerio.resplus.activity;

import android.content.DialogInterface;

final class TabLockLogoutClickListener
  implements DialogInterface.OnClickListener
{
  final TabLockActivity tabLockActivity;

  TabLockLogoutClickListener(TabLockActivity tabLockActivity)
  {
    this.tabLockActivity = tabLockActivity;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which)
  {
    // The dialog and which arguments are ignored.
    this.tabLockActivity.logout(false);
  }
}
