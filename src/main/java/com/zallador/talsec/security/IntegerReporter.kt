/*
 * Reports a CheckResult through the inherited put and putFlag calls and the shared ReportContext,
 * using keys that the private decode routine rebuilds at run time. report always passes the result
 * to put under one decoded key. A critical result also gets a flag carrying the session's current
 * value, and a reportable one adds an entry for that value. decode is a single loop driven by a
 * state value: it walks the data in whole four-byte words, then handles the one to three trailing
 * bytes, reading and also changing the key array as it goes.
 */
package com.zallador.talsec.security

import java.nio.charset.StandardCharsets

/**
 * Holds the ReportContext whose session value and entry sink report uses; settings go unchanged to
 * BaseReporter.
 */
abstract class IntegerReporter(
    settings: DetectorSettings,
    @JvmField val reporter: ReportContext
): BaseReporter(settings) {
    /**
     * The critical and reportable checks are independent, so a result that is both gets a flag and
     * an entry, and one that is neither only reaches put; each key is decoded into a fresh array
     * right before use.
     */
    fun report(result: CheckResult) {
        reporter.session.currentValue
        val resultKey = byteArrayOf()
        decode(resultKey, byteArrayOf())
        put(String(resultKey, StandardCharsets.UTF_8).intern(), result)
        if (result.isCritical) {
            val flagKey = byteArrayOf()
            decode(flagKey, byteArrayOf())
            // The flag value is read from the session at this moment, so it reflects whatever the
            // session holds when report runs.
            putFlag(String(flagKey, StandardCharsets.UTF_8).intern(), reporter.session.currentValue)
        }
        if (result.isReportable) {
            val current = reporter.session.currentValue
            val entryKey = byteArrayOf()
            decode(entryKey, byteArrayOf())
            // putEntry takes the session value first and the decoded key second, the reverse order
            // of put and putFlag.
            reporter.putEntry(current, String(entryKey, StandardCharsets.UTF_8).intern())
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
            // The cases that read mask and target rely on the setup case having bound them first,
            // since reading an unassigned lateinit throws.
            lateinit var mask: ByteArray
            lateinit var target: ByteArray
            // Each pass scrambles state at the top of the loop and the when dispatches on the
            // outcome, so the constants assigned to state act only as case selectors.
            var state = -1003175592
            var tailCount = 0
            var tailIndex = 0
            var wordIndex = 0
            while (true) {
                // stateHigh equals state shl 24: if bit 24 is set the first product is state times
                // 0x1000000 and the second is zero, otherwise the reverse.
                val stateHigh = (state and 0x1000000) * (state or 0x1000000) +
                    (state and 0xfeffffff.toInt()) * (state.inv() and 0x1000000)
                val stateLow = state ushr 8
                val rotated = ((stateLow.inv() or 0xbeb383ec.toInt() or stateHigh) -
                    ((stateLow and 0xbeb383ec.toInt()) or stateHigh)).inv()
                val scrambled = -1171264002 - ((rotated and 2) or (-130029571 - rotated))
                // exitState is reset on every pass, so a value set by one case never carries into
                // the next.
                var exitState = -1216566512
                state = 935800592
                when (0xbdd888e4.toInt() xor (scrambled.inv() + (scrambled or 1) * 2)) {
                    -1922532006 -> {
                        // Reads one key byte through IndexMix.offset; both comparisons with
                        // Double.NaN are false for any byte, so order is 1 and the state change
                        // inside the if is not taken.
                        val length = target.size
                        val negCount = 0 - tailCount
                        val probe = mask[IndexMix.offset(
                            0,
                            (length and 2) or IndexStep.step(negCount, -4, 1, length),
                            negCount * 3,
                            1
                        )].toDouble()
                        val order = if (probe < Double.NaN) -1 else if (probe == Double.NaN) 0 else 1
                        if ((if (order <= -1) 0 else 1) == 0) {
                            state = -1671996003
                        }
                        // Copies the trailing-byte count into tailIndex; the per-byte cases
                        // address byte length - tailIndex.
                        tailIndex = tailCount
                        continue
                    }
                    -1486048729 -> {
                        // Setup case: remainder is data.size % 4, and its bits are a subset of
                        // length's, so the test below is length - remainder, the span covered by
                        // whole words; e.g. 10 bytes give 8 and the word loop, 3 bytes give 0 and
                        // skip it.
                        val length = data.size
                        val remainder = 0 - (0 - data.size % 4)
                        val hasWords: Int
                        if ((length and remainder.inv()) - (length.inv() and remainder) <= 0) {
                            hasWords = 0
                        } else {
                            hasWords = 1
                        }
                        state = if (hasWords != 0) -1515449616 else 935800592
                        if (hasWords == 0) {
                            state = -10521562
                        }
                        // Binds the working arrays and restarts wordIndex at zero; later cases
                        // write into key as well as data.
                        mask = key
                        target = data
                        wordIndex = 0
                        continue
                    }
                    -497756741 -> {
                        // Writes back into the key: position is length - tailIndex, because (a or
                        // b) * 2 - (a xor b) equals a + b.
                        val length = target.size
                        val negIndex = 0 - tailIndex
                        val position = (length or negIndex) * 2 - (length xor negIndex)
                        val first = mask[position].toInt()
                        val second = mask[(negIndex or length) - (negIndex.inv() and 0x45569591 and length) +
                            ((0x45569591 or negIndex) and length)].toInt()
                        mask[position] = ((second xor first.inv()) + 2 * (second or first) + 1).toByte()
                        continue
                    }
                    256719606 -> {
                        // Word case: ~wordIndex and 3 is 3 for an aligned index, so top is
                        // wordIndex + 3, and third and second work out to wordIndex + 2 and
                        // wordIndex + 1; e.g. index 8 uses bytes 8 to 11.
                        val top = wordIndex - 1 - (wordIndex or 0xfffffffc.toInt())
                        val maskTop = mask[top].toInt()
                        // Same identity as stateHigh: maskHigh is maskTop shl 24, and the sign
                        // bits of a negative byte fall off the top.
                        val maskHigh = (maskTop and 0x1000000) * (maskTop or 0x1000000) +
                            (maskTop and 0xfeffffff.toInt()) * (maskTop.inv() and 0x1000000)
                        val twoAhead = wordIndex + 2
                        val third = twoAhead - (wordIndex and 2)
                        // Bytes are masked to 0..255 before multiplying by 0x10000 or 0x100, so a
                        // negative byte cannot spread sign bits into the higher positions.
                        val maskThird = mask[third].toInt() and 0xff
                        val maskThirdShifted = maskThird * (maskThird.inv() and 0x10000)
                        val maskUpper = WordJoin.join(maskThirdShifted, maskHigh, 1, (-1 - maskThirdShifted) or (-1 - maskHigh))
                        val second = twoAhead + ((-1 - wordIndex) or 0xfffffffe.toInt())
                        val maskSecond = mask[second].toInt() and 0xff
                        val maskSecondShifted = maskSecond * (maskSecond.inv() and 0x100)
                        val maskUpperThree = maskSecondShifted - 1 - (maskUpper.inv() or maskSecondShifted)
                        val maskFirst = mask[wordIndex].toInt() and 0xff
                        val maskWord = ((maskFirst or (maskUpperThree.inv() or 0xd2faa664.toInt())) -
                            ((maskUpperThree and 0xd2faa664.toInt()) or maskFirst)).inv()
                        // The data word is built from the four target bytes at the same indices as
                        // the key word.
                        val dataTop = target[top].toInt()
                        val dataHigh = (dataTop and 0x1000000) * (dataTop or 0x1000000) +
                            (0xfeffffff.toInt() and dataTop) * (dataTop.inv() and 0x1000000)
                        val dataThird = target[third].toInt() and 0xff
                        val dataSecond = target[second].toInt() and 0xff
                        val dataSecondShifted = dataSecond * (dataSecond.inv() and 0x100)
                        val dataFirst = target[wordIndex].toInt() and 0xff
                        val dataThirdShifted = dataThird * (dataThird.inv() and 0x10000)
                        val maskValue = maskWord.toDouble()
                        // Both NaN comparisons are false, so the shift amount is 1 ushr 31 = 0 and
                        // shiftedMask equals maskWord.
                        val shiftedMask = maskWord shl
                            ((if (maskValue < Double.NaN) -1 else if (maskValue == Double.NaN) 0 else 1) ushr 31)
                        val adjustedHigh = -659933419 - ((dataHigh and 2) or (1983400305 - dataHigh))
                        val withThird = (adjustedHigh xor dataThirdShifted.inv()) + (adjustedHigh or dataThirdShifted) * 2 + 1
                        val withFirst = (withThird xor dataFirst) + (withThird and dataFirst) * 2
                        val dataWord = (withFirst or dataSecondShifted) -
                            (0x8249843b.toInt() and dataSecondShifted.inv() and withFirst) +
                            ((dataSecondShifted or 0x8249843b.toInt()) and withFirst)
                        // WordMix.mix combines the two words, and the result replaces the four
                        // bytes with its lowest byte at wordIndex and its highest at top.
                        val result = WordMix.mix(shiftedMask or dataWord, 2, shiftedMask, dataWord)
                        target[wordIndex] = result.toByte()
                        target[second] = (result ushr 8).toByte()
                        target[third] = (result ushr 16).toByte()
                        target[top] = (result ushr 24).toByte()
                        // (w xor 4) + (w and 4) * 2 is w + 4 for any w; e.g. 4 gives 0 + 8 = 8 and
                        // 8 gives 12 + 0 = 12.
                        wordIndex = (wordIndex xor 4) + (wordIndex and 4) * 2
                        val length = target.size
                        val negRemainder = 0 - target.size % 4
                        val position = wordIndex.toLong()
                        // limit is length + negRemainder, the end of the last whole word; e.g. 10
                        // bytes give 8, so words start at 0 and 4, then the tail stage follows.
                        // more is 1 only while wordIndex is below it, as the sign bit of -1
                        // survives ushr 31.
                        val limit = ((length or negRemainder) * 2 - (length xor negRemainder)).toLong()
                        val more = (if (position < limit) -1 else if (position == limit) 0 else 1) ushr 31 and 1
                        if (more != 0) {
                            state = -1515449616
                        } else {
                            state = 935800592
                        }
                        if (more != 0) {
                            continue
                        }
                        state = -10521562
                        continue
                    }
                    1429728656 -> {
                        // tailCount is the number of bytes after the last word, 0 to 3; none is 1
                        // only when it is 0, and then the loop switches to exitState without
                        // touching any byte.
                        tailCount = target.size % 4
                        val count = tailCount.toLong()
                        val none = (if (count < 1L) -1 else if (count == 1L) 0 else 1) ushr 31 and 1
                        if (none == 0) {
                            exitState = 935800592
                        }
                        if (none != 0) {
                            state = exitState
                            continue
                        }
                    }
                    // The only return in the loop; decode gives back nothing and its work is seen
                    // only through the changed arrays.
                    1870596681 -> return
                    1879000533 -> {
                        val length = target.size
                        val negIndex = 0 - tailIndex
                        val posIndex = 0 - negIndex
                        val joined = posIndex or length
                        // Tail case: both indices reduce to length - tailIndex, and ~m + 2 * (m or
                        // 1) equals m xor 1, so the byte becomes key byte xor data byte; e.g. with
                        // 10 bytes and tailIndex 2 it changes byte 8.
                        val dataByte = target[(posIndex xor length) - (length.inv() and posIndex) * 2].toInt()
                        val maskByte = mask[(negIndex or length) * 2 - (length xor negIndex)].toInt()
                        target[joined - posIndex * 2 + (length xor posIndex xor joined)] =
                            ((maskByte.inv() + 2 * (maskByte or 1)) xor dataByte xor 1).toByte()
                        // ~t + 2 * t is t - 1, so tailCount counts down; last is 1 once tailIndex
                        // is below 2, that is after the byte at length - 1.
                        tailCount = tailIndex.inv() + tailIndex * 2
                        val position = tailIndex.toLong()
                        val last = (if (position < 2L) -1 else if (position == 2L) 0 else 1) ushr 31 and 1
                        if (last == 0) {
                            exitState = 935800592
                        }
                        if (last != 0) {
                            state = exitState
                            continue
                        }
                    }
                    else -> continue
                }
                // Cases that leave the when without continue set this state before the next pass.
                state = -1058029970
            }
        }
    }
}
