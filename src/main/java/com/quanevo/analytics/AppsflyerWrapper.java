/*
 * Forwards events and purchases to AppsFlyer and logs whether each request succeeded or failed.
 * init keeps the Application so that sendRevenue, which receives no context, can still log. It
 * starts the SDK with the key from AnalyticsWrapper's static config, which must already be set.
 * The lifecycle, shutdown and deep-link hooks do nothing here.
 */
package com.quanevo.analytics;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.appsflyer.AppsFlyerLib;
import com.appsflyer.attribution.AppsFlyerRequestListener;

import java.util.HashMap;
import java.util.Map;

public class AppsflyerWrapper extends BaseAnalyticsWrapper {
    private static final String TAG = "AppsflyerWrapper";
    private Application application = null;

    @Override
    public void init(Application application) {
        // Stored for sendRevenue, which therefore needs init to have run.
        this.application = application;
        AppsFlyerLib.getInstance().init(AnalyticsWrapper.mAnalyticsConfig.getAPPSFLYER_KEY(), null, this.application.getApplicationContext());
        AppsFlyerLib.getInstance().start(this.application.getApplicationContext());
    }

    @Override
    public void sendEvent(Context context, final String eventName, final HashMap<String, Object> attributes) {
        // The attributes go to AppsFlyer unchanged, and the listener captures the final name and
        // attributes so both log lines can show them.
        AppsFlyerLib.getInstance().logEvent(context, eventName, attributes, new AppsFlyerRequestListener() {
            @Override
            public void onSuccess() {
                Log.d(AppsflyerWrapper.TAG, "Event " + eventName + " successfully. Params:\n" + attributes.toString());
            }

            @Override
            public void onError(int errorCode, String errorDesc) {
                Log.d(AppsflyerWrapper.TAG, "Event " + eventName + "failed to be sent:\nError code: " + errorCode + "\nError description: " + errorDesc + ". Params:\n" + attributes.toString());
            }
        });
    }

    @Override
    public void sendRevenue(String revenue_token, double revenue_amount, String currency, String transactionID) {
        // Revenue is recast as an af_purchase event; for example, ("gems_100", 4.99, "USD", "T1")
        // gives af_content_id=gems_100, af_revenue=4.99, af_currency=USD and af_order_id=T1.
        final Map<String, Object> attributes = new HashMap<>();
        attributes.put("af_content_id", revenue_token);
        attributes.put("af_revenue", revenue_amount);
        attributes.put("af_currency", currency);
        attributes.put("af_order_id", transactionID);
        AppsFlyerLib.getInstance().logEvent(this.application.getApplicationContext(), "af_purchase", attributes, new AppsFlyerRequestListener() {
            @Override
            public void onSuccess() {
                Log.d(AppsflyerWrapper.TAG, "Revenue successfully. Params:\n" + attributes.toString());
            }

            @Override
            public void onError(int errorCode, String errorDesc) {
                Log.d(AppsflyerWrapper.TAG, "Revenue failed to be sent:\nError code: " + errorCode + "\nError description: " + errorDesc + ". Params:\n" + attributes.toString());
            }
        });
    }

    @Override
    public void onResume(Activity activity) {
    }

    @Override
    public void onPause(Activity activity) {
    }

    @Override
    public void shutdown(Activity activity) {
    }

    @Override
    public void requestDeepLink(Activity activity) {
    }

    /**
     * Event names pass through unchanged.
     */
    @Override
    protected String getMappedEventName(String event) {
        return event;
    }
}
