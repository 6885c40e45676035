package w1;

import kotlin.coroutines.Continuation;
import kotlinx.coroutines.channels.ProducerScope;

/**
 * A flow that sends its values into a producer scope; b may suspend.
 */
public interface b_2 {
    Object b(ProducerScope scope, Continuation continuation);
}
