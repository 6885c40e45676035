package app.coroutine;

/**
 * Identifies one kind of Element in a CoroutineContext.
 */
public interface Key {
}
