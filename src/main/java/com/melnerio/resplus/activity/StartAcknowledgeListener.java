package com.melnerio.resplus.activity;

import android.content.DialogInterface;

/**
 * Button handler with no action; pressing it only closes the dialog.
 */
final class StartAcknowledgeListener implements DialogInterface.OnClickListener {
    final TabStartActivity activity;
    
    StartAcknowledgeListener(TabStartActivity tabStartActivity) {
        super();
        this.activity = tabStartActivity;
    }
    
    @Override
    public final void onClick(DialogInterface dialog, int which) {
    }
}
