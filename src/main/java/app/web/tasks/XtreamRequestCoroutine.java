package app.web.tasks;

import com.ixtavan.tv.web.WebBridge;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CancellationException;

import org.json.JSONObject;

// Executa uma ação Xtream com os parâmetros em JSON e envia "onXtreamResult".
public final class XtreamRequestCoroutine extends e1.h_2 implements k1.p_2 {
    public final String json;
    public final WebBridge bridge;
    public final String action;
    public final String callbackName;

    public XtreamRequestCoroutine(String json, WebBridge bridge, String action, String callbackName, c1.d_2 continuation) {
        super(2, continuation);
        this.json = json;
        this.bridge = bridge;
        this.action = action;
        this.callbackName = callbackName;
    }

    @Override
    public final Object f(Object scope, Object continuation) {
        ((XtreamRequestCoroutine) g((t1.u_2) scope, (c1.d_2) continuation)).j(Y0.i_2.a);
        return Y0.i_2.a;
    }

    @Override
    public final c1.d_2 g(Object value, c1.d_2 completion) {
        return new XtreamRequestCoroutine(json, bridge, action, callbackName, completion);
    }

    @Override
    public final Object j(Object result) {

        String callbackName = this.callbackName;
        String json = this.json;
        WebBridge bridge = this.bridge;
        r0.f.g0(result);
        try {
            Map params;
            // When s1.f.V holds for json, Z0.t_2.b is used as params and nothing is parsed.
            if (s1.f.V(json)) {
                params = Z0.t_2.b;
            } else {
                // Malformed JSON throws JSONException, which the catch below reports on the
                // callback as an error.
                JSONObject object = new JSONObject(json);
                Map parsed = new LinkedHashMap();
                // Values are read with optString, so numbers, booleans and nested objects reach
                // the request as strings. LinkedHashMap keeps the keys in iteration order.
                Iterator keys = object.keys();
                l1.h_2.d("keys(...)", keys);
                while (keys.hasNext()) {
                    Object key = (String) keys.next();
                    parsed.put(key, object.optString((String) key));
                }
                params = Z0.w_2.o0(parsed);
            }
            bridge.engine.dispatch("onXtreamResult", callbackName, bridge.xtream.request(this.action, params), null);
        } catch (CancellationException e) {
            throw e;
        } catch (Exception e) {
            // Other errors go to the callback with a null result; a null message becomes the fixed
            // text.
            WebEngine engine = bridge.engine;
            String message = e.getMessage();
            if (message == null) {
                message = "falha na requisição";
            }
            engine.dispatch("onXtreamResult", callbackName, null, message);
        }
        return Y0.i_2.a;
    }
}
