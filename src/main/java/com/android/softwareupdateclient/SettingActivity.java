/*
 * The settings screen: how often the client checks for updates by itself, and whether a package
 * may be downloaded over mobile data. The receiver and the main screen read both back through the
 * static getters.
 */
package com.android.softwareupdateclient;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

public class SettingActivity extends PreferenceActivity {
	private static final String KEY_AUTO_CHECK_TIME = "auto_check_time";
	private static final String KEY_ONLY_WIFI_DOWNLOAD = "only_wifi_download";
	private static final long DAY = 24L * 60 * 60 * 1000;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.setting_main);
	}

	/**
	 * The chosen interval between automatic checks, in milliseconds (the values are days).
	 */
	public static long getAutoCheckTime(Context context) {
		String days = PreferenceManager.getDefaultSharedPreferences(context)
				.getString(KEY_AUTO_CHECK_TIME, "1");
		return Long.parseLong(days) * DAY;
	}

	public static boolean onlyWifiDownload(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getBoolean(KEY_ONLY_WIFI_DOWNLOAD, false);
	}
}
