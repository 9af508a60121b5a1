/*
 * Dialog button handler that places a phone call to the configured number, whatever button was
 * pressed.
 */
package com.melnerio.resplus.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.melnerio.resplus.R;

final class CallPhoneClickListener implements DialogInterface.OnClickListener {
    final TabSettingPreference settingPreference;
    
    CallPhoneClickListener(TabSettingPreference tabSettingPreference) {
        super();
        this.settingPreference = tabSettingPreference;
    }
    
    @Override
    public final void onClick(DialogInterface dialog, int whichButton) {
        Intent it = new Intent();
        it.setAction("android.intent.action.CALL");
        
        // uri_phone serves as a format template, and setting_phone_no fills its specifier to build
        // the data URI for the CALL intent.
        it.setData(Uri.parse(String.format(this.settingPreference.getString(R.string.uri_phone),
                this.settingPreference.getString(R.string.setting_phone_no))));
        // The call is started from the preference screen's own context.
        this.settingPreference.startActivity(it);
    }
}
