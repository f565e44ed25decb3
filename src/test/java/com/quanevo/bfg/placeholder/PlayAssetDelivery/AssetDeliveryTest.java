/*
 * Runs the game with the Play Asset Delivery provider, first with all four fast-follow packs on
 * disk and then with two removed. The download screen is driven by feeding pack states straight to
 * the service's update listener. installed() lays out each pack folder the way the game looks for
 * it, and state() builds the status objects the listener receives. Everything stays in one test
 * method, so the second launch starts from the folders the first one left behind.
 */
package com.quanevo.bfg.placeholder.PlayAssetDelivery;

import static com.quanevo.bfg.placeholder.GameTestSupport.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

import com.google.android.play.core.assetpacks.AssetPackState;
import com.google.android.play.core.assetpacks.model.AssetPackStatus;
import com.quanevo.bfg.placeholder.GameActivity;
import com.quanevo.bfg.placeholder.GameTestSupport;
import com.quanevo.bfg.placeholder.ObbProviderAccess;
import com.quanevo.cc5.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

/**
 * Play Asset Delivery. The Play Store is not here: packs on the device are folders as Play Core
 * keeps them, and the tests deliver pack states to the service's listener.
 */
@RunWith(RobolectricTestRunner.class)
public class AssetDeliveryTest {
    @Before
    public void assetDelivery() {
        // Switches the static provider type before any launch, so the game takes the asset-pack
        // path.
        ObbProviderAccess.useAssetDelivery();
    }

    @After
    public void tearDown() {
        GameTestSupport.finishAll();
    }

    private static void installed(int... packs) {
        // mkdirs must return true, so a pack folder must not exist yet; a folder left over from an
        // earlier launch fails here.
        for (int pack : packs)
            assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(),
                    "assetpacks/fast_follow_asset_pack" + pack + "/1/1/assets").mkdirs());
    }

    private static AssetPackState state(int pack, int status, long downloaded) {
        return AssetPackState.b("fast_follow_asset_pack" + pack, status, 0, downloaded, 100, 0, 0);
    }

    /**
     * One test: Play Core keeps one AssetPackManager per process, bound to the first application
     * that asked for it, and a test process holds many applications.
     */
    @Test
    public void packsPresentMissingAndFailed() {
        installed(0, 1, 2, 3);
        GameActivity activity = launch().get();
        assertEquals(View.VISIBLE, activity.mView.getVisibility());
        // With every pack present, the game starts no download screen and shows its view directly.
        assertNull(shadowOf(activity).getNextStartedActivity());
        // There is one path per pack, joined by ';', so four packs give four entries.
        assertEquals(4, activity.getPlayAssetDeliveryService().getAssetsPathList().split(";").length);
        GameTestSupport.finishAll();

        // two packs missing: download screen, progress, then the game
        ObbProviderAccess.useAssetDelivery();
        // Only the innermost assets folder of packs 2 and 3 is removed, and that is enough for the
        // game to count them as missing.
        for (int pack = 2; pack < 4; pack++)
            assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), "assetpacks/fast_follow_asset_pack" + pack + "/1/1/assets").delete());
        activity = launch().get();
        Intent screen = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayAssetDeliveryUI.class.getName(), screen.getComponent().getClassName());
        // Robolectric records started intents without creating the activities, so the download
        // screen is built here from the intent the game sent.
        PlayAssetDeliveryUI ui = Robolectric.buildActivity(PlayAssetDeliveryUI.class, screen).setup().get();
        PlayAssetDeliveryService service = activity.getPlayAssetDeliveryService();

        service.assetPackStateUpdateListener.onStateUpdate(state(2, AssetPackStatus.DOWNLOADING, 50));
        service.assetPackStateUpdateListener.onStateUpdate(state(3, AssetPackStatus.DOWNLOADING, 0));
        // Pack 2 at 50 and pack 3 at 0 give 25, so the bar reflects both missing packs together,
        // not just the latest update.
        assertEquals(25, ((ProgressBar) ui.findViewById(R.id.padProgress)).getProgress());
        service.assetPackStateUpdateListener.onStateUpdate(state(2, AssetPackStatus.COMPLETED, 100));
        // One finished pack is not enough: the game view stays hidden until pack 3 completes too.
        assertEquals(View.GONE, activity.mView.getVisibility());
        service.assetPackStateUpdateListener.onStateUpdate(state(3, AssetPackStatus.COMPLETED, 100));
        assertEquals(View.VISIBLE, activity.mView.getVisibility());
        // On the last completion, the download screen finishes itself.
        assertTrue(ui.isFinishing());

        // a failed pack: alert
        service.assetPackStateUpdateListener.onStateUpdate(state(3, AssetPackStatus.FAILED, 0));
        assertEquals("Download failed", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
