/*
 * Stateless singleton for the context with no elements. It acts as the identity for plus, because
 * plus returns the argument unchanged. fold returns the initial value without calling the
 * operation, get finds nothing, and minusKey returns the same instance. FoldFunction checks for
 * emptiness by comparing references with INSTANCE, so an empty result must be this exact object.
 */
package app.coroutine;

import java.io.Serializable;

import functions.BinaryFunction;

public final class EmptyCoroutineContext implements CoroutineContext, Serializable {
    public static final EmptyCoroutineContext INSTANCE = new EmptyCoroutineContext();

    @Override
    public final Object fold(Object obj, BinaryFunction operation) {
        return obj;
    }

    @Override
    public final Element get(Key key) {
        return null;
    }

    @Override
    public final int hashCode() {
        return 0;
    }

    @Override
    public final CoroutineContext minusKey(Key key) {
        return this;
    }

    @Override
    public final CoroutineContext plus(CoroutineContext coroutineContext) {
        return coroutineContext;
    }

    @Override
    public final String toString() {
        return "EmptyCoroutineContext";
    }
}
