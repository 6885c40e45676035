package app.web.tasks;

import com.ixtavan.tv.web.WebBridge;

import java.util.concurrent.CancellationException;

// Monta uma lista do catálogo e a envia em "onXtreamResult".
public final class XtreamListCoroutine extends kotlin.coroutines.jvm.internal.SuspendLambda implements kotlin.jvm.functions.Function2<Object, Object, Object> {
    public final WebBridge bridge;
    public final String query;
    public final int limit;
    public final String callbackName;

    public XtreamListCoroutine(WebBridge bridge, String query, int limit, String callbackName, kotlin.coroutines.Continuation continuation) {
        super(2, continuation);
        this.bridge = bridge;
        this.query = query;
        this.limit = limit;
        this.callbackName = callbackName;
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        ((XtreamListCoroutine) create((kotlinx.coroutines.CoroutineScope) scope, (kotlin.coroutines.Continuation) continuation)).invokeSuspend(kotlin.Unit.INSTANCE);
        return kotlin.Unit.INSTANCE;
    }

    @Override
    public final kotlin.coroutines.Continuation create(Object value, kotlin.coroutines.Continuation completion) {
        return new XtreamListCoroutine(bridge, query, limit, callbackName, completion);
    }

    @Override
    public final Object invokeSuspend(Object result) {

        String callbackName = this.callbackName;
        WebBridge bridge = this.bridge;
        kotlin.ResultKt.throwOnFailure(result);
        try {
            // homeRow takes the limit first and the query second.
            String homeRow = bridge.searchIndex.homeRowJson(this.limit, this.query);
            bridge.engine.dispatch("onXtreamResult", callbackName, homeRow, null);
        } catch (CancellationException e) {
            throw e;
        } catch (Exception e) {
            // Other errors go to the same callback with a null result; a null message becomes the
            // fixed text.
            WebEngine engine = bridge.engine;
            String message = e.getMessage();
            if (message == null) {
                message = "falha na lista";
            }
            engine.dispatch("onXtreamResult", callbackName, null, message);
        }
        return kotlin.Unit.INSTANCE;
    }
}
