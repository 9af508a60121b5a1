package com.melnerio.resplus.activity;

import android.content.DialogInterface;

final class TrackingDialogClickListener
  implements DialogInterface.OnClickListener
{
  final TabStatusActivity activity;

  TrackingDialogClickListener(TabStatusActivity tabStatusActivity)
  {
    this.activity = tabStatusActivity;
  }

  @Override
  public final void onClick(DialogInterface paramDialogInterface, int paramInt)
  {
    // Whichever button is pressed, the activity's refreshing state is set back to false.
    TabStatusActivity.setRefreshing(this.activity, false);
  }
}
