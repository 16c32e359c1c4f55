/*
 * Drives MainActivity under Robolectric by calling its WebView client, chrome client, download
 * listener and JavaScript bridge directly, then checking what the WebView loaded, which responses
 * came back and which files, intents, downloads or log lines resulted. Before each test, launch
 * builds a fully set-up activity and captures its WebView, shadow, client and bridge in fields.
 * Calling launch again inside a test builds a second activity over the same app state, which is
 * how the tests check what one run leaves for the next (stored version, network state, evaluated
 * script).
 */
package com.zalnonex.quranexplorer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Origin the bundled app is expected at; the trailing slash lets paths such as "surah/2" be
     * appended directly.
     */
    static final String APP_URL = "https://appassets.androidplatform.net/";

    /** A request as the WebView hands it to the activity's client. */
    static class Request implements WebResourceRequest {
        final Uri url;
        final boolean mainFrame;
        /**
         * Mutable so intercept can add a header after construction.
         */
        final Map<String, String> headers = new HashMap<>();

        Request(String url, boolean mainFrame) {
            this.url = Uri.parse(url);
            this.mainFrame = mainFrame;
        }

        @Override public Uri getUrl() { return url; }
        @Override public boolean isForMainFrame() { return mainFrame; }
        /**
         * Every request reads as a plain GET that followed a user gesture and was not redirected.
         */
        @Override public boolean isRedirect() { return false; }
        @Override public boolean hasGesture() { return true; }
        @Override public String getMethod() { return "GET"; }
        @Override public Map<String, String> getRequestHeaders() { return headers; }
    }

    /**
     * All five fields are replaced each time launch runs, so after a relaunch they refer to the
     * new activity only.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;
    private ShadowWebView web;
    private WebViewClient client;

    @Before
    public void launch() {
        // setup() runs create, start and resume, so the first URL is already loaded and the
        // WebView has seen onResume before any test body runs.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Takes the WebView as the first child of the content frame, so this depends on the
        // activity placing it there.
        webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        web = shadowOf(webView);
        client = web.getWebViewClient();
    }

    private MainActivity.QuranNativeBridge bridge() {
        // Looks the bridge up by the name under which it is exposed to page scripts.
        return (MainActivity.QuranNativeBridge) web.getJavascriptInterface("QuranNative");
    }

    private WebResourceResponse intercept(String url, String... header) {
        // Requests made here are sub-resources, not main-frame loads; only the first name/value
        // pair of header is applied.
        Request request = new Request(url, false);
        if (header.length > 0) request.headers.put(header[0], header[1]);
        return client.shouldInterceptRequest(webView, request);
    }

    private static byte[] read(InputStream in) throws IOException {
        // Closing the stream after reading releases the response data stream or file handle.
        try (InputStream is = in) {
            return is.readAllBytes();
        }
    }

    private File saveSurah(String name, int size) throws IOException {
        File file = new File(activity.getFilesDir(), "quran/" + name);
        file.getParentFile().mkdirs();
        byte[] data = new byte[size];
        // The (byte) cast keeps only the low eight bits, so index 300 is stored as 44; the
        // repeating pattern lets a range slice be compared to the exact source offsets.
        for (int i = 0; i < size; i++) data[i] = (byte) i;
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        return file;
    }

    @Test
    public void launchLoadsOfflineAppOrLiveSite() {
        // Robolectric reports no network by default, so the first launch should choose the bundled
        // app.
        assertEquals(APP_URL, web.getLastLoadedUrl());
        assertNotNull(bridge());
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("QuranExplorer")) {
            // Any log under the app tag at ERROR or above fails the launch, with the message
            // shown.
            assertTrue(item.msg, item.type < Log.ERROR);
        }

        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        // Marks the active network as having internet access and relaunches, so the second
        // activity should choose the live site.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        launch();
        assertEquals("https://webapp.example/", web.getLastLoadedUrl());
    }

    @Test
    public void cacheIsClearedOnlyWhenTheVersionChanges() throws Exception {
        // The first launch sees no stored version (the -1 default), clears the cache and records
        // the current versionCode; the relaunch finds the same code and must not clear again.
        assertTrue(web.wasClearCacheCalled());
        int versionCode = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
        assertEquals(versionCode, activity.getSharedPreferences("app_version_tracker", Context.MODE_PRIVATE).getInt("last_seen_version", -1));
        launch();
        assertFalse(web.wasClearCacheCalled());
    }

    @Test
    public void bundledAppIsServedForPagesAndRoutes() throws IOException {
        // Both the root and a client-side route must receive the bundled HTML page, which contains
        // the bridge name.
        for (String path : new String[]{"", "surah/2"}) {
            WebResourceResponse page = intercept(APP_URL + path);
            assertEquals("text/html", page.getMimeType());
            assertEquals("UTF-8", page.getEncoding());
            assertEquals("*", page.getResponseHeaders().get("Access-Control-Allow-Origin"));
            assertTrue(new String(read(page.getData()), StandardCharsets.UTF_8).contains("QuranNative"));
        }
        // A file absent from the bundle gives null, leaving the request to the WebView.
        assertNull(intercept(APP_URL + "missing.js"));
    }

    @Test
    public void liveSiteFailureFallsBackToBundledApp() {
        WebResourceError error = new WebResourceError() {
            @Override public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            @Override public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
        // A failure on another host and one from a sub-frame of the live site; because APP_URL is
        // already loaded, the next assertion only shows they load nothing new.
        client.onReceivedError(webView, new Request("https://other.example/surah/2", true), error);
        client.onReceivedError(webView, new Request("https://webapp.example/frame", false), error);
        // Idling the main looper runs the reload the client posts, so the loaded URL can be
        // checked afterwards.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(APP_URL, web.getLastLoadedUrl());

        // A main-frame failure on the live site keeps its path: webapp.example/surah/2 maps to
        // APP_URL + "surah/2".
        client.onReceivedError(webView, new Request("https://webapp.example/surah/2", true), error);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(APP_URL + "surah/2", web.getLastLoadedUrl());

        // The older four-argument callback falls back to the app root, not to the failed path.
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "lookup", "https://webapp.example/surah/3");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(APP_URL, web.getLastLoadedUrl());
    }

    @Test
    public void linksAreRouted() {
        for (String url : new String[]{"https://files.example/app-release.apk", "https://other.example/page"}) {
            // APK links and unknown hosts are consumed and handed to an external ACTION_VIEW
            // intent carrying the same URL.
            assertTrue(client.shouldOverrideUrlLoading(webView, new Request(url, true)));
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(url, intent.getDataString());
        }
        // Audio-host URLs are consumed too, but the final null check shows they start no activity;
        // app and live-site pages return false so the WebView loads them itself.
        assertTrue(client.shouldOverrideUrlLoading(webView, new Request("https://server8.mp3quran.net/afs/001.mp3", true)));
        assertFalse(client.shouldOverrideUrlLoading(webView, new Request(APP_URL + "surah/2", true)));
        assertFalse(client.shouldOverrideUrlLoading(webView, new Request("https://webapp.example/surah/2", true)));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void savedSurahIsServedWholeOrFromRangeAndReported() throws IOException {
        byte[] data = read(new FileInputStream(saveSurah("002.mp3", 6000)));
        saveSurah("003.mp3", 5000);

        // A saved surah requested by its remote URL comes back whole with status 200.
        WebResourceResponse whole = intercept("https://server8.mp3quran.net/afs/002.mp3");
        assertEquals(200, whole.getStatusCode());
        assertArrayEquals(data, read(whole.getData()));

        // The bridge's local audio URL with "bytes=100-" yields 206 and the bytes from offset 100
        // to the end: 6000 - 100 = 5900 bytes, reported as 100-5999/6000.
        WebResourceResponse part = intercept(bridge().getSurahAudioUrl(2), "Range", "bytes=100-");
        assertEquals(APP_URL + "data/quran/audio/002.mp3", bridge().getSurahAudioUrl(2));
        assertEquals(206, part.getStatusCode());
        assertEquals("bytes 100-5999/6000", part.getResponseHeaders().get("Content-Range"));
        assertArrayEquals(Arrays.copyOfRange(data, 100, 6000), read(part.getData()));

        // The 5000-byte copy of surah 3 is neither served nor reported as saved, the same result
        // as the absent surah 4.
        assertNull(intercept("https://server8.mp3quran.net/afs/003.mp3"));
        assertNull(intercept("https://server8.mp3quran.net/afs/004.mp3"));
        assertTrue(bridge().isSurahAudioSaved(2));
        assertFalse(bridge().isSurahAudioSaved(3));
    }

    @Test
    public void downloadListenerEnqueuesToDownloadQuran() {
        String url = "https://cdn.example/afs/001.mp3";
        CookieManager.getInstance().setCookie(url, "session=1");
        // The cookie set for the URL and the listener's user agent must travel with the queued
        // request; the file name comes from the URL's last segment.
        web.getDownloadListener().onDownloadStart(url, "TestAgent", null, "audio/mpeg", 6000);

        DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager downloads = shadowOf(dm);
        assertEquals(1, downloads.getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(0));
        assertTrue(request.getRequestHeaders().contains(Pair.create("cookie", "session=1")));
        assertTrue(request.getRequestHeaders().contains(Pair.create("User-Agent", "TestAgent")));
        assertTrue(request.getDestination().getPath().endsWith(Environment.DIRECTORY_DOWNLOADS + "/quran/001.mp3"));
        assertNotNull(ShadowToast.getLatestToast());
    }

    private String awaitCallback() throws InterruptedException {
        // Polls up to 500 times at 20 ms, about ten seconds, idling the main looper so the
        // callback posted from the download thread can run.
        for (int i = 0; i < 500 && web.getLastEvaluatedJavascript() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return web.getLastEvaluatedJavascript();
    }

    @Test
    public void bridgeDownloadsSurahFromMirror() throws Exception {
        byte[] mp3 = new byte[6000];
        // Port 0 lets the OS pick a free port; only /afs/005.mp3 has a handler, so 006.mp3 gets a
        // 404 from the server.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/afs/005.mp3", exchange -> {
            exchange.sendResponseHeaders(200, mp3.length);
            exchange.getResponseBody().write(mp3);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/afs/";
        try {
            bridge().downloadSurahAudio(5, base + "005.mp3");
            assertEquals("window.onSurahAudioDownloaded && window.onSurahAudioDownloaded(5, true);", awaitCallback());
            File quran = new File(activity.getFilesDir(), "quran");
            // A successful download leaves three copies: internal files/quran with a .nomedia
            // marker, the app's external quran folder, and public Downloads/quran named
            // Surah_005.mp3.
            assertEquals(6000, new File(quran, "005.mp3").length());
            assertTrue(new File(quran, ".nomedia").exists());
            assertTrue(new File(activity.getExternalFilesDir("quran"), "005.mp3").exists());
            File downloads = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "quran");
            assertTrue(new File(downloads, "Surah_005.mp3").exists());
            assertTrue(bridge().isSurahAudioSaved(5));

            // Relaunching gives a WebView whose last evaluated script is empty, so awaitCallback
            // waits for the second callback instead of returning the first.
            launch();
            bridge().downloadSurahAudio(6, base + "006.mp3");
            // The failed download must report false and leave neither the final file nor its .tmp
            // partial behind.
            assertTrue(awaitCallback().endsWith("(6, false);"));
            assertFalse(new File(quran, "006.mp3").exists());
            assertFalse(new File(quran, "006.tmp").exists());
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void backGoesBackInWebViewThenFinishes() {
        // With history, back navigates the WebView and the activity stays open; without history,
        // the same back press finishes it.
        web.setCanGoBack(true);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(activity.isFinishing());

        web.setCanGoBack(false);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void lifecycleReachesWebViewAndConsoleIsLogged() {
        web.getWebChromeClient().onConsoleMessage(new ConsoleMessage("ready", "index.html", 7, ConsoleMessage.MessageLevel.LOG));
        // Console messages are logged under their own tag as message, then source and line in
        // brackets.
        assertEquals("ready [index.html:7]", ShadowLog.getLogsForTag("QuranExplorerJS").get(0).msg);
        // setup() in launch already resumed the activity, and the WebView must have followed;
        // pause and destroy must be forwarded the same way.
        assertTrue(web.wasOnResumeCalled());
        controller.pause();
        assertTrue(web.wasOnPauseCalled());
        controller.stop().destroy();
        assertTrue(web.wasDestroyCalled());
    }
}
