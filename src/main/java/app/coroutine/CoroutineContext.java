/*
 * Contract shared by the empty context and element contexts: fold over elements, lookup by key,
 * removal by key, and combination.
 */
package app.coroutine;

import functions.BinaryFunction;

public interface CoroutineContext {
    Object fold(Object obj, BinaryFunction operation);

    Element get(Key key);

    CoroutineContext minusKey(Key key);

    CoroutineContext plus(CoroutineContext coroutineContext);
}
