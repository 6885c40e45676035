/*
 * Calls one no-argument WebBridge method chosen by kind and returns its result. The kinds run from
 * 0 to 3: destroyPlayerNow, startVoiceRecognition, reportMicDenied and playPlayer. Kind 4, any
 * higher value and any negative value all fall through to pausePlayer.
 */
package app.web.tasks;

import com.ixtavan.tv.web.WebBridge;

// Função sem argumentos com várias variantes, escolhidas por `kind`.
public final class BridgeValueSupplier implements kotlin.jvm.functions.Function0 {
    public final int kind;
    public final WebBridge bridge;

    public BridgeValueSupplier(WebBridge bridge, int kind) {
        this.kind = kind;
        this.bridge = bridge;
    }

    @Override
    public final Object invoke() {
        switch (kind) {
            case 0:
                return WebBridge.destroyPlayerNow(bridge);

            case 1:
                return WebBridge.startVoiceRecognition(bridge);

            case 2:
                return WebBridge.reportMicDenied(bridge);

            case 3:
                return WebBridge.playPlayer(bridge);

            default:
                return WebBridge.pausePlayer(bridge);
        }
    }
}
