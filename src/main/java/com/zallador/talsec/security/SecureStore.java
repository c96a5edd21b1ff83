/*
 * Keeps a single string value in a BaseStore under a key that is rebuilt at run time from a byte
 * array instead of appearing as a literal. The read, write and remove methods each rebuild that
 * key: they run decryptBytes over a byte array, turn the result into a UTF-8 string, intern it and
 * pass it to storage. The static initialiser builds defaultKey the same way. decryptBytes works
 * inside one loop driven by a state value: it XORs whole 4-byte words of the data with the key
 * bytes at the same offsets, then handles leftover trailing bytes one at a time.
 */
package com.zallador.talsec.security;

import android.content.Context;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class SecureStore {
    /**
     * Created once per instance and shared by read, write and remove, so all three act on the same
     * backing store.
     */
    public final BaseStore storage;
    /**
     * Built once at class load by the same decode, UTF-8 and intern steps, though none of the
     * instance methods read it.
     */
    public static final String defaultKey;

    static {
        byte[] bs = {};
        decryptBytes(bs, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        defaultKey = new String(bs, charset).intern();
    }

    public SecureStore(Context context) {
        this.storage = new BaseStore(context);
    }

    public String read() {
        byte[] bs = {};
        // The key is decoded again on every call rather than cached; interning makes each call
        // yield the same String instance for equal text.
        decryptBytes(bs, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        return storage.getString(new String(bs, charset).intern());
    }

    public void write(String val) {
        // A null value is ignored, so write(null) leaves any stored value in place; remove is the
        // only way to clear it.
        if (val != null) {
            byte[] bs = {};
            decryptBytes(bs, new byte[]{});
            Charset charset = StandardCharsets.UTF_8;
            storage.putString(new String(bs, charset).intern(), val);
        }
    }

    public void remove() {
        byte[] bs = {};
        decryptBytes(bs, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        storage.remove(new String(bs, charset).intern());
    }

    // Decodes raw in place with key; the control flow is flattened into a state machine.
    public static void decryptBytes(byte[] raw, byte[] key) {
        // source aliases raw, so every decoded byte is written back into the caller's array rather
        // than into a copy.
        byte[] source = raw;
        byte[] data = null;
        int state = -585497720;
        int tailIndex = 0;
        int offset = 0;
        int tailCount = 0;
        byte[] keyBytes = null;
        while (true) {
            // The switch selector is recomputed from state on every pass through StateMix.next, so
            // the state constants set in the cases are not the case labels themselves.
            int stateBit = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
            int shiftedState = state >>> 8;
            int folded = ~((~shiftedState | 0xf1cb17fb | stateBit) - (shiftedState & 0xf1cb17fb | stateBit));
            int adjusted = -1081514022 - (folded & 2 | -10362931 - folded);
            int next = StateMix.next(adjusted | 0xe67a7917, 2, adjusted, -428181225);
            // flag is reset to 1 on each pass, so a 0 set in one case never carries over to the
            // next.
            int flag = 1;
            switch (next) {
                case -1819084085:
                    {
                        int writeLength = data.length;
                        int negIndex = 0 - tailIndex;
                        int readLength = data.length;
                        int index = 0 - negIndex;
                        // Every index here works out to data.length - tailIndex, because (a & ~b)
                        // - (~a & b) equals a - b and (a | n) * 2 - (a ^ n) equals a + n.
                        byte dataByte = data[(readLength & ~index) - (~readLength & index)];
                        int keyLength = data.length;
                        byte keyByte = keyBytes[(keyLength | negIndex) - (~negIndex & 0x9bfb9859 & keyLength) + ((0x9bfb9859 | negIndex) & keyLength)];
                        // 2 * (k | d) - k - d equals k ^ d, so this XORs one trailing data byte
                        // with the key byte at the same position.
                        data[(writeLength | negIndex) * 2 - (writeLength ^ negIndex)] = (byte) ((byte) ((byte) ((byte) 2 * (byte) (keyByte | dataByte))
                                - (byte) keyByte) - (byte) dataByte);
                        // This yields tailIndex - 1: for tailIndex 3 it is 4 - (2 | 2) = 2, and
                        // for tailIndex 2 it is 4 - (3 | 2) = 1.
                        tailCount = 4 - (5 - tailIndex | tailIndex & 2);
                        long current = tailIndex;
                        long limit = 2;
                        int below = (current < limit ? -1 : current == limit ? 0 : 1) >>> 31 & 1;
                        state = below != 0 ? 2100390411 : -897645243;
                        if (below != 0) {
                            continue;
                        }
                        // When tailIndex is not below 2, the break leads to the shared assignment
                        // after the switch, which replaces the state set just above.
                        break;
                    }
                case -1350640889:
                    {
                        int length = raw.length;
                        int negRemainder = 0 - raw.length % 4;
                        // The expression reduces to length + negRemainder, which is length minus
                        // length % 4. For a 10-byte input that gives 8, so flag stays 1 because at
                        // least one whole word exists.
                        if ((length | negRemainder) - (~negRemainder & 0x3831aa16 & length) + ((0x3831aa16 | negRemainder) & length) <= 0) {
                            flag = 0;
                        }
                        state = flag != 0 ? -897645243 : 1251644638;
                        if (flag != 0) {
                            state = -1469476344;
                        }
                        // Sets up the working aliases and starts the word offset at 0; this must
                        // run before any word or tail step reads data or keyBytes.
                        keyBytes = key;
                        data = source;
                        offset = 0;
                        continue;
                    }
                case -477594107:
                    {
                        int length = data.length;
                        int negIndex = 0 - tailIndex;
                        int keyIndex = (length | negIndex) - (~negIndex & 0xe14783f0 & length) + ((0xe14783f0 | negIndex) & length);
                        byte currentByte = keyBytes[keyIndex];
                        int otherLength = data.length;
                        byte otherByte = keyBytes[(negIndex | otherLength) * 2 - (otherLength ^ negIndex)];
                        int negated = (byte) 0 - (byte) currentByte;
                        int combined = negated | otherByte;
                        // With both reads at the same index, the arithmetic gives 2 * c mod 256,
                        // so the key byte at data.length - tailIndex is doubled in place in the
                        // caller's key array.
                        keyBytes[keyIndex] = (byte) ((byte) ((byte) combined - (byte) ((byte) 2 * (byte) negated))
                                + (byte) (otherByte ^ negated ^ combined));
                        state = -1057239115;
                        continue;
                    }
                case 769572960:
                    // This is the only exit from the loop.
                    return;
                case 783648904:
                    {
                        // For an offset that is a multiple of 4, this is offset + 3, because -1 -
                        // offset | 0xfffffffc equals ~(offset & 3). index2 and index1 likewise
                        // become offset + 2 and offset + 1, so key must be at least as long as the
                        // data being processed.
                        int index3 = offset + 4 + (-1 - offset | 0xfffffffc);
                        byte keyTop = (byte) keyBytes[index3];
                        int keyTopPart = (keyTop & 0x1000000) * (keyTop | 0x1000000) + (keyTop & 0xfeffffff) * (~keyTop & 0x1000000);
                        int offsetBit = offset & 2;
                        int index2 = offset + 2 - offsetBit;
                        int keyByte2 = keyBytes[index2] & 0xff;
                        int keyPart2 = keyByte2 * (~keyByte2 & 0x10000);
                        int keyHigh = ~((~keyPart2 | 0x1bdaa809 | keyTopPart) - (keyPart2 & 0x1bdaa809 | keyTopPart));
                        int index1 = offset + 1 - (offset & 1);
                        int keyByte1 = keyBytes[index1] & 0xff;
                        int keyPart1 = keyByte1 * (~keyByte1 & 0x100);
                        int keyUpper = ~((keyHigh | (~keyPart1 | 0x4f34c9ef)) - (keyPart1 & 0x4f34c9ef | keyHigh));
                        int keyByte0 = keyBytes[offset] & 0xff;
                        int keyWord = WordMix.join(keyUpper, keyByte0, 1, -1 - keyUpper | -1 - keyByte0);
                        byte dataTop = (byte) data[index3];
                        int dataTopPart = (dataTop & 0x1000000) * (dataTop | 0x1000000) + (0xfeffffff & dataTop) * (~dataTop & 0x1000000);
                        int dataByte2 = data[index2] & 0xff;
                        int dataPart2 = dataByte2 * (~dataByte2 & 0x10000);
                        int dataHigh = MaskMix.merge(~dataTopPart & 0x622bed86 & dataPart2, dataPart2, dataTopPart, (0x622bed86 | dataTopPart) & dataPart2);
                        int dataByte1 = data[index1] & 0xff;
                        int dataPart1 = dataByte1 * (~dataByte1 & 0x100);
                        int dataUpper = ~((dataHigh | (~dataPart1 | 0x853f6546)) - (0x853f6546 & dataPart1 | dataHigh));
                        int dataByte0 = data[offset] & 0xff;
                        int dataWord = WordMix.join(dataUpper, dataByte0, 1, -1 - dataUpper | -1 - dataByte0);
                        double keyValue = keyWord;
                        // Any comparison with NaN is false, so the ternary yields 1, 1 >>> 31 is
                        // 0, and keyWord is used unshifted.
                        int shiftedKey = keyWord << ((keyValue < Double.NaN ? -1 : keyValue == Double.NaN ? 0 : 1) >>> 31);
                        // a + b - 2 * (a & b) equals a ^ b, so the result is the data word XORed
                        // with the key word.
                        int result = shiftedKey + dataWord - (shiftedKey & dataWord) * 2;
                        // The result is written back low byte first into the same four positions
                        // it was read from.
                        data[offset] = (byte) result;
                        data[index1] = (byte) (result >>> 8);
                        data[index2] = (byte) (result >>> 16);
                        data[index3] = (byte) (result >>> 24);
                        // With offsetBit 0, -11 - (-15 - offset) advances offset by exactly 4.
                        offset = -11 - (-15 - offset | offsetBit);
                        int length = data.length;
                        int lengthTerm = LengthMix.adjust(data.length, 4, 0, 0);
                        long current = offset;
                        // (a & ~b) * 2 - (a ^ b) equals a - b, so the word loop runs while offset
                        // is below data.length minus the value from LengthMix.adjust.
                        long limit = (length & ~lengthTerm) * 2 - (length ^ lengthTerm);
                        int below = (current < limit ? -1 : current == limit ? 0 : 1) >>> 31 & 1;
                        if (below != 0) {
                            state = -897645243;
                        } else {
                            state = 1251644638;
                        }
                        if (below != 0) {
                            state = -1469476344;
                        }
                        continue;
                    }
                case 1758587480:
                    {
                        int length = data.length;
                        int negCount = 0 - tailCount;
                        // The index reduces to data.length - tailCount, the first trailing byte
                        // position.
                        double keyValue = (byte) keyBytes[(length | negCount) - (0x310b7971 & ~negCount & length) + ((negCount | 0x310b7971) & length)];
                        if ((keyValue < Double.NaN ? -1 : keyValue == Double.NaN ? 0 : 1) <= -1) {
                            flag = 0;
                        }
                        if (flag != 0) {
                            state = -1057239115;
                        } else {
                            state = -897645243;
                        }
                        // The tail steps then use tailIndex as a distance counted back from the
                        // end of data.
                        tailIndex = tailCount;
                        continue;
                    }
                case 2013813686:
                    {
                        // Counts the 0 to 3 bytes left after the whole words; when none are left,
                        // below is 1.
                        tailCount = data.length % 4;
                        long current = tailCount;
                        long limit = 1;
                        int below = (current < limit ? -1 : current == limit ? 0 : 1) >>> 31 & 1;
                        state = below != 0 ? 2100390411 : -897645243;
                        if (below != 0) {
                            continue;
                        }
                        break;
                    }
                default:
                    // Any selector that matches no case falls back to this fixed state and the
                    // loop continues.
                    state = -897645243;
                    continue;
            }
            state = -2079636786;
        }
    }
}
