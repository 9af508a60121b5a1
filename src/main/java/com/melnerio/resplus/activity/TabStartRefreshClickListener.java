package com.melnerio.resplus.activity;

import android.content.DialogInterface;

final class TabStartRefreshClickListener
    implements android.content.DialogInterface.OnClickListener
{

  final TabStartActivity activity;

  TabStartRefreshClickListener(TabStartActivity activity1)
  {
    activity = activity1;
  }

  /**
   * Logs out with false, back to the login screen; the Cancel and Reload buttons make the same
   * call.
   */
  public final void onClick(DialogInterface dialoginterface, int i)
  {
    activity.logout(false);
  }
}
