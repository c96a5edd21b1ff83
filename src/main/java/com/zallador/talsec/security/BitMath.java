/*
 * Returns the sum of the four arguments, wrapping past Integer.MAX_VALUE; 1, 1, 1, 1 give 4.
 */
package com.zallador.talsec.security;

/** Arithmetic step of the string decoders. */
public final class BitMath {

    private BitMath() {
    }

    public static int merge(int a, int b, int c, int d) {
        return a + b + c + d;
    }
}
