/*
 * Keeps a distance preference's summary label in step with the unit value just chosen.
 */
package com.melnerio.resplus.activity;

import android.preference.Preference;

import com.melnerio.resplus.R;

final class DistanceSummaryChangeListener implements Preference.OnPreferenceChangeListener {
    final TabSettingPreference settingPreference;
    
    DistanceSummaryChangeListener(TabSettingPreference tabSettingPreference) {
        super();
        this.settingPreference = tabSettingPreference;
    }
    
    @Override
    public final boolean onPreferenceChange(Preference preference, Object newValue) {
        // A null new value is rejected by returning false, so the change is not applied.
        if (newValue != null) {
            // A value equal to the setting_dist_valuem text shows the itemm label, and any other
            // value shows the itemk label.
            if (this.settingPreference.getText(R.string.setting_dist_valuem).equals(newValue)) {
                preference.setSummary(this.settingPreference.getText(R.string.setting_dist_itemm));
            } else {
                preference.setSummary(this.settingPreference.getText(R.string.setting_dist_itemk));
            }
            // Returning true lets the new value be stored.
            return true;
        }
        
        return false;
    }
}
