/*
 * Builds the whole check graph from one config. A session over the stored settings, one
 * BroadcastSender, one ScanResult, one DetectorSettings and one CheckConfig are created first and
 * shared by every check that takes them. The same SignatureVerifier object serves as both the
 * tamper check and the key check. The constructor only stores an already built SecurityComponents.
 */
package com.zallador.talsec.security;

import android.content.Context;

import com.zallador.talsec_security.security.api.SecurityConfig;

/**
 * Creates every check once, over one {@link BroadcastSender}.
 */
public final class ServiceBuilder {
    public final SecurityComponents components;

    public ServiceBuilder(SecurityComponents components) {
        this.components = components;
    }

    public static ServiceBuilder create(LocalStoreProvider storageProvider, SecurityConfig config, Context context,
                                        ConfigHolder.ConfigData options) {
        ConfigHolder.Callback session = new ConfigHolder.Callback(storageProvider.storage.settings);
        BroadcastSender sender = new BroadcastSender(context, session, null);
        ScanResult threat = new ScanResult(config.getPackageName(), options, config.getWatcherMail(), null);
        DetectorSettings settings = new DetectorSettings(context, threat, session);
        CheckConfig checkConfig = new CheckConfig();
        // Both cache cleaners below receive this one counter store.
        SecureCounterStore counters = SecureCounterStore.getInstance(storageProvider.storage);
        // Built once and passed twice below, as tamperCheck and keyCheck.
        SignatureVerifier verifier = new SignatureVerifier(settings, checkConfig, sender, threat, options.holder);
        return new ServiceBuilder(new SecurityComponents(
                new PackageChecker(settings, sender, new TrustConfig(config), null),
                new TalsecChecker(settings, sender),
                verifier,
                verifier,
                new EventListener(new SecureStore(context), sender),
                new ObfuscationFreeChecks(settings, checkConfig, sender),
                new DeviceIndicatorChecks(settings, checkConfig, sender),
                new CacheCleaner(settings, sender, counters),
                new CacheCleanerV2(settings, sender, counters)));
    }
}
