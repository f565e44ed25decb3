/*
 * Fetches a promotional HTML page from a server, keeps a copy in the app cache and shows it in a
 * WebView until the player taps through to the game. onCreate builds a JSON query from the screen
 * size in dp, the launch count, the installed related packages and the device class. It waits for
 * GetRequest, then chooses between the fresh response and the cached file by comparing their
 * updated_at meta stamps, and stores the chosen text in finalPage. onViewCreated renders finalPage
 * and sends store and social links out to other apps. Shared preferences and static fields on
 * GameActivity hold the stored stamp, the launch count and the shown flag.
 */
package com.quanevo.bfg.placeholder.UI;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.quanevo.bfg.placeholder.GameActivity;
import com.quanevo.bfg.placeholder.utils.WebDownloadTask;
import com.quanevo.cc5.R;
import com.safedk.android.utils.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.threeten.bp.LocalDateTime;
import org.threeten.bp.format.DateTimeFormatter;

public class MoreGamesFragment extends Fragment {
    final String TAG = "MoreGames";
    /**
     * HTML chosen by onCreate and rendered by onViewCreated. It stays null when the request failed
     * and no cache file exists, or when onCreate threw before setting it.
     */
    private String finalPage;

    public MoreGamesFragment() {
        super(R.layout.more_games_fragment);
    }

    String _localWwwDir;
    /**
     * Needs an attached activity. Returns the path of the www folder under the app cache
     * directory, creating the folder when absent.
     */
    String getLocalWwwDir() {
        String localWwwDir = _localWwwDir;
        if (localWwwDir == null) {
            File dir = new File(getActivity().getCacheDir(), "www");
            // mkdirs returns false when the folder already exists; the result is ignored, so an
            // existing folder is fine.
            dir.mkdirs();
            localWwwDir = dir.toString();
        }
        return localWwwDir;
    }

    /**
     * Parses both the stored and the server updated_at stamps. A stamp that does not match this
     * pattern throws inside onCreate and ends in its catch block.
     */
    final DateTimeFormatter dateTimeFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * The first meta element whose name attribute equals name wins. jsoup's attr gives "" for a
     * missing attribute, so a tag without a name never matches a non-empty name. The "" returned
     * when nothing matches is read by onCreate as "no stamp".
     */
    private String getContentByAttrName(Elements elements, String name) {
        String tmpName;
        String content;
        for (Element el : elements) {
            tmpName = el.attr("name");
            content = el.attr("content");
            if (tmpName.equals(name)) {
                return content;
            }
        }
        Log.d(TAG, "content for " + name + " not found!");
        return "";
    }

    /**
     * Null until onCreate fills it. isTablet and isTabletWide read it, so they only work after
     * that point.
     */
    private DisplayMetrics metrics;

