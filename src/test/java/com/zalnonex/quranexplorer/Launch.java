package com.zalnonex.quranexplorer;

import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The start: Robolectric builds MainActivity as a launcher would (offline, as Robolectric reports
 * no network); this prints the URL it loaded and what its own WebViewClient answers for that URL.
 * Run with: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        String url = shadowOf(webView).getLastLoadedUrl();
        System.out.println("Loaded: " + url);
        WebResourceResponse page = shadowOf(webView).getWebViewClient()
                .shouldInterceptRequest(webView, new MainActivityTest.Request(url, true));
        if (page == null) {
            System.out.println("No answer: the page is missing");
            return;
        }
        String text = new String(page.getData().readAllBytes(), StandardCharsets.UTF_8);
        Matcher title = Pattern.compile("<title>(.*?)</title>").matcher(text);
        System.out.println("Answer: " + page.getStatusCode() + " " + page.getMimeType()
                + ", " + (title.find() ? "title: " + title.group(1) : "first line: " + text.lines().findFirst().orElse("")));
    }
}
