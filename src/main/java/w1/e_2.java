/*
 * Wraps an upstream f. Each call to a creates a new holder for the previous value, set to
 * NO_VALUE, and builds a d_2 from this object, that holder and the caller's collector. It then has
 * the upstream run a with that d_2. The fields b and c hold j.c, which returns its argument, and
 * i_2.c, which compares with Intrinsics.areEqual.
 */
package w1;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Ref;

public final class e_2 implements f {
    /**
     * Sentinel for "no value yet"; only compared by identity.
     */
    public static final Object NO_VALUE = new Object();

    public final f a;
    public final Function1 b;
    public final Function2 c;

    public e_2(f upstream) {
        j identity = j.c;
        i_2 equality = i_2.c;
        this.a = upstream;
        this.b = identity;
        this.c = equality;
    }

    @Override
    public final Object a(g_2 collector, Continuation continuation) {
        // Holds the previously seen value, starting from a sentinel.
        Ref.ObjectRef previous = new Ref.ObjectRef();
        // A new holder per call keeps separate collections from sharing the previous value.
        previous.element = NO_VALUE;
        d_2 downstream = new d_2(this, previous, collector);
        Object result = this.a.a(downstream, continuation);
        // A suspension from upstream is passed straight back so the caller suspends too; any other
        // upstream result is replaced by Unit.
        if (result == CoroutineSingletons.COROUTINE_SUSPENDED) {
            return result;
        }
        return Unit.INSTANCE;
    }
}
