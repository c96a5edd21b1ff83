/*
 * Returns the sum of its four arguments; inputs 2, 3, 4, 5 give 14.
 */
package com.zallador.talsec.security;

/** Arithmetic step of the string decoders. */
public final class BitMix {

    private BitMix() {
    }

    public static int apply(int a, int b, int c, int d) {
        return a + b + c + d;
    }
}
