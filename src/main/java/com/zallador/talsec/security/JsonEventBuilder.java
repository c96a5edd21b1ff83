/*
 * Turns a threat event into a JSONObject whose key names, and five public string constants, are
 * produced at run time by decipherInPlace from pairs of byte arrays. The static block fills the
 * constants once during class initialisation, and toJson deciphers each key name just before it
 * puts the matching field. decipherInPlace rewrites the data array it is given and may also write
 * the key array, so every call gets freshly built arrays. Each decoded string is interned before
 * use.
 */
package com.zallador.talsec.security;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static constants, and toJson reads no fields, so one instance can serve any number of
 * events.
 */
public final class JsonEventBuilder {
    /**
     * Assigned once in the static block below and fixed afterwards; each value is the UTF-8 string
     * of its bytes after decipherInPlace has run over them.
     */
    public static final String primaryKey;
    public static final String secondaryKey;
    public static final String tertiaryKey;
    public static final String quaternaryKey;
    public static final String quinaryKey;

    static {
        // The arrays are rebuilt for each constant because decipherInPlace overwrites encoded;
        // reusing an array would run the transformation over bytes it has already changed.
        byte[] encoded = {};
        byte[] cipherKey = {};
        decipherInPlace(encoded, cipherKey);
        primaryKey = new String(encoded, StandardCharsets.UTF_8).intern();

        encoded = new byte[]{};
        cipherKey = new byte[]{};
        decipherInPlace(encoded, cipherKey);
        secondaryKey = new String(encoded, StandardCharsets.UTF_8).intern();

        encoded =  new byte[]{};
        cipherKey = new byte[]{};
        decipherInPlace(encoded, cipherKey);
        tertiaryKey = new String(encoded, StandardCharsets.UTF_8).intern();

        encoded = new byte[]{};
        cipherKey = new byte[]{};
        decipherInPlace(encoded, cipherKey);
        quaternaryKey = new String(encoded, StandardCharsets.UTF_8).intern();

        encoded = new byte[]{};
        cipherKey = new byte[]{};
        decipherInPlace(encoded, cipherKey);
        quinaryKey = new String(encoded, StandardCharsets.UTF_8).intern();
    }

