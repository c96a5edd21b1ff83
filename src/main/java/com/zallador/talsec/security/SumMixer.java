/*
 * Both methods return c - a * b + d; mix(2, 3, 10, 1) is 5.
 */
package com.zallador.talsec.security;

/** Arithmetic step of the string decoders. */
public final class SumMixer {

    private SumMixer() {
    }

    public static int apply(int a, int b, int c, int d) {
        return c - a * b + d;
    }

    public static int mix(int a, int b, int c, int d) {
        return c - a * b + d;
    }
}
