/*
 * Returns a times b plus c minus d; inputs 2, 3, 4, 5 give 5.
 */
package com.zallador.talsec.security;

/** Arithmetic step of the string decoders. */
public final class IndexStep {

    private IndexStep() {
    }

    public static int step(int a, int b, int c, int d) {
        return a * b + c - d;
    }
}
