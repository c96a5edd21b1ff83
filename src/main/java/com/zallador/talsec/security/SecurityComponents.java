/*
 * Groups the nine checks and cleaners that ServiceBuilder.create wires up, so SecurityCore can
 * hand them to one StartupTask as a unit. Every field is final and set once in the constructor.
 * The same SignatureVerifier instance fills both tamperCheck and keyCheck, so any state held by
 * one is held by the other.
 */
package com.zallador.talsec.security;

/**
 * The checks of one engine, each started by one call of {@link StartupTask}.
 */
public final class SecurityComponents {
    public final PackageChecker packageCheck;
    public final TalsecChecker rootCheck;
    public final SignatureVerifier tamperCheck;
    /**
     * Typed as BaseSecurityCheck, so only that type's members are reachable through this field
     * even though it holds the verifier.
     */
    public final BaseSecurityCheck keyCheck;
    public final EventListener eventListener;
    public final ObfuscationFreeChecks hookCheck;
    public final DeviceIndicatorChecks emulatorCheck;
    public final CacheCleaner cacheCleaner;
    public final CacheCleanerV2 cacheCleanerV2;

    public SecurityComponents(PackageChecker packageCheck, TalsecChecker rootCheck, SignatureVerifier tamperCheck,
                              BaseSecurityCheck keyCheck, EventListener eventListener, ObfuscationFreeChecks hookCheck,
                              DeviceIndicatorChecks emulatorCheck, CacheCleaner cacheCleaner, CacheCleanerV2 cacheCleanerV2) {
        this.packageCheck = packageCheck;
        this.rootCheck = rootCheck;
        this.tamperCheck = tamperCheck;
        this.keyCheck = keyCheck;
        this.eventListener = eventListener;
        this.hookCheck = hookCheck;
        this.emulatorCheck = emulatorCheck;
        this.cacheCleaner = cacheCleaner;
        this.cacheCleanerV2 = cacheCleanerV2;
    }
}
