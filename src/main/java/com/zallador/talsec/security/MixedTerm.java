/*
 * Returns a * b + c - d; compute(2, 3, 4, 1) is 9.
 */
package com.zallador.talsec.security;

/** Arithmetic step of the string decoders. */
public final class MixedTerm {

    private MixedTerm() {
    }

    public static int compute(int a, int b, int c, int d) {
        return a * b + c - d;
    }
}
