/*
 * Returns b OR c, minus a, plus d; inputs 3, 4, 1, 2 give 4.
 */
package com.zallador.talsec.security;

/** Arithmetic step of the string decoders. */
public final class ArithmeticMix {

    private ArithmeticMix() {
    }

    public static int apply(int a, int b, int c, int d) {
        return (b | c) - a + d;
    }
}
