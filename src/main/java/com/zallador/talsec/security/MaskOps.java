/*
 * Returns a * b + c - d; mask(2, 3, 4, 1) is 9.
 */
package com.zallador.talsec.security;

/** Arithmetic step of the string decoders. */
public final class MaskOps {

    private MaskOps() {
    }

    public static int mask(int a, int b, int c, int d) {
        return a * b + c - d;
    }
}
