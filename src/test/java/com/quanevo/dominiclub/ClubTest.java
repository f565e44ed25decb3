/*
 * Runs the club library's calls from a launched game against the local servers. It covers Firebase
 * sign-in and user tracking, invite codes and their rewards, resource balances, game aliases,
 * unreadable answers, the maintenance flag, the support mail and the internet check. The library
 * keeps its state in Helper.staticFields and static Helper fields, so setUp resets the last check
 * time, sets up the club again for GAME, clears the alias and signs out. Calls answer through
 * callbacks, so each helper waits with idleUntil on a flag or value that its callback sets.
 */
package com.quanevo.dominiclub;

import static com.quanevo.bfg.placeholder.GameTestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.widget.TextView;

import com.google.firebase.FirebaseApp;
import com.quanevo.bfg.placeholder.GameActivity;
import com.quanevo.bfg.placeholder.GameTestSupport;
import com.quanevo.standin.LocalServers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.Unit;

/** The club library as the game calls it, against the local server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ClubTest {
    private static final String GAME = "com.quanevo.cc5";
    private static final String ALIAS = "com.quanevo.cc5.free2play";
    /**
     * Shared static state of the club library: every test sees what earlier tests left in it
     * unless setUp resets it.
     */
    private final Helper.staticFields club = Helper.staticFields;
    private LocalServers servers;
    private GameActivity game;

    @Before
    public void setUp() throws Exception {
        servers = LocalServers.start();
        // each test is a new process for the club: its last config check is Robolectric's clock ago
        Field lastCheck = Helper.class.getDeclaredField("m_lastCheckTime");
        lastCheck.setAccessible(true);
        lastCheck.setLong(null, 0);
        game = GameTestSupport.launch().get();
        Helper.initDClub(game, GAME, "Case 10");
        // Every test starts without an alias; the alias test shows that update() fills it in from
        // the server.
        club.getM_gameInfo().setM_gameAlias("");
        signIn(null);
    }

    @After
    public void tearDown() {
        servers.stop();
        GameTestSupport.finishAll();
    }

    private void signIn(String uid) {
        if (uid == null)
            club.getDominiClubFirebaseAuthInstance().signOut();
        else
            club.getDominiClubFirebaseAuthInstance().signInWithCustomToken(uid);
        // Draining the main looper lets the listeners of the auth change run before the test goes
        // on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** An update after the club's check interval (Robolectric's clock stands still otherwise). */
    private void update() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        AtomicBoolean done = new AtomicBoolean();
        Helper.updateDominiClubInfoForTestApp(game, () -> { done.set(true); return Unit.INSTANCE; });
        // Waits for the callback rather than just the looper, since the update goes over the
        // network.
        idleUntil(done::get);
    }

    private String applyInviteCode(String code) {
        AtomicReference<String> session = new AtomicReference<>();
        club.applyInviteCode(game, code, id -> { session.set(id); return Unit.INSTANCE; });
        // A failed application still calls back, with an empty id, which is why the tests compare
        // against "" and why the wait ends.
        idleUntil(() -> session.get() != null);
        return session.get();
    }

    private void change(boolean add, String res) {
        AtomicBoolean done = new AtomicBoolean();
        if (add)
            Helper.addResForTestApp(game, res, () -> { done.set(true); return Unit.INSTANCE; });
        else
            Helper.subResForTestApp(game, res, () -> { done.set(true); return Unit.INSTANCE; });
        idleUntil(done::get);
    }

    @Test
    public void initStartsTheClubFirebaseAppAndFollowsTheUser() {
        assertEquals("dominiclub-placeholder", FirebaseApp.getInstance("dominiclub").getOptions().getProjectId());
        assertEquals("1:000000000000:android:1111111111111111", FirebaseApp.getInstance("dominiclub").getOptions().getApplicationId());
        AtomicBoolean ready = new AtomicBoolean();
        new UserInfoHelper(game, () -> { ready.set(true); return Unit.INSTANCE; });
        idleUntil(ready::get);
        // While signed out the tracked user id is the empty string, and signing in updates it
        // without creating a new helper.
        assertEquals("", UserInfoHelper.Companion.getCrtUserId());
        signIn("zoe");
        assertEquals("zoe", UserInfoHelper.Companion.getCrtUserId());
    }

    @Test
    public void confirmedInviteRewardsTheInviterWithCoinsAndABonusDialog() {
        signIn("bob");
        update();
        // A new user's update brings the registration bonus of 100 and an invite code of its own.
        assertEquals(100, Helper.getRegistrationBonusInfo());
        String bobCode = Helper.getInviteCode();
        assertFalse(bobCode.isEmpty());

        signIn("alice");
        update();
        assertFalse(Helper.isInviteCodeAlreadyUsed());
        assertFalse(applyInviteCode(bobCode).isEmpty());
        update();
        assertTrue(Helper.isInviteCodeAlreadyUsed());

        signIn("bob");
        // Clearing old dialogs means the next dialog found was shown by this update for bob.
        ShadowAlertDialog.reset();
        update();
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        TextView bonus = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.bonusValue);
        // The inviter's reward is 10, not the 100 registration bonus, and it is also logged as an
        // analytics event.
        assertEquals("10", bonus.getText().toString());
        idleUntil(() -> ShadowLog.getLogsForTag("AndroidAnalyticsWrapper_events").stream()
                .anyMatch(log -> log.msg.endsWith("get_coins_invite")));
        update();
        // A later update shows the 10 coins in bob's server balance.
        assertEquals("{\"COINS\":{\"FREE\":10}}", Helper.getServerResJSON());
    }

    @Test
    public void resourcesChangeOnTheServerForTheSignedInUserOnly() throws Exception {
        servers.createUser("carol", "carol@example.com");
        signIn("carol");
        Helper.setStartRes("{\"COINS\":{\"FREE\":5}}");
        AtomicBoolean started = new AtomicBoolean();
        // Sends the start balance of 5 so the changes below have a base, and waits until its
        // callback runs.
        club.sendLocalBallance(game, club.getM_gameInfo(), () -> { started.set(true); return Unit.INSTANCE; });
        idleUntil(started::get);
        change(true, "{\"COINS\":{\"FREE\":30}}");
        change(false, "{\"COINS\":{\"FREE\":12}}");
        update();
        // 5 + 30 - 12 = 23: the server applied the start balance, the addition and the subtraction
        // for carol.
        assertEquals("{\"COINS\":{\"FREE\":23}}", Helper.getServerResJSON());
        assertEquals("carol@example.com", Helper.getUserEmailForTestApp());

        signIn(null);
        assertEquals("{}", Helper.getUserInfoJsonString());
        change(true, "{\"COINS\":{\"FREE\":1}}"); // nobody signed in: nothing changes, the game still hears back
        change(false, "{\"COINS\":{\"FREE\":1}}");
        update();
        // After signing out, the balance reads as empty JSON and the last two changes were not
        // stored.
        assertEquals("{}", Helper.getServerResJSON());
    }

    @Test
    public void inviteCodeOfTheAliasGameIsAppliedWhenTheBaseGameHasNone() {
        servers.addGameAlias(GAME, ALIAS);
        // Erin's code is created while the club runs as the alias game.
        Helper.initDClub(game, ALIAS, "Case 10");
        signIn("erin");
        update();
        String erinCode = Helper.getInviteCode();

        Helper.initDClub(game, GAME, "Case 10");
        club.getM_gameInfo().setM_gameAlias("");
        signIn("dave");
        update();
        // The update for the base game picked up the alias registered on the server.
        assertEquals(ALIAS, club.getM_gameInfo().getM_gameAlias());
        // The alias's code is accepted from the base game, while an unknown code returns an empty
        // id.
        assertFalse(applyInviteCode(erinCode).isEmpty());
        assertEquals("", applyInviteCode("NO-SUCH"));
    }

    @Test
    public void answersThatCannotBeReadStillEndTheCalls() throws Exception {
        signIn("gina");
        servers.stop();
        AtomicReference<String> body = new AtomicReference<>("<html>busy</html>");
        // Takes over the servers' port with a server that answers 200 on every path, using
        // whatever body is currently set.
        HttpServer odd = HttpServer.create(new InetSocketAddress("localhost", LocalServers.PORT), 0);
        odd.createContext("/", exchange -> {
            byte[] bytes = body.get().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        odd.start();
        try {
            // An HTML body must still let the update finish, or idleUntil would not return.
            update();
            body.set("{\"success\":true}"); // no session id
            assertEquals("", applyInviteCode("ANY"));
        } finally {
            odd.stop(0);
            // Restarted in finally, so tearDown can stop the servers even if an assertion failed.
            servers = LocalServers.start();
        }
    }

    @Test
    public void maintenanceFlagStopsTheRequests() throws Exception {
        servers.setConfig("the_service_is_down_for_maintance", true);
        signIn("frank");
        update();

        // With the flag set in config, the service reports itself down after one update, user info
        // stays empty and invite codes fail.
        assertTrue(club.isServiceDown(game));
        assertEquals("{}", Helper.getUserInfoJsonString());
        assertEquals("", applyInviteCode("ANY"));
    }

    @Test
    public void emailClientOpensWithTheSupportSubject() {
        club.openEmailClient(game, "support@example.com");
        // No app can take a mailto SENDTO yet, so nothing is started.
        assertNull(shadowOf(game).getNextStartedActivity());

        ComponentName mail = new ComponentName("com.example.mail", "com.example.mail.Compose");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SENDTO);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("mailto");
        shadowOf(game.getPackageManager()).addActivityIfNotPresent(mail);
        shadowOf(game.getPackageManager()).addIntentFilterForActivity(mail, filter);
        club.openEmailClient(game, "support@example.com");
        // The subject is built from the app version and the game name that setUp passed to
        // initDClub.
        assertEquals("mailto:support@example.com?subject=Support request 1.0.1 question about Case 10",
                shadowOf(game).getNextStartedActivity().getData().toString());
    }

    @Test
    public void internetIsAvailableWhileTheClubServerAnswers() throws Exception {
        // The check follows the club server: it is true while the server runs and turns false soon
        // after the server stops.
        idleUntil(() -> Helper.isInternetAvailable(game));
        servers.stop();
        idleUntil(() -> !Helper.isInternetAvailable(game));
        servers = LocalServers.start();
    }
}
