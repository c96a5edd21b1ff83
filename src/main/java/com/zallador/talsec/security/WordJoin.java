/*
 * Returns a + b + c + d; join(1, 2, 3, 4) is 10.
 */
package com.zallador.talsec.security;

/** Arithmetic step of the string decoders. */
public final class WordJoin {

    private WordJoin() {
    }

    public static int join(int a, int b, int c, int d) {
        return a + b + c + d;
    }
}
