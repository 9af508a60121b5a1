package com.melnerio.resplus.activity;

import android.content.DialogInterface;

/**
 * Button handler with no action; pressing the button only closes the dialog.
 */
final class EmptyDialogClickListener implements DialogInterface.OnClickListener {
    final TabSettingPreference settingPreference;
    
    EmptyDialogClickListener(TabSettingPreference tabSettingPreference) {
        super();
        this.settingPreference = tabSettingPreference;
    }
    
    @Override
    public final void onClick(DialogInterface dialog, int which) {}
}
