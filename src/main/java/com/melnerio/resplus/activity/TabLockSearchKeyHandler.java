package com.melnerio.resplus.activity;

import android.content.DialogInterface;
import android.view.KeyEvent;

final class TabLockSearchKeyHandler
  implements DialogInterface.OnKeyListener
{
  final TabLockActivity tabLockActivity;

  /**
   * Only key 84 is consumed; any other key returns false and keeps its default dialog behaviour.
   */
  TabLockSearchKeyHandler(TabLockActivity tabLockActivity)
  {
    this.tabLockActivity = tabLockActivity;
  }

  // Consumes the search key so it cannot close the dialog.
  @Override
  public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
  {
    return 84 == keyCode;
  }
}
