/*
 * Holds the indicator tables as static arrays that are filled when the class loads, with each
 * element produced by hidden. The first ProbeEntry has null values and the second has a
 * one-element array, which are the two forms ProbeEntry allows.
 */
package com.zallador.talsec.security;

import java.nio.charset.StandardCharsets;

/**
 * The indicators that the emulator check compares the device with. Like every other string that the
 * check compares with, they are hidden: their bytes are decoded as the given strings are.
 */
public final class SignatureLists {
    public static final String[] PRODUCTS = {hidden(new byte[]{}, new byte[]{})};
    public static final String[] MANUFACTURERS = {hidden(new byte[]{}, new byte[]{})};
    public static final String[] BRANDS = {hidden(new byte[]{}, new byte[]{})};
    public static final String[] DEVICES = {hidden(new byte[]{}, new byte[]{})};
    public static final String[] MODELS = {hidden(new byte[]{}, new byte[]{})};
    public static final String[] HARDWARE = {hidden(new byte[]{}, new byte[]{})};
    public static final String[] FINGERPRINTS = {hidden(new byte[]{}, new byte[]{})};
    public static final String[] DIRECTORIES = {hidden(new byte[]{}, new byte[]{})};
    public static final String[] TAG_VALUES = {hidden(new byte[]{}, new byte[]{})};
    public static final String[] SUPERUSER_VALUES = {hidden(new byte[]{}, new byte[]{})};
    public static final ProbeEntry[] PROBE_ENTRIES = {
            new ProbeEntry(hidden(new byte[]{}, new byte[]{}), null),
            new ProbeEntry(hidden(new byte[]{}, new byte[]{}), new String[] {hidden(new byte[]{}, new byte[]{})}),
    };

    private SignatureLists() {
    }

    /**
     * The return value of decodeBytes is ignored and data is read afterwards, so the call must
     * rewrite data in place for the result to change. intern makes equal results share one String
     * instance.
     */
    private static String hidden(byte[] data, byte[] key) {
        ConstantStrings.decodeBytes(data, key);
        return new String(data, StandardCharsets.UTF_8).intern();
    }
}