    // Decodes the given bytes in place with the given key bytes
    public static void decipherInPlace(byte[] data, byte[] key) {
        // The word block works on four bytes at a time up to the last multiple of four, and the
        // per-byte block handles the one to three bytes past it; results replace the bytes of data
        // itself.
        byte[] source = data;
        byte[] keyBuffer = null;
        int position = 0;
        int wordOffset = 0;
        int remainder = 0;
        // state drives a dispatch loop: each pass mixes the current state into the switch label,
        // and every case stores the next state before it continues or breaks.
        int state = -894652659;
        byte[] target = null;
        while (true) {
            int high = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
            int shifted = state >>> 8;
            int mixed = shifted + high - (shifted & high);
            int scrambled = (mixed ^ 0x56e7650f) + (mixed & 0x56e7650f) * 2;
            // Both are reset on every pass: the case taken overwrites state, and flag starts at 1
            // so a case clears it only to choose its other branch.
            state = 1298988808;
            int flag = 1;
            switch (scrambled - 1434379843 + (~scrambled & 0x557ee643) * 2) {
                case -1970406716:
                    {
                        // 2*(p & ~n) - (p ^ n) equals p - n, and n is the negated current byte, so
                        // keyBuffer[keyIndex] becomes the sum, modulo 256, of itself and another
                        // key byte; because keyBuffer is the caller's key array, the call changes
                        // the key.
                        int length = target.length;
                        int negPosition = 0 - position;
                        int notNegPosition = ~negPosition;
                        int keyIndex = (length | negPosition) - (0x23ed3929 & notNegPosition & length) + ((0x23ed3929 | negPosition) & length);
                        byte current = keyBuffer[keyIndex];
                        int otherLength = target.length;
                        byte previous = keyBuffer[(notNegPosition ^ otherLength) + (negPosition | otherLength) * 2 + 1];
                        int negated = (byte) 0 - (byte) current;
                        keyBuffer[keyIndex] = (byte) ((byte) ((byte) 2 * (byte) (previous & ~negated)) - (byte) (previous ^ negated));
                        state = -34715366;
                        continue;
                    }
                case -1882653318:
                    {
                        // With wordOffset a multiple of four, OR-ing it with 0xfffffffc gives -4,
                        // so byte3 is wordOffset + 3, and the same trick makes byte2 wordOffset +
                        // 2; for wordOffset 8 they are 11 and 10.
                        int byte3 = wordOffset - 1 - (wordOffset | 0xfffffffc);
                        byte keyByte3 = (byte) keyBuffer[byte3];
                        // The key bytes at wordOffset, byte1, byte2 and byte3 are merged into the
                        // single int keyWord, and the same four positions of target into dataWord.
                        int keyPart3 = (keyByte3 & 0x1000000) * (keyByte3 | 0x1000000) + (keyByte3 & 0xfeffffff) * (~keyByte3 & 0x1000000);
                        int byte2 = wordOffset + 3 + (-1 - wordOffset | 0xfffffffd);
                        int keyByte2 = keyBuffer[byte2] & 0xff;
                        int keyPart2 = keyByte2 * (~keyByte2 & 0x10000);
                        int keyHigh = ~((keyPart3 | (~keyPart2 | 0x45bca602)) - (0x45bca602 & keyPart2 | keyPart3));
                        int byte1 = IntMixer.compute(0x29123d34 & wordOffset, wordOffset, 1, 0x29123d35 & wordOffset);
                        int keyByte1 = keyBuffer[byte1] & 0xff;
                        int keyPartial = (~keyHigh & keyByte1 * (~keyByte1 & 0x100)) + keyHigh;
                        int keyWord = keyPartial - 1 - (~(keyBuffer[wordOffset] & 0xff) | keyPartial);
                        byte dataByte3 = (byte) target[byte3];
                        int dataPart3 = (dataByte3 & 0x1000000) * (dataByte3 | 0x1000000) + (0xfeffffff & dataByte3) * (~dataByte3 & 0x1000000);
                        int dataByte2 = target[byte2] & 0xff;
                        int dataPart2 = dataByte2 * (~dataByte2 & 0x10000);
                        int dataHigh = ~((dataPart3 | (~dataPart2 | 0xe56f6087)) - (0xe56f6087 & dataPart2 | dataPart3));
                        int dataByte1 = target[byte1] & 0xff;
                        int dataPart1 = dataByte1 * (~dataByte1 & 0x100);
                        int dataByte0 = target[wordOffset] & 0xff;
                        int dataWord = (dataPart1 + dataHigh - (dataPart1 & dataHigh) & ~dataByte0) + dataByte0;
                        double keyValue = keyWord;
                        // Any comparison with NaN is false, so the ternary yields 1 and 1 >>> 31
                        // is 0, which shifts keyWord by zero.
                        int shiftedKey = keyWord << ((keyValue < Double.NaN ? -1 : keyValue == Double.NaN ? 0 : 1) >>> 31);
                        // a + b - 2*(a & b) is a XOR b, so xored is the key word XOR the data word
                        // before the final adjustment.
                        int xored = shiftedKey + dataWord - (shiftedKey & dataWord) * 2;
                        int result = 659933421 - (xored & 2 | -1983400303 - xored);
                        // The four bytes of result go back to the same positions they came from,
                        // the lowest byte at wordOffset.
                        target[wordOffset] = (byte) result;
                        target[byte1] = (byte) (result >>> 8);
                        target[byte2] = (byte) (result >>> 16);
                        target[byte3] = (byte) (result >>> 24);
                        // Since wordOffset is a multiple of four, (w ^ 4) + (w & 4) * 2 is w + 4;
                        // 4 becomes 8.
                        wordOffset = (wordOffset ^ 4) + (wordOffset & 4) * 2;
                        int length = target.length;
                        int negRemainder = 0 - target.length % 4;
                        long offset = wordOffset;
                        // limit is length minus length % 4, the end of the last full word: for a
                        // 10-byte array it is 8, so the words at 0 and 4 are processed and two
                        // bytes remain.
                        long limit = (length ^ negRemainder) + (length & negRemainder) * 2;
                        int more = (offset < limit ? -1 : offset == limit ? 0 : 1) >>> 31 & 1;
                        if (more != 0) {
                            state = 196573321;
                        } else {
                            state = 145880015;
                        }
                        if (more != 0) {
                            state = -826922365;
                        }
                        continue;
                    }
                case -625567707:
                    return;
                case 172635213:
                    {
                        // Starts position at the tail count; the NaN comparison is always false,
                        // so flag is never cleared here and the first state is chosen.
                        int length = target.length;
                        int negRemainder = 0 - remainder;
                        double value = (byte) keyBuffer[(length ^ negRemainder) + (length & negRemainder) * 2];
                        if ((value < Double.NaN ? -1 : value == Double.NaN ? 0 : 1) <= -1) {
                            flag = 0;
                        }
                        if (flag != 0) {
                            state = -34715366;
                        } else {
                            state = 196573321;
                        }
                        position = remainder;
                        continue;
                    }
                case 614184219:
                    {
                        // (L ^ -p) + (L & -p) * 2 is L - p, so the byte read is target[length -
                        // position], and the key index reduces to length - position too; for
                        // length 10, position 2 reads index 8, then position 1 reads index 9.
                        int length = target.length;
                        int negPosition = 0 - position;
                        int mixedIndex = IntOffset.compute(negPosition, -4, 1, length);
                        int otherLength = target.length;
                        byte dataByte = target[(otherLength ^ negPosition) + (otherLength & negPosition) * 2];
                        int thirdLength = target.length;
                        int positivePosition = 0 - negPosition;
                        byte keyByte = keyBuffer[(~positivePosition & thirdLength) * 2 - (thirdLength ^ positivePosition)];
                        // The same a + b - 2*(a & b) form makes the stored byte the key byte XOR
                        // the data byte.
                        target[IntBlend.compute(0, length & 2 | mixedIndex, negPosition * 3, 1)] = (byte) ((byte) ((byte) keyByte + (byte) dataByte)
                                - (byte) ((byte) 2 * (byte) (keyByte & dataByte)));
                        // The two constants add up to -1, which makes this position - 1, so
                        // remainder counts down by one tail byte per pass.
                        remainder = (0xebda5001 | position) + (0x1425affe | position);
                        long current = position;
                        long limit = 2;
                        // Once position is below 2 the last tail byte is done; break leaves the
                        // switch and the state set after it replaces the one just stored.
                        int below = (current < limit ? -1 : current == limit ? 0 : 1) >>> 31 & 1;
                        if (below != 0) {
                            state = 196573321;
                        }
                        if (below != 0) {
                            break;
                        }
                        continue;
                    }
                case 835516413:
                    {
                        // (L ^ t) - (~L & t) * 2 is L - t, the number of bytes in full words; when
                        // data is shorter than four bytes, including empty, it is 0 and flag is
                        // cleared to choose the other state.
                        int length = data.length;
                        int tail = 0 - (0 - data.length % 4);
                        if ((length ^ tail) - (~length & tail) * 2 <= 0) {
                            flag = 0;
                        }
                        state = flag != 0 ? 196573321 : 145880015;
                        if (flag != 0) {
                            state = -826922365;
                        }
                        // keyBuffer and target alias the caller's arrays rather than copies, which
                        // is what makes the decoding happen in place.
                        keyBuffer = key;
                        target = source;
                        wordOffset = 0;
                        continue;
                    }
                case 1888416065:
                    {
                        // With no bytes past the last full word, break leaves the switch and the
                        // state after it takes over.
                        remainder = target.length % 4;
                        long current = remainder;
                        long limit = 1;
                        int below = (current < limit ? -1 : current == limit ? 0 : 1) >>> 31 & 1;
                        if (below != 0) {
                            state = 196573321;
                        }
                        if (below != 0) {
                            break;
                        }
                        continue;
                    }
                // Any label not listed falls back to one fixed state.
                default:
                    state = 196573321;
                    continue;
            }
            // Reached only through a break, from the tail-count or tail-position checks.
            state = -518432968;
        }
    }

