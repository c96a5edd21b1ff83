/*
 * Returns a % b + c + d, so 7, 3, 1, 2 gives 4; a zero b throws.
 */
package com.zallador.talsec.security;

/** Arithmetic step of the string decoders. */
public final class LengthMod {

    private LengthMod() {
    }

    public static int remainder(int a, int b, int c, int d) {
        return a % b + c + d;
    }
}
