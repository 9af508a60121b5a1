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
   * Closes the command dialog with false, the same call the Cancel and Reload buttons make.
   */
  public final void onClick(DialogInterface dialoginterface, int i)
  {
    TabStartActivity.closeCommandDialog(activity, false);
  }
}
