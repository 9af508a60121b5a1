/*
 * Click handler for the engine button of TabStartActivity. Every press first calls resetPhase and
 * hides both engine message views. Then the command either starts at once or the view flipper
 * advances to passcode entry, where the field is cleared and focused, the engine prompt text is
 * set and the soft keyboard is requested.
 */
package com.melnerio.resplus.activity;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.melnerio.resplus.R;

final class EngineButtonClickListener implements View.OnClickListener {
    final TabStartActivity activity;
    
    EngineButtonClickListener(TabStartActivity tabStartActivity) {
        super();
        this.activity = tabStartActivity;
    }
    
    @Override
    public final void onClick(View v) {
        this.activity.resetPhase();
        this.activity.engineMsgView.setVisibility(View.INVISIBLE);
        this.activity.engineMsgView2.setVisibility(View.INVISIBLE);
        // With engineOn the command is sent at once without a passcode. Otherwise the flipper
        // moves on to the passcode entry with the keyboard shown.
        if (this.activity.engineOn) {
            this.activity.startEngineCommand();
        } else {
            this.activity.viewFlipper.showNext();
            // The field is cleared on every entry, so no earlier input remains.
            this.activity.passcodeEditText.setText("");
            // Focus comes before showSoftInput, because the keyboard is requested for this field
            // and attaches to the focused view.
            this.activity.passcodeEditText.requestFocus();
            this.activity.passcodeMsgView.setText(R.string.passcode_msg_engine);
            ((InputMethodManager) this.activity.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(this.activity.passcodeEditText, InputMethodManager.SHOW_IMPLICIT);
        }
    }
}
