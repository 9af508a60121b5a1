/*
 * Preference click handler that clears the app flag through setFlag(false) each time the
 * preference is tapped.
 */
package com.melnerio.resplus.activity;

import android.preference.Preference;

final class DisableSettingClickListener implements Preference.OnPreferenceClickListener {
    final TabSettingPreference settingPreference;
    
    DisableSettingClickListener(TabSettingPreference tabSettingPreference) {
        super();
        this.settingPreference = tabSettingPreference;
    }
    
    @Override
    public final boolean onPreferenceClick(Preference preference) {
        // disable flag
        this.settingPreference.app.setFlag(false);
        // Returning false leaves the click unconsumed, so the preference's default click behavior
        // still runs.
        return false;
    }
}
