/*
 * Preference click handler on the settings screen that parses the url_eula string resource and
 * starts an ACTION_VIEW intent for it, so the system picks the app that opens it.
 */
package com.melnerio.resplus.activity;

import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;

import com.melnerio.resplus.R;

/**
 * Opens the page of the end user license agreement.
 */
final class EulaClickListener implements Preference.OnPreferenceClickListener {
    final TabSettingPreference settingPreference;

    EulaClickListener(TabSettingPreference tabSettingPreference) {
        super();
        this.settingPreference = tabSettingPreference;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        Uri uri = Uri.parse(this.settingPreference.getString(R.string.url_eula));
        this.settingPreference.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        // Returning false reports the click as not consumed.
        return false;
    }
}
