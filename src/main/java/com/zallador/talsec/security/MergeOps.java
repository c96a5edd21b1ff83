/*
 * Returns the sum of all four arguments; merge(1, 2, 3, 4) is 10.
 */
package com.zallador.talsec.security;

/** Arithmetic step of the string decoders. */
public final class MergeOps {

    private MergeOps() {
    }

    public static int merge(int a, int b, int c, int d) {
        return a + b + c + d;
    }
}
