/*
 * log is the single path from BaseReporter.put. It snapshots the check's details, gathers app,
 * device and install data, builds an IncidentReport and writes its JSON to the log at info level.
 * A JSONException or runtime failure along the way is logged as a warning instead of thrown, so
 * reporting does not break the check that called it.
 */
package com.zallador.talsec.security;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The report of a check's threat. No server is named, so its JSON goes to the log.
 */
public final class IncidentReport extends BaseReport {

    public IncidentReport(ThreatEventInfo info, ProviderHolder status, DeviceState device, String extra, boolean enabled) {
        super(info, status, device, extra, enabled);
    }

    /** Builds the report of the check's result from its details, the device state and the app, and logs it. */
    public static void log(BaseReporter check, CheckResult result) {
        DetectorSettings settings = check.settings;
        Context context = settings.context;
        try {
            JSONArray details;
            synchronized (check.details) {
                // Copying through the text under the details lock gives a snapshot that later
                // addEntry calls can't alter while the report serializes.
                details = new JSONArray(check.details.toString());
            }
            // The check's concrete class and the result's three flags go into the event, so the
            // log names which check fired and which groups failed.
            ThreatEventInfo info = new ThreatEventInfo(context.getPackageName(),
                    new ValueProvider(new IdentityStore(context).uuid, Build.MODEL, Build.VERSION.RELEASE),
                    installSource(context), settings.threat, details, check.getClass(),
                    result.toJson());
            // The package info may be null where the lookup fails; the session is the shared one
            // from the settings.
            IncidentReport report = new IncidentReport(info, new ProviderHolder(packageInfo(context), settings.session),
                    DeviceState.of(context), null, check.isEnabled());
            Log.i(ProcessingHandler.textK, report.toJson().toString());
        } catch (JSONException | RuntimeException e) {
            Log.w(ProcessingHandler.textK, e);
        }
    }

    static PackageInfo packageInfo(Context context) {
        try {
            // Flags of 0 request only the basic package info.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    static String installSource(Context context) {
        try {
            // getInstallSourceInfo needs API level 30. A missing package or a runtime failure
            // gives null, and the initiating package may itself be null.
            return context.getPackageManager().getInstallSourceInfo(context.getPackageName()).getInitiatingPackageName();
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            return null;
        }
    }
}
