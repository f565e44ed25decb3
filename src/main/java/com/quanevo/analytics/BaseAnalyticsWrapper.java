/*
 * Defines the contract each analytics backend meets for AnalyticsWrapper: lifecycle hooks, event
 * and revenue sending, deep-link requests and event-name mapping. setCurrentScreen defaults to
 * sending a "CurrentScreen" event with the screen under "name". The Activity overload of sendEvent
 * passes the activity's application context to the abstract one.
 */
package com.quanevo.analytics;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import java.util.HashMap;

public abstract class BaseAnalyticsWrapper {
    /**
     * Holds the most recently constructed wrapper. With Firebase built first, then Appsflyer and
     * Adjust, getInstance returns the Adjust one.
     */
    private static BaseAnalyticsWrapper mInstance = null;

    public abstract void init(Application application);

    public abstract void onPause(Activity activity);

    public abstract void onResume(Activity activity);

    public abstract void requestDeepLink(Activity activity);

    public abstract void sendEvent(Context context, String eventName, HashMap<String, Object> eventParams);

    public abstract void sendRevenue(String revenueToken, double revenueAmount, String currency, String transactionID);

    public abstract void shutdown(Activity activity);

    public static BaseAnalyticsWrapper getInstance() {
        return mInstance;
    }

    protected BaseAnalyticsWrapper() {
        mInstance = this;
    }

    /**
     * AnalyticsWrapper.sendEvent calls this on each wrapper to pick the name that wrapper's
     * sendEvent receives.
     */
    protected abstract String getMappedEventName(String event);

    public void activityIsReady(Activity activity) {
    }

    /**
     * Subclasses that don't override this report screen changes as an ordinary event through their
     * own sendEvent.
     */
    public void setCurrentScreen(Activity activity, String screenName) {
        HashMap<String, Object> eventParams = new HashMap<>();
        eventParams.put("name", screenName);
        sendEvent(activity.getApplicationContext(), "CurrentScreen", eventParams);
    }

    public void sendEvent(Activity activity, String eventName, HashMap<String, Object> eventParams) {
        sendEvent(activity.getApplicationContext(), eventName, eventParams);
    }
}
