/*
 * Adds a CheckConfig and empty execute and onInit entries to the reporting base, plus many named
 * recorders. Every recorder ends in addEntry, so the names only choose the key and how the value
 * is rendered. Certificates and certificate lists become their String.valueOf text, while value
 * lists and indicator arrays become JSON arrays. Recorded entries are cleared at the start of each
 * guarded run.
 */
package com.zallador.talsec.security;

import android.content.Context;

import java.security.cert.X509Certificate;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Base of the checks built with an extra {@link CheckConfig}: their entries and the details they record.
 * Their result is handed on as {@link IntegerReporter#report} does.
 */
public abstract class BaseSecurityCheck extends IntegerReporter {
    /**
     * Stored for subclasses; nothing here reads it.
     */
    public final CheckConfig checkConfig;

    public BaseSecurityCheck(DetectorSettings settings, CheckConfig checkConfig, ReportContext reportContext) {
        super(settings, reportContext);
        this.checkConfig = checkConfig;
    }

    /** Entry of the checks that run from {@code execute}. */
    public void execute(Context context) {
    }

    /** Entry of the checks that run from {@code onInit}. */
    public void onInit(Context context) {
    }

    /** Prepares the check before the key is reported; true where it did anything. */
    public boolean prepare() {
        // Returns false by default, meaning nothing was prepared.
        return false;
    }

    public boolean isRooted() {
        // Defaults to false for checks that do not override it.
        return false;
    }

    public void addDetail(String key, String value) {
        addEntry(key, value);
    }

    public void addExtraDetail(String key, String value) {
        addEntry(key, value);
    }

    public void addData(String key, JSONObject data) {
        addEntry(key, data);
    }

    public void reportFinding(String key, String value) {
        addEntry(key, value);
    }

    public void reportCertificate(String key, X509Certificate certificate) {
        // A null certificate is recorded as the text "null".
        addEntry(key, String.valueOf(certificate));
    }

    public void reportCertificates(String key, List<?> certificates) {
        // The list's own toString text is stored rather than a JSON array, unlike reportValues.
        addEntry(key, String.valueOf(certificates));
    }

    public void reportValues(String key, List<?> values) {
        // The list is turned into a JSON array so that its items stay separate in the report.
        addEntry(key, new JSONArray(values));
    }

    public void logDetection(String key, String message) {
        addEntry(key, message);
    }

    public void logError(String key, String message) {
        addEntry(key, message);
    }

    public void logThreat(String key, String message) {
        addEntry(key, message);
    }

    public void reportIndicators(int[] indicators) {
        try {
            // The int array is wrapped as a JSON array under a null key. A JSONException here is
            // recorded as an error entry instead of being thrown.
            addEntry(null, new JSONArray(indicators));
        } catch (org.json.JSONException e) {
            reportError(e.getClass().getName(), e.getMessage());
        }
    }
}
