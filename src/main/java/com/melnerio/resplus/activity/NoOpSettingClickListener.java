/*
 * Dialog button handler whose onClick body is empty, so pressing the button starts no action of
 * its own.
 */
package com.melnerio.resplus.activity;

import android.content.DialogInterface;

final class NoOpSettingClickListener implements DialogInterface.OnClickListener {
    final TabSettingPreference settingPreference;
    
    NoOpSettingClickListener(TabSettingPreference tabSettingPreference) {
        super();
        this.settingPreference = tabSettingPreference;
    }
    
    @Override
    public final void onClick(DialogInterface dialog, int which) {
    }
}
