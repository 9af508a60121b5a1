/*
 * Dialog click handler on the start tab that passes every press to TabStartActivity.logout with
 * true, where the same tab's logout handler passes false.
 */
package com.melnerio.resplus.activity;

import android.content.DialogInterface;

final class TabStartExitClickListener implements DialogInterface.OnClickListener {
    final TabStartActivity activity;
    
    TabStartExitClickListener(TabStartActivity tabStartActivity) {
        super();
        this.activity = tabStartActivity;
    }
    
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Calls logout with true for any button; the which argument is not read.
        this.activity.logout(true);
    }
}
