package app.coroutine;

/**
 * The element kept last in a context, under InterceptorKey.
 */
public interface Interceptor extends Element {
}
