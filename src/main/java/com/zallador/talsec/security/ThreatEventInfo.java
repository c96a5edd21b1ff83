/*
 * Immutable record of one threat for an incident report. It holds the app's package name, the
 * payload values, the installer, the ScanResult, two JSON arrays and the reporting check's class.
 * Fields and getters expose the same references, so the JSONArrays stay mutable for anyone holding
 * them.
 */
package com.zallador.talsec.security;

import org.json.JSONArray;

/**
 * What an incident report tells of one check's threat.
 */
public final class ThreatEventInfo {
    public final String primaryValue;
    public final ValueProvider payloadSource;
    public final String installSource;
    public final ScanResult threat;
    public final JSONArray details;
    public final Class<?> source;
    public final JSONArray attributes;

    /**
     * Arguments are stored as given, with no null checks or copies.
     */
    public ThreatEventInfo(String primaryValue, ValueProvider payloadSource, String installSource, ScanResult threat,
                           JSONArray details, Class<?> source, JSONArray attributes) {
        this.primaryValue = primaryValue;
        this.payloadSource = payloadSource;
        this.installSource = installSource;
        this.threat = threat;
        this.details = details;
        this.source = source;
        this.attributes = attributes;
    }

    /** The app's package name. */
    public String getPrimaryValue() {
        return primaryValue;
    }

    public ValueProvider getPayloadSource() {
        return payloadSource;
    }

    /** The package that installed the app, where known. */
    public String getInstallSource() {
        return installSource;
    }

    public ScanResult getThreat() {
        return threat;
    }

    public JSONArray getDetails() {
        return details;
    }

    /** The check that found the threat. */
    public Class<?> getSource() {
        return source;
    }

    /** The check's result, one flag a group. */
    public JSONArray getAttributes() {
        return attributes;
    }
}
