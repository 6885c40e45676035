/*
 * Implements a Kotlin Function2 whose fixed kind selects which two-argument event goes to the web
 * page through the activity's WebEngine. Kind 0 sends a remote command and its value. Kind 1 sends
 * a voice result or a voice error. Kind 2 sends player state as an int and a boolean. Any other
 * kind sends player time as two longs. Each path throws UninitializedPropertyAccessException when
 * webEngine is null.
 */
package app.bridge;

import com.ixtavan.tv.MainActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

import app.web.tasks.WebEngine;

public final class WebEventForwarder implements Function2 {
    /**
     * Chosen at construction; 0, 1 and 2 have their own cases, and every other value reaches the
     * player-time case.
     */
    public final int kind;
    public final MainActivity activity;

    public WebEventForwarder(MainActivity mainActivity, int kind) {
        this.kind = kind;
        this.activity = mainActivity;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        switch (this.kind) {
            case 0:
                String str = (String) obj;
                String str2 = (String) obj2;
                Intrinsics.checkNotNullParameter(str, "command");
                Intrinsics.checkNotNullParameter(str2, "value");
                WebEngine engine = this.activity.webEngine;
                if (engine != null) {
                    engine.dispatch("onRemoteCommand", str, str2);
                    return Unit.INSTANCE;
                }
                Intrinsics.throwUninitializedPropertyAccessException("webEngine");
                throw null;
            case 1:
                String str3 = (String) obj;
                String str4 = (String) obj2;
                // A non-null first argument is treated as success and the second is ignored.
                // Example: ("hi", "x") dispatches onVoiceResult with "hi".
                if (str3 != null) {
                    WebEngine resultEngine = this.activity.webEngine;
                    if (resultEngine != null) {
                        resultEngine.dispatch("onVoiceResult", str3);
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("webEngine");
                        throw null;
                    }
                } else {
                    // The engine is checked before the fallback text is chosen, so a missing
                    // engine throws even when both arguments are null.
                    WebEngine errorEngine = this.activity.webEngine;
                    if (errorEngine == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("webEngine");
                        throw null;
                    } else if (str4 == null) {
                        // With both arguments null, onVoiceError carries this fixed message
                        // instead of null.
                        str4 = "erro de voz";
                    }
                    errorEngine.dispatch("onVoiceError", str4);
                }
                return Unit.INSTANCE;
            case 2:
                int intValue = ((Integer) obj).intValue();
                boolean booleanValue = ((Boolean) obj2).booleanValue();
                WebEngine stateEngine = this.activity.webEngine;
                if (stateEngine != null) {
                    stateEngine.dispatch("onPlayerState", Integer.valueOf(intValue), Boolean.valueOf(booleanValue));
                    return Unit.INSTANCE;
                }
                Intrinsics.throwUninitializedPropertyAccessException("webEngine");
                throw null;
            default:
                // Both longs are forwarded unchanged and in the order received.
                long longValue = ((Long) obj).longValue();
                long longValue2 = ((Long) obj2).longValue();
                WebEngine timeEngine = this.activity.webEngine;
                if (timeEngine != null) {
                    timeEngine.dispatch("onPlayerTime", Long.valueOf(longValue), Long.valueOf(longValue2));
                    return Unit.INSTANCE;
                }
                Intrinsics.throwUninitializedPropertyAccessException("webEngine");
                throw null;
        }
    }
}
