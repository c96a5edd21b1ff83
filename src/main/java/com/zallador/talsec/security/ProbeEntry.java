/*
 * Holds a property name and its match values by reference; the array is stored as given, not
 * copied, so later changes to its elements show through.
 */
package com.zallador.talsec.security;

/**
 * A system property that the emulator check reads: found where it has a value, or where its value is one of {@code values}.
 */
public final class ProbeEntry {
    public final String name;
    public final String[] values;

    public ProbeEntry(String name, String[] values) {
        this.name = name;
        this.values = values;
    }
}
