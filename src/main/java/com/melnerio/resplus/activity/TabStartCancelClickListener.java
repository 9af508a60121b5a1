package com.melnerio.resplus.activity;

import android.content.DialogInterface;

final class TabStartCancelClickListener
    implements android.content.DialogInterface.OnClickListener
{

  final TabStartActivity activity;

  TabStartCancelClickListener(TabStartActivity activity1)
  {
    activity = activity1;
  }

  /**
   * Closes the command dialog with false, the same call the Refresh and Reload buttons make.
   */
  public final void onClick(DialogInterface dialoginterface, int i)
  {
    TabStartActivity.closeCommandDialog(activity, false);
  }
}
