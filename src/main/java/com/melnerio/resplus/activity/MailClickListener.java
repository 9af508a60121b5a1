/*
 * Preference click handler that builds a mail URI by formatting the uri_mail resource with the
 * setting_mail_address resource, then starts an ACTION_SENDTO intent for it.
 */
package com.melnerio.resplus.activity;

import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;

import com.melnerio.resplus.R;

/**
 * Opens a mail to the support address.
 */
final class MailClickListener implements Preference.OnPreferenceClickListener {
    final TabSettingPreference settingPreference;

    MailClickListener(TabSettingPreference tabSettingPreference) {
        super();
        this.settingPreference = tabSettingPreference;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        // uri_mail is a format pattern filled with setting_mail_address, like uri_phone.
        Uri uri = Uri.parse(String.format(this.settingPreference.getString(R.string.uri_mail),
                this.settingPreference.getString(R.string.setting_mail_address)));
        // ACTION_SENDTO carries only the URI here, so the recipient comes from it alone; no
        // subject or body extras are added.
        this.settingPreference.startActivity(new Intent(Intent.ACTION_SENDTO, uri));
        // Returning false reports the click as not consumed.
        return false;
    }
}
