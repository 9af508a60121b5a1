package com.melnerio.resplus.activity;

import android.content.DialogInterface;

final class TabStartDismissClickListener
    implements android.content.DialogInterface.OnClickListener
{

  final TabStartActivity activity;

  TabStartDismissClickListener(TabStartActivity activity)
  {
    this.activity = activity;
  }

  /**
   * Only clears faqDialogShown. No command or navigation follows this button.
   */
  public final void onClick(DialogInterface dialog, int which)
  {
    activity.faqDialogShown = false;
  }
}
