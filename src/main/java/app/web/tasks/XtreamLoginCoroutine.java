package app.web.tasks;

import com.ixtavan.tv.web.WebBridge;

import java.util.concurrent.CancellationException;

import org.json.JSONObject;

// Faz o login Xtream, limpa os caches e envia "onXtreamLogin".
public final class XtreamLoginCoroutine extends e1.h_2 implements k1.p_2 {
    public final WebBridge bridge;
    public final String server;
    public final String username;
    public final String password;
    public final String callbackName;

    public XtreamLoginCoroutine(WebBridge bridge, String server, String username, String password, String callbackName, c1.d_2 continuation) {
        super(2, continuation);
        this.bridge = bridge;
        this.server = server;
        this.username = username;
        this.password = password;
        this.callbackName = callbackName;
    }

    @Override
    public final Object f(Object scope, Object continuation) {
        ((XtreamLoginCoroutine) g((t1.u_2) scope, (c1.d_2) continuation)).j(Y0.i_2.a);
        return Y0.i_2.a;
    }

    @Override
    public final c1.d_2 g(Object value, c1.d_2 completion) {
        return new XtreamLoginCoroutine(bridge, server, username, password, callbackName, completion);
    }

    @Override
    public final Object j(Object result) {

        String callbackName = this.callbackName;
        WebBridge bridge = this.bridge;
        r0.f.g0(result);
        try {
            JSONObject userInfo = bridge.xtream.login(this.server, this.username, this.password);
            // Caches are cleared only after login returns, so a failed login keeps the previous
            // EPG and search index.
            bridge.epg.clear();
            bridge.searchIndex.invalidate();
            // User info is sent as JSON text, with null in the error slot.
            bridge.engine.dispatch("onXtreamLogin", callbackName, userInfo.toString(), null);
        } catch (CancellationException e) {
            throw e;
        } catch (Exception e) {
            // Any other exception is reported to the callback with a null result; a null message
            // becomes the fixed text.
            WebEngine engine = bridge.engine;
            String message = e.getMessage();
            if (message == null) {
                message = "falha no login";
            }
            engine.dispatch("onXtreamLogin", callbackName, null, message);
        }
        return Y0.i_2.a;
    }
}
