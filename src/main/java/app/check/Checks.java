/*
 * Forwards a Java-side parameter null check to Kotlin's Intrinsics, swapping the argument order.
 */
package app.check;

import kotlin.jvm.internal.Intrinsics;

public abstract class Checks {
    public static void checkNotNullParameter(String name, Object value) {
        Intrinsics.checkNotNullParameter(value, name);
    }
}
