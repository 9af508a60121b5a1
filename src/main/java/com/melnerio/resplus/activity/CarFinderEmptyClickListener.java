/*
 * A dialog click listener bound to a CarFinderCameraActivity, with an empty onClick, so a click
 * only has the dialog's own default behaviour.
 */
package com.melnerio.resplus.activity;

import android.content.DialogInterface;

final class CarFinderEmptyClickListener
  implements DialogInterface.OnClickListener
{
  final CarFinderCameraActivity carFinderCameraActivity;

  CarFinderEmptyClickListener(CarFinderCameraActivity carFinderCameraActivity)
  {
    this.carFinderCameraActivity = carFinderCameraActivity;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which)
  {
  }
}
