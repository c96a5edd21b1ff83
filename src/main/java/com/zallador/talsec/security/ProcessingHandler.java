/*
 * ProcessingHandler stores each check result under a decoded key. It also records the session's
 * current value as a flag when the result is critical and as a context entry when it is
 * reportable. The context given to the constructor provides both the session, read through
 * getSession().getCurrentValue(), and the entry store. Every key and value text comes from running
 * unscramble on an array and reading it as UTF-8. textK is set once at class initialization.
 */
package com.zallador.talsec.security;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public abstract class ProcessingHandler extends BaseReporter {
    public static final String textK;

    /**
     * process dereferences this on every call, so it must not be null.
     */
    public final ReportContext context;

    /**
     * Creates a {@link ProcessingHandler} instance.
     *
     * @param settings the handler settings.
     * @param context  the reporting context.
     */
    public ProcessingHandler(DetectorSettings settings, ReportContext context) {
        super(settings);
        this.context = context;
    }

    /**
     * Processes the result and makes all required operations.
     *
     * @param result the check result.
     */
    public void process(CheckResult result) {
        this.context.getSession().getCurrentValue();
        byte[] resultKey = {};
        unscramble(resultKey, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        // put comes from BaseReporter. The result is stored on every call, before either check.
        put(new String(resultKey, charset).intern(), result);
        // isCritical and isReportable are checked separately, so one result can produce both the
        // flag and the entry.
        if (result.isCritical()) {
            byte[] idKey = {};
            unscramble(idKey, new byte[]{});
            putFlag(new String(idKey, charset).intern(), this.context.getSession().getCurrentValue());
        }
        if (result.isReportable()) {
            Integer id = context.getSession().getCurrentValue();
            byte[] entryValue = {};
            unscramble(entryValue, new byte[]{});
            // The session value is the entry's key and a decoded constant is its value.
            context.putEntry(id, new String(entryValue, charset).intern());
        }
    }

    static {
        // Runs once at class initialization, so textK is ready before any handler is built.
        byte[] textKBytes = {};
        unscramble(textKBytes, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        textK = new String(textKBytes, charset).intern();
    }

    /**
     * Restores an obfuscated byte array in place using the given key bytes.
     */
    private static void unscramble(byte[] data, byte[] key) {
        // A loop picks one case per pass from the value of state. The method leaves only through
        // case 1870596681.
        byte[] input = data;
        // keyBytes and output are set by the start case, which must run before the other cases
        // because they index into both.
        byte[] keyBytes = null;
        int state = -1003175592;
        int remainder = 0;
        int tailIndex = 0;
        int wordIndex = 0;
        byte[] output = null;
        while (true) {
            int stateBit = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
            int stateHigh = state >>> 8;
            int merged = ~((~stateHigh | 0xbeb383ec | stateBit) - (stateHigh & 0xbeb383ec | stateBit));
            int selector = -1171264002 - (merged & 2 | -130029571 - merged);
            // The remainder and tail cases jump to this state when their test holds. Otherwise
            // they break to the state set after the switch.
            int nextState = -1216566512;
            // Cases that continue without assigning state, including default, keep this value.
            state = 935800592;
            switch (0xbdd888e4 ^ ~selector + (selector | 1) * 2) {
                case -1922532006:
                    {
                        int length = output.length;
                        int negRemainder = 0 - remainder;
                        double keyValue = (byte) keyBytes[BitSelect.compute(0, length & 2 | BitBlend.compute(negRemainder, -4, 1, length), negRemainder * 3, 1)];
                        // A comparison with NaN yields 1, so the test is false and state keeps its
                        // preset value.
                        if (((keyValue < Double.NaN ? -1 : keyValue == Double.NaN ? 0 : 1) <= -1 ? 0 : 1) == 0) {
                            state = -1671996003;
                        }
                        // tailIndex starts at remainder, the number of bytes left over after the
                        // word pass.
                        tailIndex = remainder;
                        continue;
                    }
                case -1486048729:
                    {
                        int length = data.length;
                        int remainderValue = 0 - (0 - data.length % 4);
                        int flag;
                        // (length & ~r) - (~length & r) equals length - r. With length 7 and r 3
                        // this is 4 - 0 = 4, so flag is 1; with length 2 it is 0, so the word pass
                        // is skipped.
                        if ((length & ~remainderValue) - (~length & remainderValue) <= 0) {
                            flag = 0;
                        } else {
                            flag = 1;
                        }
                        state = flag != 0 ? -1515449616 : 935800592;
                        if (flag == 0) {
                            state = -10521562;
                        }
                        keyBytes = key;
                        output = input;
                        wordIndex = 0;
                        continue;
                    }
                case -497756741:
                    {
                        int length = output.length;
                        int negTail = 0 - tailIndex;
                        // target is length - tailIndex, and the second index reduces to the same
                        // position, so both reads get one byte c.
                        int target = (length | negTail) * 2 - (length ^ negTail);
                        byte current = keyBytes[target];
                        int otherLength = output.length;
                        byte other = keyBytes[(negTail | otherLength) - (~negTail & 0x45569591 & otherLength) + ((0x45569591 | negTail) & otherLength)];
                        // (c ^ ~c) + 2c + 1 is -1 + 2c + 1 = 2c, so the byte doubles: 5 becomes
                        // 10.
                        keyBytes[target] = (byte) ((byte) ((byte) (other ^ ~current) + (byte) ((byte) 2 * (byte) (other | current))) + (byte) 1);
                        continue;
                    }
                case 256719606:
                    {
                        // wordIndex is a multiple of four, so OR-ing it with 0xfffffffc gives -4
                        // and index3 = wordIndex + 3. Likewise index2 is wordIndex + 2, and index1
                        // is wordIndex + 1 because ~wordIndex is odd.
                        int index3 = wordIndex - 1 - (wordIndex | 0xfffffffc);
                        byte keyTop = (byte) keyBytes[index3];
                        int keyTopShifted = (keyTop & 0x1000000) * (keyTop | 0x1000000) + (keyTop & 0xfeffffff) * (~keyTop & 0x1000000);
                        int indexPlusTwo = wordIndex + 2;
                        int index2 = indexPlusTwo - (wordIndex & 2);
                        int keyByte2 = keyBytes[index2] & 0xff;
                        int keyByte2Shifted = keyByte2 * (~keyByte2 & 0x10000);
                        int keyUpper = BitJoin.compute(keyByte2Shifted, keyTopShifted, 1, -1 - keyByte2Shifted | -1 - keyTopShifted);
                        int index1 = indexPlusTwo + (-1 - wordIndex | 0xfffffffe);
                        int keyByte1 = keyBytes[index1] & 0xff;
                        int keyByte1Shifted = keyByte1 * (~keyByte1 & 0x100);
                        int keyUpperMid = keyByte1Shifted - 1 - (~keyUpper | keyByte1Shifted);
                        int keyByte0 = keyBytes[wordIndex] & 0xff;
                        int keyWord = ~((keyByte0 | (~keyUpperMid | 0xd2faa664)) - (keyUpperMid & 0xd2faa664 | keyByte0));
                        byte dataTop = (byte) output[index3];
                        int dataTopShifted = (dataTop & 0x1000000) * (dataTop | 0x1000000) + (0xfeffffff & dataTop) * (~dataTop & 0x1000000);
                        int dataByte2 = output[index2] & 0xff;
                        int dataByte1 = output[index1] & 0xff;
                        int dataByte1Shifted = dataByte1 * (~dataByte1 & 0x100);
                        int dataByte0 = output[wordIndex] & 0xff;
                        int dataByte2Shifted = dataByte2 * (~dataByte2 & 0x10000);
                        double keyWordValue = keyWord;
                        // Every comparison with NaN is false, so the shift amount is 0.
                        int keyWordShifted = keyWord << ((keyWordValue < Double.NaN ? -1 : keyWordValue == Double.NaN ? 0 : 1) >>> 31);
                        int dataUpper = -659933419 - (dataTopShifted & 2 | 1983400305 - dataTopShifted);
                        int dataUpperMid = (dataUpper ^ ~dataByte2Shifted) + (dataUpper | dataByte2Shifted) * 2 + 1;
                        int dataLower = (dataUpperMid ^ dataByte0) + (dataUpperMid & dataByte0) * 2;
                        int dataWord = (dataLower | dataByte1Shifted) - (0x8249843b & ~dataByte1Shifted & dataLower) + ((dataByte1Shifted | 0x8249843b) & dataLower);
                        int decoded = WordCombine.compute(keyWordShifted | dataWord, 2, keyWordShifted, dataWord);
                        // The word is written back low byte first into the positions it came from,
                        // so the caller's array changes in place.
                        output[wordIndex] = (byte) decoded;
                        output[index1] = (byte) (decoded >>> 8);
                        output[index2] = (byte) (decoded >>> 16);
                        output[index3] = (byte) (decoded >>> 24);
                        // (w ^ 4) + (w & 4)*2 equals w + 4.
                        wordIndex = (wordIndex ^ 4) + (wordIndex & 4) * 2;
                        int length = output.length;
                        int negRemainder = 0 - output.length % 4;
                        long indexLong = wordIndex;
                        // (L|n)*2 - (L^n) equals L + n, that is length - length % 4. Length 10
                        // gives 8, so words run while wordIndex is below 8.
                        long limit = (length | negRemainder) * 2 - (length ^ negRemainder);
                        int hasMore = (indexLong < limit ? -1 : indexLong == limit ? 0 : 1) >>> 31 & 1;
                        if (hasMore != 0) {
                            state = -1515449616;
                        } else {
                            state = 935800592;
                        }
                        if (hasMore != 0) {
                            continue;
                        }
                        state = -10521562;
                        continue;
                    }
                case 1429728656:
                    {
                        remainder = output.length % 4;
                        long remainderLong = remainder;
                        long one = 1;
                        // The sign is 1 only when remainder is 0, so only lengths divisible by
                        // four jump to nextState.
                        int isZero = (remainderLong < one ? -1 : remainderLong == one ? 0 : 1) >>> 31 & 1;
                        if (isZero == 0) {
                            nextState = 935800592;
                        }
                        if (isZero != 0) {
                            state = nextState;
                            continue;
                        }
                        break;
                    }
                case 1870596681:
                    return;
                case 1879000533:
                    {
                        int length = output.length;
                        int negTail = 0 - tailIndex;
                        int tail = 0 - negTail;
                        int tailOrLength = tail | length;
                        int lengthForData = output.length;
                        // The data read, the key read and the target all reduce to length -
                        // tailIndex, because L ^ t ^ (L|t) equals L&t.
                        byte current = output[(tail ^ lengthForData) - (~lengthForData & tail) * 2];
                        int lengthForKey = output.length;
                        byte keyByte = keyBytes[(negTail | lengthForKey) * 2 - (lengthForKey ^ negTail)];
                        // ~k + 2(k|1) equals k ^ 1 (4 gives -5 + 10 = 5), so after ^ current ^ 1
                        // the stored byte is k ^ current.
                        output[tailOrLength - tail * 2 + (length ^ tail ^ tailOrLength)] = (byte) ((byte) ~keyByte
                                + (byte) ((byte) 2 * (byte) (keyByte | 1)) ^ current ^ 1);
                        // ~t + 2t equals t - 1, the next smaller tail count.
                        remainder = ~tailIndex + tailIndex * 2;
                        long tailLong = tailIndex;
                        long two = 2;
                        // isLast is 1 when tailIndex was below 2.
                        int isLast = (tailLong < two ? -1 : tailLong == two ? 0 : 1) >>> 31 & 1;
                        if (isLast == 0) {
                            nextState = 935800592;
                        }
                        if (isLast != 0) {
                            state = nextState;
                            continue;
                        }
                        break;
                    }
                default:
                    // A selector matching no case keeps the state set at the top of the loop.
                    continue;
            }
            // Cases that break end up here.
            state = -1058029970;
        }
    }

}
