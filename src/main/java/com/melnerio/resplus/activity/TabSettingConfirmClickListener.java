/*
 * A dialog click listener that, whatever button was pressed, calls the static
 * TabSettingPreference.logout with its TabSettingPreference and true.
 */
package com.melnerio.resplus.activity;

import android.content.DialogInterface;

final class TabSettingConfirmClickListener
  implements DialogInterface.OnClickListener
{
  final TabSettingPreference tabSettingPreference;

  TabSettingConfirmClickListener(TabSettingPreference tabSettingPreference)
  {
    this.tabSettingPreference = tabSettingPreference;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which)
  {
    TabSettingPreference.logout(this.tabSettingPreference, true);
  }
}
