package app.coroutine;

/**
 * A context that holds one value, found under its key.
 */
public interface Element extends CoroutineContext {
    Key getKey();
}
