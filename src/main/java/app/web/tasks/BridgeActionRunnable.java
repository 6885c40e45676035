/*
 * Runs a stored Kotlin no-argument function in one of two ways chosen by kind. Kind 0 passes it to
 * WebBridge.runOnUiSafely. Every other kind invokes it directly on the calling thread and discards
 * its result.
 */
package app.web.tasks;

import com.ixtavan.tv.web.WebBridge;

// Runnable com várias variantes, escolhidas por `kind`.
public final class BridgeActionRunnable implements Runnable {
    public final int kind;
    public final kotlin.jvm.functions.Function0 supplier;

    public BridgeActionRunnable(kotlin.jvm.functions.Function0 supplier, int kind) {
        this.kind = kind;
        this.supplier = supplier;
    }

    @Override
    public final void run() {
        switch (kind) {

            case 0:
                WebBridge.runOnUiSafely(this.supplier);
                return;

            default:
                this.supplier.invoke();
        }
    }

}
