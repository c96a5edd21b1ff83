/*
 * Combines a per-instance list of found reasons with a static EnumMap of flags shared by every
 * instance. record updates the map under the map's own lock, so readers of flags should hold that
 * same lock.
 */
package com.zallador.talsec.security;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * The reasons found for one package; and, for the whole library, the flags that the last tamper check recorded.
 */
public final class ReportLogger {
    public static final Map<ReportFlags.Entry, Boolean> flags = new EnumMap<>(ReportFlags.Entry.class);

    public final List<Object> entries = new ArrayList<>();

    public void add(Object entry) {
        entries.add(entry);
    }

    /**
     * A later call for the same entry overwrites the earlier value.
     */
    public static void record(ReportFlags.Entry entry, boolean value) {
        synchronized (flags) {
            flags.put(entry, value);
        }
    }
}
