/*
 * Starts analytics once per process. Application.onCreate passes the BuildConfig constants and the
 * app's default shared preferences to AnalyticsWrapper.init.
 */
package com.quanevo.bfg.placeholder;

import android.app.Application;
import android.preference.PreferenceManager;

import com.quanevo.analytics.AnalyticsConfig;
import com.quanevo.analytics.AnalyticsWrapper;
import com.quanevo.cc5.BuildConfig;

/**
 * The app's Application: starts analytics with the build's settings.
 */
public class GameApplication extends Application
{
	@Override
	public void onCreate()
	{
		super.onCreate();
		// The arguments follow AnalyticsConfig's order, with the Amazon token before the Google
		// token. The first five are all Strings, so a swap would still compile.
		AnalyticsWrapper.init(this, PreferenceManager.getDefaultSharedPreferences(this),
				new AnalyticsConfig(BuildConfig.ADJUST_APP_TOKEN_AMAZON, BuildConfig.ADJUST_APP_TOKEN_GOOGLE,
						BuildConfig.ADJUST_EVENTS_CONFIG, BuildConfig.APPSFLYER_KEY, BuildConfig.STORE_PLATFORM,
						BuildConfig.DEBUG));
	}
}
