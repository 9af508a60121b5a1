package com.melnerio.resplus.activity;

import android.content.DialogInterface;

final class TabStartLogoutClickListener
    implements android.content.DialogInterface.OnClickListener
{

  final TabStartActivity activity;

  TabStartLogoutClickListener(TabStartActivity activity1)
  {
    activity = activity1;
  }

  /**
   * Logs out with false, back to the login screen.
   */
  public final void onClick(DialogInterface dialoginterface, int i)
  {
    activity.logout(false);
  }
}
