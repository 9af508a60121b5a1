package com.melnerio.resplus.activity;

import android.view.View;

final class TabLockShowDialog16ClickListener
  implements View.OnClickListener
{
  final TabLockActivity tabLockActivity;

  TabLockShowDialog16ClickListener(TabLockActivity tabLockActivity)
  {
    this.tabLockActivity = tabLockActivity;
  }

  @Override
  public final void onClick(View view)
  {
    this.tabLockActivity.getApplicationContext();
    // passcodeShown is set before dialog 16 opens; the FAQ and clear-flag buttons reset it to
    // false.
    this.tabLockActivity.passcodeShown = true;
    this.tabLockActivity.showDialog(16);
  }
}
