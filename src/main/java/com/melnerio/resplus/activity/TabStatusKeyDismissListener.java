package com.melnerio.resplus.activity;

import android.content.DialogInterface;
import android.view.KeyEvent;

final class TabStatusKeyDismissListener
    implements DialogInterface.OnKeyListener
{

  final TabStatusActivity activity;

  TabStatusKeyDismissListener(TabStatusActivity activity1)
  {
    activity = activity1;
  }

  public final boolean onKey(DialogInterface dialoginterface, int i, KeyEvent keyevent)
  {
    // Returning true consumes only key code 84; every other key gets default handling.
    return 84 == i;
  }
}
