/*
 * Coroutine body that makes sure the search index's catalog is built, then sends the home feed for
 * the given year to the web side as "onCatalogReady". While ensureCatalog runs,
 * searchIndex.progressListener is a BridgeFunction of kind 1, which forwards each progress string
 * as "onCatalogProgress". The finally block clears that listener on every exit path. On failure
 * the same event carries a JSON object with ready false and a reason instead of the feed.
 */
package app.web.tasks;

import com.ixtavan.tv.web.WebBridge;

import java.util.concurrent.CancellationException;

import org.json.JSONObject;

// Prepara o catálogo, repassando o progresso, e envia "onCatalogReady".
public final class CatalogReadyCoroutine extends kotlin.coroutines.jvm.internal.SuspendLambda implements kotlin.jvm.functions.Function2<Object, Object, Object> {
    public final WebBridge bridge;
    public final int year;

    public CatalogReadyCoroutine(WebBridge bridge, int year, kotlin.coroutines.Continuation continuation) {
        super(2, continuation);
        this.bridge = bridge;
        this.year = year;
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        ((CatalogReadyCoroutine) create((kotlinx.coroutines.CoroutineScope) scope, (kotlin.coroutines.Continuation) continuation)).invokeSuspend(kotlin.Unit.INSTANCE);
        return kotlin.Unit.INSTANCE;
    }

    @Override
    public final kotlin.coroutines.Continuation create(Object value, kotlin.coroutines.Continuation completion) {
        return new CatalogReadyCoroutine(bridge, year, completion);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        try {
            kotlin.ResultKt.throwOnFailure(result);
            try {
                // The listener must be in place before ensureCatalog, or the progress reported
                // during the build is not forwarded. It is a single shared field, so another
                // assignment replaces it.
                this.bridge.searchIndex.progressListener = new BridgeFunction(this.bridge, 1);
                this.bridge.searchIndex.ensureCatalog();
                String loadHomeFeed = this.bridge.searchIndex.homeFeedJson(this.year);
                this.bridge.engine.dispatch("onCatalogReady", loadHomeFeed);
            } catch (CancellationException e) {
                // Cancellation is rethrown so the coroutine stops instead of sending an error
                // event.
                throw e;
            } catch (Exception e) {
                // A run counts as cancelled when the index's cancelled flag is set or the
                // exception message is exactly "CATALOG_CANCELLED". For example, a cancelled run
                // sends {"ready":false,"reason":"cancelled"} with no message. An error instead
                // adds the exception message, or the fallback text when the message is null.
                boolean isCancel = this.bridge.searchIndex.cancelled || kotlin.jvm.internal.Intrinsics.areEqual(e.getMessage(), "CATALOG_CANCELLED");
                WebEngine engine = this.bridge.engine;
                JSONObject object = new JSONObject();
                object.put("ready", false);
                object.put("reason", isCancel ? "cancelled" : "error");
                if (!isCancel) {
                    String message = e.getMessage();
                    if (message == null) {
                        message = "falha no catálogo";
                    }
                    object.put("message", message);
                }
                engine.dispatch("onCatalogReady", object.toString());
            } finally {
                this.bridge.searchIndex.progressListener = null;
            }
            return kotlin.Unit.INSTANCE;
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    // Relança exceções verificadas (como JSONException) sem declará-las.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
