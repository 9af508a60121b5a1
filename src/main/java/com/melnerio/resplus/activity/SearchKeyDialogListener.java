/*
 * Dialog key listener that consumes the search key by returning true for KEYCODE_SEARCH, and false
 * for every other key so those keep their normal dialog handling.
 */
package com.melnerio.resplus.activity;

import android.content.DialogInterface;
import android.view.KeyEvent;

final class SearchKeyDialogListener implements DialogInterface.OnKeyListener {
    final TabSettingPreference settingPreference;
    
    SearchKeyDialogListener(TabSettingPreference tabSettingPreference) {
        super();
        this.settingPreference = tabSettingPreference;
    }
    
    @Override
    public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // discard search button
        return (KeyEvent.KEYCODE_SEARCH == keyCode);
    }
}
