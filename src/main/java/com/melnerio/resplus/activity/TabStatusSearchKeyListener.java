package com.melnerio.resplus.activity;

import android.content.DialogInterface;
import android.view.KeyEvent;

final class TabStatusSearchKeyListener
    implements DialogInterface.OnKeyListener
{

  final TabStatusActivity activity;

  TabStatusSearchKeyListener(TabStatusActivity activity1)
  {
    activity = activity1;
  }

  public final boolean onKey(DialogInterface dialoginterface, int i, KeyEvent keyevent)
  {
    // Returning true consumes only key code 84; every other key gets default handling.
    return 84 == i;
  }
}
