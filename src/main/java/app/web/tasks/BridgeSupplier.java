/*
 * Hands the stored float to one WebBridge call chosen by kind and returns that call's result. Kind
 * 0 calls applySeekVlc, kind 1 calls applyVolume, and any other kind calls applySpeed. The value
 * is fixed at construction, so each instance always applies the same number.
 */
package app.web.tasks;

import com.ixtavan.tv.web.WebBridge;

// Função sem argumentos com várias variantes, escolhidas por `kind`.
public final class BridgeSupplier implements kotlin.jvm.functions.Function0 {
    public final int kind;
    public final WebBridge bridge;
    public final float value;

    public BridgeSupplier(WebBridge bridge, float value, int kind) {
        this.kind = kind;
        this.bridge = bridge;
        this.value = value;
    }

    @Override
    public final Object invoke() {
        switch (kind) {
            case 0:
                return WebBridge.applySeekVlc(this.bridge, this.value);

            case 1:
                return WebBridge.applyVolume(this.bridge, this.value);

            default:
                return WebBridge.applySpeed(this.bridge, this.value);
        }
    }
}
