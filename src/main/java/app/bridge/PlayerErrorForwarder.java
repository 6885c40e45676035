/*
 * Forwards a player error to the web page as an onPlayerError event with three arguments in the
 * order received: an int, a message string and a detail string.
 */
package app.bridge;

import com.ixtavan.tv.MainActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Intrinsics;

import app.web.tasks.WebEngine;

public final class PlayerErrorForwarder implements Function3 {
    public final MainActivity activity;

    public PlayerErrorForwarder(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final Object invoke(Object obj, Object obj2, Object obj3) {
        int intValue = ((Integer) obj).intValue();
        // The message may be null and is passed on as is; only the detail string is null-checked.
        String str = (String) obj2;
        String str2 = (String) obj3;
        Intrinsics.checkNotNullParameter(str2, "detail");
        WebEngine engine = this.activity.webEngine;
        if (engine != null) {
            engine.dispatch("onPlayerError", Integer.valueOf(intValue), str, str2);
            return Unit.INSTANCE;
        }
        // Reached when the activity's webEngine was never set.
        Intrinsics.throwUninitializedPropertyAccessException("webEngine");
        throw null;
    }
}
