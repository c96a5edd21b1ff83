/*
 * apply gives a * b - c - d and compute gives (b | c) - a + d; apply(4, 5, 3, 2) is 15.
 */
package com.zallador.talsec.security;

/** Arithmetic step of the string decoders. */
public final class StateArithmetic {

    private StateArithmetic() {
    }

    public static int apply(int a, int b, int c, int d) {
        return a * b - c - d;
    }

    public static int compute(int a, int b, int c, int d) {
        return (b | c) - a + d;
    }
}
