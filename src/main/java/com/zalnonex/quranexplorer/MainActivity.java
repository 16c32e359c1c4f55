/*
 * Hosts a web app in a full-screen WebView, loading the live site when the device reports internet
 * access and loading bundled assets from a virtual asset host otherwise. A WebViewClientCompat
 * routes every request. Asset-host requests are answered from the APK's assets, with a fallback to
 * index.html and then to the live site. Audio requests are answered from surah MP3s saved on the
 * device, with byte-range support. Main-frame failures on the live host reload the same path from
 * the asset host. A JavaScript bridge named QuranNative lets the page check for, download and
 * address saved surah audio; downloads land in the folders that the audio lookup searches. The
 * webView field is shared by the lifecycle callbacks, the clients and the bridge, and it is null
 * after onDestroy.
 */
package com.zalnonex.quranexplorer;

import android.app.DownloadManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.webkit.WebViewClientCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MainActivity extends AppCompatActivity {

    private static final String TAG = "QuranExplorer";
    /**
     * Host that shouldInterceptRequest answers from assets first, so pages under APP_URL load
     * without the network whenever the asset exists.
     */
    private static final String APP_HOST = "appassets.androidplatform.net";
    private static final String APP_URL = "https://" + APP_HOST + "/";
    /**
     * Also the base for handleAppAsset's online fallback, which appends the asset path, e.g.
     * "css/app.css" becomes LIVE_ONLINE_URL + "css/app.css".
     */
    private static final String LIVE_ONLINE_URL = "https://webapp.example/";

    // Bundled local assets, loaded when the device is offline.
    private static final String LOCAL_OFFLINE_URL = APP_URL;

    /**
     * Created in onCreate and set to null in onDestroy; every method and callback checks it for
     * null before use.
     */
    private WebView webView;
    /**
     * Set first in onCreate, before the clients are installed, because handleAppAsset uses it
     * without a null check.
     */
    private AssetManager assetManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Everything in onCreate runs inside one catch of Throwable, so a setup failure is logged
        // and the activity stays open with whatever was set up so far instead of crashing.
        try {
            assetManager = getAssets();

            // ── Dark system bar colors ──────────────────────────────────────
            Window window = getWindow();
            // The same dark color is used for both system bars and for the WebView background
            // below, so no light frame shows before the page paints.
            window.setStatusBarColor(Color.parseColor("#020817"));
            window.setNavigationBarColor(Color.parseColor("#020817"));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // On API 30 and above this keeps content laid out inside the system bars rather
                // than behind them.
                window.setDecorFitsSystemWindows(true);
            }

            // ── Enable WebView Debugging ─────────────────────────────────────
            WebView.setWebContentsDebuggingEnabled(true);

            webView = new WebView(this);
            webView.setBackgroundColor(Color.parseColor("#020817"));
            // The WebView is the activity's only view.
            setContentView(webView);

            // ── Web Cache Sync ───────────────────────────────────────────────
            // Clears the WebView cache only when the app version code changes.
            try {
                SharedPreferences sp = getSharedPreferences("app_version_tracker", MODE_PRIVATE);
                int currentVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
                // The default of -1 never equals a real version code, so the first launch always
                // clears the cache once. For example, stored 12 and installed 13 clears the cache
                // and stores 13, and the next launch sees 13 == 13 and skips.
                int lastVersion = sp.getInt("last_seen_version", -1);
                if (lastVersion != currentVersion) {
                    // New version detected: purge stale cached assets.
                    webView.clearCache(true);
                    // The version is stored only after the clear, so if the clear throws, the next
                    // launch tries it again.
                    sp.edit().putInt("last_seen_version", currentVersion).apply();
                    Log.i(TAG, "New app version detected (" + currentVersion + "). WebView cache cleared successfully.");
                }
            } catch (Throwable ignored) {
            }

            // Settings, clients and back handling are all installed before loadUrl, so the very
            // first request already goes through shouldInterceptRequest. A failed version check
            // above is swallowed, and startup continues here.
            configureWebSettings();
            configureWebViewClients();
            configureBackNavigation();

            // The check is made only at startup. If a network exists but the live host is
            // unreachable, onReceivedError performs the switch to local assets.
            if (isNetworkAvailable()) {
                // Load the live online version when a network is available
                Log.i(TAG, "Device is online. Loading live evergreen web app: " + LIVE_ONLINE_URL);
                webView.loadUrl(LIVE_ONLINE_URL);
            } else {
                // Fall back to bundled local assets when offline
                Log.i(TAG, "Device is offline. Loading bundled local assets: " + LOCAL_OFFLINE_URL);
                // APP_URL has the path "/", which handleAppAsset maps to index.html.
                webView.loadUrl(LOCAL_OFFLINE_URL);
            }
        } catch (Throwable ex) {
            Log.e(TAG, "Fatal error initializing MainActivity", ex);
        }
    }

    /**
     * Returns true only when there is an active network and it advertises the INTERNET capability.
     * It does not test whether the live host answers.
     */
    private boolean isNetworkAvailable() {
        try {
            android.net.ConnectivityManager cm = (android.net.ConnectivityManager) getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
            if (cm == null) return false;
            android.net.Network net = cm.getActiveNetwork();
            if (net == null) return false;
            android.net.NetworkCapabilities caps = cm.getNetworkCapabilities(net);
            return caps != null && caps.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET);
        } catch (Throwable t) {
            return false;
        }
    }

    // ────────────────────────────────────────────────────────────────────
    // WebView Settings Configuration
    // ────────────────────────────────────────────────────────────────────

    private void configureWebSettings() {
        // Guards against being called when the WebView was never created.
        if (webView == null) return;
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        // The WebView may open file: and content: URLs, but pages loaded from file: URLs may not
        // read other file: URLs or other origins. The app's own pages come over the https asset
        // host instead.
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);

        // Audio / media plays without tap gesture required
        settings.setMediaPlaybackRequiresUserGesture(false);

        // Cache and mixed content mode
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // Lets an https page load some http subresources, such as media, instead of blocking them.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        // Allow new windows opened by JS
        settings.setJavaScriptCanOpenWindowsAutomatically(true);

        // Hardware-accelerated layer
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        // ── JavascriptInterface Native Bridge ──────────────────────────
        webView.addJavascriptInterface(new QuranNativeBridge(), "QuranNative");

        // ── Download Listener for Audio MP3s ───────────────────────────
        webView.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> {
            // The WebView calls this listener when a navigation turns out to be a download. The
            // file is queued with DownloadManager into the public Downloads/quran folder, and a
            // toast confirms the enqueue.
            try {
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                // A missing MIME type defaults to audio/mpeg, since MP3s are the expected
                // downloads.
                request.setMimeType(mimetype != null ? mimetype : "audio/mpeg");

                // Forward WebView cookies to the download request
                String cookies = CookieManager.getInstance().getCookie(url);
                // The WebView's cookies and user agent are copied onto the request, so the server
                // sees the same session that the page has.
                if (cookies != null) {
                    request.addRequestHeader("cookie", cookies);
                }
                if (userAgent != null) {
                    request.addRequestHeader("User-Agent", userAgent);
                }

                request.setDescription("Quran Explorer Offline MP3");
                // guessFileName picks the name from Content-Disposition, the URL and the MIME
                // type. A URL ending in /001.mp3 saves as Download/quran/001.mp3, which is one of
                // the paths that getAudioCandidateFiles searches for surah "001".
                String fileName = URLUtil.guessFileName(url, contentDisposition, mimetype);
                request.setTitle(fileName);

                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

                // Ensure the destination folder exists in Download/quran
                File quranFolder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "quran");
                // The directory is created up front so the destination given to DownloadManager
                // has a parent folder.
                if (!quranFolder.exists()) {
                    quranFolder.mkdirs();
                }

                // Save in default Downloads/quran directory
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "quran/" + fileName);

                DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                // Without a DownloadManager, nothing is queued and no toast is shown.
                if (dm != null) {
                    dm.enqueue(request);
                    Toast.makeText(getApplicationContext(), "MP3 \u09a1\u09be\u0989\u09a8\u09b2\u09cb\u09a1 \u09b6\u09c1\u09b0\u09c1 \u09b9\u09df\u09c7\u099b\u09c7 (Download/quran \u09ab\u09cb\u09b2\u09cd\u09a1\u09be\u09b0\u09c7 \u09b8\u0982\u09b0\u0995\u09cd\u09b7\u09bf\u09a4 \u09b9\u09ac\u09c7)", Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                // Failures such as a malformed URI or unavailable external storage are only
                // logged; the page gets no signal.
                Log.e(TAG, "DownloadListener error", e);
            }
        });
    }

    // ────────────────────────────────────────────────────────────────────
    // WebView Client - Intercepts assets & allows normal HTTP/HTTPS
    // ────────────────────────────────────────────────────────────────────

    private void configureWebViewClients() {
        if (webView == null) return;
        // Sends page console output to logcat under a separate tag, with source and line.
        // Returning true marks each message as handled.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(android.webkit.ConsoleMessage consoleMessage) {
                if (consoleMessage != null) {
                    Log.d("QuranExplorerJS", consoleMessage.message() + " [" + consoleMessage.sourceId() + ":" + consoleMessage.lineNumber() + "]");
                }
                return true;
            }
        });
        webView.setWebViewClient(new WebViewClientCompat() {

            @Override
            public void onReceivedError(WebView view, android.webkit.WebResourceRequest request, androidx.webkit.WebResourceErrorCompat error) {
                // Only main-frame failures trigger this, so a failing image or script does not
                // replace the page. The same path is rebuilt on the asset host, e.g. "/surah/2"
                // becomes APP_URL + "surah/2", which handleAppAsset serves as index.html because
                // it has no extension. The load is posted so it runs after this callback returns.
                if (request != null && request.isForMainFrame()) {
                    Uri failedUrl = request.getUrl();
                    String host = failedUrl != null ? failedUrl.getHost() : null;
                    if (host != null && (host.contains("webapp.example") || host.contains("localhost"))) {
                        Log.w(TAG, "Live host network failure: " + failedUrl + ". Seamlessly falling back to local offline assets.");
                        String path = failedUrl.getPath() != null ? failedUrl.getPath() : "";
                        String offlineFallback = APP_URL + (path.startsWith("/") ? path.substring(1) : path);
                        view.post(() -> view.loadUrl(offlineFallback));
                    }
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Older callback form, which has no request object. It always reloads the asset
                // root rather than the failing path.
                if (failingUrl != null && (failingUrl.contains("webapp.example") || failingUrl.contains("localhost"))) {
                    Log.w(TAG, "Legacy network failure (" + errorCode + ": " + description + "). Falling back to local offline assets.");
                    view.post(() -> view.loadUrl(APP_URL));
                }
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, android.webkit.WebResourceRequest request) {
                // Returning null lets the WebView fetch the resource itself.
                if (request == null || request.getUrl() == null) return null;
                try {
                    Uri url = request.getUrl();
                    String host = url.getHost();

                    // Asset-host requests try handleAppAsset first. If it returns null because the
                    // file was found neither in the assets nor on the live site, the request falls
                    // through to the audio handler. That is how URLs from getSurahAudioUrl reach
                    // saved local files.
                    if (APP_HOST.equalsIgnoreCase(host)) {
                        WebResourceResponse assetResponse = handleAppAsset(url);
                        if (assetResponse != null) return assetResponse;
                    }

                    // ── Intercept & serve local MP3 Surah audio dynamically! ─────────────
                    WebResourceResponse localMp3 = handleLocalQuranAudio(url, request.getRequestHeaders());
                    if (localMp3 != null) {
                        return localMp3;
                    }

                    // The default from the superclass leaves the load to the WebView.
                    return super.shouldInterceptRequest(view, request);
                } catch (Throwable t) {
                    // Any error during interception hands the request back to the network instead
                    // of failing the page.
                    Log.e(TAG, "Error intercepting request: " + request.getUrl(), t);
                    return null;
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, android.webkit.WebResourceRequest request) {
                // Returning false keeps the navigation inside the WebView.
                if (request == null || request.getUrl() == null) return false;
                Uri url = request.getUrl();
                String host = url.getHost();
                // Lowercased so that suffix tests ignore case, e.g. ".../App.APK?v=2" matches
                // ".apk?".
                String urlStr = url.toString().toLowerCase();

                // ── Hand .apk URLs to the system to trigger package installation ──
                if (urlStr.endsWith(".apk") || urlStr.contains(".apk?")) {
                    // The .apk test runs before the host test, so package links open in the system
                    // even on the live host. If no app handles the intent, the navigation falls
                    // through to the host checks.
                    try {
                        Intent installIntent = new Intent(Intent.ACTION_VIEW, url);
                        startActivity(installIntent);
                        return true;
                    } catch (Exception ignored) {
                    }
                }

                // Navigation to the local asset host or the live site stays inside the WebView
                if (host != null && !APP_HOST.equalsIgnoreCase(host) && !"localhost".equalsIgnoreCase(host) && !"webapp.example".equalsIgnoreCase(host) && !"www.webapp.example".equalsIgnoreCase(host)) {
                    // Audio file links (e.g. https://server.mp3quran.net/ghmd/001.mp3) are not loaded in the WebView.
                    if (urlStr.endsWith(".mp3") || urlStr.contains(".mp3?") || urlStr.contains("mp3quran.net") || urlStr.contains("everyayah.com") || urlStr.contains("/data/quran/audio/")) {
                        // Audio links on foreign hosts are cancelled outright, without opening
                        // another app, so the current page stays loaded.
                        Log.i(TAG, "Suppressed top-level navigation to audio URL: " + urlStr);
                        return true;
                    }

                    // Open other external URLs in another app
                    try {
                        // Links to other hosts open in whatever app handles ACTION_VIEW. If none
                        // exists, the exception is swallowed and the final return false loads the
                        // link in the WebView. URLs with no host, such as opaque schemes, skip
                        // this block and also stay in the WebView.
                        Intent intent = new Intent(Intent.ACTION_VIEW, url);
                        startActivity(intent);
                        return true;
                    } catch (Exception ignored) {
                    }
                }
                // Otherwise let WebView handle it
                return false;
            }
        });
    }

    // ── Asset Serving Logic ──────────────────────────────────────────────

    private WebResourceResponse handleAppAsset(Uri uri) {
        // Normalizes to a path relative to the asset root. Null, empty, "/" and "/index.html" all
        // become "index.html", and "/js/app.js" becomes "js/app.js".
        String path = uri.getPath();
        if (path == null || path.isEmpty() || path.equals("/") || path.equals("/index.html")) {
            path = "index.html";
        }
        if (path.startsWith("/")) path = path.substring(1);

        InputStream inputStream = null;
        String fileName = path;

        try {
            // AssetManager.open throws IOException when the asset does not exist.
            inputStream = assetManager.open(fileName);
        } catch (IOException e) {
            // Paths without an extension are SPA routes served by index.html
            if (!fileName.contains(".")) {
                // For a missing extensionless path such as "surah/2", fileName becomes index.html
                // while path keeps "surah/2" for logging and the online fetch. A missing
                // "img/x.png" skips this and goes to the online fallback.
                try {
                    inputStream = assetManager.open("index.html");
                    fileName = "index.html";
                } catch (IOException e1) {
                    Log.e(TAG, "Failed to open index.html SPA fallback", e1);
                }
            }
        }

        if (inputStream == null) {
            // Try to serve from the live web server if offline asset fails
            try {
                // Fetches the same relative path from the live site. This runs on the WebView's
                // request thread and can block for up to 5 s to connect plus 10 s per read. A
                // non-2xx answer disconnects and yields null.
                URL onlineUrl = new URL(LIVE_ONLINE_URL + path);
                HttpURLConnection conn = (HttpURLConnection) onlineUrl.openConnection();
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(10000);
                conn.setRequestProperty("User-Agent", "QuranExplorerApp/3.0.6");
                int respCode = conn.getResponseCode();
                if (respCode >= 200 && respCode < 300) {
                    // The connection is left open, because the WebView reads the body from this
                    // stream.
                    inputStream = conn.getInputStream();
                    Log.i(TAG, "Serving asset via online network fallback: " + path);
                } else {
                    conn.disconnect();
                }
            } catch (Throwable t) {
                Log.w(TAG, "Online fallback unavailable for: " + path);
            }
        }

        if (inputStream == null) {
            Log.w(TAG, "Asset not found: " + path);
            return null;
        }

        // The MIME type comes from fileName, not from the server's headers. A route served as
        // index.html therefore gets text/html, and an online-fetched asset gets the type of its
        // extension.
        String mime = getMimeType(fileName);
        Map<String, String> headers = new HashMap<>();
        // These headers let pages from other origins, such as the live site, fetch assets from
        // this host.
        headers.put("Access-Control-Allow-Origin", "*");
        headers.put("Access-Control-Allow-Methods", "GET, HEAD, OPTIONS");

        // Image, font and audio types get no charset, e.g. "font/woff2" gives null. Everything
        // else, including application/octet-stream, gets UTF-8, e.g. "application/json".
        String charset = isBinaryType(mime) ? null : "UTF-8";

        // The status is always 200, whether the body came from the assets or from the live site.
        return new WebResourceResponse(mime, charset, 200, "OK", headers, inputStream);
    }

    /**
     * Builds an ordered list of possible paths without checking whether the files exist. The order
     * is the search priority, because handleLocalQuranAudio and isSurahAudioSaved stop at the
     * first usable file. For "007", sUnpadded is "7", so names like 007.mp3, 7.mp3, Surah_007.mp3
     * and audio/007.mp3 are tried. An unparseable input makes sUnpadded "0".
     */
    private List<File> getAudioCandidateFiles(String surahNum) {
        List<File> candidates = new ArrayList<>();
        int sInt = 0;
        try {
            sInt = Integer.parseInt(surahNum);
        } catch (Exception ignored) {
        }
        String sUnpadded = String.valueOf(sInt);

        // 1. Internal Storage App Files
        try {
            // Internal storage is checked first; its quran/NNN.mp3 entry is exactly where
            // downloadSurahAudio stores its file.
            File intDir = getFilesDir();
            if (intDir != null) {
                candidates.add(new File(intDir, "quran/" + surahNum + ".mp3"));
                candidates.add(new File(intDir, "quran/" + sUnpadded + ".mp3"));
                candidates.add(new File(intDir, "quran/audio/" + surahNum + ".mp3"));
                candidates.add(new File(intDir, "quran/Surah_" + surahNum + ".mp3"));
            }
        } catch (Throwable ignored) {
        }

        // 2. External App-Specific Storage (getExternalFilesDir)
        try {
            // getExternalFilesDir can return null when external storage is unavailable, so each
            // directory is checked before use. downloadSurahAudio copies to extQuran/NNN.mp3.
            File extQuran = getExternalFilesDir("quran");
            if (extQuran != null) {
                candidates.add(new File(extQuran, surahNum + ".mp3"));
                candidates.add(new File(extQuran, sUnpadded + ".mp3"));
                candidates.add(new File(extQuran, "Surah_" + surahNum + ".mp3"));
            }
            File extRoot = getExternalFilesDir(null);
            if (extRoot != null) {
                candidates.add(new File(extRoot, "quran/" + surahNum + ".mp3"));
                candidates.add(new File(extRoot, "quran/" + sUnpadded + ".mp3"));
                candidates.add(new File(extRoot, "quran/audio/" + surahNum + ".mp3"));
                candidates.add(new File(extRoot, "Surah_" + surahNum + ".mp3"));
            }
        } catch (Throwable ignored) {
        }

        // 3. Public User-Accessible Downloads Folder
        try {
            // The public Downloads folder is only used if it exists. It covers both the
            // DownloadManager listener's quran/<name> files and the Surah_NNN.mp3 copies made by
            // downloadSurahAudio.
            File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            if (downloadDir != null && downloadDir.exists()) {
                candidates.add(new File(downloadDir, "quran/" + surahNum + ".mp3"));
                candidates.add(new File(downloadDir, "quran/" + sUnpadded + ".mp3"));
                candidates.add(new File(downloadDir, "quran/Surah_" + surahNum + ".mp3"));
                candidates.add(new File(downloadDir, "quran/audio/" + surahNum + ".mp3"));
                candidates.add(new File(downloadDir, "Surah_" + surahNum + ".mp3"));
                candidates.add(new File(downloadDir, surahNum + ".mp3"));
            }
        } catch (Throwable ignored) {
        }

        // 4. Generic /sdcard/ paths
        try {
            // A fixed path, added only when the folder exists.
            File sdcardQuran = new File("/sdcard/quran");
            if (sdcardQuran.exists()) {
                candidates.add(new File(sdcardQuran, surahNum + ".mp3"));
                candidates.add(new File(sdcardQuran, sUnpadded + ".mp3"));
                candidates.add(new File(sdcardQuran, "Surah_" + surahNum + ".mp3"));
                candidates.add(new File(sdcardQuran, "audio/" + surahNum + ".mp3"));
            }
        } catch (Throwable ignored) {
        }

        // For three-digit numbers such as "114", the padded and unpadded names are the same, so
        // the list contains the same file twice. The lookups stop at the first match anyway.
        return candidates;
    }

    /**
     * Copies a file with plain byte streams, silently ignoring any failure.
     */
    private static void copyFile(File source, File destination) {
        // Copies in 8 KB chunks. FileOutputStream truncates an existing destination, so a repeated
        // copy replaces the old file, and try-with-resources closes both streams.
        try (InputStream is = new FileInputStream(source);
             OutputStream os = new FileOutputStream(destination)) {
            byte[] buffer = new byte[8192];
            int length;
            while ((length = is.read(buffer)) != -1) {
                os.write(buffer, 0, length);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Intercepts web requests targeting mp3quran.net, .mp3 files or /quran/audio/ paths.
     * Looks for a saved copy of the surah in the local candidate folders.
     * If found, serves it locally (HTTP 200) or partially (HTTP 206 for streaming/seek).
     * Otherwise returns null so the WebView loads it from the network.
     */
    private WebResourceResponse handleLocalQuranAudio(Uri uri, Map<String, String> reqHeaders) {
        // Returns a response only when a saved file for the requested surah is found. Null always
        // means the request continues to the network.
        String urlStr = uri.toString();
        String path = uri.getPath();
        if (path == null) return null;

        // Any one of the three tests is enough. The asset-host paths from getSurahAudioUrl
        // ("/data/quran/audio/NNN.mp3") match both the second and the third test.
        boolean isAudioTarget = urlStr.contains("mp3quran.net")
                || path.endsWith(".mp3")
                || path.contains("/quran/audio/");

        if (!isAudioTarget) return null;

        // Parse chapter number
        String surahNum = null;
        // Takes 1 to 3 digits directly before ".mp3", preceded by the start or by a non-digit.
        // "/afs/001.mp3" gives "001" and "/Surah_7.MP3" gives "7", which is padded to "007".
        // "/x/1234.mp3" does not match, because every 1-3 digit run there is preceded by a digit,
        // so the result is null.
        Pattern p = Pattern.compile("(?:^|[^0-9])([0-9]{1,3})\\.mp3", Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(path);
        if (m.find()) {
            surahNum = String.format(Locale.US, "%03d", Integer.parseInt(m.group(1)));
        }
        if (surahNum == null) return null;

        // Search across all cross-directory fallback candidates
        List<File> candidates = getAudioCandidateFiles(surahNum);
        // Files of 5000 bytes or less are skipped. isSurahAudioSaved and downloadSurahAudio use
        // the same threshold, so the three agree on what counts as saved.
        for (File f : candidates) {
            if (f != null && f.exists() && f.isFile() && f.length() > 5000) {
                try {
                    long totalLength = f.length();
                    long startOffset = 0;
                    long endOffset = totalLength - 1;
                    boolean isPartial = false;

                    // Parse HTTP Range header (e.g. "bytes=15-100" for seeking/streaming)
                    String rangeHeader = null;
                    // The header name is matched case-insensitively, since the casing of keys in
                    // the request map is not fixed.
                    if (reqHeaders != null) {
                        for (Map.Entry<String, String> h : reqHeaders.entrySet()) {
                            if ("Range".equalsIgnoreCase(h.getKey())) {
                                rangeHeader = h.getValue();
                                break;
                            }
                        }
                    }

                    // "bytes=1000-" keeps the end at totalLength - 1. "bytes=1000-1999" on a
                    // 50000-byte file gives 1000-1999. "bytes=0-99999" is clamped to 0-49999.
                    // "bytes=-500" throws on the empty start and is served as a full 200 response.
                    if (rangeHeader != null && rangeHeader.startsWith("bytes=")) {
                        try {
                            String[] parts = rangeHeader.substring(6).split("-");
                            startOffset = Long.parseLong(parts[0]);
                            if (parts.length > 1 && !parts[1].trim().isEmpty()) {
                                endOffset = Long.parseLong(parts[1].trim());
                            }
                            if (endOffset >= totalLength) endOffset = totalLength - 1;
                            isPartial = true;
                        } catch (NumberFormatException ignored) {
                        }
                    }

                    // An inclusive range, so bytes 1000-1999 give a Content-Length of 1000.
                    long contentLength = endOffset - startOffset + 1;
                    // The stream is not closed here, because it becomes the body of the response.
                    // skip positions it at the first requested byte.
                    FileInputStream fis = new FileInputStream(f);
                    if (startOffset > 0) {
                        fis.skip(startOffset);
                    }

                    Map<String, String> headers = new HashMap<>();
                    headers.put("Access-Control-Allow-Origin", "*");
                    headers.put("Access-Control-Allow-Methods", "GET, HEAD, OPTIONS");
                    headers.put("Accept-Ranges", "bytes");
                    // The MIME type is passed both as a header and as the WebResourceResponse
                    // argument below.
                    headers.put("Content-Type", "audio/mpeg");
                    headers.put("Content-Length", String.valueOf(contentLength));

                    if (isPartial) {
                        headers.put("Content-Range", "bytes " + startOffset + "-" + endOffset + "/" + totalLength);
                        Log.i(TAG, "Serving local Quran audio (206 Partial Content) surah " + surahNum + " bytes " + startOffset + "-" + endOffset + "/" + totalLength + " from: " + f.getAbsolutePath());
                        // The 206 answer carries a Content-Range such as "bytes 1000-1999/50000",
                        // which lets the media player seek inside the local file.
                        return new WebResourceResponse("audio/mpeg", null, 206, "Partial Content", headers, fis);
                    } else {
                        Log.i(TAG, "Serving local Quran audio (200 OK) surah " + surahNum + " (" + totalLength + " bytes) from: " + f.getAbsolutePath());
                        return new WebResourceResponse("audio/mpeg", null, 200, "OK", headers, fis);
                    }
                } catch (Exception e) {
                    // If a candidate cannot be opened, the loop moves on to the next one.
                    Log.w(TAG, "Error opening local audio file: " + f.getAbsolutePath(), e);
                }
            }
        }

        // Not found on the device; let the WebView fetch it from the network.
        return null;
    }

    /**
     * Only decides whether handleAppAsset sends a charset. SVG counts as binary because its type
     * starts with "image/".
     */
    private static boolean isBinaryType(String mime) {
        return mime.startsWith("image/") || mime.startsWith("font/") || mime.startsWith("audio/");
    }

    /**
     * Matching is by lowercased extension only, and unknown extensions fall back to
     * application/octet-stream.
     */
    private static String getMimeType(String fileName) {
        String lower = fileName.toLowerCase();
        if (lower.endsWith(".js") || lower.endsWith(".mjs")) return "application/javascript";
        if (lower.endsWith(".css")) return "text/css";
        if (lower.endsWith(".json")) return "application/json";
        if (lower.endsWith(".html") || lower.endsWith(".htm")) return "text/html";
        if (lower.endsWith(".woff2")) return "font/woff2";
        if (lower.endsWith(".woff")) return "font/woff";
        if (lower.endsWith(".ttf")) return "font/ttf";
        if (lower.endsWith(".svg")) return "image/svg+xml";
        if (lower.endsWith(".png")) return "image/png";
        if (lower.endsWith(".webp")) return "image/webp";
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) return "image/jpeg";
        if (lower.endsWith(".ico")) return "image/x-icon";
        if (lower.endsWith(".mp3")) return "audio/mpeg";
        return "application/octet-stream";
    }

    // ────────────────────────────────────────────────────────────────────
    // Back Navigation
    // ────────────────────────────────────────────────────────────────────

    private void configureBackNavigation() {
        // Back steps through the WebView's history. When there is none, this callback disables
        // itself and re-dispatches, so the next handler or the default finish of the activity runs
        // instead.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (webView != null && webView.canGoBack()) {
                    webView.goBack();
                } else {
                    setEnabled(false);
                    getOnBackPressedDispatcher().onBackPressed();
                }
            }
        });
    }

    @Override
    public void onResume() {
        // Forwards the activity lifecycle to the WebView so it can resume work that it paused in
        // onPause.
        super.onResume();
        if (webView != null) {
            webView.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (webView != null) {
            webView.onPause();
        }
    }

    @Override
    public void onDestroy() {
        // The WebView is destroyed before super.onDestroy. The field is then set to null, so a
        // download finishing later skips its evaluateJavascript call.
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    // ────────────────────────────────────────────────────────────────────
    // JavaScript bridge exposed to the web app as "QuranNative"
    // ────────────────────────────────────────────────────────────────────

    public class QuranNativeBridge {
        /**
         * These methods are reachable from every page as window.QuranNative, live site included,
         * and they are called off the main thread. This one checks the same candidate files, with
         * the same 5000-byte rule, that handleLocalQuranAudio would accept, e.g. surahId 2 checks
         * the "002" names.
         */
        @JavascriptInterface
        public boolean isSurahAudioSaved(int surahId) {
            String surahNum = String.format(Locale.US, "%03d", surahId);
            List<File> candidates = getAudioCandidateFiles(surahNum);
            for (File f : candidates) {
                if (f != null && f.exists() && f.isFile() && f.length() > 5000) {
                    return true;
                }
            }
            return false;
        }

        @JavascriptInterface
        public void downloadSurahAudio(final int surahId, final String remoteUrl) {
            // Returns to the page at once. The start toast is posted to the UI thread, and the
            // network work runs on a new thread.
            runOnUiThread(() -> {
                try {
                    Toast.makeText(MainActivity.this,
                            "\u09b6\u09c1\u09a7\u09c1\u09ae\u09be\u09a4\u09cd\u09b0 \u09b8\u09c1\u09b0\u09be " + surahId + " MP3 \u09a1\u09be\u0989\u09a8\u09b2\u09cb\u09a1 \u09b6\u09c1\u09b0\u09c1 \u09b9\u09df\u09c7\u099b\u09c7...",
                            Toast.LENGTH_SHORT).show();
                } catch (Throwable ignored) {
                }
            });

            new Thread(() -> {
                boolean success = false;
                try {
                    String surahNum = String.format(Locale.US, "%03d", surahId);
                    // Writes into the internal files directory, which is the first location that
                    // getAudioCandidateFiles searches. The .nomedia file makes media scanners
                    // ignore the folder.
                    File quranDir = new File(getFilesDir(), "quran");
                    if (!quranDir.exists()) {
                        quranDir.mkdirs();
                    }
                    File nomedia = new File(quranDir, ".nomedia");
                    if (!nomedia.exists()) {
                        nomedia.createNewFile();
                    }
                    File targetFile = new File(quranDir, surahNum + ".mp3");
                    // Data goes into NNN.tmp first and is renamed to NNN.mp3 only after the size
                    // check. The lookups only ever look for .mp3 names, so a half-written file is
                    // never served.
                    File tempFile = new File(quranDir, surahNum + ".tmp");

                    // The URLs are tried in order. The second one is the page's remoteUrl when it
                    // is an http or https URL; otherwise it is the same as the third.
                    String[] audioMirrors = new String[]{
                            "https://download.quranicaudio.com/quran/mishaari_raashid_al_3afaasee/" + surahNum + ".mp3",
                            (remoteUrl != null && !remoteUrl.isEmpty() && URLUtil.isNetworkUrl(remoteUrl)) ? remoteUrl : ("https://server8.mp3quran.net/afs/" + surahNum + ".mp3"),
                            "https://server8.mp3quran.net/afs/" + surahNum + ".mp3"
                    };

                    for (String mirrorUrl : audioMirrors) {
                        try {
                            // Removes leftover data from an earlier mirror attempt before writing.
                            if (tempFile.exists()) {
                                tempFile.delete();
                            }
                            URL url = new URL(mirrorUrl);
                            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                            conn.setConnectTimeout(8000);
                            conn.setReadTimeout(25000);
                            conn.setRequestProperty("User-Agent", "Mozilla/5.0 QuranExplorer/3.1.1");

                            int code = conn.getResponseCode();
                            // A non-2xx answer disconnects and moves to the next mirror. A 2xx
                            // body of 5000 bytes or less also moves on, because the size check
                            // does not reach the break.
                            if (code >= 200 && code < 300) {
                                try (InputStream is = conn.getInputStream();
                                     FileOutputStream fos = new FileOutputStream(tempFile)) {
                                    byte[] buf = new byte[8192];
                                    int len;
                                    while ((len = is.read(buf)) != -1) {
                                        fos.write(buf, 0, len);
                                    }
                                }
                                // Validate file size
                                if (tempFile.exists() && tempFile.length() > 5000) {
                                    // Any existing file is removed first so the rename can take
                                    // its name.
                                    if (targetFile.exists()) {
                                        targetFile.delete();
                                    }
                                    tempFile.renameTo(targetFile);
                                    success = true;

                                    // ── Automatically duplicate to external and public shared storages ──
                                    try {
                                        // Copies go to the external app folder and to two names in
                                        // public Downloads/quran. Each copy has its own catch, so
                                        // a failure there does not change success.
                                        File extQuran = getExternalFilesDir("quran");
                                        if (extQuran != null) {
                                            if (!extQuran.exists()) {
                                                extQuran.mkdirs();
                                            }
                                            File extNoMedia = new File(extQuran, ".nomedia");
                                            extNoMedia.createNewFile();
                                            copyFile(targetFile, new File(extQuran, surahNum + ".mp3"));
                                        }
                                    } catch (Throwable ignored) {
                                    }

                                    try {
                                        File pubQuran = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "quran");
                                        if (!pubQuran.exists()) {
                                            pubQuran.mkdirs();
                                        }
                                        copyFile(targetFile, new File(pubQuran, "Surah_" + surahNum + ".mp3"));
                                        copyFile(targetFile, new File(pubQuran, surahNum + ".mp3"));
                                    } catch (Throwable ignored) {
                                    }

                                    Log.i(TAG, "Successfully downloaded from mirror " + mirrorUrl + " -> " + targetFile.getAbsolutePath() + " (" + targetFile.length() + " bytes)");
                                    // Stops at the first mirror that produced a valid file.
                                    break; // Success mirror
                                }
                            } else {
                                conn.disconnect();
                            }
                        } catch (Throwable e) {
                            Log.w(TAG, "Mirror failed: " + mirrorUrl + ", trying next...", e);
                        }
                    }
                } catch (Throwable ex) {
                    // Errors outside the mirror loop, such as failing to create the folder or the
                    // .nomedia file, end up here and report failure.
                    Log.e(TAG, "Error downloading surah audio " + surahId, ex);
                    success = false;
                }

                final boolean finalSuccess = success;
                // Report completion on UI thread
                runOnUiThread(() -> {
                    // Runs on the UI thread, which both Toast and evaluateJavascript require.
                    try {
                        if (finalSuccess) {
                            Toast.makeText(MainActivity.this,
                                    "\u09b8\u09c1\u09b0\u09be " + surahId + " MP3 \u09a1\u09be\u0989\u09a8\u09b2\u09cb\u09a1 \u09b8\u09ae\u09cd\u09aa\u09a8\u09cd\u09a8! ('quran' \u09ab\u09cb\u09b2\u09cd\u09a1\u09be\u09b0\u09c7 \u09b8\u0982\u09b0\u0995\u09cd\u09b7\u09bf\u09a4)",
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(MainActivity.this,
                                    "\u09b8\u09c1\u09b0\u09be " + surahId + " MP3 \u09a1\u09be\u0989\u09a8\u09b2\u09cb\u09a1 \u0995\u09b0\u09be \u09af\u09be\u09df\u09a8\u09bf\u0964 \u09b8\u0982\u09af\u09cb\u0997 \u099a\u09c7\u0995 \u0995\u09b0\u09c1\u09a8\u0964",
                                    Toast.LENGTH_SHORT).show();
                        }
                    } catch (Throwable ignored) {
                    }

                    // Evaluate JS callback in WebView!
                    if (webView != null) {
                        // Calls the page's hook only if the page defined it, e.g.
                        // "window.onSurahAudioDownloaded && window.onSurahAudioDownloaded(2,
                        // true);".
                        webView.evaluateJavascript(
                                "window.onSurahAudioDownloaded && window.onSurahAudioDownloaded(" + surahId + ", " + finalSuccess + ");",
                                null
                        );
                    }
                });
            }).start();
        }

        @JavascriptInterface
        public String getSurahAudioUrl(int surahId) {
            // Returns an asset-host URL, e.g. 2 gives APP_HOST + "/data/quran/audio/002.mp3".
            // Requests for it go through handleAppAsset and then handleLocalQuranAudio, so saved
            // files are used when neither the assets nor the live site supply the file.
            String surahNum = String.format(Locale.US, "%03d", surahId);
            return "https://" + APP_HOST + "/data/quran/audio/" + surahNum + ".mp3";
        }
    }
}
