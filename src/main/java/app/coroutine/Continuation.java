/*
 * Callback that exposes a coroutine context and takes the result through resumeWith.
 */
package app.coroutine;

public interface Continuation {
    CoroutineContext getContext();

    void resumeWith(Object obj);
}
