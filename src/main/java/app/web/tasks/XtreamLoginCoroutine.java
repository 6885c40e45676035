/*
 * Coroutine body that logs in to an Xtream server with the given server, username and password and
 * reports the outcome under callbackName as "onXtreamLogin". On success it clears the EPG cache
 * and invalidates the search index before sending the user-info JSON. On failure it sends null
 * data and an error message.
 */
package app.web.tasks;

import com.ixtavan.tv.web.WebBridge;

import java.util.concurrent.CancellationException;

import org.json.JSONObject;

// Faz o login Xtream, limpa os caches e envia "onXtreamLogin".
public final class XtreamLoginCoroutine extends kotlin.coroutines.jvm.internal.SuspendLambda implements kotlin.jvm.functions.Function2<Object, Object, Object> {
    public final WebBridge bridge;
    public final String server;
    public final String username;
    public final String password;
    public final String callbackName;

    public XtreamLoginCoroutine(WebBridge bridge, String server, String username, String password, String callbackName, kotlin.coroutines.Continuation continuation) {
        super(2, continuation);
        this.bridge = bridge;
        this.server = server;
        this.username = username;
        this.password = password;
        this.callbackName = callbackName;
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        ((XtreamLoginCoroutine) create((kotlinx.coroutines.CoroutineScope) scope, (kotlin.coroutines.Continuation) continuation)).invokeSuspend(kotlin.Unit.INSTANCE);
        return kotlin.Unit.INSTANCE;
    }

    @Override
    public final kotlin.coroutines.Continuation create(Object value, kotlin.coroutines.Continuation completion) {
        return new XtreamLoginCoroutine(bridge, server, username, password, callbackName, completion);
    }

    @Override
    public final Object invokeSuspend(Object result) {

        String callbackName = this.callbackName;
        WebBridge bridge = this.bridge;
        kotlin.ResultKt.throwOnFailure(result);
        try {
            // If login throws, neither cache is touched, so a failed attempt leaves the data from
            // before the attempt in place.
            JSONObject userInfo = bridge.xtream.login(this.server, this.username, this.password);
            // Both resets run before dispatch is called, so they have finished by the time the
            // success event goes out.
            bridge.epg.clear();
            bridge.searchIndex.invalidate();
            bridge.engine.dispatch("onXtreamLogin", callbackName, userInfo.toString(), null);
        } catch (CancellationException e) {
            // Cancellation is rethrown so that a cancelled login sends no event.
            throw e;
        } catch (Exception e) {
            WebEngine engine = bridge.engine;
            String message = e.getMessage();
            if (message == null) {
                // The fallback text keeps the error slot non-null when the exception has no
                // message.
                message = "falha no login";
            }
            engine.dispatch("onXtreamLogin", callbackName, null, message);
        }
        return kotlin.Unit.INSTANCE;
    }
}
