/*
 * A dialog click listener that only resets TabLockActivity.faqDialogShown to false.
 * TabLockFaqClickListener makes the same reset before opening its link.
 */
package com.melnerio.resplus.activity;

import android.content.DialogInterface;

final class TabLockClearFlagClickListener
  implements DialogInterface.OnClickListener
{
  final TabLockActivity tabLockActivity;

  TabLockClearFlagClickListener(TabLockActivity tabLockActivity)
  {
    this.tabLockActivity = tabLockActivity;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which)
  {
    this.tabLockActivity.faqDialogShown = false;
  }
}
