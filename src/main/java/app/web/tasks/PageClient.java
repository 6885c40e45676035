/*
 * Hooks into WebView loading in two ways. Page start and finish reach the engine's eventListener
 * as true and false. Image GET requests over http(s) are answered from a disk directory keyed by
 * the SHA-1 of the full URL. A hit refreshes the file's modification time. A miss is downloaded
 * into a .part file, renamed into place, and then the directory is trimmed. Returning null at any
 * step lets the WebView load the request itself.
 */
package app.web.tasks;

import android.graphics.Bitmap;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

import com.google.common.io.ByteStreams;

import kotlin.jvm.functions.Function1;

/**
 * Shows the loading indicator while a page loads, and serves the page's http(s) images from the
 * engine's image cache, fetching and storing the missing ones.
 */
public final class PageClient extends WebViewClient {
    public final WebEngine engine;

    public PageClient(WebEngine engine) {
        this.engine = engine;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        Function1 listener = engine.eventListener;
        if (listener != null) listener.invoke(true);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        Function1 listener = engine.eventListener;
        if (listener != null) listener.invoke(false);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        try {
            String url = request.getUrl().toString();
            String scheme = request.getUrl().getScheme();
            if (!"GET".equalsIgnoreCase(request.getMethod()) || scheme == null
                    || !(scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"))) return null;
            // The type is guessed from the path extension alone, for example /a/logo.PNG becomes
            // image/png after lowercasing.
            String type = URLConnection.guessContentTypeFromName(String.valueOf(request.getUrl().getPath()).toLowerCase(Locale.ROOT));
            Map<String, String> headers = request.getRequestHeaders();
            String accept = headers == null ? null : headers.get("Accept");
            // Either an image extension or an Accept header asking for images qualifies, and
            // anything else is left to the network.
            boolean image = (type != null && type.startsWith("image/")) || (accept != null && accept.contains("image/"));
            if (!image) return null;
            ImageCache cache = engine.imageCache;
            File file = new File(cache.directory, sha1(url));
            if (file.isFile()) {
                // Refreshing the timestamp on each hit ties the file's age to its last use.
                file.setLastModified(System.currentTimeMillis());
            } else {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(10_000);
                connection.setReadTimeout(15_000);
                try {
                    // Responses other than 200 are not cached.
                    if (connection.getResponseCode() != 200) return null;
                    // When the path gave no type, the server's Content-Type is used without its
                    // parameters, for example "image/webp; charset=x" becomes "image/webp".
                    if (type == null && connection.getContentType() != null) type = connection.getContentType().split(";")[0].trim();
                    cache.directory.mkdirs();
                    // Writing into a .part file and then renaming it keeps a half-written download
                    // from ever counting as a hit.
                    File part = new File(cache.directory, file.getName() + ".part");
                    try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                        ByteStreams.copy(in, out);
                    }
                    if (!part.renameTo(file)) return null;
                } finally {
                    connection.disconnect();
                }
                trim(cache);
            }
            // A type that is missing or not an image is served as image/jpeg.
            return new WebResourceResponse(type != null && type.startsWith("image/") ? type : "image/jpeg", null, new FileInputStream(file));
        } catch (Exception e) {
            return null;
        }
    }

    /** Deletes the oldest files first while the directory holds more than maxBytes. */
    private static void trim(ImageCache cache) {
        File[] files = cache.directory.listFiles();
        if (files == null) return;
        long total = 0;
        // Every file in the directory counts toward the total, including leftover .part files, and
        // sorting happens only when the total is over the limit.
        for (File f : files) total += f.length();
        if (total <= cache.maxBytes) return;
        Arrays.sort(files, new SortComparator(0));
        for (File f : files) {
            // Deletion stops as soon as the total fits. A failed delete leaves the total
            // unchanged, and the loop moves on.
            if (total <= cache.maxBytes) break;
            long size = f.length();
            if (f.delete()) total -= size;
        }
    }

    private static String sha1(String value) throws Exception {
        // Produces 40 lowercase hex characters, so every URL maps to a name of fixed length.
        byte[] digest = MessageDigest.getInstance("SHA-1").digest(value.getBytes("UTF-8"));
        StringBuilder sb = new StringBuilder();
        for (byte b : digest) sb.append(String.format("%02x", b));
        return sb.toString();
    }
}
