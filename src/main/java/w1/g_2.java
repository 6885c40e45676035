/*
 * Interface whose suspending a receives a value and a continuation.
 */
package w1;

import kotlin.coroutines.Continuation;

public interface g_2 {
    Object a(Object value, Continuation continuation);
}
