/*
 * STAND-IN for the library's native module, which can't be built or loaded here.
 * It answers every call in the native answer protocol (see BaseReporter), masked with the call's own
 * masks. The package-name and signer calls (h, j) do their work from what they are asked; the device
 * probes (p, f, o) can't probe a device here and find nothing: no root or hook indicator.
 */
package com.zallador.talsec_security.security

import android.content.Context
import android.content.pm.PackageManager
import android.util.Base64
import com.zallador.talsec.security.BaseReporter
import java.security.MessageDigest

class Natives {

    /**
     * Checks the app's signing certificates against the trusted hashes in [request] (the Base64 of a
     * certificate's SHA-256): the first untrusted signer's hash and certificate, split by a zero byte.
     */
    fun j(context: Context, request: ByteArray, mask1: Byte, mask2: Byte): ByteArray? {
        val trusted = BaseReporter.decodeFromNative(request, mask1, mask2)
            ?: return BaseReporter.frame(BaseReporter.failureResponse, mask1, mask2)
        val signers = try {
            context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES).signatures
        } catch (e: PackageManager.NameNotFoundException) {
            null
        }
        for (signer in signers ?: emptyArray()) {
            val certificate = signer.toByteArray()
            val hash = Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(certificate), Base64.NO_WRAP)
            if (hash !in trusted) {
                return BaseReporter.frame(hash.toByteArray() + 0 + certificate, mask1, mask2)
            }
        }
        return BaseReporter.frame(BaseReporter.emptyResponse, mask1, mask2)
    }

    /** Checks the app's package name against the allowed names in [request]: the name where it is not one. */
    fun h(context: Context, request: ByteArray, mask1: Byte, mask2: Byte): ByteArray? {
        val allowed = BaseReporter.decodeFromNative(request, mask1, mask2)
            ?: return BaseReporter.frame(BaseReporter.failureResponse, mask1, mask2)
        val answer = if (context.packageName in allowed) BaseReporter.emptyResponse else context.packageName.toByteArray()
        return BaseReporter.frame(answer, mask1, mask2)
    }

    companion object {
        @JvmField
        val instance = Natives()

        /** Whether the package looks rooted: one byte, 0 or 1. */
        @JvmStatic
        fun p(packageName: String, mask1: Byte, mask2: Byte): ByteArray? =
            BaseReporter.frame(byteArrayOf(0), mask1, mask2)

        /** Whether a hooking library is loaded: one byte, 0 or 1. */
        fun f(mask1: Byte, mask2: Byte): ByteArray? = BaseReporter.frame(byteArrayOf(0), mask1, mask2)

        /** The integrity indicators of the native code, as big-endian ints. */
        fun o(mask1: Byte, mask2: Byte): ByteArray? = BaseReporter.frame(BaseReporter.emptyResponse, mask1, mask2)
    }
}
