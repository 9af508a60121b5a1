package com.melnerio.resplus.activity;

import android.content.DialogInterface;

final class ResetDialogClickListener implements DialogInterface.OnClickListener {
    final TabSettingPreference settingPreference;
    
    ResetDialogClickListener(TabSettingPreference tabSettingPreference) {
        super();
        this.settingPreference = tabSettingPreference;
    }
    
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Runs logout with false for any button; the which argument is never read.
        TabSettingPreference.logout(this.settingPreference, false);
    }
}
