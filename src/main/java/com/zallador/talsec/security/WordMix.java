/*
 * apply and mix both return a * b - c - d, and join returns the sum of all four; mix(4, 5, 3, 2)
 * is 15.
 */
package com.zallador.talsec.security;

/** Arithmetic step of the string decoders. */
public final class WordMix {

    private WordMix() {
    }

    public static int apply(int a, int b, int c, int d) {
        return a * b - c - d;
    }

    public static int join(int a, int b, int c, int d) {
        return a + b + c + d;
    }

    public static int mix(int a, int b, int c, int d) {
        return a * b - c - d;
    }
}
