/*
 * Scans every installed package against a TrustConfig and reports those whose name is listed,
 * whose APK hash matches, whose granted permissions match a configured group, or whose installer
 * is untrusted. checkPackages drives the scan: it skips ignored and cached packages, asks
 * findDetectionReason for a reason, keeps a DetectedApp and its ReportLogger for each hit, and
 * caches clean packages by name and update time. The check methods append their evidence to the
 * per-package log when they return true. Every fixed text, such as reason labels, path prefixes,
 * the hash algorithm and the hex format, comes from decodeString, which runs the in-place decode
 * state machine over a byte array and a key.
 */
package com.zallador.talsec.security

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import com.zallador.talsec_security.security.api.DetectedApp
import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest

/**
 * Scans installed packages and reports suspicious ones.
 */
class PackageChecker(settings: DetectorSettings, ctx: ReportContext, val config: TrustConfig?, callback: DetectionCallback?) :
    ListReporter(settings, ctx) {

    /** Runs the package check. */
    override fun initialize(context: Context) {
        checkPackages(context)
    }

    /**
     * Checks every installed package that is neither ignored nor already cached.
     * Packages without a finding are cached; logs with entries and detected apps
     * are reported at the end.
     */
    fun checkPackages(context: Context) {
        // Without a config nothing is scanned and report is never called, so this check produces
        // no result at all.
        if (config == null) return
        // Only loggers with at least one entry are kept, and reportLogs is called once after the
        // loop rather than per package.
        val seen = mutableSetOf<ReportLogger>()
        val detected = mutableSetOf<DetectedApp>()
        val pm = context.packageManager

        // The whole scan runs inside runGuarded; detected is read after it returns, so report sees
        // every app added before the block ended.
        val outcome = runGuarded {
            @Suppress("DEPRECATION")
            val packages = pm.getInstalledPackages(PackageManager.GET_PERMISSIONS or PackageManager.GET_META_DATA)
            for (pkg in packages) {
                val name = pkg.packageName
                if (TalsecCore.isIgnored(name)) continue
                // The cache key includes lastUpdateTime, so an updated package is scanned again
                // even if an older version was cached.
                if (TalsecCore.isCached(name, pkg.lastUpdateTime)) continue

                // A fresh logger per package keeps one package's evidence out of another's report.
                val log = ReportLogger()
                val foundVia = findDetectionReason(pm, pkg, log)
                if (foundVia != null) {
                    if (log.entries.isNotEmpty()) seen.add(log)
                    detected.add(DetectedApp(pkg, foundVia))
                } else {
                    // Only packages with no reason are cached; flagged packages are rechecked on
                    // every run.
                    TalsecCore.cache(name, pkg.lastUpdateTime)
                }
            }
            if (seen.isNotEmpty()) reportLogs(seen)
            // The first flag is true only when nothing was detected.
            CheckResult(detected.isEmpty(), true, true)
        }
        // The set is copied into a new ArrayList, so report gets a list independent of the set.
        report(outcome, ArrayList(detected))
    }

    /**
     * Returns detection reason string if package is questionable, null otherwise.
     */
    fun findDetectionReason(pm: PackageManager, pkg: PackageInfo, log: ReportLogger): String? {
        return when {
            // Branches are tried in order and the first true one wins; because || short-circuits,
            // a package found in malwarePackages is never hashed. Each branch returns its own
            // decoded reason text.
            isInMalwarePackages(pkg, log) || matchesSignedDigest(pkg, log) -> decodeString(byteArrayOf(), byteArrayOf())
            // When the permission group matches but the installer is trusted, the next branch
            // calls hasUntrustedInstaller again with the same log, and the PermissionMatch entry
            // stays in a log whose result is null.
            matchesPermissionGroup(pkg, log) && hasUntrustedInstaller(pm, pkg, log) -> decodeString(byteArrayOf(), byteArrayOf())
            hasUntrustedInstaller(pm, pkg, log) -> decodeString(byteArrayOf(), byteArrayOf())
            else -> null
        }
    }

    // -- Trust evaluation ---------------------------------------------------------

    fun matchesSignedDigest(pkg: PackageInfo, log: ReportLogger): Boolean {
        // A null config or an empty digest collection turns this check off.
        val digests = config?.signedDigests
        if (digests.isNullOrEmpty()) return false

        // Packages without applicationInfo or sourceDir are skipped; the digest covers the whole
        // file at sourceDir.
        val sourceDir = pkg.applicationInfo?.sourceDir ?: return false
        // computeSourceApkDigest returns null when the file cannot be read, and that null is then
        // looked up in digests like any other value.
        val observed = computeSourceApkDigest(File(sourceDir))
        if (observed !in digests) return false

        // The evidence records the observed hex digest.
        log.add(DetectionReason(decodeString(byteArrayOf(), byteArrayOf()), observed))
        return true
    }

    /**
     * Flags the package when its install source is not trusted; system apps and packages under the
     * excluded path prefixes are never flagged. Below API level R the deprecated
     * getInstallerPackageName is asked, from R on the initiatingPackageName of
     * getInstallSourceInfo.
     */
    fun hasUntrustedInstaller(pm: PackageManager, pkg: PackageInfo, log: ReportLogger): Boolean {
        if (isExcluded(pkg)) return false

        val name = pkg.packageName
        val source = try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                @Suppress("DEPRECATION")
                pm.getInstallerPackageName(name) ?: decodeString(byteArrayOf(), byteArrayOf())
            } else {
                pm.getInstallSourceInfo(name).initiatingPackageName ?: decodeString(byteArrayOf(), byteArrayOf())
            }
        } catch (e: Exception) {
            // getInstallSourceInfo throws NameNotFoundException for an unknown package; that and
            // any other exception, like a null answer above, become a decoded fallback value that
            // isUntrustedInstaller then judges.
            decodeString(byteArrayOf(), byteArrayOf())
        }

        if (!isUntrustedInstaller(source)) return false

        // The evidence is the install source itself.
        log.add(DetectionReason(decodeString(byteArrayOf(), byteArrayOf()), source))
        return true
    }

    /**
     * Flags the package when every permission of at least one configured group is currently
     * granted. requestedPermissions and requestedPermissionsFlags are parallel arrays, so flag i
     * belongs to permission i. Example: requested [A, B, C] with A and C granted gives {A, C};
     * group [A, C] matches, group [A, B] does not.
     */
    fun matchesPermissionGroup(pkg: PackageInfo, log: ReportLogger): Boolean {
        val declared = pkg.requestedPermissions ?: return false
        val flags = pkg.requestedPermissionsFlags ?: return false
        val trust = config ?: return false
        val groups = trust.permissionGroups
        if (groups.isNullOrEmpty()) return false

        val granted = buildSet {
            declared.forEachIndexed { i, perm ->
                if (flags[i] and PackageInfo.REQUESTED_PERMISSION_GRANTED != 0) add(perm)
            }
        }

        for (group in groups) {
            // Empty groups are skipped, because containsAll on an empty group is true for any
            // package. Only the first matching group is logged.
            if (group.isNotEmpty() && granted.containsAll(group)) {
                log.add(PermissionMatch(decodeString(byteArrayOf(), byteArrayOf()), group))
                return true
            }
        }
        return false
    }

    fun isExcluded(pkg: PackageInfo): Boolean {
        // Excluded packages only escape the installer check; the list, digest and permission
        // checks still run on them.
        return isSystemApp(pkg) || hasSuspiciousPath(pkg)
    }

    fun isSystemApp(pkg: PackageInfo): Boolean {
        val ai = pkg.applicationInfo ?: return false
        // FLAG_UPDATED_SYSTEM_APP also counts system apps that have been updated; a package
        // without applicationInfo counts as non-system.
        return (ai.flags and (ApplicationInfo.FLAG_SYSTEM or ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0
    }

    fun hasSuspiciousPath(pkg: PackageInfo): Boolean {
        val src = pkg.applicationInfo?.sourceDir
        // True when sourceDir starts with either of two decoded prefixes; a null sourceDir is
        // never excluded.
        return (src != null && src.startsWith(decodeString(byteArrayOf(), byteArrayOf()))) ||
            (src != null && src.startsWith(decodeString(byteArrayOf(), byteArrayOf())))
    }

    fun isInMalwarePackages(pkg: PackageInfo, log: ReportLogger): Boolean {
        val malwarePackages = config?.malwarePackages
        if (malwarePackages.isNullOrEmpty()) return false
        val indexOfPkg = malwarePackages.indexOf(pkg.packageName)
        if (indexOfPkg < 0) return false
        // The evidence is the position of the name in malwarePackages, not the name; indexOf finds
        // the first occurrence, so duplicates log the lower index.
        log.add(DetectionReason(decodeString(byteArrayOf(), byteArrayOf()), indexOfPkg.toString()))
        return true
    }

    fun isUntrustedInstaller(source: String): Boolean {
        // A source equal to this decoded value is never flagged.
        if (source == decodeString(byteArrayOf(), byteArrayOf())) return false
        val trusted = config?.trustedInstallers
        // With no trustedInstallers list every other source counts as untrusted; otherwise only
        // sources missing from the list do.
        return trusted == null || source !in trusted
    }

    // -- Utilities ----------------------------------------------------------------

    fun computeSourceApkDigest(file: File): String? {
        return try {
            // The file is streamed through the digest in 8192-byte chunks, so the APK is never
            // held in memory whole. Any exception, such as a missing file or unknown algorithm,
            // yields null.
            val digest = MessageDigest.getInstance(decodeString(byteArrayOf(), byteArrayOf()))
            val buffer = ByteArray(8192)
            FileInputStream(file).use { stream ->
                var bytesRead: Int
                // read returns -1 at end of stream; only the bytesRead bytes just read are fed in,
                // since the last chunk usually fills the buffer only partly.
                while (stream.read(buffer).also { bytesRead = it } != -1) {
                    digest.update(buffer, 0, bytesRead)
                }
            }
            val hash = toHexString(digest.digest())
            hash
        } catch (e: Exception) {
            null
        }
    }

    fun toHexString(bytes: ByteArray): String =
        bytes.joinToString("") { String.format(decodeString(byteArrayOf(), byteArrayOf()), it) }

    companion object {

        /** Decodes [data] in place with [key]. */
        @JvmStatic
        fun decode(data: ByteArray, key: ByteArray) {
            // A loop over an int state: each pass derives a selector from state and dispatches on
            // it, and each branch sets the next state. One branch sets up the arrays, one
            // transforms data four bytes at a time, others handle trailing bytes and change key
            // bytes, and selector 373627814 returns. Both data and key are written in place, so
            // callers pass fresh arrays.
            val source = data
            var keyBytes: ByteArray? = null
            var remainder = 0
            var offset = 0
            var tail = 0
            var state = 1180709023
            var target: ByteArray? = null
            while (true) {
                // The selector is recomputed from state on every pass, so only the state values
                // assigned in the branches decide the order of work.
                val shifted = (state and 0x1000000) * (state or 0x1000000) +
                    (state and 0xfeffffff.toInt()) * (state.inv() and 0x1000000)
                val high = state ushr 8
                var flag = 1
                val rotated = MixedOr.compute(high, shifted, 1, (-1 - high) or (-1 - shifted))
                val sum = (rotated xor 0xf3f8baed.toInt()) + (rotated and 0xf3f8baed.toInt()) * 2
                when (sum - 814310662 - (sum and 0xcf769afa.toInt()) * 2) {
                    -2000520841 -> {
                        val length = target!!.size
                        val index = 0 - (0 - remainder)
                        // (a and b.inv()) * 2 - (a xor b) equals a - b, so the key index is target
                        // size minus remainder.
                        val value = keyBytes!![(length and index.inv()) * 2 - (length xor index)].toDouble()
                        // Any comparison with NaN is false, so this expression is always 1; flag
                        // stays 1 and the next state is 1565752577.
                        if ((if (value < Double.NaN) -1 else if (value == Double.NaN) 0 else 1) <= -1) {
                            flag = 0
                        }
                        state = if (flag != 0) 1565752577 else 1621215041
                        if (flag == 0) {
                            state = -1164716566
                        }
                        // tail takes the current remainder for the trailing-byte branches that
                        // follow.
                        tail = remainder
                        continue
                    }
                    -870579640 -> {
                        val keys = keyBytes!!
                        val bytes = target!!
                        // For an offset that is a multiple of four, idx3 is offset + 3 and idx2
                        // (below) is offset + 2; idx1 comes from MixedIncrement.
                        val idx3 = offset - 1 - (offset or 0xfffffffc.toInt())
                        val keyTop = keys[idx3].toInt()
                        val keyPart3 = (keyTop and 0x1000000) * (keyTop or 0x1000000) +
                            (keyTop and 0xfeffffff.toInt()) * (keyTop.inv() and 0x1000000)
                        val idx2 = offset + 3 + ((-1 - offset) or 0xfffffffd.toInt())
                        val keyByte2 = keys[idx2].toInt() and 0xff
                        val keyPart2 = keyByte2 * (keyByte2.inv() and 0x10000)
                        val keyUpper = ((keyPart3 or (keyPart2.inv() or 0xb46b5cf6.toInt())) -
                            ((keyPart2 and 0xb46b5cf6.toInt()) or keyPart3)).inv()
                        val idx1 = MixedIncrement.compute(0xf821c5cc.toInt() and offset, offset, 1, 0xf821c5cd.toInt() and offset)
                        val keyByte1 = keys[idx1].toInt() and 0xff
                        val keyPart1 = keyByte1 * (keyByte1.inv() and 0x100)
                        val keyByte0 = keys[offset].toInt() and 0xff
                        // keyWord combines the four key bytes at these indices into one int;
                        // dataWord below does the same with the data bytes.
                        val keyWord = (keyByte0.inv() and (keyPart1 + keyUpper - (keyPart1 and keyUpper))) + keyByte0
                        val dataTop = bytes[idx3].toInt()
                        val dataPart3 = (dataTop and 0x1000000) * (dataTop or 0x1000000) +
                            (0xfeffffff.toInt() and dataTop) * (dataTop.inv() and 0x1000000)
                        val dataByte2 = bytes[idx2].toInt() and 0xff
                        val dataPart2 = dataByte2 * (dataByte2.inv() and 0x10000)
                        val dataUpper = ((dataPart3 or (dataPart2.inv() or 0xaf2f3113.toInt())) -
                            ((0xaf2f3113.toInt() and dataPart2) or dataPart3)).inv()
                        val dataByte1 = bytes[idx1].toInt() and 0xff
                        val dataPart1 = dataByte1 * (dataByte1.inv() and 0x100)
                        val dataHigh = MixedOr.compute(dataPart1, dataUpper, 1, (-1 - dataPart1) or (-1 - dataUpper))
                        val dataWord = dataHigh - 1 - ((bytes[offset].toInt() and 0xff).inv() or dataHigh)
                        val keyValue = keyWord.toDouble()
                        // The NaN comparison gives 1, and 1 ushr 31 is 0, so shiftedKey equals
                        // keyWord.
                        val shiftedKey = keyWord shl
                            ((if (keyValue < Double.NaN) -1 else if (keyValue == Double.NaN) 0 else 1) ushr 31)
                        // (a xor c) + (a and c) * 2 equals a + c, so this adds a fixed constant to
                        // the key word.
                        val maskedKey = (shiftedKey xor 0xe715d017.toInt()) + (0xe715d017.toInt() and shiftedKey) * 2
                        // a + b - (a and b) * 2 equals a xor b, so the result is the key word
                        // xored with the data word.
                        val mixed = maskedKey + dataWord - (maskedKey and dataWord) * 2
                        // The word is stored back lowest byte first.
                        bytes[offset] = mixed.toByte()
                        bytes[idx1] = (mixed ushr 8).toByte()
                        bytes[idx2] = (mixed ushr 16).toByte()
                        bytes[idx3] = (mixed ushr 24).toByte()
                        // (a xor 4) + (a and 4) * 2 equals a + 4, moving to the next word.
                        offset = (offset xor 4) + (offset and 4) * 2
                        val length = bytes.size
                        val tailLength = MixedRemainder.compute(bytes.size, 4, 0, 0)
                        val position = offset.toLong()
                        // limit is size minus tailLength by the subtraction identity; while offset
                        // stays below it, this branch runs again.
                        val limit = ((length and tailLength.inv()) * 2 - (length xor tailLength)).toLong()
                        if ((((if (position < limit) -1 else if (position == limit) 0 else 1) ushr 31) and 1) != 0) {
                            state = 1910359311
                            continue
                        }
                    }
                    -97532338 -> {
                        // Example: a 10-byte array gives remainder 2, not below 1, so state
                        // becomes -1138188205; a size divisible by four gives 0 and state
                        // 986083301.
                        remainder = target!!.size % 4
                        val position = remainder.toLong()
                        val limit = 1L
                        val below = ((if (position < limit) -1 else if (position == limit) 0 else 1) ushr 31) and 1
                        state = if (below != 0) 986083301 else 1621215041
                        if (below != 0) {
                            continue
                        }
                        state = -1138188205
                        continue
                    }
                    298177592 -> {
                        val keys = keyBytes!!
                        val length = target!!.size
                        val back = 0 - tail
                        val idx = MixedSum.compute(0, (length and 2) or MixedTerm.compute(back, -4, 1, length), back * 3, 1)
                        val first = keys[idx]
                        val otherLength = target!!.size
                        val forward = 0 - back
                        val combined = forward or otherLength
                        val second = keys[MixedIndex.compute(forward, 2, combined, otherLength xor forward xor combined)]
                        // (a xor b) + (a and b) * 2 equals a + b, so the key byte at idx becomes
                        // its own value plus a second key byte, truncated to a byte.
                        keys[idx] = ((second.toInt() xor first.toInt()).toByte() +
                            (2 * (second.toInt() and first.toInt()).toByte()).toByte()).toByte()
                        state = 1565752577
                        continue
                    }
                    373627814 -> return
                    975213712 -> {
                        val keys = keyBytes!!
                        val bytes = target!!
                        val length = bytes.size
                        val back = 0 - tail
                        val readLength = bytes.size
                        val inverted = back.inv()
                        val first = bytes[(readLength or back) - (0xd8e528c6.toInt() and inverted and readLength) +
                            ((back or 0xd8e528c6.toInt()) and readLength)]
                        val keyLength = bytes.size
                        val second = keys[(keyLength xor inverted) + (keyLength or back) * 2 + 1]
                        // (a or b) * 2 - (a xor b) equals a + b, so with b = -tail the write index
                        // is size minus tail; the stored byte is the key byte xor the data byte,
                        // since a - b + (a.inv() and b) * 2 equals a xor b.
                        bytes[(length or back) * 2 - (length xor back)] = ((second - first).toByte() +
                            (2 * (second.toInt().inv() and first.toInt()).toByte()).toByte()).toByte()
                        // tail.inv() + tail * 2 equals tail - 1.
                        remainder = tail.inv() + tail * 2
                        val position = tail.toLong()
                        val limit = 2L
                        // A tail below 2 leads to state 986083301, otherwise to -1138188205.
                        val below = ((if (position < limit) -1 else if (position == limit) 0 else 1) ushr 31) and 1
                        state = if (below != 0) 986083301 else 1621215041
                        if (below != 0) {
                            continue
                        }
                        state = -1138188205
                        continue
                    }
                    1548321255 -> {
                        val length = data.size
                        val tailSize = 0 - (0 - data.size % 4)
                        // (a and b.inv()) - (a.inv() and b) equals a - b with b = size % 4, so
                        // flag drops to 0 under four bytes: a 3-byte or empty array goes to state
                        // 1621215041, a 10-byte array to 1910359311.
                        if ((length and tailSize.inv()) - (length.inv() and tailSize) <= 0) {
                            flag = 0
                        }
                        state = if (flag != 0) 1910359311 else 1621215041
                        // keyBytes and target are assigned only here; every other branch reads
                        // them with !!.
                        keyBytes = key
                        target = source
                        offset = 0
                        continue
                    }
                    else -> {}
                }
                // Selectors without a branch, and the word branch once offset reaches limit,
                // continue from state 1621215041.
                state = 1621215041
            }
        }

        private fun decodeString(data: ByteArray, key: ByteArray): String {
            // The data array itself holds the result, which is read as UTF-8; intern makes equal
            // results share one String instance.
            decode(data, key)
            return String(data, Charsets.UTF_8).intern()
        }
    }
}
