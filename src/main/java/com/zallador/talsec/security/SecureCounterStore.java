/*
 * Keeps two counters and two timestamps in a BaseStore as decimal strings, under keys that each
 * method rebuilds by running decode over its own byte array and reading the result as an interned
 * UTF-8 string. Increment methods first record the current time, then read the count (0 when
 * absent), add one and write it back. Reset methods overwrite a count with a decoded one-byte
 * value. Readers parse the stored strings. decode is a loop-driven state machine that rewrites its
 * data array in place, four bytes at a time and then byte by byte for the rest, and also changes
 * the key array. getInstance hands out one shared instance built around the first store it
 * receives.
 */
package com.zallador.talsec.security;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Stores two counters together with the time of their last increment and allows resetting of the counters.
 */
public class SecureCounterStore {

    /**
     * Every read and write in this class goes through this store's getString and putString.
     */
    public final BaseStore store;

    /**
     * Constructor
     *
     * @param store storage for the values.
     */
    public SecureCounterStore(BaseStore store) {
        this.store = store;
    }

    /**
     * Singleton pattern implementation
     */
    public static volatile SecureCounterStore instance = null;

    /**
     * Double-checked locking on the volatile field: the store argument is used only by the call
     * that creates the instance, and later calls return that instance whatever store they pass.
     */
    public static SecureCounterStore getInstance(BaseStore store) {
        if (instance == null) {
            synchronized (SecureCounterStore.class) {
                // The second check stops two threads that both saw null from each building an
                // instance.
                if (instance == null)
                    instance = new SecureCounterStore(store);
            }
        }

        return instance;
    }

    /**
     * Constants
     */
    public static final String keyOne;

    public static final String keyTwo;

    public static final String keyThree;

    public static final String keyFour;

