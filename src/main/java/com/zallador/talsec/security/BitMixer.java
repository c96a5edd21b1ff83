/*
 * Returns b OR c, minus a, plus d; inputs 2, 8, 8, 1 give 7.
 */
package com.zallador.talsec.security;

/** Arithmetic step of the string decoders. */
public final class BitMixer {

    private BitMixer() {
    }

    public static int mix(int a, int b, int c, int d) {
        return (b | c) - a + d;
    }
}
