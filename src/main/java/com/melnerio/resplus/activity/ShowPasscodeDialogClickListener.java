package com.melnerio.resplus.activity;

import android.view.View;

final class ShowPasscodeDialogClickListener implements View.OnClickListener {
    final TabStartActivity activity;

    ShowPasscodeDialogClickListener(TabStartActivity tabStartActivity) {
        super();
        this.activity = tabStartActivity;
    }

    @Override
    public final void onClick(View v) {
        this.activity.getApplicationContext();
        // flipperShown is set before showDialog(16), so it is already true while the dialog is
        // built.
        this.activity.flipperShown = true;
        this.activity.showDialog(16);
    }
}
