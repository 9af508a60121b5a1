/*
 * Dialog click handler on the status tab that calls the static TabStatusActivity.logout with
 * false, the counterpart of the exit handler, which passes true.
 */
package com.melnerio.resplus.activity;

import android.content.DialogInterface;

final class TabStatusLogoutClickListener
  implements DialogInterface.OnClickListener
{
  final TabStatusActivity activity;

  TabStatusLogoutClickListener(TabStatusActivity tabStatusActivity)
  {
    this.activity = tabStatusActivity;
  }

  @Override
  public final void onClick(DialogInterface paramDialogInterface, int paramInt)
  {
    // Whichever button is pressed, the user is logged out and sent back to the login screen.
    TabStatusActivity.logout(this.activity, false);
  }
}
