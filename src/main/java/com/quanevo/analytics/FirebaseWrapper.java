/*
 * Sends events to Firebase Analytics, reports screens natively, checks Play services on each
 * resume and reads Firebase Dynamic Links. init stores the application context and initializes
 * FirebaseApp; sendRevenue uses that stored context, so init must run first. requestDeepLink saves
 * any received link through AnalyticsWrapper and then calls AnalyticsWrapper.sendEvent. The
 * resulting deeplinkReceived event therefore reaches every registered wrapper, this one included.
 */
package com.quanevo.analytics;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;

import java.util.HashMap;

public class FirebaseWrapper extends BaseAnalyticsWrapper {
    private static final String TAG = "FirebaseWrapper";
    private Context context = null;

    @Override
    public void init(Application application) {
        this.context = application.getApplicationContext();
        FirebaseApp.initializeApp(this.context);
        setFirebaseServices();
    }

    private void setFirebaseServices() {
    }

    @Override
    public void onResume(Activity activity) {
        checkGooglePlayAvailability(activity);
    }

    // Prompts the user when Play services are missing or need an update.
    private void checkGooglePlayAvailability(Activity activity) {
        int playError = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity);
        // Only these two results trigger the prompt; other error codes are left alone.
        if (playError == ConnectionResult.SERVICE_MISSING || playError == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED) {
            GoogleApiAvailability.getInstance().makeGooglePlayServicesAvailable(activity);
        }
    }

    @Override
    public void sendEvent(Context context, String event, HashMap<String, Object> properties) {
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        // Dots become underscores, so "level.complete" is logged as "level_complete"; property
        // values of unsupported types are dropped by hashMapToBundle.
        firebaseAnalytics.logEvent(event.replace(".", "_"), AnalyticsWrapper.hashMapToBundle(properties));
    }

    @Override
    public void sendRevenue(String revenue_token, double revenue_amount, String currency, String transactionID) {
        // Firebase logs revenue only on store platforms other than Google Play; the transaction ID
        // is not included.
        if (AnalyticsWrapper.isGooglePlay()) {
            return;
        }
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this.context);
        HashMap<String, Object> eventParams = new HashMap<>();
        eventParams.put("product_id", revenue_token);
        // The price is a Double, which hashMapToBundle copies with product_id and currency.
        eventParams.put("price", revenue_amount);
        eventParams.put("currency", currency);
        firebaseAnalytics.logEvent("IN_APP_PURCHASE_CUSTOM", AnalyticsWrapper.hashMapToBundle(eventParams));
    }

    @Override
    public void setCurrentScreen(Activity activity, String screenName) {
        // Overriding the base default means no "CurrentScreen" event is sent; passing null leaves
        // the screen class to Firebase.
        FirebaseAnalytics.getInstance(activity.getApplicationContext()).setCurrentScreen(activity, screenName, null);
    }

    @Override
    public void onPause(Activity activity) {
    }

    @Override
    public void shutdown(Activity activity) {
    }

    @Override
    public void requestDeepLink(final Activity activity) {
        if (activity == null) {
            return;
        }
        // Passing the activity scopes both listeners to it, so they are removed when that activity
        // stops.
        FirebaseDynamicLinks.getInstance().getDynamicLink(activity.getIntent()).addOnSuccessListener(activity, new OnSuccessListener<PendingDynamicLinkData>() {
            @Override
            public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {
                Uri deepLink = null;
                if (pendingDynamicLinkData != null) {
                    deepLink = pendingDynamicLinkData.getLink();
                }
                if (deepLink == null) {
                    return;
                }
                String link = deepLink.toString();
                // The raw, undecoded link is what getLastReceivedDeeplink later returns.
                AnalyticsWrapper.saveString(AnalyticsWrapper.LAST_RECEIVED_DEEPLINK, link);
                // The link is decoded and parsed again so that parameters inside an encoded link
                // become readable; a query of "src=mail&id=7" gives the parameters {src=mail}.
                Uri deepLinkQuery = Uri.parse(Uri.decode(link));
                HashMap<String, Object> eventParams = new HashMap<>();
                // Forward every query parameter except "id" as event parameters.
                for (String packet : deepLinkQuery.getQueryParameterNames()) {
                    if (!packet.equals("id")) {
                        String value = deepLinkQuery.getQueryParameter(packet);
                        eventParams.put(packet, value);
                    }
                }
                // Going through the facade sends the event to every wrapper, each under its mapped
                // name.
                AnalyticsWrapper.sendEvent(activity, "deeplinkReceived", eventParams);
            }
        }).addOnFailureListener(activity, new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                Log.w(FirebaseWrapper.TAG, "getDynamicLink:onFailure", e);
            }
        });
    }

    @Override
    protected String getMappedEventName(String event) {
        // Only the exact name "PURCHASE" is remapped; every other name is returned unchanged.
        if (event.equals("PURCHASE")) {
            return "ecommerce_purchase";
        }
        return event;
    }
}
