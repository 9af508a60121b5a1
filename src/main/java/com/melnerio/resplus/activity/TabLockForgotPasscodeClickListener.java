/*
 * View click handler on the lock tab that sets faqDialogShown to true and then opens managed
 * dialog 16, so the flag is already set while the activity builds and shows that dialog.
 */
package com.melnerio.resplus.activity;

import android.view.View;

final class TabLockForgotPasscodeClickListener
  implements View.OnClickListener
{
  final TabLockActivity tabLockActivity;

  TabLockForgotPasscodeClickListener(TabLockActivity tabLockActivity)
  {
    this.tabLockActivity = tabLockActivity;
  }

  @Override
  public final void onClick(View view)
  {
    // faqDialogShown is set before dialog 16 opens; the FAQ and clear-flag buttons reset it to
    // false.
    this.tabLockActivity.faqDialogShown = true;
    this.tabLockActivity.showDialog(16);
  }
}
