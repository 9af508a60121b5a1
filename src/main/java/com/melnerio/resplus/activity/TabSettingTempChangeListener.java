/*
 * A preference change listener that sets the summary to setting_temp_itemf when the new value
 * equals setting_temp_valuef, and to setting_temp_itemc for any other non-null value.
 */
package com.melnerio.resplus.activity;

import android.preference.Preference;

import com.melnerio.resplus.R;

final class TabSettingTempChangeListener
  implements Preference.OnPreferenceChangeListener
{
  final TabSettingPreference tabSettingPreference;

  TabSettingTempChangeListener(TabSettingPreference tabSettingPreference)
  {
    this.tabSettingPreference = tabSettingPreference;
  }

  @Override
  public final boolean onPreferenceChange(Preference preference, Object newValue)
  {
    // Null is rejected by returning false, leaving the stored value unchanged. Any other value is
    // accepted with true after the summary update.
    if (newValue != null)
    {
      if (this.tabSettingPreference.getText(R.string.setting_temp_valuef).equals(newValue))
        preference.setSummary(this.tabSettingPreference.getText(R.string.setting_temp_itemf));
      else
        preference.setSummary(this.tabSettingPreference.getText(R.string.setting_temp_itemc));
      return true;
    }
    return false;
  }
}
