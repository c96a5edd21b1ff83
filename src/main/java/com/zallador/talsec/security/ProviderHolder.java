/*
 * Bundles the app's PackageInfo and the run's ConfigHolder.Callback without checking or copying
 * them, offering each as a public final field and as a getter; ListenerHandle is an empty marker
 * interface with no methods to implement.
 */
package com.zallador.talsec.security;

import android.content.pm.PackageInfo;

/**
 * The app's package and the session of the run, as a report holds them.
 */
public final class ProviderHolder {
    public final PackageInfo provider;
    public final ConfigHolder.Callback callback;

    public ProviderHolder(PackageInfo provider, ConfigHolder.Callback callback) {
        this.provider = provider;
        this.callback = callback;
    }

    public PackageInfo getProvider() {
        return provider;
    }

    public ConfigHolder.Callback getCallback() {
        return callback;
    }

    /** What a {@link ReportContext} hands its checks besides the session; the checks read none of it. */
    public interface ListenerHandle {
    }
}
