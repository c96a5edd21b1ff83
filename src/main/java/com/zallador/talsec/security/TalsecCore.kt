/*
 * Process-wide singleton shared by every check. attach stores the application context, which
 * isIgnored reads to skip the host app; before attach the context is null, so nothing is ignored.
 */
package com.zallador.talsec.security

import android.content.Context
import java.util.concurrent.ConcurrentHashMap

/**
 * The library's one object: the attached context, the token, and the cache of installed packages
 * that the package check found clean.
 */
object TalsecCore {
    @Volatile
    var context: Context? = null
        private set

    @Volatile
    var token: String? = null

    private val cleanPackages = ConcurrentHashMap<String, Long>()

    fun attach(context: Context) {
        this.context = context.applicationContext ?: context
    }

    /** The attached app itself is not scanned. */
    fun isIgnored(name: String): Boolean = name == context?.packageName

    /**
     * A package updated since it was cached has a new time and so misses, which makes the check
     * scan it again.
     */
    fun isCached(name: String, lastUpdateTime: Long): Boolean = cleanPackages[name] == lastUpdateTime

    fun cache(name: String, lastUpdateTime: Long) {
        cleanPackages[name] = lastUpdateTime
    }
}
