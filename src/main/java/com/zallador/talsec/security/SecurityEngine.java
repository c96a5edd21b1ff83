/*
 * Keeps one shared engine for the process. The constructor wires local storage, loaded
 * configuration and a service builder into a SecurityCore, and start and stop forward to that
 * core.
 */
package com.zallador.talsec.security;

import android.content.Context;

import com.zallador.talsec_security.security.api.SecurityConfig;

public final class SecurityEngine {
    /**
     * Declared volatile so the double-checked locking in getInstance publishes a fully constructed
     * engine to other threads.
     */
    public static volatile SecurityEngine instance;

    public final SecurityCore core;
    public final LocalStore storage;

    public SecurityEngine(Context context, SecurityConfig config) {
        LocalStoreProvider storageProvider = new LocalStoreProvider(context);
        storage = new LocalStore(storageProvider.storage);

        ConfigHolder configHolder = ConfigLoader.from(config);
        ServiceBuilder serviceBuilder = ServiceBuilder.create(
                storageProvider,
                config,
                context,
                configHolder.getOptions()
        );

        // Built last because it needs the counters from storage and the settings value from the
        // provider created above.
        core = new SecurityCore(context, storage.counters, storageProvider.storage.settings.value(),
                serviceBuilder, configHolder, config);
    }

    public static SecurityEngine getInstance(Context context, SecurityConfig config) {
        // After the first call, the stored engine is returned and the context and config arguments
        // are ignored.
        if (instance == null) {
            synchronized (SecurityEngine.class) {
                if (instance == null) {
                    instance = new SecurityEngine(context, config);
                }
            }
        }
        return instance;
    }

    public void start() {
        if (core != null) {
            core.start();
        }
    }

    public void stop() {
        if (core != null) {
            core.stop();
        }
    }
}
