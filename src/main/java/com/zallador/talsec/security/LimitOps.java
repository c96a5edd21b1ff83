/*
 * Returns a - b - c + d; limit(10, 3, 2, 1) is 6.
 */
package com.zallador.talsec.security;

/** Arithmetic step of the string decoders. */
public final class LimitOps {

    private LimitOps() {
    }

    public static int limit(int a, int b, int c, int d) {
        return a - b - c + d;
    }
}
