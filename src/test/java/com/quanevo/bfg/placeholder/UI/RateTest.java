/*
 * Exercises the rate prompt. It covers the three dialog buttons and the preferences they leave,
 * and the fallback from the in-app store link to the web page. It also covers the GALAXY_STORE
 * path, where a review request goes out and the deep link in the broadcast answer is opened.
 * rateDialog() returns null when the game's dialog method shows nothing, which is how the tests
 * check that a choice stops later prompts.
 */
package com.quanevo.bfg.placeholder.UI;

import static com.quanevo.bfg.placeholder.GameTestSupport.launch;
import static com.quanevo.bfg.placeholder.GameTestSupport.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import com.quanevo.bfg.placeholder.GameActivity;
import com.quanevo.bfg.placeholder.GameTestSupport;
import com.quanevo.bfg.placeholder.StorePlatform;
import com.quanevo.bfg.placeholder.StorePlatformType;
import com.quanevo.cc5.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class RateTest {
    @After
    public void tearDown() {
        GameTestSupport.finishAll();
    }

    private static AlertDialog rateDialog(GameActivity activity) {
        // Clearing the last dialog first means a null return shows that this call showed none,
        // rather than finding an older dialog.
        ShadowAlertDialog.reset();
        activity.rateDialog();
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Button handlers may post their work, so the main looper is drained before the test looks
        // at prefs or started intents.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void rateDialogButtons() {
        GameActivity activity = launch().get();

        click(rateDialog(activity), DialogInterface.BUTTON_NEUTRAL); // Later
        assertFalse(activity.isAppRated());
        // Later neither rates the app nor opens anything, and the next call still shows the
        // dialog.
        assertNull(shadowOf(activity).getNextStartedActivity());

        click(rateDialog(activity), DialogInterface.BUTTON_POSITIVE); // Rate
        assertTrue(activity.isAppRated());
        assertEquals(activity.getString(R.string.rate_game_inapp_url_google), shadowOf(activity).getNextStartedActivity().getDataString());
        assertNull(rateDialog(activity));

        // Removing never_rate_dialog brings the dialog back, so that key is what Rate left set and
        // what Never sets again below.
        prefs().edit().remove("never_rate_dialog").commit();
        click(rateDialog(activity), DialogInterface.BUTTON_NEGATIVE); // Never
        assertTrue(activity.isAppRated());
        assertNull(rateDialog(activity));
    }

    @Test
    public void rateAppFallsBackToTheWebPage() {
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Browser");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        // Only an https VIEW handler exists, and checkActivities(true) makes starting any intent
        // without a handler throw, so the web page URL is the only one that can start.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(browser, filter);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        GameActivity activity = launch().get();

        activity.rateApp();
        assertEquals(activity.getString(R.string.rate_game_url_google), shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void galaxyStoreAbsentAsksNothing() {
        StorePlatform.INSTANCE.setStorePlatformType(StorePlatformType.GALAXY_STORE);
        GameActivity activity = launch().get();

        // With GALAXY_STORE chosen but its store package not installed, no dialog is shown and no
        // broadcast is sent.
        assertNull(rateDialog(activity));
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().isEmpty());
    }

    @Test
    public void galaxyStoreReviewOpensOncePerRequest() {
        PackageInfo store = new PackageInfo();
        store.packageName = "com.sec.android.app.samsungapps";
        store.applicationInfo = new ApplicationInfo();
        store.applicationInfo.packageName = store.packageName;
        store.applicationInfo.metaData = new Bundle();
        // Installs the store package with the review metadata entry, which is the difference from
        // the absent-store test.
        store.applicationInfo.metaData.putInt("com.sec.android.app.samsungapps.review.inappReview", 1);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(store);
        StorePlatform.INSTANCE.setStorePlatformType(StorePlatformType.GALAXY_STORE);
        GameActivity activity = launch().get();
        // The reply the store would broadcast: authority granted, plus the deep link to open.
        Intent answer = new Intent("com.sec.android.app.samsungapps.RESPONSE_INAPP_REVIEW_AUTHORITY")
                .putExtra("hasAuthority", true).putExtra("deeplinkUri", "samsungapps://AppRating/x");

        // Two rounds check that a second request is answered too. Each answer must start the deep
        // link exactly once, and the null check catches a second start.
        for (int request = 0; request < 2; request++) {
            activity.rateDialog();
            activity.sendBroadcast(answer);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("samsungapps://AppRating/x", shadowOf(activity).getNextStartedActivity().getDataString());
            assertNull(shadowOf(activity).getNextStartedActivity());
        }
    }
}
