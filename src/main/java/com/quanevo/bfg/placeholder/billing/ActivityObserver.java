/*
 * Lets a component follow the activity's lifecycle through ActivityObservable. Every callback has
 * an empty default body, so an implementer overrides only the calls it needs.
 */
package com.quanevo.bfg.placeholder.billing;

import android.app.Activity;
import android.content.Intent;

/**
 * A part of the app that follows the activity's lifecycle through ActivityObservable.
 */
public interface ActivityObserver
{
	default void onCreate(Activity activity) {}
	default void onStart(Activity activity) {}
	default void onResume(Activity activity) {}
	default void onPause(Activity activity) {}
	default void onStop(Activity activity) {}
	default void onDestroy(Activity activity) {}
	default void onNewIntent(Activity activity, Intent intent) {}
	default void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {}
	default void onBackPressed(Activity activity) {}
}