    /**
     * Builds a new JSONObject per call: the tag always, the first alternative store only when one
     * exists, the remaining stores as a JSONArray only when there are two or more, then title and
     * label.
     */
    public JSONObject toJson(ThreatEventInfo event) throws JSONException {
        JSONObject result = new JSONObject();

        byte[] encoded = {};
        byte[] cipherKey = {};
        decipherInPlace(encoded, cipherKey);
        result.put(new String(encoded, StandardCharsets.UTF_8).intern(), event.getThreat().getTag());

        // A null or empty array adds neither store field.
        String[] alternativeStores = event.getThreat().getAlternativeStores();
        if (alternativeStores != null && alternativeStores.length >= 1) {

            encoded = new byte[]{};
            cipherKey = new byte[]{};
            decipherInPlace(encoded, cipherKey);
            result.put(new String(encoded, StandardCharsets.UTF_8).intern(), alternativeStores[0]);

            // Entry 0 is already stored on its own, so the array holds entries 1 onward; with
            // three stores it gets two.
            if (alternativeStores.length > 1) {
                JSONArray otherStores = new JSONArray();

                for(int i = 1; i < alternativeStores.length; ++i) {
                    otherStores.put(alternativeStores[i]);
                }

                encoded = new byte[]{};
                cipherKey = new byte[]{};
                decipherInPlace(encoded, cipherKey);
                result.put(new String(encoded, StandardCharsets.UTF_8).intern(), otherStores);
            }
        }

        String title = event.getThreat().getTitle();
        // A missing title is written as an empty string, so the title field is always present.
        if (title == null) {
            title = "";
        }

        encoded = new byte[]{};
        cipherKey = new byte[]{};
        decipherInPlace(encoded, cipherKey);
        result.put(new String(encoded, StandardCharsets.UTF_8).intern(), title);

        String label = event.getThreat().getLabel();
        // A missing label is replaced by a deciphered default instead of being left out.
        if (label == null) {
            encoded = new byte[]{};
            cipherKey = new byte[]{};
            decipherInPlace(encoded, cipherKey);
            label = new String(encoded, StandardCharsets.UTF_8).intern();
        }

        encoded = new byte[]{};
        cipherKey = new byte[]{};
        decipherInPlace(encoded, cipherKey);
        result.put(new String(encoded, StandardCharsets.UTF_8).intern(), label);

        return result;
    }
}
