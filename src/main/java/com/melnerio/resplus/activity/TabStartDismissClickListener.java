package com.melnerio.resplus.activity;

import android.content.DialogInterface;

final class TabStartDismissClickListener
    implements android.content.DialogInterface.OnClickListener
{

  final TabStartActivity activity;

  TabStartDismissClickListener(TabStartActivity activity1)
  {
    activity = activity1;
  }

  /**
   * Only clears flipperShown. No command or navigation follows this button.
   */
  public final void onClick(DialogInterface dialoginterface, int i)
  {
    activity.flipperShown = false;
  }
}
