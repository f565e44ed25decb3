/*
 * Downloads four fast-follow asset packs through the Play Core AssetPackManager, shows a progress
 * screen while they arrive, and hands control to the game once the downloads are reported ready.
 * updateAssetState is the entry point. It creates the manager on its first call and registers the
 * state listener. It then queues every pack that has no location yet in a fresh
 * PADDownloadingTasks, and either finishes at once or launches PlayAssetDeliveryUI and starts
 * fetching. Listener callbacks feed each pack's state into that same tasks object, push a
 * percentage to the UI, and call onAssetsReady when the tasks report ready. Error statuses show a
 * dialog whose button ends the process.
 */
package com.quanevo.bfg.placeholder.PlayAssetDelivery;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.quanevo.bfg.placeholder.GameActivity;
import com.google.android.play.core.assetpacks.AssetPackLocation;
import com.google.android.play.core.assetpacks.AssetPackManager;
import com.google.android.play.core.assetpacks.AssetPackManagerFactory;
import com.google.android.play.core.assetpacks.AssetPackState;
import com.google.android.play.core.assetpacks.AssetPackStateUpdateListener;
import com.google.android.play.core.assetpacks.model.AssetPackStatus;
import com.google.android.play.core.tasks.OnSuccessListener;
import com.safedk.android.utils.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PlayAssetDeliveryService {

    private Activity m_Activity;
    private AssetPackManager m_AssetPackManager;
    /**
     * Names of the packs to check, filled in the constructor in order 0 to 3; updateAssetState
     * walks them in that order.
     */
    private List<String> m_AssetPackList;
    private PADDownloadingTasks m_DownloadingTasks;
    private static final String LOG_TAG = "PADService";
    private final String m_fastFollowAssetPack0 = "fast_follow_asset_pack0";
    private final String m_fastFollowAssetPack1 = "fast_follow_asset_pack1";
    private final String m_fastFollowAssetPack2 = "fast_follow_asset_pack2";
    private final String m_fastFollowAssetPack3 = "fast_follow_asset_pack3";
    /**
     * Set as soon as a cellular-data confirmation is requested and cleared in its success
     * callback, so repeated WAITING_FOR_WIFI updates do not stack several requests.
     */
    private boolean m_bWaitForWifiConfirmationShown = false;

    /**
     * Only records the activity and pack names; the manager stays null until updateAssetState
     * runs, so getAssetPackManager and getAssetsPathList depend on that call having happened.
     */
    public PlayAssetDeliveryService(Activity activity)
    {
        m_Activity = activity;
        m_AssetPackList = new ArrayList<>();
        m_AssetPackList.add(m_fastFollowAssetPack0);
        m_AssetPackList.add(m_fastFollowAssetPack1);
        m_AssetPackList.add(m_fastFollowAssetPack2);
        m_AssetPackList.add(m_fastFollowAssetPack3);


    }

    public Activity getActivity() {
        return m_Activity;
    }

    public void updateAssetState()
    {
        // The manager is created and the listener registered only on the first call, so calling
        // this method again does not register the listener a second time. onAssetsReady
        // unregisters it.
        if (m_AssetPackManager == null) {
            m_AssetPackManager = AssetPackManagerFactory.getInstance(m_Activity.getApplicationContext());
            m_AssetPackManager.registerListener(assetPackStateUpdateListener);
        }
        // Create new instance for every update state call.
        m_DownloadingTasks = new PADDownloadingTasks(this);


        for(String assetPackName : m_AssetPackList)
        {
            // Fetch the location data for an asset pack.
            AssetPackLocation assetPackLocation = m_AssetPackManager.getPackLocation(assetPackName);
            // getPackLocation gives null for a pack that is not yet stored on the device, so only
            // those packs become download tasks.
            if(assetPackLocation == null)
            {
                m_DownloadingTasks.addTask(assetPackName);
            }
        }

        // The ready branch skips the progress screen and goes straight to onAssetsReady. Otherwise
        // the UI activity is started before fetching, so progress updates have a screen to land
        // on.
        if(m_DownloadingTasks.isAssetsReady())
        {
            onAssetsReady();
        }
        else
        {
            Intent intent = new Intent(m_Activity, PlayAssetDeliveryUI.class);
            safedk_Activity_startActivity(m_Activity, intent);
            m_DownloadingTasks.prepareToFetch();
        }
    }

    AssetPackManager getAssetPackManager(){
        return m_AssetPackManager;
    }

    /**
     * Joins the assetsPath of every pack the manager knows about with ';' and skips packs whose
     * assetsPath is null. For example, paths /a and /b give "/a;/b", and no paths give the empty
     * string.
     */
    public String getAssetsPathList() {
        String assetsPathList = "";

        for (Map.Entry<String, AssetPackLocation> entry: m_AssetPackManager.getPackLocations().entrySet()) {
            String lastPath = entry.getValue().assetsPath();
            if(lastPath == null)
                continue;

            if(assetsPathList.isEmpty())
                assetsPathList = lastPath;
            else
                assetsPathList += (";" + lastPath);
        }
        return assetsPathList;
    }

    /**
     * The dialog offers no way back into the app: its single button is the only action and it ends
     * the process.
     */
    private void showAlertAndExit(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(m_Activity);
        builder.setTitle("Error");
        builder.setMessage(message);
        builder.setNeutralButton("close",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Kills this process by its own pid, then calls System.exit as a second
                        // step.
                        android.os.Process.killProcess(android.os.Process.myPid());
                        System.exit(0);
                    }
                }
        );
        builder.show();
    }

    private void showWifiConfirmationDialog() {
        if (!m_bWaitForWifiConfirmationShown) {
            // Display Wi-Fi confirmation dialog to start downloads.
            m_AssetPackManager.showCellularDataConfirmation(m_Activity)
                    .addOnSuccessListener(new OnSuccessListener<Integer>() {
                        @Override
                        public void onSuccess(Integer resultCode) {
                            if (resultCode == Activity.RESULT_OK) {
                                // The user has accepted the Wi-Fi confirmation dialog.
                                Log.d(LOG_TAG, "Confirmation dialog has been accepted.");
                            } else if (resultCode == Activity.RESULT_CANCELED) {
                                // The user has denied the confirmation dialog.
                                Log.d(LOG_TAG, "Confirmation dialog has been denied by the user.");
                                Toast.makeText(m_Activity, "Please Connect to Wifi to begin app files to download", Toast.LENGTH_SHORT).show();
                            }
                            // Cleared whatever the result, so a later WAITING_FOR_WIFI update can
                            // ask the user again.
                            m_bWaitForWifiConfirmationShown = false;
                        }
                    });
            m_bWaitForWifiConfirmationShown = true;
        }
    }

    void updateDownloadingState() {
      final long totalBytesToDownload = m_DownloadingTasks.getTotalBytesToDownload();
      // Bytes done over total, times 100: 30 of 120 MB gives 25.0, and 25.9 would show as 25 after
      // the int cast. A zero total gives NaN or infinity in double arithmetic rather than an
      // exception.
      double percent = m_DownloadingTasks.getTotalBytesDownloaded() * 100.0 / totalBytesToDownload;
      Log.i(LOG_TAG, "PercentDone: " + String.format("%.2f", percent));
      PlayAssetDeliveryUI.SetProgress((int)percent);
    }

    // Listener to monitor the state of downloads of dynamic asset packs.
    AssetPackStateUpdateListener assetPackStateUpdateListener = new AssetPackStateUpdateListener() {
        @Override
        public void onStateUpdate(AssetPackState state) {
            // Statuses not listed here are ignored. Every error branch below ends in
            // showAlertAndExit.
            switch(state.status()) {
                // In progress states
                    case AssetPackStatus.PENDING:
                        Log.i(LOG_TAG,"Pending: " + state.name());
                        break;
                    case AssetPackStatus.DOWNLOADING:
                        // The tasks object must see the new byte counts before
                        // updateDownloadingState reads its totals.
                        m_DownloadingTasks.updateTaskState(state);
                        updateDownloadingState();
                        break;
                    case AssetPackStatus.TRANSFERRING:
                        Log.i(LOG_TAG,"TRANSFERRING: " + state.name());
                        break;
                    // One pack finished. Its state is recorded first, so the readiness check that
                    // follows includes it and the handover happens after the last pending pack
                    // completes.
                    case AssetPackStatus.COMPLETED:
                        Log.i(LOG_TAG,"COMPLETED: " + state.name());
                        m_DownloadingTasks.updateTaskState(state);
                        updateDownloadingState();
                        if(m_DownloadingTasks.isAssetsReady())
                            onAssetsReady();
                        break;
                    // A pack is held back until Wi-Fi is available; the confirmation dialog lets
                    // the user allow the download over mobile data instead.
                    case AssetPackStatus.WAITING_FOR_WIFI:
                        Log.i(LOG_TAG,"WAITING_FOR_WIFI: " + state.name());
                        showWifiConfirmationDialog();
                        break;
                    // Error states
                    case AssetPackStatus.UNKNOWN:
                        Log.i(LOG_TAG,"UNKNOWN: " + state.name());
                        showAlertAndExit("Unknown error");
                        break;
                    case AssetPackStatus.FAILED:
                        Log.i(LOG_TAG,"FAILED: " + state.name());
                        Log.e(LOG_TAG, String.valueOf(state.errorCode()));
                        showAlertAndExit("Download failed");
                        break;
                    case AssetPackStatus.CANCELED:
                        Log.i(LOG_TAG,"CANCELED: " + state.name());
                        showAlertAndExit("Download canceled");
                        break;
                    case AssetPackStatus.NOT_INSTALLED:
                        Log.i(LOG_TAG,"NOT_INSTALLED: " + state.name());
                        showAlertAndExit("The asset pack is not installed");
                        break;
                }
        }
    };

    /**
     * Start your game.
     */
    void onAssetsReady()
    {
        // Unregistered first, so no later state update reaches the tasks object or the UI after
        // the game has taken over.
        m_AssetPackManager.unregisterListener(assetPackStateUpdateListener);
        PlayAssetDeliveryUI.SetMessage("Preparing assets");
        // The message is shown before the game is notified, and the progress screen is hidden only
        // after that call returns.
        GameActivity.getGameActivity().onObbResourceReady();
        PlayAssetDeliveryUI.Hide();
    }

    /**
     * Logs the call, then starts the activity only for a non-null intent; a null intent does
     * nothing.
     */
    public static void safedk_Activity_startActivity(Activity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent != null) {
            activity.startActivity(intent);
        }
    }

}
