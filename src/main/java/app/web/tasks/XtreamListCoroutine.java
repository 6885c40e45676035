package app.web.tasks;

import com.ixtavan.tv.web.WebBridge;

import java.util.concurrent.CancellationException;

// Monta uma lista do catálogo e a envia em "onXtreamResult".
public final class XtreamListCoroutine extends e1.h_2 implements k1.p_2 {
    public final WebBridge bridge;
    public final String query;
    public final int limit;
    public final String callbackName;

    public XtreamListCoroutine(WebBridge bridge, String query, int limit, String callbackName, c1.d_2 continuation) {
        super(2, continuation);
        this.bridge = bridge;
        this.query = query;
        this.limit = limit;
        this.callbackName = callbackName;
    }

    @Override
    public final Object f(Object scope, Object continuation) {
        ((XtreamListCoroutine) g((t1.u_2) scope, (c1.d_2) continuation)).j(Y0.i_2.a);
        return Y0.i_2.a;
    }

    @Override
    public final c1.d_2 g(Object value, c1.d_2 completion) {
        return new XtreamListCoroutine(bridge, query, limit, callbackName, completion);
    }

    @Override
    public final Object j(Object result) {

        String callbackName = this.callbackName;
        WebBridge bridge = this.bridge;
        r0.f.g0(result);
        try {
            // homeRow takes the limit first and the query second.
            String homeRow = bridge.searchIndex.homeRow(this.limit, this.query);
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
        return Y0.i_2.a;
    }
}
