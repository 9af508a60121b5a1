package com.melnerio.resplus.activity;

import android.content.DialogInterface;

final class EmptyDialogClickListener4
  implements DialogInterface.OnClickListener
{
  final TabStatusActivity activity;

  EmptyDialogClickListener4(TabStatusActivity tabStatusActivity)
  {
    this.activity = tabStatusActivity;
  }

  /**
   * The click does nothing here apart from the dialog's own handling of the button.
   */
  @Override
  public final void onClick(DialogInterface paramDialogInterface, int paramInt)
  {
  }
}
