/*
 * Implements one Kotlin Function1 whose fixed kind picks which of four activity actions invoke
 * performs. Kind 0 sends a paired remote's name to the web page as onRemotePaired. Kind 1 sends a
 * track JSON string as onPlayerTracks. Kind 2 shows or hides the progress bar. Any other kind
 * handles a back press. Each path reads a MainActivity field and throws
 * UninitializedPropertyAccessException if that field is still null, otherwise it returns Unit.
 */
package app.bridge;

import android.os.Handler;
import android.view.View;
import android.widget.Toast;

import bridge.DispatchRunnable;

import com.ixtavan.tv.MainActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import app.player.IxtavanPlayer;

import app.web.tasks.BridgeActionRunnable;
import app.web.tasks.EvaluateScriptTask;
import app.web.tasks.WebEngine;

public final class ActivityCallbacks implements Function1 {
    /**
     * Set once in the constructor: 0, 1 and 2 select their own cases, and every other value falls
     * to the back-press case.
     */
    public final int kind;
    public final MainActivity activity;

    public ActivityCallbacks(MainActivity mainActivity, int kind) {
        this.kind = kind;
        this.activity = mainActivity;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0:
                String str = (String) obj;
                // Throws if the argument is null, before the engine is touched.
                Intrinsics.checkNotNullParameter(str, "name");
                WebEngine engine = this.activity.webEngine;
                if (engine != null) {
                    engine.dispatch("onRemotePaired", str);
                    return Unit.INSTANCE;
                }
                Intrinsics.throwUninitializedPropertyAccessException("webEngine");
                // Unreachable, because the Intrinsics call above always throws.
                throw null;
            case 1:
                String str2 = (String) obj;
                Intrinsics.checkNotNullParameter(str2, "json");
                WebEngine tracksEngine = this.activity.webEngine;
                if (tracksEngine != null) {
                    tracksEngine.dispatch("onPlayerTracks", str2);
                    return Unit.INSTANCE;
                }
                Intrinsics.throwUninitializedPropertyAccessException("webEngine");
                throw null;
            case 2:
                boolean booleanValue = ((Boolean) obj).booleanValue();
                View view = this.activity.progressBar;
                if (view != null) {
                    // 0 is View.VISIBLE and 8 is View.GONE, so true shows the bar and false hides
                    // it and frees its layout space.
                    view.setVisibility(booleanValue ? 0 : 8);
                    return Unit.INSTANCE;
                }
                Intrinsics.throwUninitializedPropertyAccessException("loading");
                throw null;
            // Only a false Boolean argument does anything here; a true argument returns Unit with
            // no effect.
            default:
                // Back press: closes an open player, otherwise a second press within 2.5 s exits.
                if (!((Boolean) obj).booleanValue()) {
                    MainActivity mainActivity = this.activity;
                    IxtavanPlayer manager = mainActivity.playerManager;
                    if (manager == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("playerManager");
                        throw null;
                    } else if (manager.backend != null) {
                        IxtavanPlayer openManager = mainActivity.playerManager;
                        if (openManager != null) {
                            openManager.close();
                            WebEngine closeEngine = this.activity.webEngine;
                            if (closeEngine == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("webEngine");
                                throw null;
                            }
                            // The script checks that the page's native namespace object and its
                            // onPlayerClosed function exist before calling it, so a page without
                            // that hook gets no script error.
                            EvaluateScriptTask evaluateScriptTask = new EvaluateScriptTask(closeEngine, "window.IxtavanNative&&window.IxtavanNative.onPlayerClosed&&window.IxtavanNative.onPlayerClosed();", 0);
                            BridgeActionRunnable runnable = new BridgeActionRunnable(evaluateScriptTask, 1);
                            // The task is wrapped in a BridgeActionRunnable and posted to the
                            // activity's UI thread, since Android WebView calls belong on that
                            // thread.
                            closeEngine.activity.runOnUiThread(runnable);
                        } else {
                            Intrinsics.throwUninitializedPropertyAccessException("playerManager");
                            throw null;
                        }
                    } else {
                        // exitPending records that one back press was already seen within the
                        // current window.
                        boolean exitPending = mainActivity.exitPending;
                        DispatchRunnable resetExit = mainActivity.resetExit;
                        Handler handler = mainActivity.mainHandler;
                        if (exitPending) {
                            mainActivity.exitPending = false;
                            // Cancels the scheduled resetExit so it cannot run after the activity
                            // finishes.
                            handler.removeCallbacks(resetExit);
                            mainActivity.finish();
                        } else {
                            mainActivity.exitPending = true;
                            // Removing any earlier resetExit first keeps only one pending and
                            // restarts the 2500 ms window from this press. Example: a press at 0
                            // ms sets the flag and schedules resetExit at 2500 ms, and a second
                            // press at 1800 ms finds the flag set and finishes.
                            handler.removeCallbacks(resetExit);
                            handler.postDelayed(resetExit, 2500L);
                            // Duration 0 is Toast.LENGTH_SHORT.
                            Toast.makeText(mainActivity, "Pressione VOLTAR de novo para sair", 0).show();
                        }
                    }
                }
                return Unit.INSTANCE;
        }
    }
}
