/*
 * Receives a String and routes it by kind. Kind 0 returns whatever WebBridge.notifyEpgReady
 * returns for it. Every other kind forwards the string to the bridge engine as an
 * "onCatalogProgress" event and returns Unit.
 */
package app.web.tasks;

import com.ixtavan.tv.web.WebBridge;

// Função de um argumento com várias variantes, escolhidas por `kind`.
public final class BridgeFunction implements kotlin.jvm.functions.Function1 {
    public final int kind;
    public final WebBridge bridge;

    public BridgeFunction(WebBridge bridge, int kind) {
        this.kind = kind;
        this.bridge = bridge;
    }

    @Override
    public final Object invoke(final Object arg) {
        WebBridge bridge = this.bridge;
        int kind = this.kind;
        // The cast runs before kind is checked, so a non-String argument throws ClassCastException
        // on every path.
        String progress = (String) arg;
        switch (kind) {
            case 0:
                return WebBridge.notifyEpgReady(bridge, progress);

            // CatalogReadyCoroutine installs kind 1 as the search index's progress listener, so
            // each progress string reaches the web side through this branch.
            default:
                bridge.engine.dispatch("onCatalogProgress", progress);
                return kotlin.Unit.INSTANCE;
        }
    }
}
