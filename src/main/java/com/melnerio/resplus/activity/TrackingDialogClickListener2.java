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
    // Every button, regardless of paramInt, sets the activity's refreshing state to false.
    TabStatusActivity.setRefreshing(this.activity, false);
  }
}
