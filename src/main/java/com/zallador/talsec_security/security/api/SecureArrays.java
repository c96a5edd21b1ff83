/*
 * Zeroes a byte array in place; a null array is ignored, and no other array type is handled.
 */
package com.zallador.talsec_security.security.api;

import java.util.Arrays;

public abstract class SecureArrays {

    /** Overwrites the array with zeros in place. */
    public static void clear(byte[] data) {
        if (data != null) {
            Arrays.fill(data, (byte) 0);
        }
    }
}