    /**
     * Decides finalPage: the fresh server page, the cached file, or null when neither is
     * available. The network call blocks this method until it finishes or its timeouts pass.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            WindowManager w = (WindowManager)getActivity().getSystemService(Context.WINDOW_SERVICE);
            Display d = w.getDefaultDisplay();
            metrics = new DisplayMetrics();
            d.getMetrics(metrics);

            float density = getResources().getDisplayMetrics().density;
            // Pixels are converted to dp by dividing by density and truncating, e.g. 2400 px at
            // density 3.0 gives 800 dp.
            int dpHeight =(int) (metrics.heightPixels / density);
            int dpWidth =(int) (metrics.widthPixels / density);

            // Stamp of the last page written to the cache file; "" when none has been stored.
            final String _updated_atStored = GameActivity.m_SharedPreferences.getString(GameActivity.m_MoreGamesUpdated_at, "");
            final String localPagePath = getLocalWwwDir() + "/moregames.html";
            final int nStartCount  = GameActivity.m_SharedPreferences.getInt(GameActivity.m_StartCountID, 0);

            // The double-brace initializer runs while the map is built, so getInstalledGames and
            // isTablet run here, after metrics has been set.
            Map<String, String> params = new HashMap<String, String>() {{
                // The stored stamp is sent only while the cache file still exists. After the cache
                // is deleted, the request carries an empty stamp.
                put ("updated_at", (!_updated_atStored.isEmpty() && new File(localPagePath).exists()) ? _updated_atStored : "");
                put ("app_id", "com.quanevo.uc10.free2play");
                put ("screen_width", String.valueOf(dpWidth));
                put ("screen_height", String.valueOf(dpHeight));
                put ("payment_model", "free2play");
                put ("platform", "android");
                // The list is sent in ArrayList's toString form, e.g. "[a.b, c.d]", or "[]" when
                // empty.
                put ("installed_games", String.valueOf(getInstalledGames()));
                put ("launch_count", String.valueOf(nStartCount));
                // "mobile" only when neither ratio test holds, for instance at exactly 1.34 or at
                // 1.74 and above.
                put ("device", (!isTablet() && !isTabletWide()) ? "mobile" : "tablet");
            }};

            JSONObject jsonObject = new JSONObject(params);
            String jsonString = jsonObject.toString();

            // The whole parameter map travels as one JSON string in the json query parameter,
            // URL-encoded.
            String urlString = getResources().getString(R.string.moregames_url);
            urlString += "?json=";
            urlString += URLEncoder.encode(jsonString, "UTF-8");

            // get() waits for the background request. result is null after any network or read
            // error, a timeout included.
            ExecutorService requestExecutor = Executors.newSingleThreadExecutor();
            AsyncTask<String, Void, String> request = new GetRequest().executeOnExecutor(requestExecutor, urlString);
            // shutdown still lets the already submitted task run and stops the thread afterwards;
            // no further tasks are accepted.
            requestExecutor.shutdown();
            String result = request.get();
            boolean isValid = false;
            boolean updateNeeded = true;
            if (result != null) {
                final Document _doc = Jsoup.parse(result);
                final Elements _metaTags = _doc.getElementsByTag("meta");

                // Stamp from the response's updated_at meta tag, or "" when the response has none.
                String currentUpdated_at = getContentByAttrName(_metaTags, "updated_at");
                boolean _needUpdated_at_check = !currentUpdated_at.isEmpty() && !_updated_atStored.isEmpty();
                // When both stamps are present, an update is needed only if the stored one is
                // strictly earlier; equal stamps give false. If either stamp is empty, an update
                // is always assumed.
                updateNeeded = _needUpdated_at_check ? LocalDateTime.parse(_updated_atStored, dateTimeFormat).isBefore(LocalDateTime.parse(currentUpdated_at, dateTimeFormat)) : true;

                // Keep the cached page when the server answered "false" or has no newer version
                isValid = !result.equals("false") ? !updateNeeded : true;
                // A newer stamp makes isValid false, so the response is written to the file, its
                // stamp is stored and it is shown. An equal stamp with the file present shows the
                // file instead. A missing file forces the write path whatever the response holds,
                // the text "false" included.
                if (!isValid || !new File(localPagePath).exists()) {
                    PrintWriter writer = new PrintWriter(localPagePath, "UTF-8");
                    writer.write(result);
                    writer.close();

                    SharedPreferences.Editor editor = GameActivity.m_SharedPreferences.edit();
                    // The response's own stamp is stored, possibly "". An empty stored stamp
                    // forces the update path on the next launch.
                    editor.putString(GameActivity.m_MoreGamesUpdated_at, currentUpdated_at);
                    editor.apply();
                    finalPage = result;
                } else if (isValid) {
                    FileInputStream fileInputStream = new FileInputStream(localPagePath);
                    finalPage = IOUtils.toString(fileInputStream, "UTF-8");
                    fileInputStream.close();
                }
            }
            // Fallback after a failed request: the cached page is shown. Without it, finalPage
            // would stay null.
            if (result == null && new File(localPagePath).exists()) {
                FileInputStream fileInputStream = new FileInputStream(localPagePath);
                finalPage = IOUtils.toString(fileInputStream, "UTF-8");
                fileInputStream.close();
            }

            // The shown flag is set on the first launch (count 0) or when no page could be found.
            if (nStartCount < 1 || finalPage == null) {
                GameActivity.m_bIsMoregamesShown = true;
            }
        } catch (Exception e) {
            Log.e("App","Exception: " + Log.getStackTraceString(e));
            GameActivity.m_bIsMoregamesShown=true;
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        WebView web = view.findViewById(R.id.web_more);
        // The view stays hidden until onPageFinished shows it, so only the background color is
        // visible while the page loads.
        web.setVisibility(View.INVISIBLE);
        web.setBackgroundColor(Color.parseColor("#100F4D"));
        if (web != null) {
            WebSettings webSettings = web.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setDomStorageEnabled(true);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                // Compatibility mode lets an https page load some http subresources.
                webSettings.setMixedContentMode(
                        WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            }
            // Local file URLs are blocked while content provider URLs stay allowed.
            webSettings.setAllowFileAccess(false);
            webSettings.setAllowContentAccess(true);
            // Cached resources are used even when expired; the network is used only for resources
            // missing from the cache.
            webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
            web.setVerticalScrollBarEnabled(false);
            web.setWebViewClient(new WebViewClient() {
                                     @Override
                                     public void onPageFinished(WebView view, String url) {
                                         super.onPageFinished(view, url);
                                         view.setVisibility(View.VISIBLE);
                                     }

                                     @Override
                                     public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                         // Each entry is matched as a substring anywhere in the
                                         // URL, so a match inside a query string also counts.
                                         String[] stopUrls = new String[]{"market://", "play.google.com/store", "instagram.com", "facebook.com"};

                                         if (url != null) {
                                             for (int i = 0; i < stopUrls.length; i++) {
                                                 if (url.contains(stopUrls[i])) {
                                                     Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                                     try {
                                                         safedk_Context_startActivity(view.getContext(), intent);
                                                     } catch (ActivityNotFoundException e) {
                                                     }
                                                     // Returns true even when no app can handle the
                                                     // intent. The WebView never navigates to these
                                                     // links, and a failed launch is silently dropped.
                                                     return true;
                                                 }
                                             }
                                         }
                                         // Every other URL loads inside the WebView.
                                         return false;
                                     }

                                     // Logs through the imported Logger, skips a null intent and
                                     // starts the activity from the given context.
                                     // ActivityNotFoundException reaches the caller's catch.
                                     public static void safedk_Context_startActivity(Context context, Intent intent) {
                                         Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
                                         if (intent == null) {
                                             return;
                                         }
                                         context.startActivity(intent);
                                     }
                                 }
            );
            // Renders the string chosen in onCreate; nothing here fetches the page again.
            web.loadDataWithBaseURL(null, finalPage, "text/html", "utf-8", null);
        }

        ImageView btnToGame = view.findViewById(R.id.to_game);
        if (btnToGame!= null) {
            btnToGame.setOnClickListener((View v) -> proceedToGame());
        }
        
        Button btn = view.findViewById(R.id.debugClearCache);
        if (btn != null) {
            // Hidden, so its listener runs only if the button is made visible elsewhere. A click
            // clears the readiness flag, deletes the whole cache directory, including the www
            // page, and ends the process.
            btn.setVisibility(View.GONE);
            btn.setOnClickListener((View v) -> {
                GameActivity.getGameActivity().setIsMoreGamesCacheReady(false);
                deleteCache(GameActivity.getGameActivity());
                System.exit(0);
            });
        }
    }

    /**
     * Connect and read timeout of the page request, which onCreate waits for on the main thread.
     */
    static final int REQUEST_TIMEOUT_MS = 3000;

