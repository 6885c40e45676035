/*
 * A single shared instance, since the class holds no state.
 */
package app.coroutine;

public final class InterceptorKey implements Key {
    public static final InterceptorKey INSTANCE = new InterceptorKey();
}
