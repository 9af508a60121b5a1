/*
 * Builds the post-login tab host with five tabs, each starting its own activity, locks the screen
 * to portrait and gives every tab indicator the same background. The starting tab comes from
 * AppBean: its fromLogin flag and loginAction index. When the activity is destroyed it deletes the
 * session entries from the preference_name file: tracking ID, retry count, command, function and
 * authorization flags, nickname, auth info, fetch dates and door state. It then clears Helper's
 * cached values, so a later login starts without the old session.
 */
package com.melnerio.resplus.activity;

import android.app.TabActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.melnerio.resplus.R;
import com.melnerio.resplus.api.Constants2;
import com.melnerio.resplus.api.Helper;

/**
 * Tab container opened after login. Tabs use Constants2.tags[0] to [4] in order, and tab 0 is
 * selected first, then the tab of the login screen's after-login choice.
 */
public class MainActivity extends TabActivity {

	AppBean app;

	/**
	 * Inflates tablayout with the application context and no parent, then fills its label and
	 * icon. The returned view becomes one tab's indicator.
	 */
	private View createTabView(int textId, int imgId) {
		View tabview = View.inflate(getApplication(), R.layout.tablayout, null);
		TextView tv = (TextView) tabview.findViewById(R.id.textTab);
		tv.setText(textId);
		ImageView img = (ImageView) tabview.findViewById(R.id.imageTab);
		img.setImageResource(imgId);
		return tabview;
	}

	/**
	 * Only passes the change on to the platform.
	 */
	@Override
	public final void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@SuppressWarnings("deprecation")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_activity);

		app = (AppBean) getApplication();

        TabHost tabHost = getTabHost();
        // Runs before the first addTab.
        tabHost.setup();

        // Contents of Tab1
        Intent intent1 = new Intent().setClass(this, TabStatusActivity.class);
        TabHost.TabSpec TabItemStatus = tabHost.newTabSpec(Constants2.tags[0]);
        TabItemStatus.setIndicator(createTabView(R.string.icon_home, R.drawable.tabhomesel));
        TabItemStatus.setContent(intent1);
        tabHost.addTab(TabItemStatus);

        // Contents of Tab2
        Intent intent2 = new Intent().setClass(this, TabStartActivity.class);
        TabHost.TabSpec TabItemStart = tabHost.newTabSpec(Constants2.tags[1]);
        TabItemStart.setIndicator(createTabView(R.string.icon_start, R.drawable.tabstartsel));
        TabItemStart.setContent(intent2);
        tabHost.addTab(TabItemStart);

        // Contents of Tab3
        Intent intent3 = new Intent().setClass(this, TabLockActivity.class);
        TabHost.TabSpec TabItemLock = tabHost.newTabSpec(Constants2.tags[2]);
        TabItemLock.setIndicator(createTabView(R.string.icon_lock, R.drawable.tablocksel));
        TabItemLock.setContent(intent3);
        tabHost.addTab(TabItemLock);

        // Contents of Tab4
        Intent intent4 = new Intent().setClass(this, CarFinderCameraActivity.class);
        TabHost.TabSpec TabItemFinder = tabHost.newTabSpec(Constants2.tags[3]);
        TabItemFinder.setIndicator(createTabView(R.string.icon_map, R.drawable.tabcarfindersel));
        TabItemFinder.setContent(intent4);
        tabHost.addTab(TabItemFinder);

        // Contents of Tab5
        Intent intent5 = new Intent().setClass(this, TabSettingPreference.class);
        TabHost.TabSpec TabSetting = tabHost.newTabSpec(Constants2.tags[4]);
        TabSetting.setIndicator(createTabView(R.string.icon_setting, R.drawable.tabsettingsel));
        TabSetting.setContent(intent5);
        tabHost.addTab(TabSetting);

        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

 		// Loops over every child of the tab widget, which is five after the adds above, and gives
 		// each the tabstyle background.
 		for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
 			tabHost.getTabWidget().getChildAt(i).setBackground(getResources().getDrawable(R.xml.tabstyle));
 		}


        // The change listener is attached after this call, so it does not receive this first
        // selection; the login-action selection below happens after it is attached.
        tabHost.setCurrentTab(0);

		tabHost.setOnTabChangedListener(new MainTabChangeListener(this));
		if (app.isFromLogin()) {
			// The stored login action is used directly as a tab index, so it must be between 0 and
			// 4.
			tabHost.setCurrentTab(app.getLoginAction());
		}

	}

	/**
	 * At the end of RES+, clears the preference values related to the session.
	 */
	@Override
    protected final void onDestroy() {
		// The same preference file LoginActivity reads as prefs.
		SharedPreferences prefs = this.getSharedPreferences(getString(R.string.preference_name),
				MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		// Besides the keys LoginActivity.onResume removes, this also drops the tracking ID, retry
		// count and command.
		edit.remove(getString(R.string.prefs_trackingId));
		edit.remove(getString(R.string.prefs_retryCount));
		edit.remove(getString(R.string.prefs_command));
		edit.remove(getString(R.string.prefs_hasFuncStart));
		edit.remove(getString(R.string.prefs_hasFuncStop));
		edit.remove(getString(R.string.prefs_hasFuncLock));
		edit.remove(getString(R.string.prefs_hasFuncUnlock));
		edit.remove(getString(R.string.prefs_hasAuthStart));
		edit.remove(getString(R.string.prefs_hasAuthCarLoc));
		edit.remove(getString(R.string.prefs_hasAuthLock));
		edit.remove(getString(R.string.prefs_hasAuthUnlock));
		edit.remove(getString(R.string.prefs_nickname));
		edit.remove(getString(R.string.prefs_authinfo));
		edit.remove(getString(R.string.prefs_ecuInfoGetDate));
		edit.remove(getString(R.string.prefs_centerInfoGetDate));
		edit.remove(getString(R.string.prefs_carInfoGet));
		edit.remove(getString(R.string.prefs_doorDispDate));
		edit.remove(getString(R.string.prefs_doorMode));
		// commit writes synchronously, so the removals are stored before super.onDestroy runs.
		edit.commit();
		// LoginActivity.onResume calls this too, so the cache is cleared both at logout and on
		// return to login.
		Helper.clearCachedValues(getApplicationContext());
		super.onDestroy();
	}

}
