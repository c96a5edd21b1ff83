package com.zallador.talsec.security

import com.zallador.talsec_security.security.api.SecurityConfig

/**
 * What the package check compares the installed packages with, from the app's config.
 */
class TrustConfig(config: SecurityConfig) {
    /** Packages that are flagged by name: the config's malware packages. */
    val malwarePackages: List<String>? = config.malwarePackages?.toList()

    /** Digests of flagged package files: the config's dangerous app names. */
    val signedDigests: List<String>? = config.dangerousAppNames?.toList()

    /** Permission sets that flag a package from an untrusted installer: the config's ignored paths. */
    val permissionGroups: List<List<String>>? = config.ignoredPaths?.map { it.toList() }

    /** Installers that are trusted: the config's whitelisted stores. */
    val trustedInstallers: List<String>? = config.whitelistedStores?.toList()
}
