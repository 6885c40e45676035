package app.bridge;

import androidx.activity.OnBackPressedCallback;

import com.ixtavan.tv.MainActivity;

/**
 * Back press handler: asks the page first (window.IxtavanNative.onBackPressed()) and hands its
 * answer to ActivityCallbacks kind 3, which closes the player or arms the double-press exit when
 * the page did not handle it.
 */
public final class BackPressCallback extends OnBackPressedCallback {
    public final MainActivity activity;

    public BackPressCallback(MainActivity mainActivity) {
        super(true);
        this.activity = mainActivity;
    }

    @Override
    public final void handleOnBackPressed() {
        this.activity.webEngine.webView.evaluateJavascript(
                "(function(){try{return !!(window.IxtavanNative&&window.IxtavanNative.onBackPressed&&window.IxtavanNative.onBackPressed());}catch(e){return false;}})()",
                value -> new ActivityCallbacks(this.activity, 3).invoke("true".equals(value)));
    }
}
