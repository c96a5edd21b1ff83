/*
 * create reads the debuggable flag once from the application info. isDetected then combines that
 * flag with a live debugger check on each call.
 */
package com.zallador.talsec.security;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Debug;

/**
 * Whether the app runs where it can be hooked: debuggable, or with a debugger attached.
 */
public final class EnvironmentProbe {
    public final boolean debuggable;

    public EnvironmentProbe(boolean debuggable) {
        this.debuggable = debuggable;
    }

    public static EnvironmentProbe create(Context context) {
        // Masks the flags with FLAG_DEBUGGABLE; any non-zero result means the app was built
        // debuggable.
        return new EnvironmentProbe((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
    }

    public boolean isDetected() {
        // The debuggable flag short-circuits, so the debugger is queried only for non-debuggable
        // builds, and a debugger attached after creation is still seen.
        return debuggable || Debug.isDebuggerConnected();
    }
}
