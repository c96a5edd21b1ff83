/*
 * Returns a times b minus c minus d; inputs 3, 4, 5, 1 give 6.
 */
package com.zallador.talsec.security;

/** Arithmetic step of the string decoders. */
public final class AdditiveMixer {

    private AdditiveMixer() {
    }

    public static int combine(int a, int b, int c, int d) {
        return a * b - c - d;
    }
}
