/*
 * View click handler on the start tab that sets faqDialogShown and then opens managed dialog 16,
 * the same two steps as the lock tab's handler.
 */
package com.melnerio.resplus.activity;

import android.view.View;

final class TabStartForgotPasscodeClickListener implements View.OnClickListener {
    final TabStartActivity activity;

    TabStartForgotPasscodeClickListener(TabStartActivity tabStartActivity) {
        super();
        this.activity = tabStartActivity;
    }

    @Override
    public final void onClick(View v) {
        // faqDialogShown is set before showDialog(16), so it is already true while the dialog is
        // built.
        this.activity.faqDialogShown = true;
        this.activity.showDialog(16);
    }
}
