/*
 * Coroutine body that runs a named Xtream action with parameters taken from a flat JSON object,
 * then sends the reply under callbackName as "onXtreamResult". The JSON keys become a
 * string-to-string map, filled in the order keys() returns them, and callAction receives that map
 * with the action name. Any exception, a malformed JSON string included, becomes a dispatch with
 * null data and a message.
 */
package app.web.tasks;

import com.ixtavan.tv.web.WebBridge;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CancellationException;

import org.json.JSONObject;

// Executa uma ação Xtream com os parâmetros em JSON e envia "onXtreamResult".
public final class XtreamRequestCoroutine extends kotlin.coroutines.jvm.internal.SuspendLambda implements kotlin.jvm.functions.Function2<Object, Object, Object> {
    public final String json;
    public final WebBridge bridge;
    public final String action;
    public final String callbackName;

    public XtreamRequestCoroutine(String json, WebBridge bridge, String action, String callbackName, kotlin.coroutines.Continuation continuation) {
        super(2, continuation);
        this.json = json;
        this.bridge = bridge;
        this.action = action;
        this.callbackName = callbackName;
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        ((XtreamRequestCoroutine) create((kotlinx.coroutines.CoroutineScope) scope, (kotlin.coroutines.Continuation) continuation)).invokeSuspend(kotlin.Unit.INSTANCE);
        return kotlin.Unit.INSTANCE;
    }

    @Override
    public final kotlin.coroutines.Continuation create(Object value, kotlin.coroutines.Continuation completion) {
        return new XtreamRequestCoroutine(json, bridge, action, callbackName, completion);
    }

    @Override
    public final Object invokeSuspend(Object result) {

        String callbackName = this.callbackName;
        String json = this.json;
        WebBridge bridge = this.bridge;
        kotlin.ResultKt.throwOnFailure(result);
        try {
            Map params;
            // When json is blank, an empty map is used as params and nothing is parsed.
            if (kotlin.text.StringsKt.isBlank(json)) {
                params = kotlin.collections.MapsKt.emptyMap();
            } else {
                // A non-blank string that is not a JSON object throws JSONException here. The
                // Exception handler below then sends that exception's message as the error.
                JSONObject object = new JSONObject(json);
                Map parsed = new LinkedHashMap();
                Iterator keys = object.keys();
                kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(keys, "keys(...)");
                while (keys.hasNext()) {
                    Object key = (String) keys.next();
                    // optString turns every value into text, so numbers and nested values are
                    // passed as strings. For example, {"category_id":5} becomes category_id mapped
                    // to "5".
                    parsed.put(key, object.optString((String) key));
                }
                params = kotlin.collections.MapsKt.toMap(parsed);
            }
            // Whatever callAction returns is passed straight to dispatch, without any inspection,
            // as the data argument.
            bridge.engine.dispatch("onXtreamResult", callbackName, bridge.xtream.callAction(this.action, params), null);
        } catch (CancellationException e) {
            // Cancellation is rethrown rather than reported, so a cancelled request sends no
            // event.
            throw e;
        } catch (Exception e) {
            WebEngine engine = bridge.engine;
            String message = e.getMessage();
            if (message == null) {
                // The fallback text keeps the error slot non-null when the exception has no
                // message.
                message = "falha na requisição";
            }
            engine.dispatch("onXtreamResult", callbackName, null, message);
        }
        return kotlin.Unit.INSTANCE;
    }
}
