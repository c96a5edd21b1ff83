/*
 * Returns c minus a times b plus d; inputs 2, 3, 10, 1 give 5.
 */
package com.zallador.talsec.security;

/** Arithmetic step of the string decoders. */
public final class IndexArithmetic {

    private IndexArithmetic() {
    }

    public static int compute(int a, int b, int c, int d) {
        return c - a * b + d;
    }
}
