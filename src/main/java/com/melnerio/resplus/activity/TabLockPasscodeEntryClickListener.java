/*
 * A click listener that puts TabLockActivity into passcode entry. It sets mode to 1, advances the
 * flipper to its next view, empties and focuses the passcode field, sets its prompt, and asks the
 * input method to show the soft keyboard for that field.
 */
package com.melnerio.resplus.activity;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.melnerio.resplus.R;

final class TabLockPasscodeEntryClickListener
  implements View.OnClickListener
{
  final TabLockActivity tabLockActivity;

  TabLockPasscodeEntryClickListener(TabLockActivity tabLockActivity)
  {
    this.tabLockActivity = tabLockActivity;
  }

  @Override
  public final void onClick(View view)
  {
    this.tabLockActivity.mode = 1;
    this.tabLockActivity.flipper.showNext();
    // Emptying the field fires TabLockPasscodeTextWatcher with an empty string, which it ignores
    // because that is shorter than four characters.
    this.tabLockActivity.passcodeInput.setText("");
    this.tabLockActivity.passcodeInput.requestFocus();
    this.tabLockActivity.passcodeMessage.setText(R.string.passcode_msg);
    ((InputMethodManager)this.tabLockActivity.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(this.tabLockActivity.passcodeInput, InputMethodManager.SHOW_IMPLICIT);
  }
}