    static {
        // Each constant is built the same way: decode rewrites the byte array in place, then the
        // bytes are read as UTF-8 and interned, once at class initialization.
        byte[] keyOneBytes = {};
        decode(keyOneBytes, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        keyOne = new String(keyOneBytes, charset).intern();
        byte[] keyTwoBytes = {};
        decode(keyTwoBytes, new byte[]{});
        keyTwo = new String(keyTwoBytes, charset).intern();
        byte[] keyThreeBytes = {};
        decode(keyThreeBytes, new byte[]{});
        keyThree = new String(keyThreeBytes, charset).intern();
        byte[] keyFourBytes = {};
        decode(keyFourBytes, new byte[]{});
        keyFour = new String(keyFourBytes, charset).intern();
    }

    /**
     * Transforms the given bytes in place, using and updating the key bytes.
     */
    public static void decode(byte[] data, byte[] key) {
        // source, buffer and keyBuffer alias the caller's arrays, so data and key are both changed
        // in place and nothing is returned.
        byte[] source = data;
        byte[] keyBuffer = null;
        // Each pass mixes state into selector, and the switch on a value derived from selector
        // runs one step; steps assign state for the next pass, and a value that no case matches
        // falls to default and loops again.
        int state = -1003175592;
        int remainder = 0;
        int tailIndex = 0;
        int offset = 0;
        byte[] buffer = null;
        while (true) {
            int stateHigh = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
            int stateShifted = state >>> 8;
            int mixedState = ~((~stateShifted | 0xbeb383ec | stateHigh) - (stateShifted & 0xbeb383ec | stateHigh));
            int selector = -1171264002 - (mixedState & 2 | -130029571 - mixedState);
            int nextState = -1216566512;
            state = 935800592;
            switch (0xbdd888e4 ^ ~selector + (selector | 1) * 2) {
                case -1922532006:
                    {
                        int length = buffer.length;
                        int negRemainder = 0 - remainder;
                        double keyValue = (byte) keyBuffer[IndexMix.apply(0, length & 2 | OffsetMix.apply(negRemainder, -4, 1, length), negRemainder * 3, 1)];
                        if (((keyValue < Double.NaN ? -1 : keyValue == Double.NaN ? 0 : 1) <= -1 ? 0 : 1) == 0) {
                            state = -1671996003;
                        }
                        // tailIndex takes the remainder, and the byte step later sets remainder to
                        // tailIndex - 1, so the trailing bytes are counted down.
                        tailIndex = remainder;
                        continue;
                    }
                case -1486048729:
                    {
                        // Setup step: points buffer and keyBuffer at data and key, sets offset to
                        // 0 and checks whether data holds a whole four-byte word; (length & ~r) -
                        // (~length & r) equals length - r, so length 6 (r = 2) gives 4 and has a
                        // word, while length 3 gives 0 and has none.
                        int length = data.length;
                        int dataRemainder = 0 - (0 - data.length % 4);
                        int hasWords;
                        if ((length & ~dataRemainder) - (~length & dataRemainder) <= 0) {
                            hasWords = 0;
                        } else {
                            hasWords = 1;
                        }
                        state = hasWords != 0 ? -1515449616 : 935800592;
                        if (hasWords == 0) {
                            state = -10521562;
                        }
                        keyBuffer = key;
                        buffer = source;
                        offset = 0;
                        continue;
                    }
                case -497756741:
                    {
                        // Key update: index is length - tailIndex, and x ^ ~y + 2 * (x | y) + 1
                        // equals x + y, so the key byte at index becomes current + other,
                        // truncated to a byte.
                        int length = buffer.length;
                        int negTail = 0 - tailIndex;
                        int index = (length | negTail) * 2 - (length ^ negTail);
                        byte current = keyBuffer[index];
                        int bufferLength = buffer.length;
                        byte other = keyBuffer[(negTail | bufferLength) - (~negTail & 0x45569591 & bufferLength) + ((0x45569591 | negTail) & bufferLength)];
                        keyBuffer[index] = (byte) ((byte) ((byte) (other ^ ~current) + (byte) ((byte) 2 * (byte) (other | current))) + (byte) 1);
                        continue;
                    }
                case 256719606:
                    {
                        // Word step: while offset is a multiple of 4, index3, index2 and index1
                        // reduce to offset + 3, + 2 and + 1 (for offset 4: 4 - 1 - (4 |
                        // 0xfffffffc) = 3 + 4 = 7), so the key must be at least as long as the
                        // data's whole-word part.
                        int index3 = offset - 1 - (offset | 0xfffffffc);
                        byte keyByte3 = (byte) keyBuffer[index3];
                        // Byte 3 is shifted left 24 whether it is positive or negative, byte 2 is
                        // multiplied by 0x10000 and byte 1 by 0x100, placing each at its position
                        // before BitMix and the masks merge them with byte 0.
                        int keyHigh = (keyByte3 & 0x1000000) * (keyByte3 | 0x1000000) + (keyByte3 & 0xfeffffff) * (~keyByte3 & 0x1000000);
                        int offsetPlusTwo = offset + 2;
                        int index2 = offsetPlusTwo - (offset & 2);
                        int keyByte2 = keyBuffer[index2] & 0xff;
                        int keyMid2 = keyByte2 * (~keyByte2 & 0x10000);
                        int keyPartial = BitMix.apply(keyMid2, keyHigh, 1, -1 - keyMid2 | -1 - keyHigh);
                        int index1 = offsetPlusTwo + (-1 - offset | 0xfffffffe);
                        int keyByte1 = keyBuffer[index1] & 0xff;
                        int keyMid1 = keyByte1 * (~keyByte1 & 0x100);
                        int keyUpper = keyMid1 - 1 - (~keyPartial | keyMid1);
                        int keyByte0 = keyBuffer[offset] & 0xff;
                        int keyWord = ~((keyByte0 | (~keyUpper | 0xd2faa664)) - (keyUpper & 0xd2faa664 | keyByte0));
                        byte dataByte3 = (byte) buffer[index3];
                        int dataHigh = (dataByte3 & 0x1000000) * (dataByte3 | 0x1000000) + (0xfeffffff & dataByte3) * (~dataByte3 & 0x1000000);
                        int dataByte2 = buffer[index2] & 0xff;
                        int dataByte1 = buffer[index1] & 0xff;
                        int dataMid1 = dataByte1 * (~dataByte1 & 0x100);
                        int dataByte0 = buffer[offset] & 0xff;
                        int dataMid2 = dataByte2 * (~dataByte2 & 0x10000);
                        double keyWordValue = keyWord;
                        // The NaN comparison always yields 1 and 1 >>> 31 is 0, so shiftedKey
                        // equals keyWord.
                        int shiftedKey = keyWord << ((keyWordValue < Double.NaN ? -1 : keyWordValue == Double.NaN ? 0 : 1) >>> 31);
                        int dataSum1 = -659933419 - (dataHigh & 2 | 1983400305 - dataHigh);
                        int dataSum2 = (dataSum1 ^ ~dataMid2) + (dataSum1 | dataMid2) * 2 + 1;
                        int dataSum3 = (dataSum2 ^ dataByte0) + (dataSum2 & dataByte0) * 2;
                        int dataWord = (dataSum3 | dataMid1) - (0x8249843b & ~dataMid1 & dataSum3) + ((dataMid1 | 0x8249843b) & dataSum3);
                        // The combined word is written back over the same four data positions,
                        // lowest byte at offset.
                        int result = WordMix.apply(shiftedKey | dataWord, 2, shiftedKey, dataWord);
                        buffer[offset] = (byte) result;
                        buffer[index1] = (byte) (result >>> 8);
                        buffer[index2] = (byte) (result >>> 16);
                        buffer[index3] = (byte) (result >>> 24);
                        // (offset ^ 4) + (offset & 4) * 2 equals offset + 4, and limit equals
                        // length - length % 4; for length 10 the word step runs at offsets 0 and 4
                        // and stops at 8.
                        offset = (offset ^ 4) + (offset & 4) * 2;
                        int length = buffer.length;
                        int negTailLength = 0 - buffer.length % 4;
                        long offsetValue = offset;
                        long limit = (length | negTailLength) * 2 - (length ^ negTailLength);
                        int hasMore = (offsetValue < limit ? -1 : offsetValue == limit ? 0 : 1) >>> 31 & 1;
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
                        // Remainder step: remainder counts the trailing bytes that don't fill a
                        // word, and isZero is set when it is below 1, that is, when there are
                        // none.
                        remainder = buffer.length % 4;
                        long remainderValue = remainder;
                        long one = 1;
                        int isZero = (remainderValue < one ? -1 : remainderValue == one ? 0 : 1) >>> 31 & 1;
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
                    // This is the only return from the loop.
                    return;
                case 1879000533:
                    {
                        // Byte step: both indexes reduce to length - tailIndex, and (byte) ~k + 2
                        // * (k | 1) equals k ^ 1, which the final ^ 1 cancels, so the data byte is
                        // XORed with the key byte at the same position; with length 10 and
                        // tailIndex 2 that is position 8.
                        int length = buffer.length;
                        int negTail = 0 - tailIndex;
                        int tail = 0 - negTail;
                        int combined = tail | length;
                        int bufferLength = buffer.length;
                        byte dataByte = buffer[(tail ^ bufferLength) - (~bufferLength & tail) * 2];
                        int lengthForKey = buffer.length;
                        byte keyByte = keyBuffer[(negTail | lengthForKey) * 2 - (lengthForKey ^ negTail)];
                        buffer[combined - tail * 2 + (length ^ tail ^ combined)] = (byte) ((byte) ~keyByte
                                + (byte) ((byte) 2 * (byte) (keyByte | 1)) ^ dataByte ^ 1);
                        // ~tailIndex + tailIndex * 2 equals tailIndex - 1; isBelowTwo is set when
                        // tailIndex is 0 or 1.
                        remainder = ~tailIndex + tailIndex * 2;
                        long tailValue = tailIndex;
                        long two = 2;
                        int isBelowTwo = (tailValue < two ? -1 : tailValue == two ? 0 : 1) >>> 31 & 1;
                        if (isBelowTwo == 0) {
                            nextState = 935800592;
                        }
                        if (isBelowTwo != 0) {
                            state = nextState;
                            continue;
                        }
                        break;
                    }
                default:
                    continue;
            }
            // Cases that end with break arrive here and set state for the next pass instead of
            // continuing directly.
            state = -1058029970;
        }
    }

    /**
     * Returns the first stored timestamp, or null when none is stored.
     */
    public Long getFirstTime() {
        // The store key is rebuilt on every call by decoding this method's byte array.
        byte[] keyBytes = {};
        decode(keyBytes, new byte[]{});
        String firstTime = store.getString(new String(keyBytes, StandardCharsets.UTF_8).intern());

        if (firstTime != null) {
            // A stored value that isn't a decimal long makes Long.parseLong throw
            // NumberFormatException; recordFirstTime writes values in the form this accepts.
            return Long.parseLong(firstTime);
        } else {
            return null;
        }
    }

    /**
     * Returns the second stored timestamp, or null when none is stored.
     */
    public Long getSecondTime() {
        // Same steps as getFirstTime, using this method's own key bytes.
        byte[] keyBytes = {};
        decode(keyBytes, new byte[]{});
        String secondTime = store.getString(new String(keyBytes, StandardCharsets.UTF_8).intern());

        if (secondTime != null) {
            return Long.parseLong(secondTime);
        } else {
            return null;
        }
    }

    /**
     * Returns the first counter, or 0 when none is stored.
     */
    public Integer getFirstCount() {
        // Absent counts read as 0, so the first increment yields 1; a non-numeric value makes
        // Integer.parseInt throw NumberFormatException.
        byte[] keyBytes = {};
        decode(keyBytes, new byte[]{});
        String firstCountStr = store.getString(new String(keyBytes, StandardCharsets.UTF_8).intern());

        if (firstCountStr != null) {
            return Integer.parseInt(firstCountStr);
        } else {
            return 0;
        }
    }

    /**
     * Returns the second counter, or 0 when none is stored.
     */
    public Integer getSecondCount() {
        // Same steps as getFirstCount, using this method's own key bytes.
        byte[] keyBytes = {};
        decode(keyBytes, new byte[]{});
        String secondCountStr = store.getString(new String(keyBytes, StandardCharsets.UTF_8).intern());

        if (secondCountStr != null) {
            return Integer.parseInt(secondCountStr);
        } else {
            return 0;
        }
    }

    /**
     * Records the current time and increments the first counter.
     */
    public Integer incrementFirstCount() {
        // The timestamp is written before the count is read, so it is updated even if the count
        // read throws.
        recordFirstTime();
        // A stored "4" gives 5, which is written back as "5" and returned.
        Integer firstCount = getFirstCount() + 1;
        byte[] keyBytes = {};
        decode(keyBytes, new byte[]{});
        store.putString(new String(keyBytes, StandardCharsets.UTF_8).intern(), firstCount.toString());

        return firstCount;
    }

    /**
     * Records the current time and increments the second counter.
     */
    public Integer incrementSecondCount() {
        // Same order as incrementFirstCount: timestamp first, then read, add one and write the
        // count.
        recordSecondTime();
        Integer secondCount = getSecondCount() + 1;
        byte[] keyBytes = {};
        decode(keyBytes, new byte[]{});
        store.putString(new String(keyBytes, StandardCharsets.UTF_8).intern(), secondCount.toString());

        return secondCount;
    }

    /**
     * This method resets first counter.
     */
    public Integer resetFirst() {
        byte[] keyBytes = {};
        decode(keyBytes, new byte[]{});
        String key = new String(keyBytes, StandardCharsets.UTF_8).intern();
        // The reset value comes from decoding this one-byte array; 0 is returned directly, not
        // read back from the store.
        byte[] valueBytes = {-72};
        decode(valueBytes, new byte[]{});
        store.putString(key, new String(valueBytes, StandardCharsets.UTF_8).intern());

        return 0;
    }

    /**
     * This method resets second counter.
     */
    public Integer resetSecond() {
        byte[] keyBytes = {};
        decode(keyBytes, new byte[]{});
        String key = new String(keyBytes, StandardCharsets.UTF_8).intern();
        // Same steps as resetFirst, with its own key and value bytes.
        byte[] valueBytes = {-106};
        decode(valueBytes, new byte[]{});
        store.putString(key, new String(valueBytes, StandardCharsets.UTF_8).intern());

        return 0;
    }

    /**
     * Stores the current time as the first timestamp.
     */
    public Long recordFirstTime() {
        // Milliseconds since the epoch are stored as a decimal string that getFirstTime can parse
        // back, and the same value is returned.
        long currentTime = System.currentTimeMillis();
        byte[] keyBytes = {};
        decode(keyBytes, new byte[]{});
        store.putString(new String(keyBytes, StandardCharsets.UTF_8).intern(), String.valueOf(currentTime));

        return currentTime;
    }

    /**
     * Stores the current time as the second timestamp.
     */
    public Long recordSecondTime() {
        // Same steps as recordFirstTime, under this method's own key.
        long currentTime = System.currentTimeMillis();
        byte[] keyBytes = {};
        decode(keyBytes, new byte[]{});
        store.putString(new String(keyBytes, StandardCharsets.UTF_8).intern(), String.valueOf(currentTime));

        return currentTime;
    }
}
