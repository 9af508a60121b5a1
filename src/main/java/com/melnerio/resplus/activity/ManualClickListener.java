/*
 * Preference click handler on the settings screen that parses the url_manual string resource and
 * starts an ACTION_VIEW intent for it, letting the system choose the app that shows the page.
 */
package com.melnerio.resplus.activity;

import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;

import com.melnerio.resplus.R;

/**
 * Opens the page of the owner's manual.
 */
final class ManualClickListener implements Preference.OnPreferenceClickListener {
    final TabSettingPreference settingPreference;

    ManualClickListener(TabSettingPreference tabSettingPreference) {
        super();
        this.settingPreference = tabSettingPreference;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        Uri uri = Uri.parse(this.settingPreference.getString(R.string.url_manual));
        this.settingPreference.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        // Returning false reports the click as not consumed.
        return false;
    }
}
