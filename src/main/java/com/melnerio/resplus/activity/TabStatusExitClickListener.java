/*
 * Dialog click handler on the status tab that calls the static TabStatusActivity.logout with the
 * stored activity and true, where the same tab's logout handler passes false.
 */
package com.melnerio.resplus.activity;

import android.content.DialogInterface;

final class TabStatusExitClickListener
    implements android.content.DialogInterface.OnClickListener
{

    final TabStatusActivity activity;

    TabStatusExitClickListener(TabStatusActivity activity1)
    {
        activity = activity1;
    }

    public final void onClick(DialogInterface dialoginterface, int i)
    {
        // Logs out and finishes the app (true: no login screen), whatever button index the dialog
        // passes.
        TabStatusActivity.logout(activity, true);
    }
}
