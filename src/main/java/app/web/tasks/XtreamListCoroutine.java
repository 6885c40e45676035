/*
 * Coroutine body that asks the search index for one home row, given by rowId and year, and sends
 * it back under callbackName as "onXtreamResult". After the event name come three values: the
 * callback name, the row JSON and an error message. On success the message is null. On failure the
 * JSON is null and the message is set.
 */
package app.web.tasks;

import com.ixtavan.tv.web.WebBridge;

import java.util.concurrent.CancellationException;

// Monta uma lista do catálogo e a envia em "onXtreamResult".
public final class XtreamListCoroutine extends kotlin.coroutines.jvm.internal.SuspendLambda implements kotlin.jvm.functions.Function2<Object, Object, Object> {
    public final WebBridge bridge;
    public final String rowId;
    public final int year;
    public final String callbackName;

    public XtreamListCoroutine(WebBridge bridge, String rowId, int year, String callbackName, kotlin.coroutines.Continuation continuation) {
        super(2, continuation);
        this.bridge = bridge;
        this.rowId = rowId;
        this.year = year;
        this.callbackName = callbackName;
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        ((XtreamListCoroutine) create((kotlinx.coroutines.CoroutineScope) scope, (kotlin.coroutines.Continuation) continuation)).invokeSuspend(kotlin.Unit.INSTANCE);
        return kotlin.Unit.INSTANCE;
    }

    @Override
    public final kotlin.coroutines.Continuation create(Object value, kotlin.coroutines.Continuation completion) {
        return new XtreamListCoroutine(bridge, rowId, year, callbackName, completion);
    }

    @Override
    public final Object invokeSuspend(Object result) {

        String callbackName = this.callbackName;
        WebBridge bridge = this.bridge;
        kotlin.ResultKt.throwOnFailure(result);
        try {
            // homeRowJson takes the year first and the row id second.
            String homeRow = bridge.searchIndex.homeRowJson(this.year, this.rowId);
            bridge.engine.dispatch("onXtreamResult", callbackName, homeRow, null);
        } catch (CancellationException e) {
            // Cancellation is rethrown rather than reported as a failed list, so no event is sent
            // for a cancelled run.
            throw e;
        } catch (Exception e) {
            WebEngine engine = bridge.engine;
            String message = e.getMessage();
            // A null exception message is replaced with a fixed text, so a failure always carries
            // a non-null message.
            if (message == null) {
                message = "falha na lista";
            }
            engine.dispatch("onXtreamResult", callbackName, null, message);
        }
        return kotlin.Unit.INSTANCE;
    }
}
