/*
 * Asks the store app with package com.sec.android.app.samsungapps for permission to show an in-app
 * review and, if allowed, opens its review screen through a deeplink the app returns.
 * startRateDialog first checks that this app reports review support in its metadata and that the
 * game's own package can be found. It then registers a one-shot broadcast receiver and sends the
 * authority request broadcast. The receiver reads hasAuthority, errorCode and deeplinkUri from the
 * response. It opens the review activity only when authority is granted and errorCode is not
 * positive.
 */
package com.quanevo.bfg.placeholder.UI;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import com.quanevo.bfg.placeholder.GameActivity;
import com.safedk.android.utils.Logger;

public class GalaxyStoreReviewDialog implements RateDialogInterface {
    private final String TAG = "Galaxy Store Review";
    /**
     * The game's own package name, sent as callerPackage in the request and looked up by
     * isPackageInstalled.
     */
    final private String m_PackageName;


    public GalaxyStoreReviewDialog() {
        m_PackageName = GameActivity.getGameActivity().getPackageName();

    }

    private boolean isAllConditionsPassed() {

        // Short-circuits: the package lookup runs only when the store app check passes.
        return isGalaxyStoreVersionCorrect() && isPackageInstalled();
    }

    /**
     * True only if the store app is installed and its integer metadata under the review key is
     * above zero. A value of 1 passes, while a missing key defaults to 0 and fails, as does an app
     * with no metadata bundle.
     */
    public boolean isGalaxyStoreVersionCorrect() {
        final String versionMetaDataKey = "com.sec.android.app.samsungapps.review.inappReview";
        final String galaxyPackageName = "com.sec.android.app.samsungapps";
        final int correctVersion = 0;
        PackageManager packageManager = GameActivity.getGameActivity().getPackageManager();
        ApplicationInfo applicationInfo;

        try {
            applicationInfo = packageManager.getApplicationInfo(galaxyPackageName, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException nnfe) {
            Log.d(TAG, " Galaxy Store version is not correct");
            return false;
        }

        if (applicationInfo.metaData != null && applicationInfo.metaData.getInt(versionMetaDataKey, 0) > correctVersion) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Looks up the game's own package, read once in the constructor.
     */
    public boolean isPackageInstalled() {
        try {
            GameActivity.getGameActivity().getPackageManager().getPackageInfo(m_PackageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException nnfe) {
            Log.d(TAG, " package is not install");
            return false;
        }
    }

    private void CheckAuthorityRequest() {

        Intent checkAuthIntent = new Intent("com.sec.android.app.samsungapps.REQUEST_INAPP_REVIEW_AUTHORITY");
        // setPackage limits the request broadcast to the store app, so no other receiver gets it.
        checkAuthIntent.setPackage("com.sec.android.app.samsungapps");
        checkAuthIntent.putExtra("callerPackage", m_PackageName);

        GameActivity.getGameActivity().sendBroadcast(checkAuthIntent);
    }

    private void CheckAuthorityResponse() {

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.sec.android.app.samsungapps.RESPONSE_INAPP_REVIEW_AUTHORITY");

        BroadcastReceiver br = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // One response per request: the receiver goes once it has its answer.
                context.unregisterReceiver(this);
                // A response without the extra counts as no authority.
                boolean hasAuthority = intent.getBooleanExtra("hasAuthority", false);
                if (hasAuthority) {
                    int errorCode = intent.getIntExtra("errorCode", 0);
                    // A positive errorCode only logs. Zero or a missing code opens the review
                    // screen with the returned deeplink.
                    if (errorCode > 0) {
                        Log.d(TAG, "hasAuthority : " + "\r\n" + "ErrorCode : " + errorCode);
                    } else {
                        String deeplinkUri = intent.getStringExtra("deeplinkUri");
                        OpenReviewDialog(deeplinkUri);
                    }
                } else {
                    Log.d(TAG, " user don't have authority to write review");
                }
            }
        };

        GameActivity.getGameActivity().registerReceiver(br, filter);
    }

    private void OpenReviewDialog(String deeplinkUri) {

        Intent reviewIntent = new Intent();
        reviewIntent.setData(Uri.parse(deeplinkUri));
        reviewIntent.setPackage("com.sec.android.app.samsungapps");
        // Launched as a separate activity inside the store package, with stopped packages included
        // in intent resolution.
        reviewIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        safedk_GameActivity_startActivity(GameActivity.getGameActivity(), reviewIntent);
    }

    @Override
    public void startRateDialog() {

        if (!isAllConditionsPassed()) {
            Log.d(TAG," user does not have authority");
            return;
        }
        // The receiver is registered before the request is sent, so a fast response cannot arrive
        // while nothing is listening.
        CheckAuthorityResponse();
        CheckAuthorityRequest();
    }

    /**
     * Logs the call, then starts the activity only for a non-null intent.
     */
    public static void safedk_GameActivity_startActivity(GameActivity gameActivity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Lcom/quanevo/bfg/placeholder/GameActivity;->startActivity(Landroid/content/Intent;)V");
        if (intent != null) {
            gameActivity.startActivity(intent);
        }
    }

}
