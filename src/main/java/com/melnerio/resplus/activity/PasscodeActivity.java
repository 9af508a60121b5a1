/*
 * Shows the passcode_activity layout and asks for the soft keyboard to stay visible whenever the
 * window takes focus; it keeps no other state.
 */
package com.melnerio.resplus.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.WindowManager;

import com.melnerio.resplus.R;

public class PasscodeActivity extends Activity
{

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		setContentView(R.layout.passcode_activity);
	}

}
