/*
 * Returns a times b plus c minus d; inputs 6, 2, 1, 3 give 10.
 */
package com.zallador.talsec.security;

/** Arithmetic step of the string decoders. */
public final class BitOps {

    private BitOps() {
    }

    public static int fold(int a, int b, int c, int d) {
        return a * b + c - d;
    }
}
