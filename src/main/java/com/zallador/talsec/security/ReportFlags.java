/*
 * Names the two flags that ReportLogger.record stores in its shared map.
 */
package com.zallador.talsec.security;

public final class ReportFlags {

    private ReportFlags() {
    }

    public enum Entry {
        LEGACY_SETTING,
        SIGNATURE
    }
}
