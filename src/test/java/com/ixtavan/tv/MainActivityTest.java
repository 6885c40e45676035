/*
 * Launches MainActivity through the launcher intent and checks the application class and the
 * loaded page. It also checks that one bridge is registered under two names, that file pages are
 * confined, and that the player views exist.
 */
package com.ixtavan.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.ixtavan.tv.web.WebBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.videolan.libvlc.util.VLCVideoLayout;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherStartLoadsThePageAndRegistersTheBridge() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainActivity activity = controller.get();
        // The Application instance must be IxtavanApp, so the app's own setup ran before the
        // activity.
        assertTrue(activity.getApplication() instanceof IxtavanApp);

        WebView webView = activity.findViewById(R.id.webview);
        assertEquals("file:///android_asset/index.html", shadowOf(webView).getLastLoadedUrl());
        Object android = shadowOf(webView).getJavascriptInterface("Android");
        assertTrue(android instanceof WebBridge);
        // Both names must give the very same object, so the page's calls go to one bridge whatever
        // name it uses.
        assertSame(android, shadowOf(webView).getJavascriptInterface("Ixtavan"));
        // The page's scripts run with the bridge, so a file page may not read other files or origins.
        assertFalse(webView.getSettings().getAllowFileAccessFromFileURLs());
        assertFalse(webView.getSettings().getAllowUniversalAccessFromFileURLs());

        // These two views are found by raw id numbers rather than R fields. A change in the
        // generated ids makes these checks fail.
        assertTrue(activity.findViewById(2131427768) instanceof VLCVideoLayout);
        assertTrue(activity.findViewById(2131427767) instanceof FrameLayout);
        assertNotNull(activity.findViewById(R.id.player_view));
        // Tearing down goes through pause, stop and destroy, which RemoteServerTest shows also
        // closes the remote server.
        controller.pause().stop().destroy();
    }
}
