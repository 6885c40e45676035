/*
 * Base class for a single context element. It stores its key, and fold applies the operation once
 * with the accumulator and this element. Lookup, key removal and combination are handed to
 * SortKeys; fold, getKey and plus are final, while get and minusKey can be overridden.
 */
package app.coroutine;

import functions.BinaryFunction;

import support.SortKeys;

public abstract class AbstractElement implements Element {

    public final Key key;

    public AbstractElement(Key key) {
        this.key = key;
    }

    @Override
    public final Object fold(Object obj, BinaryFunction operation) {
        return operation.invoke(obj, this);
    }

    @Override
    public Element get(Key key) {
        return SortKeys.getElement(this, key);
    }

    @Override
    public final Key getKey() {
        return this.key;
    }

    @Override
    public CoroutineContext minusKey(Key key) {
        return SortKeys.minusKeyOf(this, key);
    }

    @Override
    public final CoroutineContext plus(CoroutineContext coroutineContext) {
        return SortKeys.plusContext(this, coroutineContext);
    }
}
