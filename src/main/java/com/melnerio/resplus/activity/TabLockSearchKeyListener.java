/*
 * A dialog key listener that returns true only when keyCode is KEYCODE_SEARCH, for both down and
 * up events. Every other key goes on to the dialog's default handling.
 */
package com.melnerio.resplus.activity;

import android.content.DialogInterface;
import android.view.KeyEvent;

final class TabLockSearchKeyListener
  implements DialogInterface.OnKeyListener
{
  final TabLockActivity tabLockActivity;

  TabLockSearchKeyListener(TabLockActivity tabLockActivity)
  {
    this.tabLockActivity = tabLockActivity;
  }

  // Consumes the search key so it cannot close the dialog.
  @Override
  public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
  {
    return KeyEvent.KEYCODE_SEARCH == keyCode;
  }
}