    /**
     * Fetches the single URL passed to execute and returns the body as text, or null after any
     * exception. The exception field keeps the failure.
     */
    class GetRequest extends AsyncTask<String, Void, String> {
        private Exception exception;

        @Override
        protected String doInBackground(String... urls) {
            try {
                StringBuilder res = new StringBuilder();
                URL url = new URL(urls[0]);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.setConnectTimeout(REQUEST_TIMEOUT_MS);
                urlConnection.setReadTimeout(REQUEST_TIMEOUT_MS);
                // getInputStream throws for HTTP error statuses of 400 and above, so those also
                // yield null. The reader decodes with the platform default charset.
                try (BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()))) {
                    // readLine drops line breaks, so the lines are joined with '\n'.
                    String separator = "";
                    // The update clause sets the separator only after the first line, so "a\nb\n"
                    // becomes "a\nb" and a trailing line break is dropped.
                    for (String line; (line = br.readLine()) != null; separator = "\n") {
                        res.append(separator).append(line);
                    }
                }
                return res.toString();
            } catch (Exception e) {
                this.exception = e;
                return null;
            }
        }
    }

    private void proceedToGame() {
        GameActivity.getGameActivity().runGameAfterMoreGamesIsShown();
    }

    private void cacheAllAndProceedToGame(final String url, final String filename) {
        performCachingLoad(url, filename);
        proceedToGame();
    }

    /**
     * Builds a WebDownloadTask for filename and executes it with url. The method is static and
     * keeps no reference to the fragment.
     */
    private static void performCachingLoad(final String url, final String filename) {
        WebDownloadTask task = new WebDownloadTask(filename);
        task.execute(url);
    }

    private static String getFinalLink(String srcUrl) {
        String targetUrl;
        final String DEFAULT_LINK = "https://promo.example/promo-android-free/index.html";
        if (srcUrl != null && !srcUrl.isEmpty()) {
            targetUrl = srcUrl;
            if (!srcUrl.endsWith("index.html")) {
                URI uri;
                try {
                    uri = new URI(srcUrl + "/index.html");
                    targetUrl = uri.normalize().toString();
                } catch (URISyntaxException e) {
                    return DEFAULT_LINK;
                }
            }
            targetUrl = targetUrl.replaceFirst("^http:", "https:");
            targetUrl = targetUrl.replaceFirst("//www\\.", "//");

            return targetUrl;
        }
        return DEFAULT_LINK;
    }


    private boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url.startsWith("http")) {
            if (url.startsWith("https://play.google.com")) {
                view.stopLoading();
                startBrowser(url);
                return true;
            }
            return false;
        }

        if (url.startsWith("tel:")
                || url.startsWith("sms:")
                || url.startsWith("smsto:")
                || url.startsWith("mailto:")
                || url.startsWith("mms:")
                || url.startsWith("mmsto:")) {
            // Messaging links open through ACTION_VIEW and then fall through to the final return
            // true.
            safedk_MoreGamesFragment_startActivity(this, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } else if (url.startsWith("intent:")) {
            view.stopLoading();
            try {
                Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                // Adding the browsable category and clearing component and selector makes the
                // intent resolve only through browsable intent filters, not a component named
                // inside the URL.
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);
                // Launches only when some activity resolves the intent; otherwise it opens the
                // browser_fallback_url extra carried in the intent URI.
                if (getActivity().getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                    safedk_MoreGamesFragment_startActivity(this, intent);
                } else {
                    String fallbackUrl = intent.getStringExtra("browser_fallback_url");
                    startBrowser(fallbackUrl);
                }
            } catch (URISyntaxException e) {
            }
            return true;
        } else {
            return false;
        }
        return true;
    }

    private void startBrowser(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setComponent(null);
        intent.setSelector(null);
        safedk_MoreGamesFragment_startActivity(this, intent);
    }

    /**
     * Removes the whole cache directory, including the www folder. Errors are printed rather than
     * thrown.
     */
    public static void deleteCache(Context context) {
        try {
            File dir = context.getCacheDir();
            deleteDir(dir);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Depth-first: children are deleted before their folder because File.delete fails on a
     * non-empty directory. The first failure stops the walk and returns false, leaving the rest in
     * place. A path that is neither a file nor a directory gives false.
     */
    public static boolean deleteDir(File dir) {
        if (dir == null) return false;
        if (dir!= null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
            return dir.delete();
        } else if(dir!= null && dir.isFile()) {
            return dir.delete();
        } else {
            return false;
        }
    }

    /**
     * Any package whose name contains "com.quanevo" counts, wherever that text appears.
     */
    public List<String> getInstalledGames() {
        List<ApplicationInfo> packages;
        PackageManager pm;
        pm = getActivity().getPackageManager();
        packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
        // Empty when no package name matches. onCreate sends the list as text in the
        // installed_games field.
        List<String> installedGames = new ArrayList<>();
        for (ApplicationInfo packageInfo : packages) {
            if (packageInfo.packageName.contains("com.quanevo")) {
                installedGames.add(packageInfo.packageName);
            }
        }
        return installedGames;
    }

    /**
     * Width over height below 1.34 counts as tablet: 2048x1536 gives 1.33 → true, and 1920x1080
     * gives 1.78 → false. A portrait reading (ratio below 1) also counts as tablet.
     */
    public boolean isTablet() {
        float screenRatio = (float)metrics.widthPixels / (float)metrics.heightPixels;
        return screenRatio < 1.34f;
    }

    /**
     * Strict bounds on both sides: 2560x1600 gives 1.6 → true, while exactly 1.34 is neither
     * tablet nor wide tablet.
     */
    public boolean isTabletWide() {
        float screenRatio = (float)metrics.widthPixels / (float)metrics.heightPixels;
        return screenRatio > 1.34f && screenRatio < 1.74f;
    }

    /**
     * Logs through the imported Logger, skips a null intent and starts the activity from the
     * fragment; launch failures propagate to the caller.
     */
    public static void safedk_MoreGamesFragment_startActivity(MoreGamesFragment fragment,
            Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Lcom/quanevo/bfg/placeholder/UI/MoreGamesFragment;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        fragment.startActivity(intent);
    }
}
