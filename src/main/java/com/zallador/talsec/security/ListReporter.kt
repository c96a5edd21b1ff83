/*
 * Reports a CheckResult together with a list of detections, using keys that the private decode
 * routine rebuilds at run time. The result always goes to put. A critical result sets a flag to 1,
 * and a reportable one hands the whole detections list to the ReportContext under a decoded key.
 * decode is a loop driven by a state value: whole four-byte words are XORed with the key word at
 * the same position, then the one to three leftover bytes are XORed one at a time.
 */
package com.zallador.talsec.security

import java.nio.charset.StandardCharsets
import java.util.ArrayList

abstract class ListReporter(
    settings: DetectorSettings,
    @JvmField val reporter: ReportContext
): BaseReporter(settings) {
    /**
     * detections is passed on as given; report does not read it, and it reaches the context only
     * when the result is reportable.
     */
    fun report(result: CheckResult, detections: ArrayList<*>) {
        val resultKey = byteArrayOf()
        decode(resultKey, byteArrayOf())
        put(String(resultKey, StandardCharsets.UTF_8).intern(), result)
        if (result.isCritical) {
            val flagKey = byteArrayOf()
            decode(flagKey, byteArrayOf())
            // The flag value is always the constant 1, whatever the session holds.
            putFlag(String(flagKey, StandardCharsets.UTF_8).intern(), 1)
        }
        if (result.isReportable) {
            val entriesKey = byteArrayOf()
            decode(entriesKey, byteArrayOf())
            reporter.addEntries(String(entriesKey, StandardCharsets.UTF_8).intern(), detections)
        }
    }

    /**
     * Returns false for every instance, whatever settings were passed in.
     */
    override fun isEnabled(): Boolean {
        return false
    }

    companion object {
        /**
         * Decoded and interned once when the companion is initialised, so every use shares one
         * String instance.
         */
        @JvmField
        val EMPTY: String = run {
            val bytes = byteArrayOf()
            decode(bytes, byteArrayOf())
            String(bytes, StandardCharsets.UTF_8).intern()
        }

        // Decodes the string bytes in place with the given key bytes
        @JvmStatic
        private fun decode(data: ByteArray, key: ByteArray) {
            // The cases that read target and mask rely on the setup case having bound them first,
            // since reading an unassigned lateinit throws.
            lateinit var target: ByteArray
            lateinit var mask: ByteArray
            // The case is chosen from state through the scramble below and WordMix.mix; the
            // constants stored in state act only as case selectors.
            var state = -585497720
            var tailIndex = 0
            var wordIndex = 0
            var tailCount = 0
            while (true) {
                val stateHigh = (state and 0x1000000) * (state or 0x1000000) +
                    (state and 0xfeffffff.toInt()) * (state.inv() and 0x1000000)
                val stateLow = state ushr 8
                val rotated = ((stateLow.inv() or 0xf1cb17fb.toInt() or stateHigh) -
                    ((stateLow and 0xf1cb17fb.toInt()) or stateHigh)).inv()
                val scrambled = -1081514022 - ((rotated and 2) or (-10362931 - rotated))
                val branch = WordMix.mix(scrambled or 0xe67a7917.toInt(), 2, scrambled, -428181225)
                // positive is reset to 1 on every pass; the setup and probe cases clear it to pick
                // their other state.
                var positive = 1
                when (branch) {
                    -1819084085 -> {
                        // Tail case: both indices reduce to length - tailIndex, since (a and ~b) -
                        // (~a and b) is a - b, and 2 * (m or d) - m - d is m xor d; e.g. 7 bytes
                        // with tailIndex 3 changes byte 4.
                        val length = target.size
                        val negTail = 0 - tailIndex
                        val posTail = 0 - negTail
                        val dataByte = target[(length and posTail.inv()) - (length.inv() and posTail)].toInt()
                        val maskByte = mask[(length or negTail) - (negTail.inv() and 0x9bfb9859.toInt() and length) +
                            ((0x9bfb9859.toInt() or negTail) and length)].toInt()
                        target[(length or negTail) * 2 - (length xor negTail)] =
                            (2 * (maskByte or dataByte) - maskByte - dataByte).toByte()
                        // 4 - ((5 - t) or (t and 2)) gives t - 1 for t from 1 to 3 (1 to 0, 2 to
                        // 1, 3 to 2); last is 1 once the byte at length - 1 is done.
                        tailCount = 4 - ((5 - tailIndex) or (tailIndex and 2))
                        val position = tailIndex.toLong()
                        val last = (if (position < 2L) -1 else if (position == 2L) 0 else 1) ushr 31 and 1
                        state = if (last != 0) 2100390411 else -897645243
                        if (last != 0) {
                            continue
                        }
                    }
                    -1350640889 -> {
                        // Setup case: the constant terms cancel, so the test value is length -
                        // length % 4, and positive stays 1 only when at least one whole word
                        // exists; e.g. 6 bytes give 4, 3 bytes give 0.
                        val length = data.size
                        val negRemainder = 0 - data.size % 4
                        if ((length or negRemainder) - (negRemainder.inv() and 0x3831aa16 and length) +
                            ((0x3831aa16 or negRemainder) and length) <= 0
                        ) {
                            positive = 0
                        }
                        state = if (positive != 0) -897645243 else 1251644638
                        if (positive != 0) {
                            state = -1469476344
                        }
                        // Later cases write into key as well as data, so both arrays differ from
                        // what the caller passed once decode returns.
                        mask = key
                        target = data
                        wordIndex = 0
                        continue
                    }
                    -477594107 -> {
                        // Writes into the key at length - tailIndex, the same position the tail
                        // case reads.
                        val length = target.size
                        val negTail = 0 - tailIndex
                        val position = (length or negTail) - (negTail.inv() and 0xe14783f0.toInt() and length) +
                            ((0xe14783f0.toInt() or negTail) and length)
                        val first = mask[position].toInt()
                        val second = mask[(negTail or length) * 2 - (length xor negTail)].toInt()
                        val negFirst = 0 - first
                        val joined = negFirst or second
                        mask[position] = ((joined - 2 * negFirst) + (second xor negFirst xor joined)).toByte()
                        state = -1057239115
                        continue
                    }
                    // The only return in the loop.
                    769572960 -> return
                    783648904 -> {
                        // Word case: (-1 - w) or ~3 is ~(w and 3), so top is w + 3 for an aligned
                        // w, and third and second come to w + 2 and w + 1; e.g. w = 4 uses bytes 4
                        // to 7.
                        val top = wordIndex + 4 + ((-1 - wordIndex) or 0xfffffffc.toInt())
                        val maskTop = mask[top].toInt()
                        // maskHigh is maskTop shl 24: one product is zero and the other multiplies
                        // by 0x1000000, depending on bit 24.
                        val maskHigh = (maskTop and 0x1000000) * (maskTop or 0x1000000) +
                            (maskTop and 0xfeffffff.toInt()) * (maskTop.inv() and 0x1000000)
                        val twoBit = wordIndex and 2
                        val third = wordIndex + 2 - twoBit
                        val maskThird = mask[third].toInt() and 0xff
                        // Bytes are masked to 0..255 before multiplying by 0x10000 or 0x100, so a
                        // negative byte cannot spread sign bits upward.
                        val maskThirdShifted = maskThird * (maskThird.inv() and 0x10000)
                        val maskUpper = ((maskThirdShifted.inv() or 0x1bdaa809 or maskHigh) -
                            ((maskThirdShifted and 0x1bdaa809) or maskHigh)).inv()
                        val second = wordIndex + 1 - (wordIndex and 1)
                        val maskSecond = mask[second].toInt() and 0xff
                        val maskSecondShifted = maskSecond * (maskSecond.inv() and 0x100)
                        val maskUpperThree = ((maskUpper or (maskSecondShifted.inv() or 0x4f34c9ef)) -
                            ((maskSecondShifted and 0x4f34c9ef) or maskUpper)).inv()
                        val maskFirst = mask[wordIndex].toInt() and 0xff
                        val maskWord = WordJoin.join(maskUpperThree, maskFirst, 1, (-1 - maskUpperThree) or (-1 - maskFirst))
                        val dataTop = target[top].toInt()
                        val dataHigh = (dataTop and 0x1000000) * (dataTop or 0x1000000) +
                            (0xfeffffff.toInt() and dataTop) * (dataTop.inv() and 0x1000000)
                        val dataThird = target[third].toInt() and 0xff
                        val dataThirdShifted = dataThird * (dataThird.inv() and 0x10000)
                        val dataUpper = WordMerge.merge(
                            dataHigh.inv() and 0x622bed86 and dataThirdShifted,
                            dataThirdShifted,
                            dataHigh,
                            (0x622bed86 or dataHigh) and dataThirdShifted
                        )
                        val dataSecond = target[second].toInt() and 0xff
                        val dataSecondShifted = dataSecond * (dataSecond.inv() and 0x100)
                        val dataUpperThree = ((dataUpper or (dataSecondShifted.inv() or 0x853f6546.toInt())) -
                            ((0x853f6546.toInt() and dataSecondShifted) or dataUpper)).inv()
                        val dataFirst = target[wordIndex].toInt() and 0xff
                        val dataWord = WordJoin.join(dataUpperThree, dataFirst, 1, (-1 - dataUpperThree) or (-1 - dataFirst))
                        val maskValue = maskWord.toDouble()
                        // Both NaN comparisons are false, so the shift is by 0 and shiftedMask
                        // equals maskWord.
                        val shiftedMask = maskWord shl
                            ((if (maskValue < Double.NaN) -1 else if (maskValue == Double.NaN) 0 else 1) ushr 31)
                        // a + b - 2 * (a and b) is a xor b, so each data word is XORed with the
                        // key word at the same position.
                        val result = shiftedMask + dataWord - (shiftedMask and dataWord) * 2
                        // The lowest result byte goes to wordIndex and the highest to top.
                        target[wordIndex] = result.toByte()
                        target[second] = (result ushr 8).toByte()
                        target[third] = (result ushr 16).toByte()
                        target[top] = (result ushr 24).toByte()
                        // twoBit is 0 for an aligned w, so -11 - (-15 - w) is w + 4; e.g. 4
                        // becomes 8.
                        wordIndex = -11 - ((-15 - wordIndex) or twoBit)
                        val length = target.size
                        // The word loop goes on while wordIndex is below the limit built from
                        // LengthMod.remainder, then moves to the trailing bytes.
                        val remainder = LengthMod.remainder(target.size, 4, 0, 0)
                        val position = wordIndex.toLong()
                        val limit = ((length and remainder.inv()) * 2 - (length xor remainder)).toLong()
                        val more = (if (position < limit) -1 else if (position == limit) 0 else 1) ushr 31 and 1
                        if (more != 0) {
                            state = -897645243
                        } else {
                            state = 1251644638
                        }
                        if (more != 0) {
                            state = -1469476344
                        }
                        continue
                    }
                    1758587480 -> {
                        // Reads the key byte at length - tailCount; both Double.NaN comparisons
                        // are false for any byte, so positive stays 1 and the next state is the
                        // key write.
                        val length = target.size
                        val negCount = 0 - tailCount
                        val probe = mask[(length or negCount) - (0x310b7971 and negCount.inv() and length) +
                            ((negCount or 0x310b7971) and length)].toDouble()
                        if ((if (probe < Double.NaN) -1 else if (probe == Double.NaN) 0 else 1) <= -1) {
                            positive = 0
                        }
                        if (positive != 0) {
                            state = -1057239115
                        } else {
                            state = -897645243
                        }
                        tailIndex = tailCount
                        continue
                    }
                    2013813686 -> {
                        // tailCount is 0 to 3; none is 1 only when there are no trailing bytes,
                        // and the byte cases are then skipped.
                        tailCount = target.size % 4
                        val count = tailCount.toLong()
                        val none = (if (count < 1L) -1 else if (count == 1L) 0 else 1) ushr 31 and 1
                        state = if (none != 0) 2100390411 else -897645243
                        if (none != 0) {
                            continue
                        }
                    }
                    else -> {
                        // Any unmatched value moves to a fixed state and goes round again.
                        state = -897645243
                        continue
                    }
                }
                // Cases that end without continue set this state before the next pass.
                state = -2079636786
            }
        }
    }
}
