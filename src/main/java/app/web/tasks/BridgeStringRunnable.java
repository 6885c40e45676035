/*
 * Passes the stored text to one WebBridge call chosen by kind. Kind 0 calls showLongToast, 1 calls
 * showShortToast, and any other kind calls playCatchupStream. The bridge and text are fixed at
 * construction, so each instance repeats the same action every time it runs.
 */
package app.web.tasks;

import com.ixtavan.tv.web.WebBridge;

// Runnable com várias variantes, escolhidas por `kind`.
public final class BridgeStringRunnable implements Runnable {
    public final int kind;
    public final WebBridge bridge;
    public final String text;

    public BridgeStringRunnable(WebBridge bridge, String text, int kind) {
        this.kind = kind;
        this.bridge = bridge;
        this.text = text;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                WebBridge.showLongToast(bridge, text);
                return;

            case 1:
                WebBridge.showShortToast(bridge, text);
                return;

            default: {
                WebBridge.playCatchupStream(bridge, text);
            }
        }
    }
}
