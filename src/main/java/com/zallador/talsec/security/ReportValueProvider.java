/*
 * Returns the running device's API level from Build.VERSION.SDK_INT, for example 33 on Android 13.
 */
package com.zallador.talsec.security;

import android.os.Build;

/**
 * The Android version that a report comes from.
 */
public final class ReportValueProvider {

    public int provide() {
        return Build.VERSION.SDK_INT;
    }
}
