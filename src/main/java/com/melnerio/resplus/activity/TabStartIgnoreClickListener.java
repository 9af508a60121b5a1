/*
 * The click handler is empty, so this button changes no activity state, not even faqDialogShown.
 */
package com.melnerio.resplus.activity;

import android.content.DialogInterface;

final class TabStartIgnoreClickListener
    implements android.content.DialogInterface.OnClickListener
{

  final TabStartActivity activity;

  TabStartIgnoreClickListener(TabStartActivity activity)
  {
    this.activity = activity;
  }

  public final void onClick(DialogInterface dialog, int which)
  {
  }
}
