/*
 * Hands the stored text to one WebBridge call chosen by kind and returns that call's result. Kind
 * 0 calls applyRepeatMode, kind 1 calls applyPlayerMode, and any other kind calls
 * applyAspectRatio. As a Function0, it fits the supplier slot of BridgeActionRunnable.
 */
package app.web.tasks;

import com.ixtavan.tv.web.WebBridge;

// Função sem argumentos com várias variantes, escolhidas por `kind`.
public final class BridgeStringSupplier implements kotlin.jvm.functions.Function0 {
    public final int kind;
    public final WebBridge bridge;
    public final String text;

    public BridgeStringSupplier(WebBridge bridge, String text, int kind) {
        this.kind = kind;
        this.bridge = bridge;
        this.text = text;
    }

    @Override
    public final Object invoke() {
        switch (kind) {
            case 0:
                return WebBridge.applyRepeatMode(bridge, this.text);

            case 1:
                return WebBridge.applyPlayerMode(bridge, this.text);

            default:
                return WebBridge.applyAspectRatio(bridge, this.text);
        }
    }
}
