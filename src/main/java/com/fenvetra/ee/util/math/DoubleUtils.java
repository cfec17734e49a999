package com.fenvetra.ee.util.math;

public final class DoubleUtils {

    private DoubleUtils() {
    }

    /** {@code value} rounded half up to one digit after the decimal point. */
    public static double roundToOneDigitAfterDecimalPoint(double value) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return value;
        }
        // Halves round toward positive infinity: 2.25 gives 2.3, and -2.25 gives -2.2.
        return Math.round(value * 10.0d) / 10.0d;
    }
}
