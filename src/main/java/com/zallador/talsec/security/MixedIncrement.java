/*
 * Returns (b | c) - a + d; with b 5 and c 3 the OR is 7, not 8.
 */
package com.zallador.talsec.security;

/** Arithmetic step of the string decoders. */
public final class MixedIncrement {

    private MixedIncrement() {
    }

    public static int compute(int a, int b, int c, int d) {
        return (b | c) - a + d;
    }
}
