/*
 * Returns (b | c) - a + d; merge(1, 4, 2, 3) is 8.
 */
package com.zallador.talsec.security;

/** Arithmetic step of the string decoders. */
public final class WordMerge {

    private WordMerge() {
    }

    public static int merge(int a, int b, int c, int d) {
        return (b | c) - a + d;
    }
}
