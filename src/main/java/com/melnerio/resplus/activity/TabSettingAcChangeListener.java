/*
 * A preference change listener that rewrites the summary using the setting_ac_sum format string.
 * The format is filled with setting_ac_item1 when the new value equals setting_ac_value1, and with
 * setting_ac_item2 for any other non-null value.
 */
package com.melnerio.resplus.activity;

import android.preference.Preference;

import com.melnerio.resplus.R;

final class TabSettingAcChangeListener
  implements Preference.OnPreferenceChangeListener
{
  final TabSettingPreference tabSettingPreference;

  TabSettingAcChangeListener(TabSettingPreference tabSettingPreference)
  {
    this.tabSettingPreference = tabSettingPreference;
  }

  @Override
  public final boolean onPreferenceChange(Preference preference, Object newValue)
  {
    // A null value returns false, which rejects the change, so the stored preference and summary
    // stay as they were.
    if (newValue != null)
    {
      String format;
      Object[] args;
      if (this.tabSettingPreference.getText(R.string.setting_ac_value1).equals(newValue))
      {
        format = this.tabSettingPreference.getString(R.string.setting_ac_sum);
        args = new Object[] { this.tabSettingPreference.getString(R.string.setting_ac_item1) };
      }
      else
      {
        format = this.tabSettingPreference.getString(R.string.setting_ac_sum);
        args = new Object[] { this.tabSettingPreference.getString(R.string.setting_ac_item2) };
      }
      // The format's placeholder receives the single chosen label; returning true lets the new
      // value be saved.
      preference.setSummary(String.format(format, args));
      return true;
    }
    return false;
  }
}
