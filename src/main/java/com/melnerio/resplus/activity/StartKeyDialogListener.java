package com.melnerio.resplus.activity;

import android.content.DialogInterface;
import android.view.KeyEvent;

/**
 * Returning true consumes the search key so the dialog ignores it; every other key passes through.
 */
final class StartKeyDialogListener implements DialogInterface.OnKeyListener {
    final TabStartActivity activity;
    
    StartKeyDialogListener(TabStartActivity tabStartActivity) {
        super();
        this.activity = tabStartActivity;
    }
    
    @Override
    public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // discard search button
        return (KeyEvent.KEYCODE_SEARCH == keyCode);
    }
}
