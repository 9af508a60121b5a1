package com.melnerio.resplus.activity;

import android.content.DialogInterface;

final class TabStartReloadClickListener
    implements android.content.DialogInterface.OnClickListener
{

  final TabStartActivity activity;

  TabStartReloadClickListener(TabStartActivity activity1)
  {
    activity = activity1;
  }

  /**
   * Logs out with false, back to the login screen; the Cancel and Refresh buttons make the same
   * call.
   */
  public final void onClick(DialogInterface dialoginterface, int i)
  {
    activity.logout(false);
  }
}
