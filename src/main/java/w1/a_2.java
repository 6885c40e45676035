package w1;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

import kotlinx.coroutines.channels.ProducerScope;

public final class a_2 extends ContinuationImpl {
    public ProducerScope e;
    public Object f;
    public int h;
    public final b_2 g;

    public a_2(b_2 owner, Continuation completion) {
        super(completion);
        this.g = owner;
    }

    // Stores the result, flags the call as resumed and re-enters the suspended method.
    @Override
    public final Object invokeSuspend(Object obj) {
        this.f = obj;
        // Setting the sign bit marks this continuation as resuming, so the re-entered method can
        // tell a resume from a fresh call.
        this.h |= Integer.MIN_VALUE;
        return this.g.b(null, this);
    }
}
