/*
 * Shared two-argument fold operations for contexts, selected by the histories field. Mode 0 builds
 * the element list for toString, and any other value merges one element into an accumulated
 * context. Both shared instances pass 2 to the superclass constructor.
 */
package app.coroutine;

import functions.BinaryFunction;

import runtime.FunctionImpl;

public final class FoldFunction extends FunctionImpl implements BinaryFunction {
    public static final FoldFunction joiner = new FoldFunction(2, 0);
    public static final FoldFunction combiner = new FoldFunction(2, 1);
    /**
     * Chooses the operation: 0 selects string joining, and any other value selects context
     * merging.
     */
    public final int histories;

    public FoldFunction(int i, int i2) {
        super(i);
        this.histories = i2;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        String string;
        switch (this.histories) {
            case 0:
                // Concatène les éléments pour toString().
                String str = (String) obj;
                Element element = (Element) obj2;
                // An empty accumulator means this is the first element, so no separator is added.
                // Folding A and then B from "" gives "A" and then "A, B".
                if (str.length() == 0) {
                    string = element.toString();
                } else {
                    string = str + ", " + element;
                }
                return string;
            default:
                // Ajoute l'élément au contexte en gardant l'intercepteur en dernier.
                CoroutineContext coroutineContext = (CoroutineContext) obj;
                Element added = (Element) obj2;
                // Removing the added key first means an existing element with the same key is
                // replaced, not duplicated.
                CoroutineContext coroutineContextMinusKey = coroutineContext.minusKey(added.getKey());
                EmptyCoroutineContext emptyCoroutineContext = EmptyCoroutineContext.INSTANCE;
                // This is a reference comparison with the singleton, so if nothing else remains,
                // the element alone becomes the result.
                if (coroutineContextMinusKey == emptyCoroutineContext) {
                    return added;
                }
                final InterceptorKey interceptorKey = InterceptorKey.INSTANCE;
                final Interceptor interceptor = (Interceptor) coroutineContextMinusKey.get(interceptorKey);
                if (interceptor == null) {
                    // With no interceptor present, the new element and the rest of the context are
                    // wrapped in a single CombinedContext.
                    return new CombinedContext(added, coroutineContextMinusKey);
                }
                CoroutineContext coroutineContextMinusKey2 = coroutineContextMinusKey.minusKey(interceptorKey);
                // The interceptor is taken out of the rest and passed again as the first
                // CombinedContext argument. If the interceptor was the only remaining element, it
                // is paired directly with the added element.
                return coroutineContextMinusKey2 == emptyCoroutineContext ? new CombinedContext(interceptor, added) : new CombinedContext(interceptor, new CombinedContext(added, coroutineContextMinusKey2));
        }
    }
}
