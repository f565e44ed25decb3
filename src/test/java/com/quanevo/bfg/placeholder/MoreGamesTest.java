/*
 * Tests the more-games screen on the second launch against local servers: which HTML the web view
 * gets, what is written to the page cache and the stored update time, and what happens when the
 * server is newer, equal, gone or silent. Each test starts with a start count of one and a fresh
 * page published at PUBLISHED. cached() seeds a file and a timestamp, and shownPage asserts that
 * the screen is visible before it returns the HTML last loaded into the web view.
 */
package com.quanevo.bfg.placeholder;

import static com.quanevo.bfg.placeholder.GameTestSupport.launch;
import static com.quanevo.bfg.placeholder.GameTestSupport.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import com.quanevo.cc5.R;
import com.quanevo.standin.LocalServers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** The more-games screen, shown from the second launch on. */
@RunWith(RobolectricTestRunner.class)
public class MoreGamesTest {
    /**
     * Update time the server reports for its page. A cached copy stored with this same value
     * counts as current and is shown as it is.
     */
    private static final String PUBLISHED = "2026-06-01 12:00:00";
    private LocalServers servers;
    private final File cache = new File(RuntimeEnvironment.getApplication().getCacheDir(), "www/moregames.html");

    @Before
    public void secondLaunch() throws Exception {
        // A start count of 1 makes this launch the second one, which is when the screen appears at
        // all.
        prefs().edit().putInt(GameActivity.m_StartCountID, 1).commit();
        servers = LocalServers.start();
        servers.publishMoreGamesPage("<p>fresh</p>", PUBLISHED);
    }

    @After
    public void tearDown() {
        servers.stop();
        GameTestSupport.finishAll();
    }

    private void cached(String page, String updatedAt) throws Exception {
        cache.getParentFile().mkdirs();
        Files.write(cache.toPath(), page.getBytes(StandardCharsets.UTF_8));
        prefs().edit().putString(GameActivity.m_MoreGamesUpdated_at, updatedAt).commit();
    }

    private static String shownPage(GameActivity activity) {
        assertEquals(View.VISIBLE, activity.findViewById(R.id.moreGamesFrag).getVisibility());
        // Reads the data argument of the last loadDataWithBaseURL call, which is the exact HTML
        // the screen was given.
        return shadowOf((WebView) activity.findViewById(R.id.web_more)).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void freshPageIsFetchedCachedAndShown() throws Exception {
        servers.publishMoreGamesPage("<p>fresh</p>\n<p>lines</p>", PUBLISHED);
        GameActivity activity = launch().get();

        assertTrue(shownPage(activity).contains("<p>fresh</p>\n<p>lines</p>"));
        assertTrue(new String(Files.readAllBytes(cache.toPath()), StandardCharsets.UTF_8).contains("<p>fresh</p>\n<p>lines</p>"));
        assertEquals(PUBLISHED, prefs().getString(GameActivity.m_MoreGamesUpdated_at, ""));
    }

    @Test
    public void newerPageOnTheServerReplacesTheCachedOne() throws Exception {
        cached("<p>old</p>", "2026-01-01 00:00:00");

        assertTrue(shownPage(launch().get()).contains("<p>fresh</p>"));
        assertEquals(PUBLISHED, prefs().getString(GameActivity.m_MoreGamesUpdated_at, ""));
    }

    @Test
    public void serverSayingFalseKeepsTheCachedPage() throws Exception {
        cached("<p>cached</p>", PUBLISHED);

        // Exact equality is used here: with matching timestamps the game shows the stored file
        // unchanged, with nothing taken from the server.
        assertEquals("<p>cached</p>", shownPage(launch().get()));
    }

    @Test
    public void unreachableServerShowsTheCachedPageOrNothing() throws Exception {
        servers.stop();
        cached("<p>cached</p>", PUBLISHED);
        assertEquals("<p>cached</p>", shownPage(launch().get()));
        GameTestSupport.finishAll();

        assertTrue(cache.delete());
        GameActivity activity = launch().get();
        // With no cache and no server, the screen is skipped and marked as shown, the same end
        // state as pressing the start button.
        assertEquals(View.GONE, activity.findViewById(R.id.moreGamesFrag).getVisibility());
        assertTrue(activity.mView.m_bMoreGamesShown);
        // Restarted so that tearDown has running servers to stop.
        servers = LocalServers.start();
    }

    @Test
    public void silentServerGivesTheCachedPageAfterTheTimeout() throws Exception {
        servers.stop();
        cached("<p>cached</p>", PUBLISHED);
        // Binds the servers' port but never answers, so the game's request connects and then waits
        // for its read timeout.
        ServerSocket silent = new ServerSocket(LocalServers.PORT, 50, InetAddress.getByName("localhost"));
        // Closes the silent socket after 20 seconds in the background, so the port is freed even
        // if an assertion below fails before the explicit close.
        Executors.newSingleThreadScheduledExecutor().schedule(() -> { silent.close(); return null; }, 20, TimeUnit.SECONDS);
        long start = System.currentTimeMillis();

        assertEquals("<p>cached</p>", shownPage(launch().get()));
        // The socket stays silent for 20 seconds, so getting the cached page in under 10 seconds
        // means the game gave up on its own timeout.
        assertTrue(System.currentTimeMillis() - start < 10_000);
        silent.close();
        servers = LocalServers.start();
    }

    @Test
    public void linksOpenOutsideAndTheButtonStartsTheGame() {
        GameActivity activity = launch().get();
        WebView web = activity.findViewById(R.id.web_more);

        // An outside https link is taken over (true) and handed to a VIEW activity with the same
        // URL. A games.example page returns false and loads inside the web view.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://instagram.com/game"));
        assertEquals("https://instagram.com/game", shadowOf(activity).getNextStartedActivity().getDataString());
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://games.example/page"));
        shadowOf(activity.getApplication()).checkActivities(true); // no store app on the device
        // checkActivities(true) makes starting an intent that nothing resolves throw, so a true
        // result here shows the market link is handled without that exception escaping.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "market://details?id=x"));

        assertFalse(activity.mView.m_bMoreGamesShown);
        activity.findViewById(R.id.to_game).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.moreGamesFrag).getVisibility());
        assertTrue(activity.mView.m_bMoreGamesShown);
    }
}
