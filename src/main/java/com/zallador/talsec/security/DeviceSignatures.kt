/*
 * Holds a fixed list of device signatures and reports which of them describe the running device.
 * Each signature sets a few expected values for Build fields, the supported ABIs or entries read
 * from a properties file, plus a tag. A signature matches only when every field it sets matches.
 * All strings are built at class load by decrypting byte arrays in place and reading them as
 * UTF-8. The outer class and the nested class each have their own decrypt routine with a different
 * word transform, so bytes meant for one cannot be decoded by the other.
 */
package com.zallador.talsec.security

import android.os.Build
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.nio.charset.StandardCharsets

class DeviceSignatures {
    /**
     * Each entry sets two or three match fields plus a tag, and leaves the rest null so they are
     * not checked; findMatches keeps this list order.
     */
    val signatures: List<DeviceSignature> = listOf(
        DeviceSignature(device = decode(byteArrayOf(), byteArrayOf()).intern(), tag = decode(byteArrayOf(), byteArrayOf()).intern()),
        DeviceSignature(product = decode(byteArrayOf(), byteArrayOf()).intern(), release = decode(byteArrayOf(), byteArrayOf()).intern(), tag = decode(byteArrayOf(), byteArrayOf()).intern()),
        DeviceSignature(device = decode(byteArrayOf(), byteArrayOf()).intern(), release = decode(byteArrayOf(), byteArrayOf()).intern(), tag = decode(byteArrayOf(), byteArrayOf()).intern()),
        DeviceSignature(abi = decode(byteArrayOf(), byteArrayOf()).intern(), model = decode(byteArrayOf(), byteArrayOf()).intern(), tag = decode(byteArrayOf(), byteArrayOf()).intern()),
        DeviceSignature(product = decode(byteArrayOf(), byteArrayOf()).intern(), release = decode(byteArrayOf(), byteArrayOf()).intern(), tag = decode(byteArrayOf(), byteArrayOf()).intern()),
        DeviceSignature(product = decode(byteArrayOf(), byteArrayOf()).intern(), release = decode(byteArrayOf(), byteArrayOf()).intern(), tag = decode(byteArrayOf(), byteArrayOf()).intern()),
        DeviceSignature(model = decode(byteArrayOf(), byteArrayOf()).intern(), release = decode(byteArrayOf(), byteArrayOf()).intern(), tag = decode(byteArrayOf(), byteArrayOf()).intern()),
        DeviceSignature(model = decode(byteArrayOf(), byteArrayOf()).intern(), release = decode(byteArrayOf(), byteArrayOf()).intern(), tag = decode(byteArrayOf(), byteArrayOf()).intern()),
        DeviceSignature(abi = decode(byteArrayOf(), byteArrayOf()).intern(), model = decode(byteArrayOf(), byteArrayOf()).intern(), tag = decode(byteArrayOf(), byteArrayOf()).intern()),
        DeviceSignature(abi = decode(byteArrayOf(), byteArrayOf()).intern(), model = decode(byteArrayOf(), byteArrayOf()).intern(), tag = decode(byteArrayOf(), byteArrayOf()).intern()),
        DeviceSignature(abi = decode(byteArrayOf(), byteArrayOf()).intern(), model = decode(byteArrayOf(), byteArrayOf()).intern(), tag = decode(byteArrayOf(), byteArrayOf()).intern()),
        DeviceSignature(abi = decode(byteArrayOf(), byteArrayOf()).intern(), model = decode(byteArrayOf(), byteArrayOf()).intern(), tag = decode(byteArrayOf(), byteArrayOf()).intern()),
        DeviceSignature(abi = decode(byteArrayOf(), byteArrayOf()).intern(), model = decode(byteArrayOf(), byteArrayOf()).intern(), tag = decode(byteArrayOf(), byteArrayOf()).intern()),
        DeviceSignature(abi = decode(byteArrayOf(), byteArrayOf()).intern(), model = decode(byteArrayOf(), byteArrayOf()).intern(), tag = decode(byteArrayOf(), byteArrayOf()).intern()),
        DeviceSignature(abi = decode(byteArrayOf(), byteArrayOf()).intern(), model = decode(byteArrayOf(), byteArrayOf()).intern(), tag = decode(byteArrayOf(), byteArrayOf()).intern()),
        DeviceSignature(abi = decode(byteArrayOf(), byteArrayOf()).intern(), model = decode(byteArrayOf(), byteArrayOf()).intern(), tag = decode(byteArrayOf(), byteArrayOf()).intern()),
        DeviceSignature(abi = decode(byteArrayOf(), byteArrayOf()).intern(), model = decode(byteArrayOf(), byteArrayOf()).intern(), tag = decode(byteArrayOf(), byteArrayOf()).intern()),
        DeviceSignature(abi = decode(byteArrayOf(), byteArrayOf()).intern(), model = decode(byteArrayOf(), byteArrayOf()).intern(), tag = decode(byteArrayOf(), byteArrayOf()).intern()),
        DeviceSignature(abi = decode(byteArrayOf(), byteArrayOf()).intern(), model = decode(byteArrayOf(), byteArrayOf()).intern(), tag = decode(byteArrayOf(), byteArrayOf()).intern()),
        DeviceSignature(abi = decode(byteArrayOf(), byteArrayOf()).intern(), model = decode(byteArrayOf(), byteArrayOf()).intern(), tag = decode(byteArrayOf(), byteArrayOf()).intern()),
        DeviceSignature(abi = decode(byteArrayOf(), byteArrayOf()).intern(), model = decode(byteArrayOf(), byteArrayOf()).intern(), tag = decode(byteArrayOf(), byteArrayOf()).intern()),
        DeviceSignature(abi = decode(byteArrayOf(), byteArrayOf()).intern(), model = decode(byteArrayOf(), byteArrayOf()).intern(), tag = decode(byteArrayOf(), byteArrayOf()).intern()),
        DeviceSignature(abi = decode(byteArrayOf(), byteArrayOf()).intern(), model = decode(byteArrayOf(), byteArrayOf()).intern(), tag = decode(byteArrayOf(), byteArrayOf()).intern()),
        DeviceSignature(abi = decode(byteArrayOf(), byteArrayOf()).intern(), model = decode(byteArrayOf(), byteArrayOf()).intern(), tag = decode(byteArrayOf(), byteArrayOf()).intern()),
        DeviceSignature(abi = decode(byteArrayOf(), byteArrayOf()).intern(), model = decode(byteArrayOf(), byteArrayOf()).intern(), tag = decode(byteArrayOf(), byteArrayOf()).intern()),
        DeviceSignature(hardware = decode(byteArrayOf(), byteArrayOf()).intern(), property = decode(byteArrayOf(), byteArrayOf()).intern(), tag = decode(byteArrayOf(), byteArrayOf()).intern()),
        DeviceSignature(hardware = decode(byteArrayOf(), byteArrayOf()).intern(), property = decode(byteArrayOf(), byteArrayOf()).intern(), tag = decode(byteArrayOf(), byteArrayOf()).intern()),
        DeviceSignature(hardware = decode(byteArrayOf(), byteArrayOf()).intern(), property = decode(byteArrayOf(), byteArrayOf()).intern(), tag = decode(byteArrayOf(), byteArrayOf()).intern()),
        DeviceSignature(hardware = decode(byteArrayOf(), byteArrayOf()).intern(), property = decode(byteArrayOf(), byteArrayOf()).intern(), tag = decode(byteArrayOf(), byteArrayOf()).intern()),
        DeviceSignature(board = decode(byteArrayOf(), byteArrayOf()).intern(), property = decode(byteArrayOf(), byteArrayOf()).intern(), tag = decode(byteArrayOf(), byteArrayOf()).intern()),
        DeviceSignature(board = decode(byteArrayOf(), byteArrayOf()).intern(), property = decode(byteArrayOf(), byteArrayOf()).intern(), tag = decode(byteArrayOf(), byteArrayOf()).intern()),
    )

