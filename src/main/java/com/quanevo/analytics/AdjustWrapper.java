/*
 * Sends analytics events and purchases to Adjust, turning each event name into an Adjust event
 * token looked up in a JSON asset. init reads its tokens and the asset name from
 * AnalyticsWrapper's static config, so that config must be set before init runs. init then loads
 * the mapping, starts Adjust and registers activity callbacks that forward resume and pause to
 * Adjust. sendEvent and sendRevenue both look names up in the mapping that init loaded.
 */
package com.quanevo.analytics;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;

import java.io.InputStream;
import java.util.HashMap;

import org.json.JSONObject;

public class AdjustWrapper extends BaseAnalyticsWrapper {
    /**
     * Static, so these tokens are shared by all instances and overwritten by each init.
     */
    private static String mAppTokenAmazon;
    private static String mAppTokenGoogle;
    private static final String TAG = "AdjustWrapper";
    private JSONObject m_EventsConfig = null;

    @Override
    public void init(Application application) {
        mAppTokenAmazon = AnalyticsWrapper.mAnalyticsConfig.getADJUST_APP_TOKEN_AMAZON();
        mAppTokenGoogle = AnalyticsWrapper.mAnalyticsConfig.getADJUST_APP_TOKEN_GOOGLE();
        // A debug build uses the Adjust sandbox environment; otherwise the literal "production" is
        // used.
        String env = AnalyticsWrapper.isDebug() ? AdjustConfig.ENVIRONMENT_SANDBOX : "production";
        // Only a STORE_PLATFORM of exactly "GOOGLE_PLAY" selects the Google token; any other
        // platform value gets the Amazon token.
        String ADJUST_APP_TOKEN = AnalyticsWrapper.isGooglePlay() ? mAppTokenGoogle : mAppTokenAmazon;
        // The mapping is loaded before Adjust starts; it stays null if the asset can't be read or
        // parsed.
        this.m_EventsConfig = loadConfig(application, AnalyticsWrapper.mAnalyticsConfig.getADJUST_EVENTS_CONFIG());
        AdjustConfig config = new AdjustConfig(application.getApplicationContext(), ADJUST_APP_TOKEN, env);
        Adjust.onCreate(config);
        // Adjust's resume and pause are driven by these application-wide callbacks, which is why
        // onResume and onPause below are empty.
        application.registerActivityLifecycleCallbacks(new AdjustLifecycleCallbacks());
    }

    // Reads the event-name-to-token mapping from a JSON file in the assets; null if it can't be read.
    private JSONObject loadConfig(Application application, String fileName) {
        JSONObject jsonObject = null;
        try {
            InputStream is = application.getApplicationContext().getAssets().open(fileName);
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            String json = new String(buffer, "UTF-8");
            jsonObject = new JSONObject(json);
            return jsonObject;
        } catch (Exception ex) {
            ex.printStackTrace();
            return jsonObject;
        }
    }

    private static final class AdjustLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
        private AdjustLifecycleCallbacks() {
        }

        @Override
        public void onActivityResumed(Activity activity) {
            Adjust.onResume();
        }

        @Override
        public void onActivityPaused(Activity activity) {
            Adjust.onPause();
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }
    }

    @Override
    public void sendEvent(Context context, String event, HashMap<String, Object> properties) {
        try {
            // An event name missing from the mapping gives an empty token; for example, an
            // unmapped "LEVEL_UP" still reaches trackEvent with an empty token. Any exception here
            // is printed, not thrown.
            String event_token = this.m_EventsConfig.optString(event, "");
            AdjustEvent adjustEvent = new AdjustEvent(event_token);
            Adjust.trackEvent(adjustEvent);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void sendRevenue(String revenue_token, double revenue_amount, String currency, String transactionID) {
        // revenue_token is a key into the mapping, not an Adjust token itself; the transaction ID
        // becomes the Adjust order ID.
        String event_token = this.m_EventsConfig.optString(revenue_token, "");
        AdjustEvent adjustEvent = new AdjustEvent(event_token);
        adjustEvent.setRevenue(revenue_amount, currency);
        adjustEvent.setOrderId(transactionID);
        Adjust.trackEvent(adjustEvent);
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
     * Names pass through unchanged because sendEvent does the translation to Adjust tokens.
     */
    @Override
    protected String getMappedEventName(String event) {
        return event;
    }
}
