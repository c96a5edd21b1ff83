/*
 * apply gives a * b + c - d; mix gives c - a * b + d, so mix(2, 3, 10, 1) is 5.
 */
package com.zallador.talsec.security;

/** Arithmetic step of the string decoders. */
public final class MaskMixer {

    private MaskMixer() {
    }

    public static int apply(int a, int b, int c, int d) {
        return a * b + c - d;
    }

    public static int mix(int a, int b, int c, int d) {
        return c - a * b + d;
    }
}
