package w1;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class c_2 extends ContinuationImpl {
    public Object e;
    public int g;
    public final d_2 f;

    public c_2(d_2 owner, Continuation completion) {
        super(completion);
        this.f = owner;
    }

    // Stores the result, flags the call as resumed and re-enters the suspended method.
    @Override
    public final Object invokeSuspend(Object obj) {
        this.e = obj;
        // The sign bit flags a resume, so the re-entered method does not treat it as a fresh call.
        this.g |= Integer.MIN_VALUE;
        return this.f.a(null, this);
    }
}
