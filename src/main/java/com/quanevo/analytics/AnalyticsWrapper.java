package com.quanevo.analytics;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Static facade that fans each call out to every registered wrapper. Every entry point is a no-op
 * until init has run with at least one wrapper.
 */
public class AnalyticsWrapper {
    public static AnalyticsConfig mAnalyticsConfig = null;
    private static AnalyticsWrapper mInstance = null;
    private static final ArrayList<BaseAnalyticsWrapper> mWrappers = new ArrayList<>();
    private static SharedPreferences mSharedPreferences = null;
    private static boolean mInitialized = false;
    private static String TAG = "AndroidAnalyticsWrapper";
    private static String TAG_EVENTS = "AndroidAnalyticsWrapper_events";
    private static String TAG_REVENUES = "AndroidAnalyticsWrapper_revenues";
    private static int numberEvent = 0;
    private static int numberRevenue = 0;
    public static String LAST_RECEIVED_DEEPLINK = "LAST_RECEIVED_DEEPLINK";

    /**
     * Each call appends another Firebase, Appsflyer and Adjust wrapper to the static list; only
     * shutdown clears it.
     */
    public static void init(Application mActivity, SharedPreferences mSharedPrefs, AnalyticsConfig analyticsConfig) {
        mInstance = new AnalyticsWrapper(mActivity, mSharedPrefs, analyticsConfig);
        // Equivalent to !mWrappers.isEmpty(), so the flag is true only when at least one wrapper
        // was registered.
        mInitialized = true ^ mWrappers.isEmpty();
    }

    private AnalyticsWrapper(Application mActivity, SharedPreferences mSharedPrefs, AnalyticsConfig analyticsConfig) {
        // The statics must be set before the wrappers' init runs, because the wrappers read
        // mAnalyticsConfig during init.
        mSharedPreferences = mSharedPrefs;
        mAnalyticsConfig = analyticsConfig;
        ArrayList<BaseAnalyticsWrapper> arrayList = mWrappers;
        arrayList.add(new FirebaseWrapper());
        arrayList.add(new AppsflyerWrapper());
        arrayList.add(new AdjustWrapper());
        Iterator<BaseAnalyticsWrapper> it = arrayList.iterator();
        while (true) {
            if (it.hasNext()) {
                BaseAnalyticsWrapper wrapper = it.next();
                wrapper.init(mActivity);
            } else {
                return;
            }
        }
    }

    private static boolean isInited() {
        // Both are needed: shutdown nulls mInstance but leaves mInitialized set, so later calls
        // still stop here.
        return (mInstance == null || !mInitialized) ? false : true;
    }

    public static void onPause(Activity mActivity) {
        if (mActivity == null || !isInited()) {
            return;
        }
        Iterator<BaseAnalyticsWrapper> it = mWrappers.iterator();
        while (it.hasNext()) {
            BaseAnalyticsWrapper wrapper = it.next();
            wrapper.onPause(mActivity);
        }
    }

    public static void onResume(Activity mActivity) {
        if (mActivity == null || !isInited()) {
            return;
        }
        Iterator<BaseAnalyticsWrapper> it = mWrappers.iterator();
        while (it.hasNext()) {
            BaseAnalyticsWrapper wrapper = it.next();
            wrapper.onResume(mActivity);
        }
    }

    public static void sendEvent(Context mActivity, String event, HashMap<String, Object> properties) {
        if (mActivity == null || !isInited()) {
            return;
        }
        String str = TAG_EVENTS;
        // The counter counts logged events since process start and is used only in this log line.
        Log.d(str, "[" + numberEvent++ + "] -> " + event);
        Iterator<BaseAnalyticsWrapper> it = mWrappers.iterator();
        while (it.hasNext()) {
            BaseAnalyticsWrapper wrapper = it.next();
            // Names are mapped per wrapper. For example, "PURCHASE" reaches Firebase as
            // "ecommerce_purchase" and Appsflyer unchanged.
            wrapper.sendEvent(mActivity, wrapper.getMappedEventName(event), properties);
        }
    }

    public static void sendRevenue(String revenue_token, double revenue, String currency, String transactionID) {
        // This call takes no Activity, so only the init state is checked.
        if (!isInited()) {
            return;
        }
        String str = TAG_REVENUES;
        Log.d(str, "[" + numberRevenue++ + "] -> " + transactionID);
        Iterator<BaseAnalyticsWrapper> it = mWrappers.iterator();
        while (it.hasNext()) {
            BaseAnalyticsWrapper wrapper = it.next();
            wrapper.sendRevenue(revenue_token, revenue, currency, transactionID);
        }
    }

    public static void setCurrentScreen(Activity mActivity, String screenName) {
        if (mActivity == null || !isInited()) {
            return;
        }
        Iterator<BaseAnalyticsWrapper> it = mWrappers.iterator();
        while (it.hasNext()) {
            BaseAnalyticsWrapper wrapper = it.next();
            wrapper.setCurrentScreen(mActivity, screenName);
        }
    }

    public static void shutdown(Activity mActivity) {
        if (mActivity == null || !isInited()) {
            return;
        }
        Iterator<BaseAnalyticsWrapper> it = mWrappers.iterator();
        while (it.hasNext()) {
            BaseAnalyticsWrapper wrapper = it.next();
            wrapper.shutdown(mActivity);
        }
        // Wrappers are cleared only after each one's shutdown has run; after this every call is a
        // no-op until init.
        mWrappers.clear();
        mInstance = null;
    }

    public static void activityIsReady(Activity mActivity) {
        if (!isInited()) {
            return;
        }
        Iterator<BaseAnalyticsWrapper> it = mWrappers.iterator();
        while (it.hasNext()) {
            BaseAnalyticsWrapper wrapper = it.next();
            // The activity is passed on without a null check; the base implementation ignores it.
            wrapper.activityIsReady(mActivity);
        }
    }

    public static void requestDeepLink(Activity mActivity) {
        if (mActivity == null || !isInited()) {
            return;
        }
        Iterator<BaseAnalyticsWrapper> it = mWrappers.iterator();
        while (it.hasNext()) {
            BaseAnalyticsWrapper wrapper = it.next();
            wrapper.requestDeepLink(mActivity);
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
                bundle.putInt(key, ((Integer) obj).intValue());
            } else if (obj instanceof Float) {
                bundle.putFloat(key, ((Float) obj).floatValue());
            } else if (obj instanceof Double) {
                bundle.putDouble(key, ((Double) obj).doubleValue());
            } else {
                Log.d(TAG, "Unable to parse object!");
            }
        }
        return bundle;
    }

    /**
     * mAnalyticsConfig must already be set by init, otherwise this throws.
     */
    public static Boolean isGooglePlay() {
        return Boolean.valueOf(mAnalyticsConfig.getSTORE_PLATFORM().equals("GOOGLE_PLAY"));
    }

    public static Boolean isDebug() {
        return mAnalyticsConfig.getDEBUG();
    }

    public static void saveString(String key, String value) {
        SharedPreferences sharedPreferences = mSharedPreferences;
        // Before init, saves are dropped and getString returns "".
        if (sharedPreferences == null) {
            return;
        }
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, value);
        editor.apply();
    }

    public static String getString(String key) {
        SharedPreferences sharedPreferences = mSharedPreferences;
        if (sharedPreferences == null) {
            return "";
        }
        return sharedPreferences.getString(key, "");
    }

    public static String getLastReceivedDeeplink() {
        return getString(LAST_RECEIVED_DEEPLINK);
    }
}
