/*
 * Dialog click handler that ignores its arguments and calls TabStartActivity.logout with false,
 * where the same tab's exit handler passes true.
 */
package com.melnerio.resplus.activity;

import android.content.DialogInterface;

final class TabStartLogoutClickListener
    implements android.content.DialogInterface.OnClickListener
{

  final TabStartActivity activity;

  TabStartLogoutClickListener(TabStartActivity activity)
  {
    this.activity = activity;
  }

  /**
   * Logs out with false, back to the login screen.
   */
  public final void onClick(DialogInterface dialog, int which)
  {
    activity.logout(false);
  }
}
