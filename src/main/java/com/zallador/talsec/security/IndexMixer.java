/*
 * Returns a times b plus c plus d; inputs 2, 3, 4, 5 give 15.
 */
package com.zallador.talsec.security;

/** Arithmetic step of the string decoders. */
public final class IndexMixer {

    private IndexMixer() {
    }

    public static int mix(int a, int b, int c, int d) {
        return a * b + c + d;
    }
}
