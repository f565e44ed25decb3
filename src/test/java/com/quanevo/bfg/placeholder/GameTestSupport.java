/*
 * Shared launch and cleanup for the game's tests. launch registers a home activity, runs the full
 * activity setup, idles the main looper and records the controller, so finishAll can destroy every
 * activity still alive and reset the static settings tests change. messages drains the game's
 * queued messages, and idleUntil waits for results from background work.
 */
package com.quanevo.bfg.placeholder;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.google.android.gms.games.PlayGames;
import com.quanevo.analytics.AnalyticsWrapper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Starts the game as Android does, on a device that has a home screen app. */
public final class GameTestSupport {
    private GameTestSupport() {
    }

    private static final List<ActivityController<GameActivity>> launched = new ArrayList<>();

    public static ActivityController<GameActivity> launch() {
        return launch(null);
    }

    public static ActivityController<GameActivity> launch(Intent intent) {
        // A HOME and DEFAULT filter on this component makes it resolve as the device's launcher.
        ComponentName home = new ComponentName("com.example.home", "com.example.home.Home");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_HOME);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(home);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(home, filter);
        // A null intent gives the default launch intent. setup runs create, start, post-create,
        // resume and visible in turn.
        ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class, intent).setup();
        launched.add(controller);
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** The game's preferences (GameActivity.getPreferences). */
    public static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(GameActivity.class.getName(), Context.MODE_PRIVATE);
    }

    /** Ends what a test started and puts the process-wide settings back. */
    public static void finishAll() {
        // Controllers a test already destroyed are skipped, so each activity is destroyed once.
        for (ActivityController<GameActivity> controller : launched)
            if (!controller.get().isDestroyed())
                controller.pause().stop().destroy();
        launched.clear();
        AnalyticsWrapper.shutdown(Robolectric.buildActivity(Activity.class).get());
        GameActivity.m_bIsMoregamesShown = false;
        ObbProvider.m_ObbProviderType = ObbProvider.ObbProviderType.NONE;
        StorePlatform.INSTANCE.setStorePlatformType(StorePlatformType.GOOGLE_PLAY);
        PlayGames.setSignedInPlayerId(null);
    }

    /** Takes the game's pending messages, each as "id:param1:param2". */
    public static List<String> messages(GameActivity activity) {
        List<String> messages = new ArrayList<>();
        // Pops until null, leaving the queue empty, so a later call returns only messages queued
        // since, e.g. "1001::".
        for (GameNativeMsgProcessor.Message m; (m = activity.m_GameNativeMsgProcessor.popMessage()) != null; )
            messages.add(m.id + ":" + m.param1 + ":" + m.param2);
        return messages;
    }

    /** Runs the main looper until the condition holds (background work delivers to it). */
    public static void idleUntil(BooleanSupplier condition) {
        // Gives up after 10 s. Each round advances the looper clock by 10 ms and sleeps 10 ms of
        // real time, so other threads can post their results.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("condition not met in time");
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
