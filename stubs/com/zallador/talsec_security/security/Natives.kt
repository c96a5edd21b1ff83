/*
 * STAND-IN for the library's native module, which can't be built or loaded here.
 * It answers every call in the native answer protocol (see BaseReporter), masked with the call's own
 * masks, and finds nothing: no root or hook indicator, no foreign signature, no foreign package.
 */
package com.zallador.talsec_security.security

import android.content.Context
import com.zallador.talsec.security.BaseReporter

class Natives {

    /** Checks the app's signing certificates against the trusted hashes in [request]. */
    fun j(context: Context, request: ByteArray, mask1: Byte, mask2: Byte): ByteArray? =
        BaseReporter.frame(BaseReporter.emptyResponse, mask1, mask2)

    /** Checks the app's package name against the allowed names in [request]. */
    fun h(context: Context, request: ByteArray, mask1: Byte, mask2: Byte): ByteArray? =
        BaseReporter.frame(BaseReporter.emptyResponse, mask1, mask2)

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
