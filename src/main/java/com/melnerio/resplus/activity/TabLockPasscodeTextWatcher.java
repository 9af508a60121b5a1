/*
 * Watches the passcode field. Once it holds four or more characters, it hashes them with authInfo
 * into the activity's passcode, empties the field, hides the keyboard, flips back to the previous
 * view and calls startCommand.
 */
package com.melnerio.resplus.activity;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.inputmethod.InputMethodManager;

import com.melnerio.resplus.api.Helper;

public final class TabLockPasscodeTextWatcher
  implements TextWatcher
{
  final TabLockActivity tabLockActivity;

  public TabLockPasscodeTextWatcher(TabLockActivity tabLockActivity)
  {
    this.tabLockActivity = tabLockActivity;
  }

  // Once four digits are entered, derive the passcode and start the command.
  @Override
  public final void afterTextChanged(Editable editable)
  {
    String text = editable.toString();
    // Three characters or fewer return at once. A pasted 6-character string is hashed whole, not
    // cut to its first four.
    if (text.length() < 4)
      return;
    this.tabLockActivity.passcode = Helper.hashSha256(this.tabLockActivity.authInfo, text);
    // setText re-enters afterTextChanged with an empty text, which the length check stops, so
    // startCommand runs only once per entry.
    this.tabLockActivity.passcodeInput.setText("");
    ((InputMethodManager)this.tabLockActivity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(this.tabLockActivity.passcodeInput.getWindowToken(), 0);
    this.tabLockActivity.flipper.showPrevious();
    this.tabLockActivity.startCommand();
  }

  @Override
  public final void beforeTextChanged(CharSequence text, int start, int count, int after)
  {
  }

  @Override
  public final void onTextChanged(CharSequence text, int start, int before, int count)
  {
  }
}
