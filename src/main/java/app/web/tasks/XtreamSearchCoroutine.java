/*
 * Coroutine body that runs a text query against the search index and sends the result under
 * callbackName as "onXtreamResult". It uses the same callback, data and error layout as the other
 * Xtream coroutines. On success the data is set and the error is null. On failure the data is null
 * and a message is sent.
 */
package app.web.tasks;

import com.ixtavan.tv.web.WebBridge;

import java.util.concurrent.CancellationException;

// Busca no índice do catálogo e envia "onXtreamResult".
public final class XtreamSearchCoroutine extends kotlin.coroutines.jvm.internal.SuspendLambda implements kotlin.jvm.functions.Function2<Object, Object, Object> {
    public final WebBridge bridge;
    public final String query;
    public final String callbackName;

    public XtreamSearchCoroutine(WebBridge bridge, String query, String callbackName, kotlin.coroutines.Continuation continuation) {
        super(2, continuation);
        this.bridge = bridge;
        this.query = query;
        this.callbackName = callbackName;
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        ((XtreamSearchCoroutine) create((kotlinx.coroutines.CoroutineScope) scope, (kotlin.coroutines.Continuation) continuation)).invokeSuspend(kotlin.Unit.INSTANCE);
        return kotlin.Unit.INSTANCE;
    }

    @Override
    public final kotlin.coroutines.Continuation create(Object value, kotlin.coroutines.Continuation completion) {
        return new XtreamSearchCoroutine(bridge, query, callbackName, completion);
    }

    @Override
    public final Object invokeSuspend(Object result) {

        String callbackName = this.callbackName;
        WebBridge bridge = this.bridge;
        kotlin.ResultKt.throwOnFailure(result);
        try {
            // The local named query holds the result string from search, not the query text; the
            // text comes from the field.
            String query = bridge.searchIndex.search(this.query);
            bridge.engine.dispatch("onXtreamResult", callbackName, query, null);
        } catch (CancellationException e) {
            // Cancellation is rethrown so that a cancelled search sends no event.
            throw e;
        } catch (Exception e) {
            WebEngine engine = bridge.engine;
            String message = e.getMessage();
            if (message == null) {
                // The fallback text keeps the error slot non-null when the exception has no
                // message.
                message = "falha na busca";
            }
            engine.dispatch("onXtreamResult", callbackName, null, message);
        }
        return kotlin.Unit.INSTANCE;
    }
}
