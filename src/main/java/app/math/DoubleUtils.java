/*
 * Tests whether a double holds a whole number by checking that no set significand bit falls below
 * the binary point.
 */
package app.math;

public abstract class DoubleUtils {
    public static final int ZERO;

    static {
        ZERO = 0;
        Math.log(2.0d);
    }

    public static boolean isWholeNumber(double d) {
        // infinite and NaN values have an exponent above 1023
        if (Math.getExponent(d) > 1023) {
            return false;
        }
        if (d == 0.0d) {
            return true;
        }
        if (Math.getExponent(d) > 1023) {
            throw new IllegalArgumentException("not a normal value");
        }
        int exponent = Math.getExponent(d);
        long significand = Double.doubleToRawLongBits(d) & 4503599627370495L;
        // subnormal values carry no implicit leading bit
        significand = exponent == -1023 ? significand << 1 : significand | 4503599627370496L;
        // The lowest set bit sits 52 - trailingZeros places after the point. For 6.0 the exponent
        // is 2 with 51 trailing zeros, so 1 <= 2 and the result is true; for 2.5 the exponent is 1
        // with 50 trailing zeros, so 2 <= 1 is false.
        return 52 - Long.numberOfTrailingZeros(significand) <= Math.getExponent(d);
    }
}
