/*
 * Shows the lock_activity layout and nothing more; no listeners or state are added here.
 */
package com.melnerio.resplus.activity;

import android.app.Activity;
import android.os.Bundle;

import com.melnerio.resplus.R;

/**
 * lock/unlock activty
 *
 */
public class LockActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lock_activity);
	}

}
