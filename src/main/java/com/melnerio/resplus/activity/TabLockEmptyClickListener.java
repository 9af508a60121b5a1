/*
 * A dialog click listener for a TabLockActivity with an empty onClick, so a click changes no
 * activity state.
 */
package com.melnerio.resplus.activity;

import android.content.DialogInterface;

final class TabLockEmptyClickListener
  implements DialogInterface.OnClickListener
{
  final TabLockActivity tabLockActivity;

  TabLockEmptyClickListener(TabLockActivity tabLockActivity)
  {
    this.tabLockActivity = tabLockActivity;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which)
  {
  }
}