    /**
     * Calls matches() on every signature, which resets and rewrites each one's matchCount, and
     * signatures with a property field reread the properties file on every call.
     */
    fun findMatches(): List<DeviceSignature> = signatures.filter { it.matches() }

    companion object {
        /**
         * Decrypts [data] in place with [key]: whole little-endian words become
         * `keyWord xor (dataWord + 0x6271EDA4)`, the remaining bytes are XORed with the key.
         */
        @JvmStatic
        fun decrypt(data: ByteArray, key: ByteArray) {
            // Rounds the size down to a multiple of 4, e.g. size 6 gives wordsEnd 4: one word at
            // offset 0, then bytes 4 and 5 go through the byte loop; for size 2 only the byte loop
            // runs.
            val wordsEnd = data.size - data.size % 4
            var offset = 0
            while (offset < wordsEnd) {
                // The key is indexed at the same offsets as the data, so it must be at least as
                // long as the data.
                val keyWord = readIntLE(key, offset)
                val dataWord = readIntLE(data, offset)
                // The addition wraps silently in 32-bit Int arithmetic, and it is applied to the
                // data word before the XOR, which is the reverse of the nested decrypt.
                writeIntLE(data, offset, keyWord xor (dataWord + 0x6271EDA4))
                offset += 4
            }
            for (index in wordsEnd until data.size) {
                data[index] = (data[index].toInt() xor key[index].toInt()).toByte()
            }
        }

        private fun decode(data: ByteArray, key: ByteArray): String {
            // Overwrites the caller's array, so each array can be decoded only once; every call
            // site passes a fresh array literal.
            decrypt(data, key)
            return String(data, StandardCharsets.UTF_8)
        }
    }

