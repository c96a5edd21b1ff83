/*
 * Returns a * b + c + d; step(2, 3, 4, 1) is 11.
 */
package com.zallador.talsec.security;

/** Arithmetic step of the string decoders. */
public final class StepOps {

    private StepOps() {
    }

    public static int step(int a, int b, int c, int d) {
        return a * b + c + d;
    }
}
