package com.melnerio.resplus.activity;

import android.content.DialogInterface;

final class TrackingDialogClickListener2
  implements DialogInterface.OnClickListener
{
  final TabStatusActivity activity;

  TrackingDialogClickListener2(TabStatusActivity tabStatusActivity)
  {
    this.activity = tabStatusActivity;
  }

  @Override
  public final void onClick(DialogInterface paramDialogInterface, int paramInt)
  {
    // Every button, regardless of paramInt, logs out and returns to the login screen.
    TabStatusActivity.logout(this.activity, false);
  }
}
