/*
 * Stores a coroutine context as a left-leaning chain, where each node puts one element on top of
 * the context to its left. Lookups walk from the newest element back to the oldest. Folds apply
 * the oldest element first. Removal rebuilds only the nodes above the removed element.
 */
package app.coroutine;

import functions.BinaryFunction;

import support.SortKeys;

/**
 * A context of several elements: element is the last one added, left holds the ones before it.
 */
public final class CombinedContext implements CoroutineContext {
    public final Element element;
    public final CoroutineContext left;

    public CombinedContext(Element element, CoroutineContext left) {
        this.element = element;
        this.left = left;
    }

    @Override
    public final Object fold(Object obj, BinaryFunction operation) {
        // The left context is folded before this element is applied, so operation sees earlier
        // elements first.
        return operation.invoke(this.left.fold(obj, operation), this.element);
    }

    @Override
    public final Element get(Key key) {
        CombinedContext context = this;
        while (true) {
            Element found = context.element.get(key);
            if (found != null) {
                return found;
            }
            // A left that is not combined is the last link, so its own get answers for the rest of
            // the chain.
            if (!(context.left instanceof CombinedContext)) {
                return context.left.get(key);
            }
            context = (CombinedContext) context.left;
        }
    }

    @Override
    public final CoroutineContext minusKey(Key key) {
        if (this.element.get(key) != null) {
            return this.left;
        }
        CoroutineContext newLeft = this.left.minusKey(key);
        // An unchanged left means the key was not found, so this node is reused as it is.
        if (newLeft == this.left) {
            return this;
        }
        // When only this element remains, it is returned by itself rather than paired with an
        // empty left.
        return newLeft == EmptyCoroutineContext.INSTANCE ? this.element : new CombinedContext(this.element, newLeft);
    }

    @Override
    public final CoroutineContext plus(CoroutineContext coroutineContext) {
        return SortKeys.plusContext(this, coroutineContext);
    }

    @Override
    public final String toString() {
        return "[" + fold("", FoldFunction.joiner) + "]";
    }
}
