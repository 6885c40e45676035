package support;

import java.util.Objects;

import app.coroutine.CoroutineContext;
import app.coroutine.Element;
import app.coroutine.EmptyCoroutineContext;
import app.coroutine.FoldFunction;
import app.coroutine.Key;

/**
 * The default context operations of a single Element.
 */
public abstract class SortKeys {

    public static Element getElement(Element element, Key key) {
        return Objects.equals(element.getKey(), key) ? element : null;
    }

    public static CoroutineContext minusKeyOf(Element element, Key key) {
        return Objects.equals(element.getKey(), key) ? EmptyCoroutineContext.INSTANCE : element;
    }

    // Each element of other is added in turn, replacing one under the same key.
    public static CoroutineContext plusContext(CoroutineContext context, CoroutineContext other) {
        return other == EmptyCoroutineContext.INSTANCE ? context : (CoroutineContext) other.fold(context, FoldFunction.combiner);
    }
}
