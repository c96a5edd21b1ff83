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
        var xorRandom = kotlin.random.Random.nextBytes(1).first()
        val rnd = kotlin.random.Random.nextBytes(1).first().toInt()

        val encryptedCert = Natives.p(packageName, xorRandom, rnd.toByte())
        val certText = decodeString(byteArrayOf(), byteArrayOf())
        var cert: ByteArray?
        if (encryptedCert == null) {
            reportError(certText, decodeString(byteArrayOf(), byteArrayOf()))
            cert = null
        } else {
            val unmasked = encryptedCert.map { (it.toInt() xor rnd).toByte() }
            cert = unmasked.drop(1).toByteArray()
            val xorFirst = unmasked.first()

            if (encryptedCert.size != 1) {
                for (i in cert.indices) {
                    xorRandom = (xorRandom.toInt() xor cert[i].toInt()).toByte()
                }
            }

            cert = when {
                xorFirst != xorRandom -> {
                    reportError(certText, decodeString(byteArrayOf(), byteArrayOf()))
                    null
                }
                (cert.contentEquals(failureResponse)) -> {
                    reportError(certText, decodeString(byteArrayOf(), byteArrayOf()))
                    null
                }
                (cert.contentEquals(unavailableResponse)) -> {
                    reportError(certText, decodeString(byteArrayOf(), byteArrayOf()))
                    null
                }
                (cert.contentEquals(emptyResponse)) -> null
                else -> cert
            }
        }

        var nativeResult: Boolean? = null
        if (cert != null) {
            // A valid answer is a single byte holding 0 or 1
            if (!(cert.size == 1 && (cert[0] == 0.toByte() || cert[0] == 1.toByte()))) {
                reportError(certText, decodeString(byteArrayOf(), byteArrayOf()))
            } else {
                nativeResult = cert[0] == 1.toByte()
            }
        }

        if (nativeResult ?: false) {
            addEntry(decodeString(byteArrayOf(), byteArrayOf()), decodeString(byteArrayOf(), byteArrayOf()))
            return true
        }
        return false
    }

    fun checkFilesDir(context: Context): Boolean {
        val root = context.filesDir.absolutePath

        val emuCheck = root.lowercase(Locale.ROOT)

        val isRooted = rootPaths.any { emuCheck.contains(it) }
        if (isRooted) {
            addEntry(decodeString(byteArrayOf(), byteArrayOf()), emuCheck)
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
            val rl = decodeString(byteArrayOf(), byteArrayOf())
            BufferedReader(FileReader(rl)).use { reader ->
                val e = reader.lineSequence().firstOrNull { line -> rootPaths.any { line.contains(it) } }.let { line ->
                    line?.let { addEntry(decodeString(byteArrayOf(), byteArrayOf()), rootPaths.indexOfFirst { path -> it.contains(path) }.toString()) }
                    line
                }
                e != null
            }
        } catch (e: Exception) {
            decodeString(byteArrayOf(), byteArrayOf())
            e.toString()
            false
        }
    }

    private fun inspectDevice(checker: TalsecChecker, context: Context): CheckResult {
        return checker.run {
                val filesCheck = checkFilesDir(context) || scanSystemFile()
                val detected = filesCheck || checkPackageSignature(
                    context.packageName
                )

                return CheckResult(!detected, true, true)
            }
    }

    companion object {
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

        private fun decodeString(data: ByteArray, key: ByteArray): String {
            xorDecode(data, key)
            return String(data, StandardCharsets.UTF_8).intern()
        }

        // XORs every byte of data in place with the key byte at the same index
        private fun xorDecode(data: ByteArray, key: ByteArray) {
            for (index in data.indices) {
                data[index] = (data[index].toInt() xor key[index].toInt()).toByte()
            }
        }
    }
}
