/*
 * Only inflates the engine_activity layout in onCreate; this class attaches no handlers or state
 * to its views.
 */
package com.melnerio.resplus.activity;

import android.app.Activity;
import android.os.Bundle;

import com.melnerio.resplus.R;

/**
 * engine start/stop activity
 *
 */
public class EngineActivity extends Activity
{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.engine_activity);
	}

}
