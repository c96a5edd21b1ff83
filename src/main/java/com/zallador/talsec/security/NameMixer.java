/*
 * Subtracts the length of the owner's fully qualified class name from value; a null owner throws
 * NullPointerException.
 */
package com.zallador.talsec.security;

/** Arithmetic step of the string decoders. */
public final class NameMixer {

    private NameMixer() {
    }

    public static int mix(Class<?> owner, int value) {
        return value - owner.getName().length();
    }
}
