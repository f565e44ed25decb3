/*
 * Hosts the native game view and connects platform services to it. onCreate marks the start as
 * failed in preferences, builds the observable, the message processor and the permission helper,
 * and starts a background advertising-ID lookup. It holds back createMainGame, permissionIsGranted
 * and hideProgressBar until the abtests initialisation calls back. createMainGame registers
 * billing, optional Play Games, video ads and notifications as observers of m_Observable, and the
 * lifecycle overrides forward their calls to that observable. Purchase and unlock results reach
 * the game through m_GameNativeMsgProcessor.pushMessage, and the unlock level is stored under the
 * package name plus ".unlock". The static gameActivity and m_SharedPreferences are set in
 * onCreate, and most methods need them.
 */
package com.quanevo.bfg.placeholder;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentContainerView;

import com.quanevo.abtests.abtestsClass;
import com.quanevo.analytics.AnalyticsWrapper;
import com.quanevo.analytics.AppAnalytics.Events.FailedStartEvent;
import com.quanevo.analytics.AppAnalytics.Events.FirstStartDeviceInfoEvent;
import com.quanevo.analytics.AppAnalytics.Events.FirstStartEvent;
import com.quanevo.bfg.placeholder.PlayAssetDelivery.PlayAssetDeliveryService;
import com.quanevo.bfg.placeholder.PlayAssetDelivery.PlayAssetDeliveryUI;
import com.quanevo.bfg.placeholder.UI.RateDialogFactory;
import com.quanevo.bfg.placeholder.UI.TryAnotherGames;
import com.quanevo.bfg.placeholder.billing.ActivityObservable;
import com.quanevo.bfg.placeholder.billing.BillingService;
import com.quanevo.bfg.placeholder.billing.StoreItem;
import com.quanevo.bfg.placeholder.downloader.GooglePlayObbDownloaderClient;
import com.quanevo.bfg.placeholder.notifications.NotificationsScheduler;
import com.quanevo.bfg.placeholder.server.RequestToServer;
import com.quanevo.bfg.placeholder.services.google.GooglePlayGamesService;
import com.quanevo.bfg.placeholder.support.Zendesk.ZendeskManager;
import com.quanevo.bfg.placeholder.support.Zendesk.ui.ZendeskActivity;
import com.quanevo.bfg.placeholder.videoAds.VideoAdsManager;
import com.quanevo.cc5.BuildConfig;
import com.quanevo.cc5.R;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class GameActivity extends FragmentActivity
{
	/**
	 * Set in onCreate and returned by getGameActivity(), so code without an activity reference can
	 * reach the running instance; it is null before the first onCreate.
	 */
	protected static GameActivity gameActivity;
	private static final String LOG_TAG = "GameActivity";
	private static final int PERMISSION_REQUEST_CODE = 1;
	private static final int REQUEST_READ_WRITE = 200;
	/**
	 * Stored in the "activity_pref" file (prefs), not in m_SharedPreferences; ExiGame turns it
	 * from its default true to false.
	 */
	private static final String m_FirstRunID = "firstrun";
	protected SharedPreferences prefs = null;

	/**
	 * Incremented once per createMainGame; the value 1 marks the first ever start and triggers the
	 * first-start analytics events.
	 */
	public static final String m_StartCountID = "startcount";
	/**
	 * onCreate writes 1 here as soon as it runs, and a nonzero value found at the next onCreate
	 * sends FailedStartEvent; this class only ever writes 1.
	 */
	public static final String m_StartFailed = "starfailed";
	public static final String m_IsMoreGamesCacheReady = "IsMoreGamesCacheReady";
	public static final String m_PurchaseCount = "purchase_count";
	public static final String m_RateCount = "rate_count";
	public static final String m_MoreGamesUpdated_at = "MoreGamesUpdated_at";
	/**
	 * Static and assigned in onCreate from getPreferences, the activity-private file, so any read
	 * before onCreate runs hits null.
	 */
	public static SharedPreferences m_SharedPreferences;

	public GameView mView;
	protected GooglePlayObbDownloaderClient mObbDownloader;
	protected PlayAssetDeliveryService mPlayAssetDeliveryService;
	public GameNativeMsgProcessor m_GameNativeMsgProcessor;

	private GooglePlayGamesService googlePlayGamesService;

	protected BillingService m_BillingService;
	protected VideoAdsManager m_VideoAdsManager;
	protected ActivityObservable m_Observable;

	private RateDialogFactory m_RateDialogFactory;
	public Permission mPermissions;
	public Bundle m_SaveBundle;
	public final String TAG = getClass().getSimpleName();
    /**
     * The levels are ordered, and nativeCheckPurchase compares them with <, so the numeric order
     * of these constants carries meaning.
     */
    class GameUnlockState
    {
    	public static final int NONE = 0; //not buyed
		public static final int PLAY_WITH_ADS = 1;
		public static final int COLLECTORS_EDITION = 2;
		public static final int DELUXE_EDITION = 3;
	}

	/**
	 * Static copy of the unlock level, kept in step with the stored value by loadUnlockState,
	 * saveUnlockState, nativeCheckPurchase and deUnlockGame.
	 */
	public static int m_nUnlockState = GameUnlockState.NONE;
	
	/**
	 * Static, so it survives a new activity instance within the same process; onObbResourceReady
	 * reads it to decide whether to show the more-games fragment.
	 */
	public static boolean m_bIsMoregamesShown = false;

	protected ViewGroup mLayout = null;
	private FragmentContainerView m_moreGamesFrag;
	private RelativeLayout progressBarLayout;

	/**
	 * Runs only from the abtests callback in onCreate, after m_Observable and
	 * m_GameNativeMsgProcessor exist. Each observer is added before m_Observable.onCreate() is
	 * called, so the order of these steps decides which observers are present for that call.
	 */
	void createMainGame()
	{
		m_RateDialogFactory = new RateDialogFactory();
		m_BillingService = new BillingService(this);
		m_Observable.addObserver(m_BillingService);
		
		if (BuildConfig.GOOGLE_PLAY_GAMES_SERVICES)
		{
			// When Play Games reports in, its player ID becomes the billing customer ID; this
			// works because m_BillingService was created above.
			googlePlayGamesService = new GooglePlayGamesService(this, () -> {
				String playerId = googlePlayGamesService.getPlayerId();
				m_BillingService.setCustomerId(playerId);
				return null;
			});
			m_Observable.addObserver(googlePlayGamesService);
		}

		m_VideoAdsManager = new VideoAdsManager();
		m_Observable.addObserver(m_VideoAdsManager);
		m_Observable.addObserver(new NotificationsScheduler());
		m_Observable.onCreate();
		
		// Needs m_GameNativeMsgProcessor, because a stored level above NONE is pushed to the game
		// at once.
		loadUnlockState();

		// Example: on a fresh install the stored count is 0, it becomes 1, and both first-start
		// events are sent; on the next start it becomes 2 and nothing is sent.
		int nStartCount = m_SharedPreferences.getInt(m_StartCountID, 0);
		nStartCount++;

		SharedPreferences.Editor editor = m_SharedPreferences.edit();
		editor.putInt(m_StartCountID, nStartCount);
		editor.apply();

		if(nStartCount == 1)
		{
			FirstStartEvent firstStartEvent = new FirstStartEvent(GameActivity.this);
			firstStartEvent.sendEvent();
			FirstStartDeviceInfoEvent firstStartDeviceInfoEvent = new FirstStartDeviceInfoEvent(GameActivity.this);
			firstStartDeviceInfoEvent.sendEvent();
		}
	}

	/**
	 * Marks the more-games screen as done for this process, hides its fragment and tells the game
	 * view, so later onObbResourceReady calls skip the fragment.
	 */
	public void runGameAfterMoreGamesIsShown()
	{
		m_bIsMoregamesShown = true;
		m_moreGamesFrag.setVisibility(View.GONE);
		mView.setMoreGamesShownFlag();
	}

	/**
	 * Posts to the UI thread, so any thread may call it; lenght is passed straight through as the
	 * Toast duration.
	 */
	public void ShowToast(final String toast, final int lenght)
    {
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                Toast.makeText(getGameActivity(), toast, lenght).show();
            }
        });
    }
	
	public BillingService getBillingService()
	{
		return m_BillingService;
	}
	
	public VideoAdsManager getVideoAdsManager()
	{
		return m_VideoAdsManager; 
	}

	public PlayAssetDeliveryService getPlayAssetDeliveryService() {
		return  mPlayAssetDeliveryService;
	}

	@Override
	protected void onCreate(Bundle save)
	{
		Log.d(LOG_TAG, "onCreate");
		AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
		// Kept on the activity so other components can read the saved state; it is null on a fresh
		// launch.
		m_SaveBundle = save;
		
		// Both preference handles are assigned before super.onCreate, so anything that runs during
		// the super call can already read them.
		prefs = GameActivity.this.getSharedPreferences("activity_pref", GameActivity.MODE_PRIVATE);
		m_SharedPreferences = this.getPreferences(MODE_PRIVATE);
		
		super.onCreate(save);

		gameActivity = this;

		setContentView(R.layout.main_activity);

		progressBarLayout = findViewById(R.id.progressBar);

		showProgressBar();

		m_moreGamesFrag = findViewById(R.id.moreGamesFrag);

		mView = findViewById(R.id.glSurfaceView);

		// Example: if the previous onCreate wrote 1 here, this start reports a failed start; the
		// flag is then set to 1 again for the current start.
		int nStartFailed = m_SharedPreferences.getInt(m_StartFailed, 0);
		if(nStartFailed > 0)
		{
			FailedStartEvent failedStartEvent = new FailedStartEvent(getGameActivity());
			failedStartEvent.sendEvent();
		}

		SharedPreferences.Editor editor = m_SharedPreferences.edit();
		editor.putInt(GameActivity.m_StartFailed, 1);
		editor.apply();
		m_Observable = new ActivityObservable(this);
		m_GameNativeMsgProcessor = new GameNativeMsgProcessor();
		mPermissions = new Permission(this);


		//*********** Cutout Fullscreen Mode(Landscape) ***********

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
			lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
			getWindow().setAttributes(lp);
		}
		mView.SetGameNativeMsgProcessor(m_GameNativeMsgProcessor);
		mLayout = GameActivity.this.findViewById(R.id.mLayout);
		// The lookup runs on its own single-thread executor; shutdown() lets the queued task
		// finish and then ends the thread.
		GetGAIDTask getGAIDTask = new GetGAIDTask();
		ExecutorService execGetIdfa = Executors.newSingleThreadExecutor();
		getGAIDTask.executeOnExecutor(execGetIdfa);
		execGetIdfa.shutdown();
        AnalyticsWrapper.activityIsReady(GameActivity.this);
        AnalyticsWrapper.requestDeepLink(GameActivity.this);

        // Game creation, the OBB or asset-provider choice and hiding the progress bar wait for
        // this callback, so the progress bar stays visible until it fires.
        abtestsClass.staticFields.initClass(GameActivity.this, () -> {
			createMainGame();
			permissionIsGranted();
			hideProgressBar();
			return null;
		});

		ZendeskManager.getInstance().init();
	}

	public void showProgressBar() {
		progressBarLayout.setVisibility(View.VISIBLE);
	}

	public void hideProgressBar() {
		progressBarLayout.setVisibility(View.GONE);
	}

	public static GameActivity getGameActivity()
	{
		return gameActivity;
	}

	//gets
	public String getGameLocalizedName(){return getString(R.string.app_name);}

	//sets
	public void setIsMoreGamesCacheReady(boolean value)
	{
		boolean isCacherReady = m_SharedPreferences.getBoolean(m_IsMoreGamesCacheReady, false);
		if(value != isCacherReady)
		{
			SharedPreferences.Editor editor = m_SharedPreferences.edit();
			editor.putBoolean(m_IsMoreGamesCacheReady, value);
			editor.apply();
		}
	}

	/**
	 * Get the name with version and package of Launcher application.
	 *
	 * @return Launcher application name with detail.
	 */
	public String getLauncherName() {
		// Resolves the default home activity and reports its package, versionName and versionCode,
		// for example "pkg; versionName: 2.1; versionCode: 21". If the package lookup fails, the
		// result starts with "; " and carries the exception message in place of the package.
		final Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		final ResolveInfo resolveInfo = getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
		final String currentHomePackage = resolveInfo.activityInfo.packageName;
		String result;
		try {
			int versionCode = getPackageManager().getPackageInfo(resolveInfo.activityInfo.packageName, 0).versionCode;
			result = currentHomePackage + "; " + "versionName: " + getPackageManager().getPackageInfo(resolveInfo.activityInfo.packageName, 0).versionName + "; versionCode: " + Integer.toString(versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			result = "; exception was thrown during getPackageInfo from Launcher: " + e.getMessage();
		}
		return result;
	}

	/**
	 * Builds seven SKU IDs from the package name, zeroes each stored value, and then asks billing
	 * to consume each one. Zeroing the ".unlock" entry also resets what loadUnlockState reads. No
	 * unlock message is pushed to the game here.
	 */
	public void deUnlockGame()
	{
		//Initialize SKUs
		String nonConsumableSKUs[] = new String[7];
		
		nonConsumableSKUs[0] = getPackageName() + ".unlock";
		nonConsumableSKUs[1] = getPackageName() + ".unlock_1";
		nonConsumableSKUs[2] = getPackageName() + ".unlock_2";
		nonConsumableSKUs[3] = getPackageName() + ".deluxe";
		nonConsumableSKUs[4] = getPackageName() + ".deluxe_1";
		nonConsumableSKUs[5] = getPackageName() + ".deluxe_2";
		nonConsumableSKUs[6] = getPackageName() + ".dop"; 
		SharedPreferences.Editor editor = m_SharedPreferences.edit();
		
		for(int nSKU = 0; nSKU < nonConsumableSKUs.length; nSKU++)
    	{
			editor.putInt(nonConsumableSKUs[nSKU], 0);
    	}
		editor.apply();
		
		for(int nSKU = 0; nSKU < nonConsumableSKUs.length; nSKU++)
    	{
			m_BillingService.consume(nonConsumableSKUs[nSKU]);
    	}
		
		m_nUnlockState = GameUnlockState.NONE;
	}
	
	/**
	 * Delegates to billing with an empty string as the second argument; the result comes back
	 * through nativeCheckPurchase.
	 */
	public void unlockGame(String sku)
	{
		m_BillingService.purchase(sku, "");
	}

	// 1000: unlock state message, 6000: purchase result message
	public void nativeCheckPurchase(int responseCode, String[] purchasedSKUs)
	{
		// A null array reports message 6000 with state 11 and an empty SKU, and nothing else
		// happens.
		if (purchasedSKUs == null)
		{
			getGameActivity().m_GameNativeMsgProcessor.pushMessage(6000, String.valueOf(11), "");
			return;
		}
        String unlockSkuID = getPackageName() + ".unlock";
        for (int i = 0; i < purchasedSKUs.length; ++i)
        {
            // The counter grows once per SKU in the array, so a response of 0 with two SKUs adds
            // 2.
            if (responseCode == 0) {
				int purchaseCount = m_SharedPreferences.getInt(m_PurchaseCount, 0) + 1;
				SharedPreferences.Editor editor = m_SharedPreferences.edit();
				editor.putInt(m_PurchaseCount, purchaseCount);
				editor.apply();
			}

        	String skuID = purchasedSKUs[i]; 
        	int nAPPurchaseState = GameNativeMsgProcessor.IAPPurchaseState.FromInAppBillingResponceCodeToAPPurchaseState(responseCode);
			try
			{
				if(skuID.equals(unlockSkuID))
	        	{
	        		// Only an upgrade from NONE or PLAY_WITH_ADS applies: the level becomes 2,
	        		// 1000 and then 6000 are pushed, the level is stored, and the purchase is
	        		// acknowledged. When the level is already 2 or higher, nothing is pushed for
	        		// this SKU.
	        		if(m_nUnlockState < GameUnlockState.COLLECTORS_EDITION)
	        		{
	        			m_nUnlockState = GameUnlockState.COLLECTORS_EDITION;
	        			getGameActivity().m_GameNativeMsgProcessor.pushMessage(1000, String.valueOf(m_nUnlockState));
						getGameActivity().m_GameNativeMsgProcessor.pushMessage(6000, String.valueOf(nAPPurchaseState), skuID);
						SharedPreferences.Editor editor = m_SharedPreferences.edit();
						editor.putInt(unlockSkuID, m_nUnlockState);
						editor.apply();

						m_BillingService.acknowledge(skuID);
	                }				
				}
				else
					getGameActivity().m_GameNativeMsgProcessor.pushMessage(6000, String.valueOf(nAPPurchaseState), skuID);
			}
			catch (Exception e)
			{
				// A failure on one SKU reports 6000 with state 11 and an empty SKU, and the loop
				// goes on to the next SKU.
				e.printStackTrace();
				getGameActivity().m_GameNativeMsgProcessor.pushMessage(6000, String.valueOf(11), "");
			}
        }	
	}

	public void loadUnlockState()
	{
		// Example: a stored value of 2 pushes message 1000 with "2"; a stored 0 pushes nothing. In
		// both cases the static level takes the stored value.
		String unlockSkuID = getPackageName() + ".unlock";
		int nUnlockState = m_SharedPreferences.getInt(unlockSkuID, 0);
		
		if(nUnlockState > GameUnlockState.NONE)
		{
			getGameActivity().m_GameNativeMsgProcessor.pushMessage(1000, String.valueOf(nUnlockState));
		}

		m_nUnlockState = nUnlockState;
	}

	/**
	 * Writes only when the value changes; commit() writes synchronously, unlike the apply() calls
	 * elsewhere in this class.
	 */
	public void saveUnlockState(int nUnlockState)
	{
		String unlockSkuID = getPackageName() + ".unlock";
		int currentUnlockState = m_SharedPreferences.getInt(unlockSkuID, 0);
    	if(currentUnlockState != nUnlockState)
    	{
			SharedPreferences.Editor editor = m_SharedPreferences.edit();
			editor.putInt(unlockSkuID, nUnlockState);
			editor.commit();
    	}
    	m_nUnlockState = nUnlockState;
	}

	public boolean isAppRated()
	{
		boolean bIsAppRated = false;
		// This class only reads "never_rate_dialog"; any value above 0 counts as rated.
		if(m_SharedPreferences.getInt("never_rate_dialog", 0) > 0)
			bIsAppRated = true;
		return bIsAppRated;
	}
	
	public void rateDialog()
	{
		if(m_SharedPreferences.getInt("never_rate_dialog", 0) > 0) //если уже рейтил, повторно не предлагаем
			return;
		m_RateDialogFactory.StartRateDialogActivity();
	}

	public void PlayAssetDelivelyUI()
	{
		Intent intent = new Intent(GameActivity.this, PlayAssetDeliveryUI.class);
		startActivity(intent);
	}

	/**
	 * Tries the in-app store URL first and falls back to the web URL when no activity handles it;
	 * a failure of the fallback is not caught.
	 */
	public void rateApp()
	{
		try
		{
			Intent rateIntent = openIntentForUrl(getResources().getString(R.string.rate_game_inapp_url_google));
			startActivity(rateIntent);
		}
		catch (android.content.ActivityNotFoundException anfe)
		{
			Intent rateIntent = openIntentForUrl(getResources().getString(R.string.rate_game_url_google));
			startActivity(rateIntent);
		}
	}

	private Intent openIntentForUrl(String url)
	{
		// Formatting with "%s" yields the url text unchanged. NO_HISTORY keeps the viewer off the
		// back stack, and NEW_DOCUMENT together with MULTIPLE_TASK opens it in a new task on each
		// call.
		Uri uri = Uri.parse(String.format("%s", url));
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
				Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
				Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		return intent;
	}
	/**
	 * When no app can open the URL, the call does nothing.
	 */
	public void showPage(String url)
	{
		try
		{
			startActivity(openIntentForUrl(url));
		}
		catch (android.content.ActivityNotFoundException anfe)
		{
		}
	}

	/**
	 * Returns the URL it opened; IDs 0, 4 and unknown IDs return "", and 4 opens TryAnotherGames
	 * in its place.
	 */
	public String acceptAdsOffer(int adsOfferID)
	{
		String url = "";
		switch (adsOfferID)
		{
			case 0:
				break;
			case 1:
				url = "https://app.adjust.com/TRACKER_TOKEN?campaign=test&creative=trailer";
				showPage(url);
				break;
			case 2:
				url = "";
				showPage(url);
				break;
			case 3:
				url = "https://play.google.com/store/apps/dev?id=DEVELOPER_ID";
				showPage(url);
				break;
			case 4:
				showAnotherGames();
				break;
			default:
				break;
		}
		return url;
	}
	
	public void showMoreGames(String url)
	{
		try
		{
			// Opens the more_games_url_google resource URL and does nothing when no app can handle
			// it.
			Intent moreGamesIntent = openIntentForUrl(getResources().getString(R.string.more_games_url_google));
			startActivity(moreGamesIntent);
		}
		catch (android.content.ActivityNotFoundException anfe)
		{
		}
	}

	/**
	 * Posted to the UI thread so callers on other threads can start the activity.
	 */
	void showAnotherGames()
	{
		runOnUiThread(new Runnable() {
			@Override
			public void run()
			{
				Intent intent = new Intent(GameActivity.this, TryAnotherGames.class);
				startActivity(intent);
			}
		});
	}

	public void showZendesk()
	{
		runOnUiThread(new Runnable() {
			@Override
			public void run()
			{
				Intent intent = new Intent(GameActivity.this, ZendeskActivity.class);
				startActivity(intent);
			}
		});
	}

	/**
	 * Scans the public constants of Build.VERSION_CODES for the one equal to SDK_INT, where the
	 * last match wins. Example: on SDK 30 the result is "[Android. Version: R]", and with no match
	 * it is "[Android. Version: UNKNOWN]".
	 */
	public String getVersionOS()
	{
		String versionName = "UNKNOWN";

		//use reflection to find the field name
		Field[] fields = Build.VERSION_CODES.class.getFields();
		String codeName;
		for(Field field : fields)
		{
			try
			{
				codeName = field.getName();
				int value = field.getInt(Build.VERSION_CODES.class);
				if(value == android.os.Build.VERSION.SDK_INT)
				{
					versionName = codeName;
				}
			}
			catch(IllegalAccessException | IllegalArgumentException e)
			{
				// IllegalArgumentException: a field that is not an int constant (a host's own)
				e.printStackTrace();
			}
		}
		String result = String.format("[Android. Version: %s]", versionName);
		return result;
	}

	public String getGameName()
    {
        return "Case 10";
    }

	public boolean isGoogleStore()
	{
		return true;
	}

	/**
	 * Opens the more_games_app_url_google resource URL; a missing handler is ignored.
	 */
	public void showDominiAppPage(String url)
	{
		try
		{
			Intent moreGamesAppIntent = openIntentForUrl(getResources().getString(R.string.more_games_app_url_google));
			startActivity(moreGamesAppIntent);
		}
		catch (android.content.ActivityNotFoundException anfe)
		{
		}
	}
	
	/**
	 * message/rfc822 restricts the chooser to email apps, and the address goes in as a one-element
	 * array, as EXTRA_EMAIL expects.
	 */
	public void sendMail(String email)
	{
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType ("message/rfc822");
		intent.putExtra (Intent.EXTRA_EMAIL, new String[] {email});
		intent.putExtra (Intent.EXTRA_SUBJECT, "");
		intent.putExtra (Intent.EXTRA_TEXT, "");
		startActivity(Intent.createChooser (intent, "Send mail..."));
	}
    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
    	super.onWindowFocusChanged(hasFocus);
		mView.onFocusChanged(hasFocus);
    }
   public ViewGroup getLayout()
   {
	   return mLayout;
   }
	@Override
	protected void onStart()
	{
		// mObbDownloader exists only after permissionIsGranted chose the GOOGLE provider, hence
		// the null checks here and in onResume and onStop.
		if (mObbDownloader != null)
		{
			mObbDownloader.onStart();
		}
		super.onStart();
		m_Observable.onStart();
	}
    @Override
    protected void onPause()
    {
        // The game view pauses before the observers and analytics are told.
        super.onPause();
        mView.onPause();
        m_Observable.onPause();
		AnalyticsWrapper.onPause(this);
    }
	@Override
	protected void onResume()
	{
		if (mObbDownloader != null)
		{
			mObbDownloader.onResume();
		}
		super.onResume();
        mView.onResume();

        m_Observable.onResume();

		AnalyticsWrapper.onResume(this);
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		m_Observable.onNewIntent(intent);
	}

	@Override
	protected void onStop()
	{
		if (mObbDownloader != null)
		{
			mObbDownloader.onStop();
		}
		super.onStop();
		m_Observable.onStop();
	}
	@Override
	protected void onDestroy()
	{
		super.onDestroy();	
		m_Observable.onDestroy();
		AnalyticsWrapper.shutdown(this);
	}
    @Override
    public void onBackPressed()
    {
	    // Does not call super, so Back never finishes the activity; the game receives message 1001
	    // and decides what to do.
	    openQuitDialog();

		m_Observable.onBackPressed();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The menu key is consumed here and never reaches the game input processor or the default
		// handling; other keys go to the game and then to super.
		if (keyCode == KeyEvent.KEYCODE_MENU)
		{
			return true;
		}

		mView.m_GameInputProcessor.onKeyDown(keyCode, event);
		return super.onKeyDown(keyCode, event);
	}
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_MENU)
		{
			return true;
		}

		mView.m_GameInputProcessor.onKeyUp(keyCode, event);
		return super.onKeyUp(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Observers such as billing receive every activity result, including the
		// PERMISSION_REQUEST_CODE result from the settings screen.
		m_Observable.onActivityResult(requestCode, resultCode, data);
	}

	private void openQuitDialog()
	{

		// пушим сообщение в игровой код, на Exit
		getGameActivity().m_GameNativeMsgProcessor.pushMessage(1001);
	}

	private void openApplicationSettings()
	{
		// Opens this app's system details screen; the result comes back through onActivityResult
		// with request code 1.
		Intent appSettingsIntent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
				Uri.parse("package:" + getPackageName()));
		startActivityForResult(appSettingsIntent, PERMISSION_REQUEST_CODE);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		mPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults);

	}

	/**
	 * Called from the abtests callback. It picks one of three resource paths: the OBB downloader,
	 * which then also receives onStart, onResume and onStop; the asset-delivery service; or an
	 * immediate onObbResourceReady when neither applies.
	 */
	public void permissionIsGranted()
	{
		mView.onViewPermissionReady();
		Log.v(LOG_TAG, "ObbProvider type: " + ObbProvider.getObbProviderTypeString());

		if (ObbProvider.getObbProviderType() == ObbProvider.ObbProviderType.GOOGLE) {
			mObbDownloader = new GooglePlayObbDownloaderClient();
			mObbDownloader.onCreate();
		} else if (ObbProvider.getObbProviderType() == ObbProvider.ObbProviderType.GOOGLE_PLAY_ASSET_DELIVERY) {
			mPlayAssetDeliveryService = new PlayAssetDeliveryService(this);
			mPlayAssetDeliveryService.updateAssetState();
		} else {
			onObbResourceReady();
		}
	}
	
	public void ExiGame()
	{
		// commit() writes synchronously, so the first-run flag is on disk before killProcess; an
		// asynchronous apply() could be lost with the process.
		if(prefs.getBoolean(m_FirstRunID, true))
		{
			// сохраняем сигнал о первом запуске 
			prefs.edit().putBoolean(m_FirstRunID, false).commit(); 
		}
		//Exiting the Games
		try
		{
			android.os.Process.killProcess(android.os.Process.myPid());	
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Makes the game view visible; the more-games fragment appears only if it was not already
	 * dismissed in this process, otherwise the view is told to skip it.
	 */
	public void onObbResourceReady()
	{
		mView.setVisibility(View.VISIBLE);
		if(m_bIsMoregamesShown == false)
			m_moreGamesFrag.setVisibility(View.VISIBLE);
		else
			mView.setMoreGamesShownFlag();
		mView.onObbResourceReady();
	}

	/**
	 * Logs a Base64-encoded SHA digest of each signing certificate of the named package; lookup or
	 * digest failures only print a stack trace.
	 */
	private void printKeyHash()
	{
		try
		{
			PackageInfo info = getPackageManager().getPackageInfo("com.quanevo.mt6",
					PackageManager.GET_SIGNATURES);
			for (Signature signature : info.signatures)
			{
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(signature.toByteArray());
				Log.d(TAG, "KeyHash: " + Base64.encodeToString(md.digest(), Base64.DEFAULT));
			}
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (NoSuchAlgorithmException e)
		{
			e.printStackTrace();
		}
	}

	public void purchaseInGameStoreItem(String skuID, String itemString)
	{
		String productName;
		String productDesc;
		String price;
		String currencySymbol;
		StoreItem storeItem;
		try
		{
			// All four keys are required, and a missing key or malformed JSON returns silently
			// without sending any message to the game.
			JSONObject json = new JSONObject(itemString);
			productName = json.getString("ProductName");
			productDesc = json.getString("ProductDesc");
			price = json.getString("Price");
			currencySymbol = json.getString("CurrencySymbol");
		} catch (Exception e)
		{
			return;
		}

		storeItem = new StoreItem(skuID, productName, productDesc, price, currencySymbol);

		// Billing calls back with a string that is forwarded to onPurchaseInGameStoreItemComplete.
		m_BillingService.purchaseInGameStoreItem(storeItem, itemString, (msg) -> {
			onPurchaseInGameStoreItemComplete(msg);
			return null;
		});
	}

	public void onPurchaseInGameStoreItemComplete(String developerPayload)
	{
		// Reports message 6000 with state 10 and the developer payload in place of a SKU.
		getGameActivity().m_GameNativeMsgProcessor.pushMessage(6000, String.valueOf(10), developerPayload);
	}

	protected static class CommandHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg)
		{
		}
	}

	Handler commandHandler = new CommandHandler();

	/**
	 * Looks up the advertising ID off the UI thread and, when one is usable, reports it to a
	 * server from onPostExecute.
	 */
	public class GetGAIDTask extends AsyncTask<String,Integer,String>
	{
		/**
		 * Returns "ERROR" when ad tracking is limited, the ID when a lookup succeeds, and "false"
		 * when the lookup threw or returned nothing.
		 */
		protected String getForGoogle(){
			AdvertisingIdClient.Info adInfo = null;
			// It is impossible to use advertisingIdClient from the UI Thread, because Play Services recommend to use the call
			// of the advertisingIdClient only from the background stream, we get an advertising identifier in a stream,
			try
			{
				adInfo = AdvertisingIdClient.getAdvertisingIdInfo(getBaseContext());
				if  (adInfo != null) if (adInfo.isLimitAdTrackingEnabled()) 
					{
						return "ERROR";
					}
			} 
			catch (IOException e1)
			{
				e1.printStackTrace();
			}
			catch (GooglePlayServicesNotAvailableException e)
			{
				e.printStackTrace();
			}
			catch (GooglePlayServicesRepairableException e)
			{
				e.printStackTrace();
			}

		if(adInfo!=null)
			return adInfo.getId();
		else return "false";
		}

		protected String getForAmazon(){
			String idfa = null;
			ContentResolver cr = getContentResolver();
			// A missing setting yields the default 2, so the ID is read only when
			// "limit_ad_tracking" is explicitly 0; otherwise null is returned.
			int isTracking_limited = Settings.Secure.getInt(cr,"limit_ad_tracking",2);
			if (isTracking_limited == 0) {
				 idfa = Settings.Secure.getString(cr, "advertising_id");
			}

			return idfa;
		}

		@Override
		protected String doInBackground(String... params)
		{
			// StorePlatform decides which lookup runs on the background thread.
			return StorePlatform.INSTANCE.getGooglePlay()? getForGoogle():getForAmazon();
		}

		@Override
		protected void onPostExecute(String result)
		{
			// Runs on the UI thread; null and "ERROR" stop here and no request is sent.
			if(result == null)
				return;
			if("ERROR".equals(result))
				return;

			String baseURL = "https://games.example/dev/index.php?idfa_counter=";
			String platform =StorePlatform.INSTANCE.getGooglePlay()? "google" : "amazon";
			// Example: an ID "abc" on the Google platform gives the base URL followed by
			// "abc&idfa_platform=google".
			String finishURL = baseURL+result+"&idfa_platform="+ platform;

			RequestToServer requestToServer = new RequestToServer();
			// The request runs on its own single-thread executor, which shuts down once that one
			// task has finished.
			ExecutorService executorRequestToServer = Executors.newSingleThreadExecutor();
			requestToServer.executeOnExecutor(executorRequestToServer, finishURL);
			executorRequestToServer.shutdown();
		}
	}

}
