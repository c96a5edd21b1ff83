/*
 * Returns c - a * b + d; compute(2, 3, 10, 1) is 5.
 */
package com.zallador.talsec.security;

/** Arithmetic step of the string decoders. */
public final class TailMix {

    private TailMix() {
    }

    public static int compute(int a, int b, int c, int d) {
        return c - a * b + d;
    }
}
