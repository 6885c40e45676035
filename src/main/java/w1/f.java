/*
 * Interface whose suspending a takes a g_2 collector.
 */
package w1;

import kotlin.coroutines.Continuation;

public interface f {
    Object a(g_2 collector, Continuation continuation);
}
