/*
 * Boots the app under Robolectric through the launcher intent and acts as the web page. One thread
 * reads commands from standard input and calls bridge methods, as WebView's bridge thread would.
 * Meanwhile the test thread keeps running the main looper, so work the app posts there is carried
 * out. When input ends, a shared done flag stops that loop and the activity is torn down.
 */
package com.ixtavan.tv;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * Starts the app under Robolectric as Android does (IxtavanApp, then MainActivity from the launcher
 * intent) and plays the page's part: each line of standard input is a bridge call,
 * {@code method [json arguments]}, made on a bridge thread like WebView's; {@code wait MS} lets the app
 * work for a while. It prints each result ("= ...") and every script handed to the WebView ("> ...").
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class Launcher {

    /**
     * Runs only the run test through JUnitCore, then exits with 0 if it passed and 1 if it failed,
     * so a calling script can read the result.
     */
    public static void main(String[] args) {
        boolean ok = new JUnitCore().run(Request.method(Launcher.class, "run")).wasSuccessful();
        System.exit(ok ? 0 : 1);
    }

    /**
     * Turning print on makes RecordingWebView echo every script as it is evaluated. Output lines
     * are interleaved by their prefixes: "<" for input, "=" for a result, "!" for an error and ">"
     * for a script.
     */
    @Test
    public void run() throws Exception {
        RecordingWebView.print = true;
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainActivity activity = controller.get();
        WebView webView = activity.webView;
        // The port is printed only when the remote server reports that it is running.
        System.out.println("started: " + shadowOf(webView).getLastLoadedUrl()
                + (activity.remote.running.get() ? ", remote on port " + activity.remote.port : ""));
        Object bridge = shadowOf(webView).getJavascriptInterface("Android");
        AtomicBoolean done = new AtomicBoolean();
        // Bridge calls run on this separate thread and never on the main thread. Code on the main
        // thread must therefore be driven by the loop below, or posted callbacks would never run.
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    line = line.trim();
                    // Blank lines and lines starting with # are skipped without being echoed.
                    if (line.isEmpty() || line.startsWith("#")) continue;
                    System.out.println("< " + line);
                    try {
                        // "wait MS" sleeps only this thread; the main loop keeps running the
                        // looper meanwhile. A failing line prints "!" and reading carries on with
                        // the next line.
                        if (line.startsWith("wait ")) Thread.sleep(Long.parseLong(line.substring(5).trim()));
                        else System.out.println("= " + call(bridge, line));
                    } catch (Throwable t) {
                        System.out.println("! " + t);
                    }
                }
                // After end of input, one more second passes so callbacks from the last calls can
                // run and print before shutdown.
                Thread.sleep(1000);
            } catch (Exception e) {
                System.out.println("! " + e);
            }
            // Set even after an error, so the main loop always ends.
            done.set(true);
        }, "JavaBridge");
        reader.start();
        while (!done.get()) {
            // Each pass moves the main looper's clock on by 20 ms and runs the tasks that are due.
            // It then sleeps 20 ms of real time, so delayed tasks keep roughly in step with the
            // wall clock.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        controller.pause().stop().destroy();
    }

    /** Calls the {@code @JavascriptInterface} method named on the line, with its JSON arguments. */
    static Object call(Object bridge, String line) throws Exception {
        // The name is the text before the first space and the rest is a JSON array. For example,
        // 'remoteSetName ["Den"]' calls remoteSetName with "Den", and a line with no space passes
        // no arguments.
        int space = line.indexOf(' ');
        String name = space < 0 ? line : line.substring(0, space);
        JSONArray args = space < 0 ? new JSONArray() : new JSONArray(line.substring(space + 1));
        // The first public method that matches name, argument count and the @JavascriptInterface
        // annotation is used. Overloads that take the same number of arguments are not told apart.
        for (Method m : bridge.getClass().getMethods()) {
            if (!m.getName().equals(name) || m.getParameterCount() != args.length()
                    || !m.isAnnotationPresent(JavascriptInterface.class)) continue;
            Class<?>[] types = m.getParameterTypes();
            Object[] values = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                // A JSON null becomes null for a reference parameter.
                Object v = args.isNull(i) ? null : args.get(i);
                Class<?> t = types[i];
                // Primitive parameters go through JSONArray's typed getters, and float is narrowed
                // from double. Any other parameter gets the value's text, so a nested object
                // arrives as JSON text and 5 arrives as "5".
                if (t == int.class) values[i] = args.getInt(i);
                else if (t == long.class) values[i] = args.getLong(i);
                else if (t == double.class) values[i] = args.getDouble(i);
                else if (t == float.class) values[i] = (float) args.getDouble(i);
                else if (t == boolean.class) values[i] = args.getBoolean(i);
                else values[i] = v == null ? null : v.toString();
            }
            // A void method returns null, which prints as "= null".
            return m.invoke(bridge, values);
        }
        throw new NoSuchMethodException(name + " with " + args.length() + " arguments");
    }
}
