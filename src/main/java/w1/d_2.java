package w1;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.internal.Ref;

/**
 * Collector of e_2: passes a value on only when its key differs from the previous value's key.
 */
public final class d_2 implements g_2 {
    public final e_2 owner;
    public final Ref.ObjectRef previous;
    public final g_2 collector;

    public d_2(e_2 owner, Ref.ObjectRef previous, g_2 collector) {
        this.owner = owner;
        this.previous = previous;
        this.collector = collector;
    }

    @Override
    public final Object a(Object value, Continuation continuation) {
        Object key = this.owner.b.invoke(value);
        Object old = this.previous.element;
        // The first value always passes: previous still holds the sentinel.
        if (old == e_2.NO_VALUE || !((Boolean) this.owner.c.invoke(old, key))) {
            this.previous.element = key;
            return this.collector.a(value, continuation);
        }
        return Unit.INSTANCE;
    }
}
