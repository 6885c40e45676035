/*
 * Runs one no-argument WebBridge action picked by kind. Kind 0 calls showCrashDialog, 1 calls
 * pausePlayerOnUi, and 2 calls exitAppNow. Any other value, negative ones included, calls
 * applyFullScreen.
 */
package app.web.tasks;

import com.ixtavan.tv.web.WebBridge;

// Runnable com várias variantes, escolhidas por `kind`.
public final class BridgeRunnable implements Runnable {
    public final int kind;
    public final WebBridge bridge;

    public BridgeRunnable(WebBridge bridge, int kind) {
        this.kind = kind;
        this.bridge = bridge;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                WebBridge.showCrashDialog(bridge);
                return;
            case 1:
                WebBridge.pausePlayerOnUi(bridge);
                return;
            case 2:
                WebBridge.exitAppNow(bridge);
                return;
            default:
                WebBridge.applyFullScreen(bridge);
        }

    }

}
