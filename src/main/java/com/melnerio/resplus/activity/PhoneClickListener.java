/*
 * Preference click handler on the settings screen that opens managed dialog 6 of
 * TabSettingPreference. The screen builds the dialog, so this handler holds only the screen
 * reference.
 */
package com.melnerio.resplus.activity;

import android.preference.Preference;

final class PhoneClickListener implements Preference.OnPreferenceClickListener {
    final TabSettingPreference settingPreference;
    
    PhoneClickListener(TabSettingPreference tabSettingPreference) {
        super();
        this.settingPreference = tabSettingPreference;
    }
    
    @Override
    public final boolean onPreferenceClick(Preference preference) {
        // Opens managed dialog 6; returning false still lets the preference handle the click as
        // usual.
        this.settingPreference.showDialog(6);
        return false;
    }
}
