/*
 * Returns a * b - c - d; next(4, 5, 3, 2) is 15.
 */
package com.zallador.talsec.security;

/** Arithmetic step of the string decoders. */
public final class StateMix {

    private StateMix() {
    }

    public static int next(int a, int b, int c, int d) {
        return a * b - c - d;
    }
}
