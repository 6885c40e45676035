/*
 * Listens for the dismissal of a dialog that hosts its own WebView. On dismissal it destroys that
 * WebView, clears the activity's dialog reference and, when resumePlayer was set at construction,
 * calls play on the activity's player manager.
 */
package app.bridge;

import android.content.DialogInterface;
import android.webkit.WebView;

import com.ixtavan.tv.MainActivity;

import kotlin.jvm.internal.Intrinsics;

import app.player.IxtavanPlayer;

import kotlin.ResultKt;

public final class WebViewDismissListener implements DialogInterface.OnDismissListener {
    public final MainActivity activity;
    /**
     * Fixed per dialog when the listener is built.
     */
    public final boolean resumePlayer;
    public final WebView webView;

    public WebViewDismissListener(MainActivity mainActivity, boolean resumePlayer, WebView webView) {
        this.activity = mainActivity;
        this.resumePlayer = resumePlayer;
        this.webView = webView;
    }

    // Destroys the dialog's WebView and, if requested, resumes the player.
    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        WebView dialogWebView = this.webView;
        // A failure in destroy is caught, and the Result failure built from it is discarded, so
        // the dialog reference is still cleared and playback can still resume.
        try {
            dialogWebView.destroy();
        } catch (Throwable th) {
            ResultKt.createFailure(th);
        }
        // The activity stops referring to a dialog that is now dismissed.
        this.activity.dialog = null;
        // resumePlayer only decides whether playback resumes. The WebView is destroyed either
        // way.
        if (this.resumePlayer) {
            IxtavanPlayer manager = this.activity.playerManager;
            if (manager != null) {
                manager.play();
            } else {
                // Throws only when resumePlayer is true and the player manager was never set.
                Intrinsics.throwUninitializedPropertyAccessException("playerManager");
                throw null;
            }
        }
    }
}
