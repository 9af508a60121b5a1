package com.melnerio.resplus.activity;

import android.content.DialogInterface;

final class EmptyDialogClickListener3
  implements DialogInterface.OnClickListener
{
  final TabStatusActivity activity;

  EmptyDialogClickListener3(TabStatusActivity tabStatusActivity)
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
