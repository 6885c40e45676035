package app.web.tasks;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

// Roda um script na WebView do motor; deve ser chamado na thread de UI.
public final class EvaluateScriptTask implements Function0 {
    public final WebEngine engine;
    public final String script;
    public final int kind;

    public EvaluateScriptTask(WebEngine engine, String script, int kind) {
        this.engine = engine;
        this.script = script;
        this.kind = kind;
    }

    @Override
    public final Object invoke() {
        engine.webView.evaluateJavascript(script, null);
        return Unit.INSTANCE;
    }
}
