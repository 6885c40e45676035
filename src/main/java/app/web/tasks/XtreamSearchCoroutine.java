package app.web.tasks;

import com.ixtavan.tv.web.WebBridge;

import java.util.concurrent.CancellationException;

// Busca no índice do catálogo e envia "onXtreamResult".
public final class XtreamSearchCoroutine extends e1.h_2 implements k1.p_2 {
    public final WebBridge bridge;
    public final String query;
    public final String callbackName;

    public XtreamSearchCoroutine(WebBridge bridge, String query, String callbackName, c1.d_2 continuation) {
        super(2, continuation);
        this.bridge = bridge;
        this.query = query;
        this.callbackName = callbackName;
    }

    @Override
    public final Object f(Object scope, Object continuation) {
        ((XtreamSearchCoroutine) g((t1.u_2) scope, (c1.d_2) continuation)).j(Y0.i_2.a);
        return Y0.i_2.a;
    }

    @Override
    public final c1.d_2 g(Object value, c1.d_2 completion) {
        return new XtreamSearchCoroutine(bridge, query, callbackName, completion);
    }

    @Override
    public final Object j(Object result) {

        String callbackName = this.callbackName;
        WebBridge bridge = this.bridge;
        r0.f.g0(result);
        try {
            // The search result string is sent to the page unchanged.
            String query = bridge.searchIndex.search(this.query);
            bridge.engine.dispatch("onXtreamResult", callbackName, query, null);
        } catch (CancellationException e) {
            throw e;
        } catch (Exception e) {
            // Other errors reach the same callback with a null result; a null message becomes the
            // fixed text.
            WebEngine engine = bridge.engine;
            String message = e.getMessage();
            if (message == null) {
                message = "falha na busca";
            }
            engine.dispatch("onXtreamResult", callbackName, null, message);
        }
        return Y0.i_2.a;
    }
}
