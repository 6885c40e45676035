/*
 * A one-argument lambda that returns its argument unchanged; c is the shared instance, which e_2
 * stores as b.
 */
package w1;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class j extends Lambda implements Function1 {
    public static final j c = new j(1);

    public j(int arity) {
        super(arity);
    }

    @Override
    public final Object invoke(Object obj) {
        return obj;
    }
}
