/*
 * Tests the web side of the activity: how the engine dispatches page calls, deep links and reload
 * of the start page, the progress bar during page loads, the image cache behind
 * shouldInterceptRequest, and a back key that first asks the page. PageWebView extends the
 * recording shadow so that every evaluateJavascript callback gets the static answer at once, which
 * lets a test choose what the page returns. Each test builds its own activity through start, with
 * the intent it needs, and stop destroys it only if one was built.
 */
package app.web.tasks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixtavan.tv.MainActivity;
import com.ixtavan.tv.RecordingWebView;
import com.ixtavan.tv.web.WebBridge;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebEngineTest.PageWebView.class)
public class WebEngineTest {
    /**
     * The asset page every load is checked against; a deep link is appended to it as the fragment
     * after #.
     */
    static final String START = "file:///android_asset/index.html";

    /** Records scripts like RecordingWebView and answers each callback as the page would. */
    @Implements(WebView.class)
    public static class PageWebView extends RecordingWebView {
        /**
         * Static because Robolectric creates the shadow itself; it keeps its last value across
         * tests, so a test sets it before it relies on it.
         */
        static volatile String answer = "false";

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            super.evaluateJavascript(script, callback);
            // Answers synchronously, before evaluateJavascript returns, so code waiting on the
            // page's reply continues at once with the chosen value.
            if (callback != null) callback.onReceiveValue(answer);
        }
    }

    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void clear() {
        RecordingWebView.scripts.clear();
    }

    @After
    public void stop() {
        if (controller != null) controller.pause().stop().destroy();
    }

    void start(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
    }

    WebBridge bridge() {
        return (WebBridge) shadowOf(activity.webView).getJavascriptInterface("Android");
    }

    static void onBridgeThread(Runnable r) throws InterruptedException {
        // Joins the thread without idling the looper, so work the call posted to the main thread
        // stays queued until the test idles.
        Thread t = new Thread(r);
        t.start();
        t.join();
    }

    @Test
    public void dispatchEncodesArgumentsAndRunsOnTheUiThread() throws Exception {
        start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        onBridgeThread(() -> activity.webEngine.dispatch("onTest", "a \"q\" \\", 7, null, true, "{\"k\":1}"));
        // Nothing is evaluated on the calling thread; dispatch posts to the UI thread, so the call
        // only appears after the idle.
        assertTrue(RecordingWebView.calls("onTest").isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        // Each argument is JSON-encoded: the quote becomes \" and the backslash \\, null and true
        // stay literals, and the JSON-looking string stays a quoted string; the window.onTest&&
        // guard makes a missing handler harmless.
        assertEquals(List.of("window.onTest&&window.onTest(\"a \\\"q\\\" \\\\\",7,null,true,\"{\\\"k\\\":1}\");"),
                RecordingWebView.calls("onTest"));
    }

    @Test
    public void deepLinksLoadTheStartPageWithTheLinkAndReloadLoadsTheStartPage() throws Exception {
        // An ixtavan: link at launch loads the start page with the link as its fragment.
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("ixtavan:play/live/7")));
        WebView web = activity.webView;
        assertEquals(START + "#ixtavan:play/live/7", shadowOf(web).getLastLoadedUrl());
        // A link with another scheme is ignored, so the last loaded URL is unchanged.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://localhost/x")));
        assertEquals(START + "#ixtavan:play/live/7", shadowOf(web).getLastLoadedUrl());
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("ixtavan:search/abc")));
        assertEquals(START + "#ixtavan:search/abc", shadowOf(web).getLastLoadedUrl());
        // reload loads the bare start page, dropping the fragment; it is posted, hence the idle.
        onBridgeThread(bridge()::reload);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(START, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void pageLoadShowsThenHidesTheProgressBar() {
        start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        WebViewClient client = shadowOf(activity.webView).getWebViewClient();
        client.onPageStarted(activity.webView, START, null);
        assertEquals(View.VISIBLE, activity.progressBar.getVisibility());
        client.onPageFinished(activity.webView, START);
        assertEquals(View.GONE, activity.progressBar.getVisibility());
    }

    @Test
    public void imagesAreFetchedOnceCachedAndTrimmedOldestFirst() throws Exception {
        // Every response has the same 1000-byte body, so the cache's byte size grows by 1000 per
        // stored image.
        byte[] png = new byte[1000];
        Arrays.fill(png, (byte) 7);
        Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();
        // Port 0 lets the system pick a free loopback port; the handler counts hits per path and
        // serves .html paths as text/html and everything else as image/png.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            hits.computeIfAbsent(ex.getRequestURI().getPath(), k -> new AtomicInteger()).incrementAndGet();
            boolean page = ex.getRequestURI().getPath().endsWith(".html");
            ex.getResponseHeaders().add("Content-Type", page ? "text/html" : "image/png");
            ex.sendResponseHeaders(200, png.length);
            try (OutputStream out = ex.getResponseBody()) { out.write(png); }
        });
        server.start();
        try {
            start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            WebViewClient client = shadowOf(activity.webView).getWebViewClient();
            ImageCache cache = activity.webEngine.imageCache;
            WebBridge bridge = bridge();

            // The same image is requested twice and served both times, but the server sees it
            // once: the second answer comes from the cache.
            for (int i = 0; i < 2; i++) {
                WebResourceResponse r = client.shouldInterceptRequest(activity.webView, get(base + "/a.png", "*/*"));
                assertEquals("image/png", r.getMimeType());
                assertArrayEquals(png, r.getData().readAllBytes());
            }
            assertEquals(1, hits.get("/a.png").get());
            assertEquals(1000L, bridge.imageCacheSize());
            File a = cache.directory.listFiles()[0];

            // A text/html request for a page is not intercepted: null leaves it to the WebView,
            // and the server is never hit.
            assertNull(client.shouldInterceptRequest(activity.webView, get(base + "/page.html", "text/html")));
            assertNull(hits.get("/page.html"));

            assertNotNull(client.shouldInterceptRequest(activity.webView, get(base + "/b.png", "*/*")));
            File b = cache.directory.listFiles()[0].equals(a) ? cache.directory.listFiles()[1] : cache.directory.listFiles()[0];
            long now = System.currentTimeMillis();
            // Backdating makes a two minutes old and b one minute old, so a is the oldest.
            assertTrue(a.setLastModified(now - 120_000) && b.setLastModified(now - 60_000));
            // With a 2500-byte limit, a third 1000-byte image would make 3000, so the oldest file,
            // a, is trimmed, leaving 2000; /photo has no extension but its Accept header names an
            // image type, so it is still cached.
            cache.maxBytes = 2500;
            assertNotNull(client.shouldInterceptRequest(activity.webView, get(base + "/photo", "image/webp,*/*")));
            assertFalse(a.exists());
            assertTrue(b.exists());
            assertEquals(2000L, bridge.imageCacheSize());

            // Clearing reports true and leaves 0 bytes.
            assertTrue(bridge.clearImageCache());
            assertEquals(0L, bridge.imageCacheSize());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void backClosesTheOpenPlayerAndTellsThePageOnlyWhenThePageDidNotHandleIt() {
        start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        activity.playerManager.load("http://127.0.0.1:9/live.m3u8", 0L, Map.of(), null);
        assertNotNull(activity.playerManager.backend);
        String closed = "window.IxtavanNative&&window.IxtavanNative.onPlayerClosed&&window.IxtavanNative.onPlayerClosed();";

        // When the page answers true, it has handled back: the player stays and onPlayerClosed is
        // never sent.
        PageWebView.answer = "true";
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertNotNull(activity.playerManager.backend);
        assertFalse(RecordingWebView.scripts.contains(closed));

        // When it answers false, the activity destroys the player and tells the page through a
        // posted script, which the idle then runs.
        PageWebView.answer = "false";
        activity.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.playerManager.backend);
        assertTrue(RecordingWebView.scripts.contains(closed));
    }

    /**
     * A GET request that is not for the main frame, with no redirect or gesture; only the URL and
     * the Accept header vary between calls.
     */
    static WebResourceRequest get(String url, String accept) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of("Accept", accept); }
        };
    }
}
