/*
 * An untyped mapping from one object to another.
 */
package app.util;

public interface Transformer {
    Object apply(Object obj);
}
