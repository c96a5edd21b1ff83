/*
 * Returns (b | c) - a + d; combine(1, 4, 2, 3) is 8.
 */
package com.zallador.talsec.security;

/** Arithmetic step of the string decoders. */
public final class MixOps {

    private MixOps() {
    }

    public static int combine(int a, int b, int c, int d) {
        return (b | c) - a + d;
    }
}