    /**
     * A null field means that property is not checked; tag is carried along but plays no part in
     * counting, matching or toJson.
     */
    class DeviceSignature(
        val product: String? = null,
        val hardware: String? = null,
        val board: String? = null,
        val abi: String? = null,
        val device: String? = null,
        val model: String? = null,
        val release: String? = null,
        val property: String? = null,
        @JvmField var tag: String? = null
    ) {

        companion object {
            /**
             * Each key is decoded once, when the companion is initialised; intern() returns the
             * pooled canonical instance of the string.
             */
            @JvmField val PRODUCT_KEY: String = decode(byteArrayOf(), byteArrayOf()).intern()
            @JvmField val HARDWARE_KEY: String = decode(byteArrayOf(), byteArrayOf()).intern()
            @JvmField val BOARD_KEY: String = decode(byteArrayOf(), byteArrayOf()).intern()
            @JvmField val ABI_KEY: String = decode(byteArrayOf(), byteArrayOf()).intern()
            @JvmField val DEVICE_KEY: String = decode(byteArrayOf(), byteArrayOf()).intern()
            @JvmField val MODEL_KEY: String = decode(byteArrayOf(), byteArrayOf()).intern()
            @JvmField val RELEASE_KEY: String = decode(byteArrayOf(), byteArrayOf()).intern()
            @JvmField val PROPERTY_KEY: String = decode(byteArrayOf(), byteArrayOf()).intern()
            @JvmField val BUILD_PROPERTIES_PATH: String = decode(byteArrayOf(), byteArrayOf()).intern()
            @JvmField val PROPERTY_NAME: String = decode(byteArrayOf(), byteArrayOf()).intern()
            @JvmField val PROPERTY_DELIMITER: String = decode(byteArrayOf(-73, -49), byteArrayOf()).intern()
            @JvmField val ALTERNATE_PROPERTY_NAME: String = decode(byteArrayOf(), byteArrayOf()).intern()
            @JvmField val FALLBACK_PROPERTY_NAME: String = decode(byteArrayOf(), byteArrayOf()).intern()

            /**
             * Decrypts [data] in place with [key]: whole little-endian words become
             * `dataWord xor (keyWord + 0x18EA2FE9)`, the remaining bytes are XORed with the key.
             */
            @JvmStatic
            fun decrypt(data: ByteArray, key: ByteArray) {
                val wordsEnd = data.size - data.size % 4
                var offset = 0
                while (offset < wordsEnd) {
                    val keyWord = readIntLE(key, offset)
                    val dataWord = readIntLE(data, offset)
                    // Here the constant is added to the key word, not the data word, and the sum
                    // is XORed into the data word.
                    writeIntLE(data, offset, dataWord xor (keyWord + 0x18EA2FE9))
                    offset += 4
                }
                for (index in wordsEnd until data.size) {
                    data[index] = (data[index].toInt() xor key[index].toInt()).toByte()
                }
            }

            private fun decode(data: ByteArray, key: ByteArray): String {
                // Calls made from inside DeviceSignature resolve to this decode, not the outer
                // class's one, because the nested companion is the closer scope.
                decrypt(data, key)
                return String(data, StandardCharsets.UTF_8)
            }
        }

        /**
         * Rewritten by every matches() call and left holding the count from the latest call.
         */
        var matchCount = 0
        /**
         * Computed once at construction; the constructor properties are already assigned when this
         * initializer runs, so countFields sees them.
         */
        val expectedCount: Int = countFields()

        fun countFields(): Int {
            var count = 0
            if (product != null) count++
            if (hardware != null) count ++
            if (board != null) count ++
            if (abi != null) count ++
            if (device != null) count ++
            if (model != null) count ++
            if (release != null) count ++
            if (property != null) count ++
            return count
        }

        /**
         * An empty signature gives expectedCount 0 and always matches; with abi and model set, a
         * matching ABI but a different model gives 1 against 2, so the result is false.
         */
        fun matches(): Boolean {
            matchCount = 0
            if (product != null && productMatches(product)) matchCount++
            if (hardware != null && hardwareMatches(hardware)) matchCount++
            if (board != null && boardMatches(board)) matchCount++
            if (abi != null && abiMatches(abi)) matchCount++
            if (device != null && deviceMatches(device)) matchCount++
            if (model != null && modelMatches(model)) matchCount++
            if (release != null && releaseMatches(release)) matchCount++
            if (property != null && propertyMatches(property)) matchCount++
            return matchCount == expectedCount
        }

        fun productMatches(product: String): Boolean {
            // Substring test: any product name containing the expected text counts. A
            // NoSuchFieldError, thrown when the field is absent at run time, counts as no match.
            return try { Build.PRODUCT?.contains(product) ?: false } catch (e: NoSuchFieldError) { false }
        }

        fun hardwareMatches(hardware: String): Boolean {
            return try { Build.HARDWARE?.contains(hardware) ?: false } catch (e: NoSuchFieldError) { false }
        }

        fun boardMatches(board: String): Boolean {
            return try { Build.BOARD?.contains(board) ?: false } catch (e: NoSuchFieldError) { false }
        }

        fun abiMatches(abi: String): Boolean {
            // SUPPORTED_ABIS is an array, so this needs an exact element match, unlike the
            // substring tests for product, hardware and board.
            return try { Build.SUPPORTED_ABIS?.contains(abi) ?: false } catch (e: NoSuchFieldError) { false }
        }

        /**
         * Device and model are compared for exact equality, not containment.
         */
        fun deviceMatches(device: String) = try { device == Build.DEVICE } catch (e: NoSuchFieldError) { false }

        fun modelMatches(model: String) = try { model == Build.MODEL } catch (e: NoSuchFieldError) { false }

        fun releaseMatches(release: String): Boolean {
           // Needs an exact string match with the OS release string.
           return try { Build.VERSION.RELEASE == release } catch (e: NoSuchFieldError) { false }
        }

        fun propertyMatches(property: String): Boolean {
            // The file is read from scratch on every call; nothing is cached between signatures or
            // calls.
            val buildProperties = readBuildProperties()
            // Matches if any of the three looked-up properties contains the value
            return buildProperties[decode(byteArrayOf(), byteArrayOf()).intern()]?.contains(property) == true ||
                    buildProperties[decode(byteArrayOf(), byteArrayOf()).intern()]?.contains(property) == true ||
                    buildProperties[decode(byteArrayOf(), byteArrayOf()).intern()]?.contains(property) == true
        }

        fun readBuildProperties(): MutableMap<String, String> {
            val buildProperties = mutableMapOf<String, String>()
            try {
                // useLines closes the file once reading ends, even if a line throws.
                File(decode(byteArrayOf(), byteArrayOf()).intern()).useLines { lines ->
                    lines.forEach { line ->
                        val propertySplit = line.split(decode(byteArrayOf(93, 103), byteArrayOf()).intern())
                        // Lines without the delimiter, such as blank lines, are skipped; a
                        // repeated key keeps the value from its last line.
                        if (propertySplit.size > 1) {
                            buildProperties[propertySplit[0].trim()] = propertySplit[1].trim()
                        }
                    }
                }
            } catch (e: Exception) {
                // Entries read before the failure are kept
            }
            // Empty when the file cannot be opened; partial when reading fails partway.
            return buildProperties
        }

        fun toJson(): JSONObject {
            val obj = JSONObject()

            try {
                // The JSON keys are decoded on each call, and only fields that are set are
                // written.
                if (product != null) obj.put(decode(byteArrayOf(), byteArrayOf()).intern(), product)
                if (hardware != null) obj.put(decode(byteArrayOf(), byteArrayOf()).intern(), hardware)
                if (board != null) obj.put(decode(byteArrayOf(), byteArrayOf()).intern(), board)
                if (abi != null) obj.put(decode(byteArrayOf(), byteArrayOf()).intern(), abi)
                if (device != null) obj.put(decode(byteArrayOf(), byteArrayOf()).intern(), device)
                if (model != null) obj.put(decode(byteArrayOf(), byteArrayOf()).intern(), model)
                if (release != null) obj.put(decode(byteArrayOf(), byteArrayOf()).intern(), release)
                if (property != null) obj.put(decode(byteArrayOf(), byteArrayOf()).intern(), property)
            } catch (e: JSONException) {
            }
            // If a put throws JSONException, later fields are skipped and the fields already added
            // are returned.
            return obj
        }
    }
}

/**
 * The top byte is not masked because shl 24 drops the sign-extended bits; bytes 01 02 03 04 give
 * 0x04030201.
 */
private fun readIntLE(bytes: ByteArray, offset: Int): Int =
    (bytes[offset + 3].toInt() shl 24) or
        ((bytes[offset + 2].toInt() and 0xff) shl 16) or
        ((bytes[offset + 1].toInt() and 0xff) shl 8) or
        (bytes[offset].toInt() and 0xff)

private fun writeIntLE(bytes: ByteArray, offset: Int, value: Int) {
    // Writes the low byte first, mirroring readIntLE: 0x04030201 is stored as 01 02 03 04, and
    // toByte keeps only the low 8 bits of each shift.
    bytes[offset] = value.toByte()
    bytes[offset + 1] = (value ushr 8).toByte()
    bytes[offset + 2] = (value ushr 16).toByte()
    bytes[offset + 3] = (value ushr 24).toByte()
}
