/*
 * View click handler for the lock button: it sets TabLockActivity.mode to 0 and then calls
 * startCommand, so each press begins a command in mode 0.
 */
package com.melnerio.resplus.activity;

import android.view.View;

final class TabLockLockButtonClickListener
  implements View.OnClickListener
{
  final TabLockActivity tabLockActivity;

  TabLockLockButtonClickListener(TabLockActivity tabLockActivity)
  {
    this.tabLockActivity = tabLockActivity;
  }

  @Override
  public final void onClick(View view)
  {
    // mode must be 0 before startCommand, since the result handlers choose their dialogs by mode.
    this.tabLockActivity.mode = 0;
    this.tabLockActivity.startCommand();
  }
}
