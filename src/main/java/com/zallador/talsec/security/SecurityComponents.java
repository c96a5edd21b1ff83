package com.zallador.talsec.security;

/**
 * The checks of one engine, each started by one call of {@link StartupTask}.
 */
public final class SecurityComponents {
    public final PackageChecker firstCheck;
    public final TalsecChecker secondCheck;
    public final SignatureVerifier thirdCheck;
    public final BaseSecurityCheck keyCheck;
    public final EventListener eventListener;
    public final ObfuscationFreeChecks firstMonitor;
    public final DeviceIndicatorChecks secondMonitor;
    public final CacheCleaner thirdMonitor;
    public final CacheCleanerV2 fourthMonitor;

    public SecurityComponents(PackageChecker firstCheck, TalsecChecker secondCheck, SignatureVerifier thirdCheck,
                              BaseSecurityCheck keyCheck, EventListener eventListener, ObfuscationFreeChecks firstMonitor,
                              DeviceIndicatorChecks secondMonitor, CacheCleaner thirdMonitor, CacheCleanerV2 fourthMonitor) {
        this.firstCheck = firstCheck;
        this.secondCheck = secondCheck;
        this.thirdCheck = thirdCheck;
        this.keyCheck = keyCheck;
        this.eventListener = eventListener;
        this.firstMonitor = firstMonitor;
        this.secondMonitor = secondMonitor;
        this.thirdMonitor = thirdMonitor;
        this.fourthMonitor = fourthMonitor;
    }
}
