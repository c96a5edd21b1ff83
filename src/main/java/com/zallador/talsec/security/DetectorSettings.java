/*
 * Immutable bundle passed to every check's constructor. BaseReporter keeps it, and
 * IncidentReport.log reads its context for package and device data, its threat for the event, and
 * its session for the package holder.
 */
package com.zallador.talsec.security;

import android.content.Context;

/**
 * What every check of one run shares: the app's context, the configured threat data and the session.
 */
public final class DetectorSettings {
    public final Context context;
    public final ScanResult threat;
    public final ConfigHolder.Callback session;

    public DetectorSettings(Context context, ScanResult threat, ConfigHolder.Callback session) {
        this.context = context;
        this.threat = threat;
        this.session = session;
    }
}
