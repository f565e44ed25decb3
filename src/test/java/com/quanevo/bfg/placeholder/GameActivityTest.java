/*
 * Robolectric tests of GameActivity as the player meets it: start bookkeeping and start analytics,
 * key routing into the native message and input queues, lifecycle and locale handling, and links
 * to stores, support and mail. They also cover the reminder alarm and notification, the billing
 * customer and the expansion-file check. Every test launches through GameTestSupport, and tearDown
 * destroys each launched activity and resets static settings so tests stay independent. Sent
 * analytics are read back from the analytics wrapper's log tag.
 */
package com.quanevo.bfg.placeholder;

import static com.quanevo.bfg.placeholder.GameTestSupport.launch;
import static com.quanevo.bfg.placeholder.GameTestSupport.messages;
import static com.quanevo.bfg.placeholder.GameTestSupport.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Toast;

import com.google.android.gms.games.PlayGames;
import com.quanevo.analytics.AnalyticsWrapper;
import com.quanevo.bfg.placeholder.UI.TryAnotherGames;
import com.quanevo.bfg.placeholder.notifications.NotificationsScheduler;
import com.quanevo.bfg.placeholder.support.Zendesk.ui.ZendeskActivity;
import com.quanevo.cc5.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
    @After
    public void tearDown() {
        GameTestSupport.finishAll();
    }

    /**
     * Keeps the text after the first "-> ", e.g. a line ending "-> first_start" yields
     * first_start.
     */
    private static List<String> sentEvents() {
        return ShadowLog.getLogsForTag("AndroidAnalyticsWrapper_events").stream()
                .map(log -> log.msg.substring(log.msg.indexOf("-> ") + 3)).collect(Collectors.toList());
    }

    @Test
    public void firstLaunchSendsFirstStartEventsAndReachesTheGame() {
        GameActivity activity = launch().get();

        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
        assertEquals(View.VISIBLE, activity.mView.getVisibility());
        assertTrue(activity.mView.m_bPermissionReady && activity.mView.m_bObbResourceReady);
        // On a clean install the counter becomes 1 and the failed flag ends at 0 because the
        // launch reached the game. The -1 default tells an unset flag from a cleared one.
        assertEquals(1, prefs().getInt(GameActivity.m_StartCountID, 0));
        assertEquals(0, prefs().getInt(GameActivity.m_StartFailed, -1));
        List<String> events = sentEvents();
        assertTrue(events.contains("first_start") && events.contains("first_start_device_info"));
        assertFalse(events.contains("failed_start"));
    }

    @Test
    public void launchAfterOneThatDidNotReachTheGameReportsAFailedStartOnce() {
        // A previous launch left the failed flag at 1, so this launch reports only failed_start
        // (no first-start events, as the counter is already 3) and raises the counter to 4.
        prefs().edit().putInt(GameActivity.m_StartCountID, 3).putInt(GameActivity.m_StartFailed, 1)
                .putInt("com.quanevo.cc5.unlock", 2).commit();

        GameActivity activity = launch().get();

        assertEquals(List.of("failed_start"), sentEvents());
        assertEquals(4, prefs().getInt(GameActivity.m_StartCountID, 0));
        // this launch reached the game: the next one reports nothing
        assertEquals(0, prefs().getInt(GameActivity.m_StartFailed, -1));
        // The value 2 stored under com.quanevo.cc5.unlock reaches the game as message 1000's first
        // parameter.
        assertTrue(messages(activity).contains("1000:2:"));
    }

    @Test
    public void backReachesTheGameAsExitMessageAndMenuIsConsumed() {
        ActivityController<GameActivity> controller = launch();
        GameActivity activity = controller.get();
        // Drains the startup messages so the next check sees only what Back produces.
        messages(activity);

        // A full Back press becomes one message 1001 with empty parameters and does not finish the
        // activity. Leftover input events are then drained so the next pops start clean.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(List.of("1001::"), messages(activity));
        assertFalse(activity.isFinishing());
        while (activity.mView.m_GameInputProcessor.popKeyEvent() != null) ;

        // Menu is consumed and never queued, so the pops return A's down, then A's up, then null.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
        KeyEvent down = activity.mView.m_GameInputProcessor.popKeyEvent();
        KeyEvent up = activity.mView.m_GameInputProcessor.popKeyEvent();
        assertEquals(KeyEvent.KEYCODE_A, down.getKeyCode());
        assertEquals(KeyEvent.ACTION_UP, up.getAction());
        assertNull(activity.mView.m_GameInputProcessor.popKeyEvent());

        activity.onWindowFocusChanged(true);
        assertTrue(activity.mView.m_bHasFocus);
        controller.pause();
        assertTrue(activity.mView.m_bPaused);
        controller.resume();
        assertFalse(activity.mView.m_bPaused);

        // A locale change must not recreate the activity: the controller keeps the same instance,
        // and analytics still works afterwards.
        Configuration french = new Configuration(activity.getResources().getConfiguration());
        french.setLocale(Locale.FRANCE);
        controller.configurationChange(french);
        assertSame(activity, controller.get());
        AnalyticsWrapper.sendEvent(activity, "after_locale", new HashMap<>());
        assertTrue(sentEvents().contains("after_locale"));

        activity.ShowToast("hello", Toast.LENGTH_SHORT);
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
        activity.ExiGame();
        assertFalse(activity.getSharedPreferences("activity_pref", Context.MODE_PRIVATE).getBoolean("firstrun", true));
    }

    @Test
    public void pagesAndOffersOpenOutsideTheGame() {
        GameActivity activity = launch().get();

        // Offer 0 opens nothing and returns an empty string. Offers 1 and 3 return the link they
        // open, offer 2 starts a view intent and offer 4 starts TryAnotherGames.
        assertEquals("", activity.acceptAdsOffer(0));
        assertNull(shadowOf(activity).getNextStartedActivity());
        String adjust = activity.acceptAdsOffer(1);
        assertEquals(Uri.parse(adjust), shadowOf(activity).getNextStartedActivity().getData());
        activity.acceptAdsOffer(2);
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        String dev = activity.acceptAdsOffer(3);
        assertEquals(Uri.parse(dev), shadowOf(activity).getNextStartedActivity().getData());
        activity.acceptAdsOffer(4);
        assertEquals(TryAnotherGames.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        activity.showMoreGames("");
        assertEquals(activity.getString(R.string.more_games_url_google), shadowOf(activity).getNextStartedActivity().getDataString());
        activity.showDominiAppPage("");
        assertEquals(activity.getString(R.string.more_games_app_url_google), shadowOf(activity).getNextStartedActivity().getDataString());
        // Mail goes through a chooser; the send intent is its EXTRA_INTENT, with the address as
        // the first EXTRA_EMAIL entry.
        activity.sendMail("help@example.com");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("help@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        // Once intents that nothing resolves are refused, offer 2's link cannot open and the call
        // returns an empty string.
        shadowOf(activity.getApplication()).checkActivities(true); // nothing opens offer 2's empty link
        assertEquals("", activity.acceptAdsOffer(2));
    }

    @Test
    public void tryAnotherGamesShowsTheCatalogAndGoesBackToTheGame() {
        TryAnotherGames screen = Robolectric.buildActivity(TryAnotherGames.class).setup().get();
        WebView web = screen.findViewById(R.id.webview);

        // The catalog is requested with short_title=UC10 in its URL.
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("short_title=UC10"));
        // market: links are taken over and handed to a store app, while https links stay in the
        // WebView. A market: link still counts as handled when no store app can take it.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "market://details?id=x"));
        assertEquals("market://details?id=x", shadowOf(screen).getNextStartedActivity().getDataString());
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://catalog.example/page"));
        shadowOf(screen.getApplication()).checkActivities(true); // no store app on the device
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "market://details?id=y"));

        // CLEAR_TOP with SINGLE_TOP brings back the existing GameActivity instead of starting a
        // second one.
        screen.findViewById(R.id.btn_to_game).performClick();
        Intent back = shadowOf(screen).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), back.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, back.getFlags());
    }

    @Test
    public void supportScreenShowsTheHelpCentre() {
        GameActivity activity = launch().get();

        // The ZendeskActivity content view's first child is the WebView that loads the help-centre
        // URL.
        activity.showZendesk();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ZendeskActivity.class.getName(), intent.getComponent().getClassName());
        ZendeskActivity support = Robolectric.buildActivity(ZendeskActivity.class, intent).setup().get();
        WebView web = (WebView) ((ViewGroup) support.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(activity.getString(R.string.zendesk_help_center_url), shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void factsForTheGame() {
        // The home package that GameTestSupport registers as the launcher gets known version
        // fields here, so getLauncherName can be checked exactly.
        PackageInfo home = new PackageInfo();
        home.packageName = "com.example.home";
        home.versionName = "2.0";
        home.versionCode = 7;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(home);
        GameActivity activity = launch().get();

        assertEquals("[Android. Version: VANILLA_ICE_CREAM]", activity.getVersionOS());
        assertEquals("com.example.home; versionName: 2.0; versionCode: 7", activity.getLauncherName());
    }

    @Test
    public void reminderIsScheduledOnStopAndCancelledOnStartOrTheNextLaunch() {
        ActivityController<GameActivity> controller = launch();
        AlarmManager alarms = (AlarmManager) controller.get().getSystemService(Context.ALARM_SERVICE);

        // Stopping schedules one reminder alarm, and restarting cancels it.
        controller.pause().stop();
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        controller.restart();
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());

        controller.pause().stop().destroy();
        Context context = RuntimeEnvironment.getApplication();
        // Firing the receiver after the activity is destroyed posts the reminder, and tapping it
        // opens GameActivity.
        new NotificationsScheduler.ReminderReceiver().onReceive(context, new Intent());
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification reminder = shadowOf(manager).getAllNotifications().get(0);
        assertEquals(context.getString(R.string.reminder_text), shadowOf(reminder).getContentText());
        Intent open = shadowOf(reminder.contentIntent).getSavedIntent();
        assertEquals(GameActivity.class.getName(), open.getComponent().getClassName());

        // A new launch clears both the alarm and the posted notification.
        launch();
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
    }

    @Test
    public void playGamesPlayerBecomesTheBillingCustomer() {
        // With no Play Games player signed in, the customer id is null. Once a player is signed
        // in, the next launch uses that player's id.
        assertNull(launch().get().getBillingService().getCustomerId());

        PlayGames.setSignedInPlayerId("player-7");
        assertEquals("player-7", launch().get().getBillingService().getCustomerId());
    }

    @Test
    public void expansionFileStartsTheGameOrThePlayerIsToldItIsMissing() throws Exception {
        // With GOOGLE as the OBB provider and external storage present, a launch without
        // main.1.com.quanevo.cc5.obb hides the game and shows a dialog saying it is missing. After
        // the file exists in getObbDir, a new launch shows the game.
        ObbProvider.m_ObbProviderType = ObbProvider.ObbProviderType.GOOGLE;
        ShadowEnvironment.addExternalDir("storage");
        GameActivity missing = launch().get();
        assertEquals(View.GONE, missing.mView.getVisibility());
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("missing"));

        File obb = new File(missing.getObbDir(), "main.1.com.quanevo.cc5.obb");
        // The non-short-circuit | runs both calls, so the assertion holds if either the directory
        // or the file was newly created.
        assertTrue(obb.getParentFile().mkdirs() | obb.createNewFile());
        assertEquals(View.VISIBLE, launch().get().mView.getVisibility());
    }
}
