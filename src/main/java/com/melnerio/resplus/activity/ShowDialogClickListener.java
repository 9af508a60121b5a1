/*
 * Makes the given TabStatusActivity show dialog 106 on every click.
 */
package com.melnerio.resplus.activity;

import android.view.View;

final class ShowDialogClickListener
  implements View.OnClickListener
{
  final TabStatusActivity activity;

  ShowDialogClickListener(TabStatusActivity tabStatusActivity)
  {
    this.activity = tabStatusActivity;
  }

  @Override
  public final void onClick(View paramView)
  {
    this.activity.showDialog(106);
  }
}
