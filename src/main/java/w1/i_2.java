/*
 * A two-argument lambda that returns a boxed Boolean from Intrinsics.areEqual. Two nulls count as
 * equal, and otherwise the first argument's equals decides; c is the shared instance.
 */
package w1;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class i_2 extends Lambda implements Function2 {
    public static final i_2 c = new i_2(2);

    public i_2(int arity) {
        super(arity);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        return Intrinsics.areEqual(obj, obj2);
    }
}
