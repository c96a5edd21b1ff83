/*
 * compute gives a * b + c - d and merge gives (b | c) - a + d; compute(2, 3, 4, 1) is 9.
 */
package com.zallador.talsec.security;

/** Arithmetic step of the string decoders. */
public final class MaskMix {

    private MaskMix() {
    }

    public static int compute(int a, int b, int c, int d) {
        return a * b + c - d;
    }

    public static int merge(int a, int b, int c, int d) {
        return (b | c) - a + d;
    }
}
