package com.melnerio.resplus.activity;

import android.content.DialogInterface;

final class TabStatusDialogConfirmListener
    implements android.content.DialogInterface.OnClickListener
{

    final TabStatusActivity activity;

    TabStatusDialogConfirmListener(TabStatusActivity activity1)
    {
        activity = activity1;
    }

    /**
     * Takes no action, so the button only does what the dialog does by default.
     */
    public final void onClick(DialogInterface dialoginterface, int i)
    {
    }
}
