package com.melnerio.resplus.activity;

import android.content.DialogInterface;

/**
 * Button handler with no action; the click only closes the dialog.
 */
final class StartRetryListener implements DialogInterface.OnClickListener {
    final TabStartActivity activity;
    
    StartRetryListener(TabStartActivity tabStartActivity) {
        super();
        this.activity = tabStartActivity;
    }
    
    @Override
    public final void onClick(DialogInterface dialog, int which) {
    }
}
