package com.melnerio.resplus.activity;

import android.content.DialogInterface;

final class TrackingDialogClickListener3
  implements DialogInterface.OnClickListener
{
  final TabStatusActivity activity;

  TrackingDialogClickListener3(TabStatusActivity tabStatusActivity)
  {
    this.activity = tabStatusActivity;
  }

  @Override
  public final void onClick(DialogInterface paramDialogInterface, int paramInt)
  {
    // Any button index logs out and returns to the login screen.
    TabStatusActivity.logout(this.activity, false);
  }
}
