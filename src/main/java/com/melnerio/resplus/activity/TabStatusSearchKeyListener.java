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
    // Returning true consumes only the search key; every other key gets default handling.
    return KeyEvent.KEYCODE_SEARCH == i;
  }
}
