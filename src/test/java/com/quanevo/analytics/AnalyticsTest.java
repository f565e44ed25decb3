/*
 * Robolectric tests of the analytics layer. A Recorder is appended by reflection to
 * AnalyticsWrapper's static wrapper list, so every event fanned out to the app's wrappers also
 * lands in its lists. Setup makes Firebase's log tag readable and puts a mock in place of Adjust's
 * package handler, so the real SDKs' output can be checked. The tests cover which wrappers the app
 * installs, per-wrapper name mapping, revenue routing by store, Bundle conversion, dynamic-link
 * capture and Adjust tokens. Teardown shuts analytics and Adjust down so that no state carries
 * into the next test.
 */
package com.quanevo.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.ActivityThread;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustFactory;
import com.adjust.sdk.IPackageHandler;
import com.appsflyer.AppsFlyerLib;
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.dynamiclinks.internal.DynamicLinkData;
import com.quanevo.bfg.placeholder.GameActivity;
import com.quanevo.bfg.placeholder.GameTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class AnalyticsTest {
    /** A wrapper that records what reaches it, beside the app's own. */
    static class Recorder extends BaseAnalyticsWrapper {
        /**
         * These are parallel lists: params.get(i) is the map sent with events.get(i). Revenue adds
         * to events only, so after a revenue call the indexes no longer line up.
         */
        final List<String> events = new ArrayList<>();
        final List<Map<String, Object>> params = new ArrayList<>();

        /**
         * The lifecycle hooks do nothing and the name mapping is the identity, so the Recorder
         * adds no work and records names exactly as passed.
         */
        @Override public void init(Application application) { }
        @Override public void onPause(Activity activity) { }
        @Override public void onResume(Activity activity) { }
        @Override public void requestDeepLink(Activity activity) { }
        @Override public void shutdown(Activity activity) { }
        @Override protected String getMappedEventName(String event) { return event; }

        @Override
        public void sendEvent(Context context, String eventName, HashMap<String, Object> eventParams) {
            events.add(eventName);
            params.add(eventParams);
        }

        @Override
        public void sendRevenue(String revenueToken, double revenueAmount, String currency, String transactionID) {
            // Revenue is recorded as one string, e.g. token PURCHASE and 1.99 give "revenue
            // PURCHASE 1.99", so its order against plain events can be checked in a single list.
            events.add("revenue " + revenueToken + " " + revenueAmount);
        }
    }

    private final Recorder recorder = new Recorder();
    /**
     * Installed into AdjustFactory in setup, so Adjust hands its tracked packages to this mock,
     * where tests verify them.
     */
    private final IPackageHandler adjustPackages = mock(IPackageHandler.class);
    private Activity activity;

    @SuppressWarnings("unchecked")
    private static List<BaseAnalyticsWrapper> wrappers() throws Exception {
        // The field is static (read with a null target) and the list is returned live, so adding
        // to it or measuring it acts on the app's real wrappers.
        Field field = AnalyticsWrapper.class.getDeclaredField("mWrappers");
        field.setAccessible(true);
        return (List<BaseAnalyticsWrapper>) field.get(null);
    }

    /** Installs the app as Android does (its normal permissions granted), then starts it. */
    @Before
    public void installAndStart() throws Exception {
        Context system = ((ActivityThread) RuntimeEnvironment.getActivityThread()).getSystemContext();
        shadowOf(new ContextWrapper(system)).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE, "com.android.vending.BILLING",
                "com.google.android.gms.permission.AD_ID");
        // Firebase logs each event under tag FA at debug level; making that tag loggable lets
        // firebaseLogged find the lines.
        ShadowLog.setLoggable("FA", Log.DEBUG);
        AdjustFactory.setPackageHandler(adjustPackages);
        // A bare Activity, not the game, serves as the Context for direct sendEvent calls.
        activity = Robolectric.buildActivity(Activity.class).get();
        // Appended after the wrappers the app registered, so the Recorder is the last entry, which
        // the first test counts on.
        wrappers().add(recorder);
    }

    @After
    public void tearDown() {
        // Adjust's default instance and its factory keep process-wide state, so both are torn down
        // after every test.
        GameTestSupport.finishAll();
        Adjust.getDefaultInstance().teardown();
        AdjustFactory.teardown(null);
    }

    @Test
    public void appStartInitialisesFirebaseAppsFlyerAndAdjustAndShutdownStopsEverything() throws Exception {
        // The app registers three wrappers in a fixed order (Firebase, AppsFlyer, Adjust), and the
        // Recorder makes four.
        List<BaseAnalyticsWrapper> app = wrappers().subList(0, 3);
        assertTrue(app.get(0) instanceof FirebaseWrapper);
        assertTrue(app.get(1) instanceof AppsflyerWrapper);
        assertTrue(app.get(2) instanceof AdjustWrapper);
        assertEquals(4, wrappers().size());

        // Every wrapper gets each call. The Recorder sees the names unmapped, while Firebase logs
        // level_complete and ecommerce_purchase asynchronously, which is why idleUntil waits for
        // them.
        AnalyticsWrapper.sendEvent(activity, "level.complete", new HashMap<>());
        AnalyticsWrapper.sendEvent(activity, "PURCHASE", new HashMap<>());
        AnalyticsWrapper.sendRevenue("PURCHASE", 1.99, "USD", "order-1");
        assertEquals(List.of("level.complete", "PURCHASE", "revenue PURCHASE 1.99"), recorder.events);
        GameTestSupport.idleUntil(() -> firebaseLogged("level_complete") && firebaseLogged("ecommerce_purchase"));

        // Shutdown empties the wrapper list, so later events, revenue and screen calls reach no
        // one, and the Recorder stays at three entries.
        AnalyticsWrapper.shutdown(activity);
        AnalyticsWrapper.sendEvent(activity, "after", new HashMap<>());
        AnalyticsWrapper.sendRevenue("PURCHASE", 1, "USD", "order-2");
        AnalyticsWrapper.setCurrentScreen(activity, "menu");
        assertEquals(3, recorder.events.size());
        assertTrue(wrappers().isEmpty());
    }

    @Test
    public void eventNamesAreMappedPerWrapper() {
        // getMappedEventName changes only names that have a mapping, such as PURCHASE. level.start
        // comes back unchanged here; its dot becomes an underscore only when sendEvent logs it, as
        // the next test shows.
        assertEquals("ecommerce_purchase", new FirebaseWrapper().getMappedEventName("PURCHASE"));
        assertEquals("PURCHASE", new AppsflyerWrapper().getMappedEventName("PURCHASE"));
        assertEquals("level.start", new FirebaseWrapper().getMappedEventName("level.start"));
    }

    @Test
    public void revenueReachesFirebaseWithItsPriceOnlyOffGooglePlayAndAppsFlyerAsPurchase() {
        // Both SDK singletons are mocked statically inside the try block, so the wrappers' init
        // picks up the mocks.
        FirebaseAnalytics firebase = mock(FirebaseAnalytics.class);
        AppsFlyerLib appsFlyer = mock(AppsFlyerLib.class);
        try (MockedStatic<FirebaseAnalytics> f = mockStatic(FirebaseAnalytics.class);
             MockedStatic<AppsFlyerLib> a = mockStatic(AppsFlyerLib.class)) {
            f.when(() -> FirebaseAnalytics.getInstance(any())).thenReturn(firebase);
            a.when(AppsFlyerLib::getInstance).thenReturn(appsFlyer);
            FirebaseWrapper firebaseWrapper = new FirebaseWrapper();
            firebaseWrapper.init(RuntimeEnvironment.getApplication());
            AppsflyerWrapper appsFlyerWrapper = new AppsflyerWrapper();
            appsFlyerWrapper.init(RuntimeEnvironment.getApplication());

            firebaseWrapper.sendRevenue("coins", 1.99, "USD", "order-1"); // Google Play: not here
            verify(firebase, never()).logEvent(any(), any());
            // Before this config, revenue sends nothing to Firebase. With AMAZON_APPSTORE as the
            // store, it logs IN_APP_PURCHASE_CUSTOM with 1.99 as a double under price.
            AnalyticsWrapper.mAnalyticsConfig = new AnalyticsConfig("a", "g", "adjust_events.json", "k", "AMAZON_APPSTORE", true);
            firebaseWrapper.sendRevenue("coins", 1.99, "USD", "order-1");
            ArgumentCaptor<Bundle> revenue = ArgumentCaptor.forClass(Bundle.class);
            verify(firebase).logEvent(eq("IN_APP_PURCHASE_CUSTOM"), revenue.capture());
            assertEquals(1.99, revenue.getValue().getDouble("price"), 0);
            firebaseWrapper.sendEvent(activity, "level.start", new HashMap<>());
            verify(firebase).logEvent(eq("level_start"), any());

            // AppsFlyer gets revenue as af_purchase, with the amount under af_revenue and the
            // token under af_content_id.
            appsFlyerWrapper.sendRevenue("coins", 1.99, "USD", "order-1");
            verify(appsFlyer).logEvent(any(), eq("af_purchase"), argThat(m -> m.get("af_revenue").equals(1.99)
                    && m.get("af_content_id").equals("coins")), any());
        }
    }

    @Test
    public void bundleKeepsStringsIntsFloatsAndDoubles() {
        // Only String, Integer, Float and Double values are carried over, so the Long 5L is left
        // out of the Bundle.
        HashMap<String, Object> map = new HashMap<>();
        map.put("s", "x");
        map.put("i", 2);
        map.put("f", 1.5f);
        map.put("price", 1.99);
        map.put("l", 5L);
        Bundle bundle = AnalyticsWrapper.hashMapToBundle(map);

        assertEquals("x", bundle.getString("s"));
        assertEquals(2, bundle.getInt("i"));
        assertEquals(1.5f, bundle.getFloat("f"), 0);
        assertEquals(1.99, bundle.getDouble("price"), 0);
        assertFalse(bundle.containsKey("l"));
    }

    @Test
    public void receivedDynamicLinkIsSavedAndSentWithItsParametersButId() {
        // The link goes in as the serialized DynamicLinkData extra that Firebase Dynamic Links
        // reads, so launching the game runs its real deep-link path.
        String link = "https://game.example/invite?id=42&campaign=spring&source=mail";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GameActivity.class);
        SafeParcelableSerializer.serializeToIntentExtra(new DynamicLinkData(null, link, 0, 0, null, null),
                intent, "com.google.firebase.dynamiclinks.DYNAMIC_LINK_DATA");
        GameTestSupport.launch(intent);

        assertEquals(link, AnalyticsWrapper.getLastReceivedDeeplink());
        // From id=42&campaign=spring&source=mail, only campaign and source reach the event. The
        // index lookup works because no revenue was recorded, so events and params stay aligned.
        int at = recorder.events.indexOf("deeplinkReceived");
        assertEquals(Map.of("campaign", "spring", "source", "mail"), recorder.params.get(at));
    }

    @Test
    public void adjustTracksTheFirstStartUnderItsTokenAndAnUnmappedEventWithNone() {
        GameTestSupport.launch();
        // The first start reaches Adjust as a package whose event_token is fs0001; the timeout
        // allows up to 5 s for it to arrive.
        verify(adjustPackages, timeout(5000)).addPackage(argThat(p -> "fs0001".equals(p.getParameters().get("event_token"))));
        assertTrue(ShadowLog.getLogsForTag("Adjust").stream().noneMatch(log -> log.msg.contains("not initialized")));

        // A name with no Adjust token goes out with an empty token, and Adjust rejects it with the
        // logged error instead of throwing.
        AnalyticsWrapper.sendEvent(activity, "unmapped", new HashMap<>());
        assertTrue(ShadowLog.getLogsForTag("Adjust").stream().anyMatch(log -> log.msg.contains("Event Token can't be empty")));
    }

    /**
     * Matches Firebase's debug line for a logged event. The trailing comma keeps a name from
     * matching a longer name that starts with it.
     */
    private static boolean firebaseLogged(String event) {
        return ShadowLog.getLogsForTag("FA").stream().anyMatch(log -> log.msg.startsWith("Logging event (FE): " + event + ","));
    }
}
