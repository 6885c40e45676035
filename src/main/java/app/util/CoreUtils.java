package app.util;

public abstract class CoreUtils {
    /**
     * The int nearest to value: values outside the int range become Integer.MAX_VALUE or
     * Integer.MIN_VALUE.
     */
    public static int clampToInt(long value) {
        if (value > Integer.MAX_VALUE) {
            return Integer.MAX_VALUE;
        }
        if (value < Integer.MIN_VALUE) {
            return Integer.MIN_VALUE;
        }
        return (int) value;
    }
}
