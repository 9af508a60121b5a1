/*
 * Handles status messages for the start tab by their what code. Codes 2 and 16 switch the parent
 * MainActivity's tab host to tab 0. Every other code resets appBean's initialized state and
 * refreshes the engine state with false; code 14 first shows an error dialog.
 */
package com.melnerio.resplus.activity;

import android.os.Handler;
import android.os.Message;

final class StartStatusHandler extends Handler {
    final TabStartActivity activity;
    
    StartStatusHandler(TabStartActivity tabStartActivity) {
        super();
        this.activity = tabStartActivity;
    }
    
    @Override
    public final void handleMessage(Message msg) {
        if (msg.what != 2 && msg.what != 16) {
            if (msg.what == 14) {
                // With the engine off, code 14 always shows 24; with it on, APA-0020, APA-0016 and
                // APA-0031 map to 56, 55 and 86, and anything else shows 32.
                if (this.activity.engineOn) {
                    if (this.activity.resultCode.equals("APA-0020")) {
                        this.activity.showDialog(56);
                    } else if (this.activity.resultCode.equals("APA-0016")) {
                        this.activity.showDialog(55);
                    } else if (this.activity.resultCode.equals("APA-0031")) {
                        this.activity.showDialog(86);
                    } else {
                        this.activity.showDialog(32);
                    }
                } else {
                    this.activity.showDialog(24);
                }
            }
            
            this.activity.appBean.setInitialized(false);
            this.activity.refreshEngineState(false);
        } else {
            ((MainActivity) this.activity.getParent()).getTabHost().setCurrentTab(0);
        }
    }
}
