/*
 * Returns c minus a times b plus d; inputs 2, 2, 9, 1 give 6.
 */
package com.zallador.talsec.security;

/** Arithmetic step of the string decoders. */
public final class IndexOps {

    private IndexOps() {
    }

    public static int offset(int a, int b, int c, int d) {
        return c - a * b + d;
    }
}
