/*
 * Rate-limited reporting handler. Each refresh clears the stored first-window timestamp once it is
 * more than a day old. It then reports a decoded key and message pair while the stored first
 * counter is below ten, and always passes a fixed CheckResult to the inherited process method.
 * Every string it uses is produced by running a byte array and a key through the private in-place
 * decoder, which loops through a state machine until it reaches its return case. The
 * SecureCounterStore given at construction holds all counter and timestamp state, and init is
 * empty, so no setup call is needed before refresh.
 */
package com.zallador.talsec.security;

import android.content.Context;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class CacheCleaner extends ProcessingHandler {
    /**
     * Set once by the static initializer from decoded bytes and interned, so every use shares one
     * String instance.
     */
    public static final String EMPTY;
    /**
     * Holds the first-window timestamp and counter that refresh reads and updates, and is the very
     * object passed to the constructor.
     */
    public final SecureCounterStore store;

    static {
        // The array is decoded in place before it becomes a UTF-8 String, so the decode call must
        // come before the String constructor.
        byte[] bytes = {};
        unscramble(bytes, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        EMPTY = new String(bytes, charset).intern();
    }

    /**
     * Settings and report context go to the ProcessingHandler superclass, and only the counter
     * store is kept here.
     */
    public CacheCleaner(DetectorSettings settings, ReportContext reportContext,
                        SecureCounterStore storage) {
        super(settings, reportContext);
        store = storage;
    }

    public void refresh() {
        long now = System.currentTimeMillis();
        // Null means no first-window timestamp is stored yet, and then no reset happens.
        Long first = store.getFirstTime();
        // 24 * 3600 * 1000 is 86,400,000 ms and fits in an int. For example, a timestamp stored
        // 90,000,000 ms ago triggers resetFirst, while one stored 80,000,000 ms ago does not.
        if (first != null && now - first > 24 * 3600 * 1000)
            store.resetFirst();

        // The age check runs before this count check, so the count is read after any reset. Counts
        // 0 through 9 pass, so at most ten reports go out between resets.
        if (store.getFirstCount() < 10) {
            // Incremented before the strings are decoded and the report is sent.
            store.incrementFirstCount();
            byte[] firstBytes = {};
            unscramble(firstBytes, new byte[]{});
            Charset charset = StandardCharsets.UTF_8;
            // Key and message are decoded separately, each from its own byte array, into interned
            // UTF-8 strings.
            String key = new String(firstBytes, charset).intern();
            byte[] secondBytes = {};
            unscramble(secondBytes, new byte[]{});
            report(key, new String(secondBytes, charset).intern());
        }
        // Runs on every refresh, whether or not a report was sent this time.
        super.process(new CheckResult(false, true, true));
    }

    /**
     * Empty override, so this handler needs no Context setup.
     */
    @Override
    public void init(Context context) { }

    // Decodes data in place with the given key.
    private static void unscramble(byte[] data, byte[] key) {
        // The whole decoding state lives in these locals. offset walks four-byte words, remainder
        // and tailIndex track the bytes past the last full word, and state selects the next case.
        byte[] input = data;
        byte[] keyBuf = null;
        int remainder = 0;
        int offset = 0;
        int tailIndex = 0;
        int state = 1180709023;
        byte[] dataBuf = null;
        while (true) {
            // Each pass turns state into a switch label through bit arithmetic and
            // ArithMix.compute. Every case assigns the next state, case 373627814 is the only
            // exit, and unmatched labels reset state to 1621215041 at the loop bottom.
            int stateHigh = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
            int stateShifted = state >>> 8;
            int flag = 1;
            int mixed = ArithMix.compute(stateShifted, stateHigh, 1, -1 - stateShifted | -1 - stateHigh);
            int mixedState = (mixed ^ 0xf3f8baed) + (mixed & 0xf3f8baed) * 2;
            switch (mixedState - 814310662 - (mixedState & 0xcf769afa) * 2) {
                case -2000520841:
                    {
                        int length = dataBuf.length;
                        int rem = 0 - (0 - remainder);
                        // (length & ~rem) * 2 - (length ^ rem) equals length - rem, so this reads
                        // the key byte just past the last full word. With length 7 and remainder
                        // 3, that is index 4.
                        double keyByte = (byte) keyBuf[(length & ~rem) * 2 - (length ^ rem)];
                        if ((keyByte < Double.NaN ? -1 : keyByte == Double.NaN ? 0 : 1) <= -1) {
                            flag = 0;
                        }
                        state = flag != 0 ? 1565752577 : 1621215041;
                        if (flag == 0) {
                            state = -1164716566;
                        }
                        // tailIndex carries the remainder into the byte-by-byte tail case, which
                        // counts it down.
                        tailIndex = remainder;
                        continue;
                    }
                case -870579640:
                    {
                        // For an offset that is a multiple of four, offset | 0xfffffffc is -4, so
                        // pos3 is offset + 3. The same reasoning gives pos2 = offset + 2 below.
                        int pos3 = offset - 1 - (offset | 0xfffffffc);
                        byte keyByte3 = (byte) keyBuf[pos3];
                        // Depending on bit 24 of the sign-extended byte, one product is zero and
                        // the other equals byte * 0x1000000, so keyHigh is the pos3 key byte
                        // shifted left 24.
                        int keyHigh = (keyByte3 & 0x1000000) * (keyByte3 | 0x1000000) + (keyByte3 & 0xfeffffff) * (~keyByte3 & 0x1000000);
                        int pos2 = offset + 3 + (-1 - offset | 0xfffffffd);
                        int keyByte2 = keyBuf[pos2] & 0xff;
                        // keyByte2 is 0..255, so ~keyByte2 & 0x10000 is always 0x10000 and this is
                        // the byte shifted left 16. The 0x100 mask further down likewise shifts by
                        // 8.
                        int keyMid2 = keyByte2 * (~keyByte2 & 0x10000);
                        int keyUpper = ~((keyHigh | (~keyMid2 | 0xb46b5cf6)) - (keyMid2 & 0xb46b5cf6 | keyHigh));
                        int pos1 = IndexMix.compute(0xf821c5cc & offset, offset, 1, 0xf821c5cd & offset);
                        int keyByte1 = keyBuf[pos1] & 0xff;
                        int keyMid1 = keyByte1 * (~keyByte1 & 0x100);
                        int keyByte0 = keyBuf[offset] & 0xff;
                        // (~keyByte0 & X) + keyByte0 adds disjoint bits, so it ORs the byte at
                        // offset into the low eight bits of the key word.
                        int keyWord = (~keyByte0 & keyMid1 + keyUpper - (keyMid1 & keyUpper)) + keyByte0;
                        byte dataByte3 = (byte) dataBuf[pos3];
                        int dataHigh = (dataByte3 & 0x1000000) * (dataByte3 | 0x1000000) + (0xfeffffff & dataByte3) * (~dataByte3 & 0x1000000);
                        int dataByte2 = dataBuf[pos2] & 0xff;
                        int dataMid2 = dataByte2 * (~dataByte2 & 0x10000);
                        int dataUpper = ~((dataHigh | (~dataMid2 | 0xaf2f3113)) - (0xaf2f3113 & dataMid2 | dataHigh));
                        int dataByte1 = dataBuf[pos1] & 0xff;
                        int dataMid1 = dataByte1 * (~dataByte1 & 0x100);
                        int dataPartial = ArithMix.compute(dataMid1, dataUpper, 1, -1 - dataMid1 | -1 - dataUpper);
                        // Evaluates to dataPartial | (byte at offset), which builds the data word
                        // in the same byte order as the key word.
                        int dataWord = dataPartial - 1 - (~(dataBuf[offset] & 0xff) | dataPartial);
                        double keyValue = keyWord;
                        // Comparisons with NaN are false, so the ternary yields 1 and 1 >>> 31 is
                        // 0, leaving the key word unshifted. The next two lines add 0xe715d017,
                        // then XOR with the data word, since a + b - 2(a & b) is a ^ b.
                        int shiftedKey = keyWord << ((keyValue < Double.NaN ? -1 : keyValue == Double.NaN ? 0 : 1) >>> 31);
                        int saltedKey = (shiftedKey ^ 0xe715d017) + (0xe715d017 & shiftedKey) * 2;
                        int word = saltedKey + dataWord - (saltedKey & dataWord) * 2;
                        // Writes the result back low byte first, matching the read order, so the
                        // data array is overwritten in place.
                        dataBuf[offset] = (byte) word;
                        dataBuf[pos1] = (byte) (word >>> 8);
                        dataBuf[pos2] = (byte) (word >>> 16);
                        dataBuf[pos3] = (byte) (word >>> 24);
                        // (offset ^ 4) + (offset & 4) * 2 equals offset + 4; for example, 8
                        // becomes 12.
                        offset = (offset ^ 4) + (offset & 4) * 2;
                        int length = dataBuf.length;
                        int tail = LengthMix.compute(dataBuf.length, 4, 0, 0);
                        long current = offset;
                        // Works out to length minus the LengthMix.compute result, and another word
                        // is processed while offset stays below it.
                        long limit = (length & ~tail) * 2 - (length ^ tail);
                        if (((current < limit ? -1 : current == limit ? 0 : 1) >>> 31 & 1) != 0) {
                            state = 1910359311;
                            continue;
                        }
                        // Leaving the switch sets state to 1621215041 at the bottom of the loop.
                        break;
                    }
                case -97532338:
                    {
                        // Counts the bytes past the last full word; a 10-byte array gives 2. Zero
                        // selects state 986083301, and any other value selects -1138188205.
                        remainder = dataBuf.length % 4;
                        long rem = remainder;
                        long one = 1;
                        int below = (rem < one ? -1 : rem == one ? 0 : 1) >>> 31 & 1;
                        state = below != 0 ? 986083301 : 1621215041;
                        if (below != 0) {
                            continue;
                        }
                        state = -1138188205;
                        continue;
                    }
                case 298177592:
                    {
                        int length = dataBuf.length;
                        int negTail = 0 - tailIndex;
                        int index = OffsetMix.compute(0, length & 2 | MaskMix.compute(negTail, -4, 1, length), negTail * 3, 1);
                        byte first = keyBuf[index];
                        int otherLength = dataBuf.length;
                        int tail = 0 - negTail;
                        int combined = tail | otherLength;
                        byte second = keyBuf[TailMix.compute(tail, 2, combined, otherLength ^ tail ^ combined)];
                        // Rewrites one byte of the caller's key array in place with the byte sum
                        // of the key bytes at the OffsetMix and TailMix indices, since (a ^ b) +
                        // 2(a & b) equals a + b.
                        keyBuf[index] = (byte) ((byte) (second ^ first) + (byte) ((byte) 2 * (byte) (second & first)));
                        state = 1565752577;
                        continue;
                    }
                case 373627814:
                    return;
                case 975213712:
                    {
                        int length = dataBuf.length;
                        int negTail = 0 - tailIndex;
                        int sourceLength = dataBuf.length;
                        int inverted = ~negTail;
                        // This read index, the key index and the store index below all reduce to
                        // length - tailIndex. That one tail byte is XORed with the key byte at the
                        // same index, since (k - d) + 2(~k & d) equals k ^ d.
                        byte dataByte = dataBuf[(sourceLength | negTail) - (0xd8e528c6 & inverted & sourceLength) + ((negTail | 0xd8e528c6) & sourceLength)];
                        int indexLength = dataBuf.length;
                        byte keyByte = keyBuf[(indexLength ^ inverted) + (indexLength | negTail) * 2 + 1];
                        dataBuf[(length | negTail) * 2 - (length ^ negTail)] = (byte) ((byte) ((byte) keyByte - (byte) dataByte)
                                + (byte) ((byte) 2 * (byte) (~keyByte & dataByte)));
                        // ~tailIndex + tailIndex * 2 equals tailIndex - 1. For a 7-byte array with
                        // tailIndex 3, index 4 is handled and remainder becomes 2. A tailIndex
                        // below 2 selects 986083301, otherwise -1138188205.
                        remainder = ~tailIndex + tailIndex * 2;
                        long current = tailIndex;
                        long two = 2;
                        int below = (current < two ? -1 : current == two ? 0 : 1) >>> 31 & 1;
                        state = below != 0 ? 986083301 : 1621215041;
                        if (below != 0) {
                            continue;
                        }
                        state = -1138188205;
                        continue;
                    }
                case 1548321255:
                    {
                        int length = data.length;
                        int rem = 0 - (0 - data.length % 4);
                        // (length & ~rem) - (~length & rem) equals length - rem, the bytes covered
                        // by full words. Below four bytes it is zero, and flag 0 picks 1621215041
                        // instead of 1910359311, the state the word case sets to process another
                        // word.
                        if ((length & ~rem) - (~length & rem) <= 0) {
                            flag = 0;
                        }
                        if (flag != 0) {
                            state = 1910359311;
                        } else {
                            state = 1621215041;
                        }
                        // keyBuf and dataBuf refer to the caller's arrays, so every later write
                        // changes data and key in place. offset starts at the first word.
                        keyBuf = key;
                        dataBuf = input;
                        offset = 0;
                        continue;
                    }
                default:
                    break;
            }
            // Both the default case and a break from the word case land here.
            state = 1621215041;
        }
    }

}
