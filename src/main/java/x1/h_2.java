package x1;

public final class h_2 {
    /**
     * Sentinel for "no value yet"; only compared by identity.
     */
    public static final Object a = new Object();
}
