/*
 * Full-screen activity that loads a remote game catalog URL into a WebView, sends store links to
 * other apps and offers a button back to GameActivity. onCreate configures the WebView, installs
 * the link filter, loads the address from getLink and wires the button. getLink builds that
 * address from a hard-coded app id and the device's country.
 */
package com.quanevo.bfg.placeholder.UI;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.quanevo.bfg.placeholder.GameActivity;
import com.quanevo.cc5.R;
import com.safedk.android.utils.Logger;

import java.util.Locale;

public class TryAnotherGames extends Activity {

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.try_another_games);

        webView = findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        // This color shows until the page draws.
        webView.setBackgroundColor(Color.parseColor("#223362"));

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            webSettings.setMixedContentMode(
                    WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        webSettings.setAllowFileAccess(false);
        webSettings.setAllowContentAccess(true);
        // Cached resources are used even when stale; the network is used only for resources
        // missing from the cache.
        webSettings.setCacheMode( WebSettings.LOAD_CACHE_ELSE_NETWORK);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            // On API 23 and later, the WebView rasters content even while offscreen, which costs
            // memory but lets it appear already drawn.
            webSettings.setOffscreenPreRaster(true);
        }

        webView.setVerticalScrollBarEnabled(false);

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Only market: URLs or URLs containing the store path leave the WebView. true is
                // returned even when no app handles them, so the WebView never opens them; every
                // other URL loads inline.
                if (url != null && (url.startsWith("market://") || url.contains("play.google.com/store"))) {
                    try {
                        safedk_Context_startActivity(view.getContext(),
                                new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (ActivityNotFoundException e) {
                    }
                    return true;
                }
                return false;
            }

            // Logs through the imported Logger, skips a null intent and starts the activity from
            // the context; ActivityNotFoundException reaches the caller's catch.
            public static void safedk_Context_startActivity(Context context, Intent intent) {
                Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
                if (intent == null) {
                    return;
                }
                context.startActivity(intent);
            }});

        webView.loadUrl(getLink());

        ImageView toGameButton = findViewById(R.id.btn_to_game);
        if (toGameButton!= null) {
            toGameButton.setOnClickListener((View v) -> {
                Intent intent = new Intent(this, GameActivity.class);
                // CLEAR_TOP with SINGLE_TOP brings an existing GameActivity in the task forward,
                // finishing activities above it and reusing the instance instead of creating a new
                // one.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                safedk_TryAnotherGames_startActivity(this, intent);
            });
        }
    }


    /**
     * The short title is the third dot-separated part of the id, upper-cased:
     * "com.quanevo.uc10.free2play" gives "UC10". lang holds the default locale's country code,
     * for example "US", and can be empty.
     */
    private String getLink() {
        final String store = "android";
        final String paymentModel = "free2play";
        String sShortTitle = "com.quanevo.uc10.free2play";
        String[] GameIdParts = sShortTitle.split("\\.");
        sShortTitle = GameIdParts[2].toUpperCase();
        String tag_lang = Locale.getDefault().getCountry();

        // Values are appended without URL encoding. All of them are plain letters and digits here,
        // so none need escaping.
        StringBuilder builder =
                new StringBuilder("https://catalog.example/external/serial?")
                        .append("store=").append(store)
                        .append("&payment_type=").append(paymentModel)
                        .append("&short_title=").append(sShortTitle)
                        .append("&lang=").append(tag_lang);
        return builder.toString();
    }

    /**
     * Logs through the imported Logger, skips a null intent and starts the activity from this
     * activity.
     */
    public static void safedk_TryAnotherGames_startActivity(TryAnotherGames activity,
            Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Lcom/quanevo/bfg/placeholder/UI/TryAnotherGames;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }
}
