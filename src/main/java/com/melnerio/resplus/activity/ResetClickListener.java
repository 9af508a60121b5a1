package com.melnerio.resplus.activity;

import android.content.DialogInterface;

final class ResetClickListener implements DialogInterface.OnClickListener {
    final TabSettingPreference settingPreference;
    
    ResetClickListener(TabSettingPreference tabSettingPreference) {
        super();
        this.settingPreference = tabSettingPreference;
    }
    
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Runs logout with false for any button; the which argument is never read.
        TabSettingPreference.logout(this.settingPreference, false);
    }
}
