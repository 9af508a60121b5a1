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
    // Any button index ends with refreshing set to false on the owning activity.
    TabStatusActivity.setRefreshing(this.activity, false);
  }
}
