/*
 * Runs device integrity checks and records each finding through the inherited reporter.
 * performCheck delegates to runCheck, which runs inspectDevice inside runGuarded and passes the
 * outcome to report. inspectDevice tries the files-directory path, then a system file, then a
 * masked native query about the package, and stops at the first detection. Each detecting check
 * adds an entry. The combined flag is inverted into the first field of CheckResult. Tags, messages
 * and path fragments come from decodeString, which XORs a data array with a key array.
 */
package com.zallador.talsec.security

import android.content.Context
import com.zallador.talsec_security.security.Natives
import java.io.BufferedReader
import java.io.FileReader
import java.nio.charset.StandardCharsets
import java.util.Locale

class TalsecChecker(appContext: DetectorSettings, reportContext: ReportContext) : IntegerReporter(appContext, reportContext) {

    /**
     * Asks the native module about the package using two random masks,
     * verifies the checksum byte of the masked answer
     * and reports the outcome.
     */
    fun checkPackageSignature(packageName: String): Boolean {
        // The random seed goes to Natives.p and is then XOR-folded with every payload byte, so the
        // first unmasked byte must equal seed XOR payload. For example, seed 0x05 and payload
        // [0x01] expect a first byte of 0x04.
        var checksum = kotlin.random.Random.nextBytes(1).first()
        val mask = kotlin.random.Random.nextBytes(1).first().toInt()

        val answer = Natives.p(packageName, checksum, mask.toByte())
        val tag = decodeString(byteArrayOf(), byteArrayOf())
        var payload: ByteArray?
        if (answer == null) {
            reportError(tag, decodeString(byteArrayOf(), byteArrayOf()))
            payload = null
        } else {
            // Undoes the mask on every byte; for example, mask 0x3C turns 0x3D into 0x01. Byte 0
            // is the checksum and the remaining bytes are the payload.
            val unmasked = answer.map { (it.toInt() xor mask).toByte() }
            payload = unmasked.drop(1).toByteArray()
            val xorFirst = unmasked.first()

            // A one-byte answer has an empty payload, so its first byte must equal the seed
            // itself.
            if (answer.size != 1) {
                for (i in payload.indices) {
                    checksum = (checksum.toInt() xor payload[i].toInt()).toByte()
                }
            }

            // The checksum is checked first, so a corrupted answer is never compared with the
            // known responses. failureResponse and unavailableResponse are reported as errors,
            // while emptyResponse yields null silently.
            payload = when {
                xorFirst != checksum -> {
                    reportError(tag, decodeString(byteArrayOf(), byteArrayOf()))
                    null
                }
                (payload.contentEquals(failureResponse)) -> {
                    reportError(tag, decodeString(byteArrayOf(), byteArrayOf()))
                    null
                }
                (payload.contentEquals(unavailableResponse)) -> {
                    reportError(tag, decodeString(byteArrayOf(), byteArrayOf()))
                    null
                }
                (payload.contentEquals(emptyResponse)) -> null
                else -> payload
            }
        }

        // Stays null after any error, and null is treated the same as a negative answer below.
        var nativeResult: Boolean? = null
        if (payload != null) {
            // A valid answer is a single byte holding 0 or 1
            if (!(payload.size == 1 && (payload[0] == 0.toByte() || payload[0] == 1.toByte()))) {
                reportError(tag, decodeString(byteArrayOf(), byteArrayOf()))
            } else {
                nativeResult = payload[0] == 1.toByte()
            }
        }

        // Only an explicit 1 byte adds an entry and counts as detection.
        if (nativeResult ?: false) {
            addEntry(decodeString(byteArrayOf(), byteArrayOf()), decodeString(byteArrayOf(), byteArrayOf()))
            return true
        }
        return false
    }

    fun checkFilesDir(context: Context): Boolean {
        val root = context.filesDir.absolutePath

        val lowerPath = root.lowercase(Locale.ROOT)

        // Lowercasing with Locale.ROOT keeps the match independent of the device language. The
        // lowered path is what gets recorded.
        val isRooted = rootPaths.any { lowerPath.contains(it) }
        if (isRooted) {
            addEntry(decodeString(byteArrayOf(), byteArrayOf()), lowerPath)
        }
        return isRooted
    }

    fun runCheck(context: Context) {
        report(runGuarded {
            val result = inspectDevice(this, context)
            return@runGuarded result
        })
    }

    override fun performCheck(context: Context) {
        runCheck(context)
    }

    fun scanSystemFile(): Boolean {
        return try {
            val filePath = decodeString(byteArrayOf(), byteArrayOf())
            // use closes the reader even when matching throws. Scanning stops at the first line
            // containing any rootPaths entry. The recorded value is the index of the first entry
            // matching that line, for example "2".
            BufferedReader(FileReader(filePath)).use { reader ->
                val e = reader.lineSequence().firstOrNull { line -> rootPaths.any { line.contains(it) } }.let { line ->
                    line?.let { addEntry(decodeString(byteArrayOf(), byteArrayOf()), rootPaths.indexOfFirst { path -> it.contains(path) }.toString()) }
                    line
                }
                e != null
            }
        } catch (e: Exception) {
            decodeString(byteArrayOf(), byteArrayOf())
            e.toString()
            // Any failure, such as a missing or unreadable file, counts as not detected and adds
            // no entry.
            false
        }
    }

    private fun inspectDevice(checker: TalsecChecker, context: Context): CheckResult {
        return checker.run {
                // Because of short-circuiting, scanSystemFile runs only if checkFilesDir misses,
                // and the native query runs only if both miss.
                val filesCheck = checkFilesDir(context) || scanSystemFile()
                val detected = filesCheck || checkPackageSignature(
                    context.packageName
                )

                // The first field is true only when no check detected anything; the other two are
                // always true.
                return CheckResult(!detected, true, true)
            }
    }

    companion object {
        /**
         * Built once with the companion object. Positions matter because scanSystemFile records
         * the index, so reordering changes reported values.
         */
        val rootPaths =
            listOf(
                decodeString(byteArrayOf(), byteArrayOf()),
                decodeString(byteArrayOf(), byteArrayOf()),
                decodeString(byteArrayOf(), byteArrayOf()),
                decodeString(byteArrayOf(), byteArrayOf()),
                decodeString(byteArrayOf(), byteArrayOf()),
                decodeString(byteArrayOf(), byteArrayOf()),
                decodeString(byteArrayOf(), byteArrayOf()),
            )

        /**
         * Overwrites data in place before decoding it as UTF-8. The result is interned, so equal
         * strings share one instance.
         */
        private fun decodeString(data: ByteArray, key: ByteArray): String {
            xorDecode(data, key)
            return String(data, StandardCharsets.UTF_8).intern()
        }

        // XORs every byte of data in place with the key byte at the same index
        private fun xorDecode(data: ByteArray, key: ByteArray) {
            for (index in data.indices) {
                // The key must be at least as long as data, or indexing throws.
                data[index] = (data[index].toInt() xor key[index].toInt()).toByte()
            }
        }
    }
}
