/*
 * Dialog button handler that calls setFlag(false) on the preference screen's app object for any
 * button; the which argument is not consulted.
 */
package com.melnerio.resplus.activity;

import android.content.DialogInterface;

final class DisableFlagClickListener implements DialogInterface.OnClickListener {
    final TabSettingPreference settingPreference;
    
    DisableFlagClickListener(TabSettingPreference tabSettingPreference) {
        super();
        this.settingPreference = tabSettingPreference;
    }
    
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // disable flag
        this.settingPreference.app.setFlag(false);
    }
}
