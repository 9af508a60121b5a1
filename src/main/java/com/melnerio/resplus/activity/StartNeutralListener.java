package com.melnerio.resplus.activity;

import android.content.DialogInterface;

/**
 * Button handler with no action; the click only closes the dialog.
 */
final class StartNeutralListener implements DialogInterface.OnClickListener {
    final TabStartActivity activity;
    
    StartNeutralListener(TabStartActivity tabStartActivity) {
        super();
        this.activity = tabStartActivity;
    }
    
    @Override
    public final void onClick(DialogInterface dialog, int which) {
    }
}
