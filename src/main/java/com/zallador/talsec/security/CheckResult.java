/*
 * Holds three immutable group flags, where true means clean, and derives from them whether to
 * report and whether the first group fired. BaseReporter.put stores toJson in the details and
 * passes reportable results to IncidentReport.log.
 */
package com.zallador.talsec.security;

import org.json.JSONArray;

/**
 * The result of one check: each flag is one group of the check, true where that group found nothing.
 */
public final class CheckResult {
    public final boolean first;
    public final boolean second;
    public final boolean third;

    public CheckResult(boolean first, boolean second, boolean third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }

    /** Whether any group found something, so that the app is told. */
    public boolean isReportable() {
        // A single false flag is enough: (true, true, false) is reportable, and only (true, true,
        // true) is not.
        return !(first && second && third);
    }

    /** Whether the first group of the check found something. */
    public boolean isCritical() {
        // Looks at the first flag alone, so (false, true, true) is critical while (true, false,
        // false) is not.
        return !first;
    }

    /** The three flags, in order. */
    public JSONArray toJson() {
        return new JSONArray().put(first).put(second).put(third);
    }
}
