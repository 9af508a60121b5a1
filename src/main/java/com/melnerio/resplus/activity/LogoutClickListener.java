/*
 * Preference click handler on the settings screen that passes the click to the static
 * TabSettingPreference.logout, giving it the owning screen and false.
 */
package com.melnerio.resplus.activity;

import android.preference.Preference;

final class LogoutClickListener implements Preference.OnPreferenceClickListener {
    /**
     * Settings screen handed to logout; it is set once in the constructor.
     */
    final TabSettingPreference settingPreference;
    
    LogoutClickListener(TabSettingPreference tabSettingPreference) {
        super();
        this.settingPreference = tabSettingPreference;
    }
    
    @Override
    public final boolean onPreferenceClick(Preference preference) {
        // Runs logout with false; returning false leaves the click to the preference's
        // default handling.
        TabSettingPreference.logout(this.settingPreference, false);
        return false;
    }
}
