/*
 * Static facade that passes each analytics call on to Firebase, Appsflyer and Adjust wrappers, in
 * that order. init must run first: it stores the config and preferences in static fields that the
 * wrappers read during their own init. Every public call, except the map and preference helpers,
 * checks isInited and quietly returns when it is false. shutdown stops each wrapper, clears the
 * list and drops the instance, so later calls do nothing until init runs again. It also offers a
 * map-to-Bundle helper and a SharedPreferences string store that holds the last deep link.
 */
package com.quanevo.analytics;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

public class AnalyticsWrapper {
    /**
     * The wrappers read this during their init, and isGooglePlay and isDebug dereference it, so
     * all of them need init to have run.
     */
    public static AnalyticsConfig mAnalyticsConfig = null;
    private static AnalyticsWrapper mInstance = null;
    private static final ArrayList<BaseAnalyticsWrapper> mWrappers = new ArrayList<>();
    private static SharedPreferences mSharedPreferences = null;
    private static boolean mInitialized = false;
    private static String TAG = "AndroidAnalyticsWrapper";
    private static String TAG_EVENTS = "AndroidAnalyticsWrapper_events";
    private static String TAG_REVENUES = "AndroidAnalyticsWrapper_revenues";
    /**
     * These counters only number the debug log lines; they are post-incremented, so the first
     * event is logged as [0].
     */
    private static int numberEvent = 0;
    private static int numberRevenue = 0;
    public static String LAST_RECEIVED_DEEPLINK = "LAST_RECEIVED_DEEPLINK";

    /**
     * Each call appends another Firebase, Appsflyer and Adjust wrapper to the static list; only
     * shutdown clears it.
     */
    public static void init(Application application, SharedPreferences sharedPrefs, AnalyticsConfig analyticsConfig) {
        mInstance = new AnalyticsWrapper(application, sharedPrefs, analyticsConfig);
        // True only when at least one wrapper was registered.
        mInitialized = !mWrappers.isEmpty();
    }

    /**
     * The preferences and config are stored before the loop because each wrapper's init reads
     * mAnalyticsConfig. The loop walks the whole static list, so on a repeated init the wrappers
     * kept from earlier calls are initialized again too.
     */
    private AnalyticsWrapper(Application application, SharedPreferences sharedPrefs, AnalyticsConfig analyticsConfig) {
        mSharedPreferences = sharedPrefs;
        mAnalyticsConfig = analyticsConfig;
        mWrappers.add(new FirebaseWrapper());
        mWrappers.add(new AppsflyerWrapper());
        mWrappers.add(new AdjustWrapper());
        for (BaseAnalyticsWrapper wrapper : mWrappers) {
            wrapper.init(application);
        }
    }

    /**
     * Both checks are needed: after shutdown, mInitialized stays true but mInstance is null.
     */
    private static boolean isInited() {
        return mInstance != null && mInitialized;
    }

    public static void onPause(Activity activity) {
        if (activity == null || !isInited()) {
            return;
        }
        for (BaseAnalyticsWrapper wrapper : mWrappers) {
            wrapper.onPause(activity);
        }
    }

    public static void onResume(Activity activity) {
        if (activity == null || !isInited()) {
            return;
        }
        for (BaseAnalyticsWrapper wrapper : mWrappers) {
            wrapper.onResume(activity);
        }
    }

    /**
     * Each wrapper gets its own mapped name; for example, "PURCHASE" reaches Firebase as
     * "ecommerce_purchase" and the others as "PURCHASE".
     */
    public static void sendEvent(Context context, String event, HashMap<String, Object> properties) {
        if (context == null || !isInited()) {
            return;
        }
        Log.d(TAG_EVENTS, "[" + numberEvent++ + "] -> " + event);
        for (BaseAnalyticsWrapper wrapper : mWrappers) {
            wrapper.sendEvent(context, wrapper.getMappedEventName(event), properties);
        }
    }

    /**
     * Unlike the other calls, this has no context or activity to check, so only initialization is
     * tested.
     */
    public static void sendRevenue(String revenue_token, double revenue, String currency, String transactionID) {
        if (!isInited()) {
            return;
        }
        Log.d(TAG_REVENUES, "[" + numberRevenue++ + "] -> " + transactionID);
        for (BaseAnalyticsWrapper wrapper : mWrappers) {
            wrapper.sendRevenue(revenue_token, revenue, currency, transactionID);
        }
    }

    /**
     * Firebase overrides setCurrentScreen to report the screen natively; Appsflyer and Adjust use
     * the base default, which sends a "CurrentScreen" event.
     */
    public static void setCurrentScreen(Activity activity, String screenName) {
        if (activity == null || !isInited()) {
            return;
        }
        for (BaseAnalyticsWrapper wrapper : mWrappers) {
            wrapper.setCurrentScreen(activity, screenName);
        }
    }

    /**
     * Clearing the list and nulling the instance make isInited false, even though mInitialized is
     * left true.
     */
    public static void shutdown(Activity activity) {
        if (activity == null || !isInited()) {
            return;
        }
        for (BaseAnalyticsWrapper wrapper : mWrappers) {
            wrapper.shutdown(activity);
        }
        mWrappers.clear();
        mInstance = null;
    }

    /**
     * The activity is not null-checked here; the base implementation is empty and none of the
     * three wrappers override it.
     */
    public static void activityIsReady(Activity activity) {
        if (!isInited()) {
            return;
        }
        for (BaseAnalyticsWrapper wrapper : mWrappers) {
            wrapper.activityIsReady(activity);
        }
    }

    /**
     * Of the three wrappers, only Firebase does any work for this call.
     */
    public static void requestDeepLink(Activity activity) {
        if (activity == null || !isInited()) {
            return;
        }
        for (BaseAnalyticsWrapper wrapper : mWrappers) {
            wrapper.requestDeepLink(activity);
        }
    }

    // Only String, Integer, Float and Double values are copied; anything else is skipped.
    public static Bundle hashMapToBundle(HashMap<String, Object> map) {
        Bundle bundle = new Bundle();
        for (String key : map.keySet()) {
            Object obj = map.get(key);
            if (obj instanceof String) {
                bundle.putString(key, (String) obj);
            } else if (obj instanceof Integer) {
                bundle.putInt(key, (Integer) obj);
            } else if (obj instanceof Float) {
                bundle.putFloat(key, (Float) obj);
            } else if (obj instanceof Double) {
                bundle.putDouble(key, (Double) obj);
            } else {
                // Null values also land here, since instanceof is false for null.
                Log.d(TAG, "Unable to parse object!");
            }
        }
        return bundle;
    }

    /**
     * The comparison is exact and case-sensitive, so "google_play" counts as not Google Play.
     */
    public static Boolean isGooglePlay() {
        return mAnalyticsConfig.getSTORE_PLATFORM().equals("GOOGLE_PLAY");
    }

    public static Boolean isDebug() {
        return mAnalyticsConfig.getDEBUG();
    }

    /**
     * Before init there are no preferences and the value is dropped; apply writes in the
     * background.
     */
    public static void saveString(String key, String value) {
        if (mSharedPreferences == null) {
            return;
        }
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * Returns "" both before init and when the key was never saved.
     */
    public static String getString(String key) {
        if (mSharedPreferences == null) {
            return "";
        }
        return mSharedPreferences.getString(key, "");
    }

    public static String getLastReceivedDeeplink() {
        return getString(LAST_RECEIVED_DEEPLINK);
    }
}
