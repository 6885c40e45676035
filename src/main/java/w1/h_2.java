package w1;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

import v1.u_2;

/**
 * Frame for a suspended call. i holds the resumed result, and j carries flags, with its sign bit
 * set on resume.
 */
public final class h_2 extends ContinuationImpl {
    public g_2 e;
    public u_2 f_2;
    public v1.b_2 g;
    public boolean h;
    public Object i;
    public int j;

    // Stores the result, flags the call as resumed and re-enters the suspended method.
    @Override
    public final Object invokeSuspend(Object obj) {
        this.i = obj;
        this.j |= Integer.MIN_VALUE;
        return r0.f.D(null, null, false, this);
    }

    public h_2(Continuation completion) {
        super(completion);
    }
}
