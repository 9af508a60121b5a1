/*
 * Watches the passcode field. Once it holds four or more characters, the entry is hashed with the
 * activity's authInfo into passcode, the field is emptied, the keyboard is hidden, the view
 * flipper steps back and the engine command starts.
 */
package com.melnerio.resplus.activity;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.inputmethod.InputMethodManager;

import com.melnerio.resplus.api.Helper;

public final class TabStartInputWatcher
    implements TextWatcher
{

  final TabStartActivity activity;

  public TabStartInputWatcher(TabStartActivity activity)
  {
    this.activity = activity;
  }

  public final void afterTextChanged(Editable editable)
  {
    if(editable.toString().length() < 4)
      return;
    activity.passcode = Helper.hashSha256(activity.authInfo, editable.toString());
    // Clearing the field fires afterTextChanged again, but the empty text fails the length check,
    // so the command starts only once per entry.
    activity.passcodeEditText.setText("");
    ((InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(activity.passcodeEditText.getWindowToken(), 0);
    activity.viewFlipper.showPrevious();
    activity.startEngineCommand();
  }

  public final void beforeTextChanged(CharSequence s, int start, int count, int after)
  {
  }

  public final void onTextChanged(CharSequence s, int start, int before, int count)
  {
  }
}
