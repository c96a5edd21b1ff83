/*
 * Both methods return a % b + c + d; for example 7, 3, 1, 2 gives 4.
 */
package com.zallador.talsec.security;

/** Arithmetic step of the string decoders. */
public final class LengthMix {

    private LengthMix() {
    }

    /**
     * A b of zero throws ArithmeticException.
     */
    public static int adjust(int a, int b, int c, int d) {
        return a % b + c + d;
    }

    public static int compute(int a, int b, int c, int d) {
        return a % b + c + d;
    }
}
