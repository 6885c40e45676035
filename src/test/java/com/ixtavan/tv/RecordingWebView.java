package com.ixtavan.tv;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Keeps every script the app hands to a WebView (the page's callbacks), and prints them when asked. */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    public static final List<String> scripts = new CopyOnWriteArrayList<>();
    public static volatile boolean print;

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        scripts.add(script);
        if (print) System.out.println("> " + script);
        super.evaluateJavascript(script, callback);
    }

    /** Waits up to 10 s, running the main looper, for a call of window.NAME; returns the calls so far. */
    public static List<String> await(String name) throws InterruptedException {
        for (int i = 0; i < 500 && calls(name).isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return calls(name);
    }

    /** The scripts so far that call window.NAME. */
    public static List<String> calls(String name) {
        List<String> found = new java.util.ArrayList<>();
        for (String s : scripts) if (s.startsWith("window." + name + "&&")) found.add(s);
        return found;
    }
}
