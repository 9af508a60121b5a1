/*
 * Dialog click handler for the status tab whose onClick does nothing; the TabStatusActivity
 * reference it stores is set once in the constructor.
 */
package com.melnerio.resplus.activity;

import android.content.DialogInterface;

final class TabStatusEmptyClickListener
  implements DialogInterface.OnClickListener
{
  final TabStatusActivity activity;

  TabStatusEmptyClickListener(TabStatusActivity tabStatusActivity)
  {
    this.activity = tabStatusActivity;
  }

  /**
   * No action: the click changes nothing beyond the dialog's own handling of the button.
   */
  @Override
  public final void onClick(DialogInterface paramDialogInterface, int paramInt)
  {
  }
}
