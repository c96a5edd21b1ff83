/*
 * Keeps a UUID string and a byte blob in key-value storage provided by BaseStore. The constructor
 * reads the UUID when its key is present; otherwise it creates a random one and writes it, and
 * then it creates a SecureStore. saveBytes stores the blob as Base64 text without line wraps.
 * loadBytes reads that text back, or returns a two-byte zero array when no value is stored. Each
 * key string comes from decode, a static in-place byte transform that handles full 4-byte words
 * first and then trailing bytes, steered by a state switch.
 */
package com.zallador.talsec.security;

import android.content.Context;
import android.util.Base64;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public final class IdentityStore extends BaseStore {

    /**
     * Decoded and interned once, when the class loads.
     */
    public static final String uuidKey;
    public static final String bytesKey;

    static {
        byte[] firstBytes = {};
        decode(firstBytes, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        uuidKey = new String(firstBytes, charset).intern();
        byte[] secondBytes = {};
        decode(secondBytes, new byte[]{});
        bytesKey = new String(secondBytes, charset).intern();
    }

    public final String uuid;
    public final SecureStore storage;

    /**
     * super(context) must run first, because contains, getString and putString below are inherited
     * and used right away.
     */
    public IdentityStore(Context context) {
        super(context);

        byte[] checkKeyBytes = {};
        decode(checkKeyBytes, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        // On first construction a fresh random UUID is written, so later constructions read the
        // same value back from storage.
        if (!contains(new String(checkKeyBytes, charset).intern())) {
            uuid = UUID.randomUUID().toString();
            byte[] storeKeyBytes = {};
            decode(storeKeyBytes, new byte[]{});
            putString(new String(storeKeyBytes, charset).intern(), uuid);
        } else {
            byte[] storeKeyBytes = {};
            decode(storeKeyBytes, new byte[]{});
            uuid = getString(new String(storeKeyBytes, charset).intern());
        }

        // This is created after uuid is settled, and each IdentityStore gets its own SecureStore
        // instance.
        this.storage = new SecureStore(context);
    }

    // Decodes payload in place using table; table is modified as well.
    public static void decode(byte[] payload, byte[] table) {
        byte[] source = payload;
        byte[] keyBuffer = null;
        // Starting state: each pass derives a case label from it, and each case picks the next
        // state.
        int state = -1003175592;
        int remainder = 0;
        int tail = 0;
        int offset = 0;
        byte[] dataBuffer = null;
        while (true) {
            // This equals state << 24 whether bit 24 is set or not.
            int stateHigh = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
            int stateShifted = state >>> 8;
            int mixed = ~((~stateShifted | 0xbeb383ec | stateHigh) - (stateShifted & 0xbeb383ec | stateHigh));
            int selector = -1171264002 - (mixed & 2 | -130029571 - mixed);
            int nextState = -1216566512;
            // This is the default for the next pass unless a case overrides it.
            state = 935800592;
            switch (0xbdd888e4 ^ ~selector + (selector | 1) * 2) {
                case -1922532006:
                    {
                        int length = dataBuffer.length;
                        int negRemainder = 0 - remainder;
                        double keyValue = (byte) keyBuffer[LimitArithmetic.compute(0, length & 2 | MaskArithmetic.compute(negRemainder, -4, 1, length), negRemainder * 3, 1)];
                        // The NaN comparison gives 1, so the outer test is false and the state set
                        // before the switch is kept.
                        if (((keyValue < Double.NaN ? -1 : keyValue == Double.NaN ? 0 : 1) <= -1 ? 0 : 1) == 0) {
                            state = -1671996003;
                        }
                        tail = remainder;
                        continue;
                    }
                case -1486048729:
                    {
                        int length = payload.length;
                        // The two negations cancel, leaving payload.length % 4.
                        int fullRemainder = 0 - (0 - payload.length % 4);
                        int hasWords;
                        // (a & ~b) - (~a & b) equals a - b, so this tests whether length - length
                        // % 4 <= 0; payloads of 0 to 3 bytes have no full word.
                        if ((length & ~fullRemainder) - (~length & fullRemainder) <= 0) {
                            hasWords = 0;
                        } else {
                            hasWords = 1;
                        }
                        state = hasWords != 0 ? -1515449616 : 935800592;
                        if (hasWords == 0) {
                            state = -10521562;
                        }
                        keyBuffer = table;
                        dataBuffer = source;
                        offset = 0;
                        continue;
                    }
                case -497756741:
                    {
                        int length = dataBuffer.length;
                        int negTail = 0 - tail;
                        // (a | b) * 2 - (a ^ b) equals a + b, giving length - tail.
                        int pos = (length | negTail) * 2 - (length ^ negTail);
                        byte current = keyBuffer[pos];
                        int sameLength = dataBuffer.length;
                        // This index also reduces to length - tail, so other and current read the
                        // same byte.
                        byte other = keyBuffer[(negTail | sameLength) - (~negTail & 0x45569591 & sameLength) + ((0x45569591 | negTail) & sameLength)];
                        // (o ^ ~c) + 2 * (o | c) + 1 equals o + c, and since o equals c the key
                        // byte is doubled mod 256; for example, 0x41 becomes 0x82 and 0x90 becomes
                        // 0x20.
                        keyBuffer[pos] = (byte) ((byte) ((byte) (other ^ ~current) + (byte) ((byte) 2 * (byte) (other | current))) + (byte) 1);
                        continue;
                    }
                case 256719606:
                    {
                        // offset is a multiple of 4, so offset | 0xfffffffc is -4 and idx3 is
                        // offset + 3, the top byte of the word.
                        int idx3 = offset - 1 - (offset | 0xfffffffc);
                        byte keyTop = (byte) keyBuffer[idx3];
                        int keyHigh = (keyTop & 0x1000000) * (keyTop | 0x1000000) + (keyTop & 0xfeffffff) * (~keyTop & 0x1000000);
                        int offsetPlus2 = offset + 2;
                        // Bit 1 of offset is clear, so this is offset + 2.
                        int idx2 = offsetPlus2 - (offset & 2);
                        int keyByte2 = keyBuffer[idx2] & 0xff;
                        int keyShifted2 = keyByte2 * (~keyByte2 & 0x10000);
                        int keyPartial = CombineArithmetic.compute(keyShifted2, keyHigh, 1, -1 - keyShifted2 | -1 - keyHigh);
                        // -1 - offset is odd, so OR with 0xfffffffe gives -1 and idx1 is offset +
                        // 1.
                        int idx1 = offsetPlus2 + (-1 - offset | 0xfffffffe);
                        int keyByte1 = keyBuffer[idx1] & 0xff;
                        int keyShifted1 = keyByte1 * (~keyByte1 & 0x100);
                        // x - 1 - (~p | x) equals x | p.
                        int keyPartial2 = keyShifted1 - 1 - (~keyPartial | keyShifted1);
                        int keyByte0 = keyBuffer[offset] & 0xff;
                        int keyWord = ~((keyByte0 | (~keyPartial2 | 0xd2faa664)) - (keyPartial2 & 0xd2faa664 | keyByte0));
                        byte dataTop = (byte) dataBuffer[idx3];
                        int dataHigh = (dataTop & 0x1000000) * (dataTop | 0x1000000) + (0xfeffffff & dataTop) * (~dataTop & 0x1000000);
                        int dataByte2 = dataBuffer[idx2] & 0xff;
                        int dataByte1 = dataBuffer[idx1] & 0xff;
                        int dataShifted1 = dataByte1 * (~dataByte1 & 0x100);
                        int dataByte0 = dataBuffer[offset] & 0xff;
                        int dataShifted2 = dataByte2 * (~dataByte2 & 0x10000);
                        double keyValue = keyWord;
                        // A comparison with NaN is false, so the shift amount is 0 and keyShifted
                        // equals keyWord.
                        int keyShifted = keyWord << ((keyValue < Double.NaN ? -1 : keyValue == Double.NaN ? 0 : 1) >>> 31);
                        int dataMixed = -659933419 - (dataHigh & 2 | 1983400305 - dataHigh);
                        int dataPartial = (dataMixed ^ ~dataShifted2) + (dataMixed | dataShifted2) * 2 + 1;
                        int dataPartial2 = (dataPartial ^ dataByte0) + (dataPartial & dataByte0) * 2;
                        int dataWord = (dataPartial2 | dataShifted1) - (0x8249843b & ~dataShifted1 & dataPartial2) + ((dataShifted1 | 0x8249843b) & dataPartial2);
                        int word = MergeArithmetic.compute(keyShifted | dataWord, 2, keyShifted, dataWord);
                        dataBuffer[offset] = (byte) word;
                        dataBuffer[idx1] = (byte) (word >>> 8);
                        dataBuffer[idx2] = (byte) (word >>> 16);
                        dataBuffer[idx3] = (byte) (word >>> 24);
                        // Equals offset + 4.
                        offset = (offset ^ 4) + (offset & 4) * 2;
                        int length = dataBuffer.length;
                        int negRemainder = 0 - dataBuffer.length % 4;
                        long current = offset;
                        // This reduces to length - length % 4; for example, 10 bytes give a limit
                        // of 8, so the word step runs at offsets 0 and 4.
                        long limit = (length | negRemainder) * 2 - (length ^ negRemainder);
                        int more = (current < limit ? -1 : current == limit ? 0 : 1) >>> 31 & 1;
                        if (more != 0) {
                            state = -1515449616;
                        } else {
                            state = 935800592;
                        }
                        if (more != 0) {
                            continue;
                        }
                        state = -10521562;
                        continue;
                    }
                case 1429728656:
                    {
                        // This counts the bytes past the last full word.
                        remainder = dataBuffer.length % 4;
                        long current = remainder;
                        long limit = 1;
                        int below = (current < limit ? -1 : current == limit ? 0 : 1) >>> 31 & 1;
                        if (below == 0) {
                            nextState = 935800592;
                        }
                        if (below != 0) {
                            state = nextState;
                            continue;
                        }
                        break;
                    }
                case 1870596681:
                    return;
                case 1879000533:
                    {
                        int length = dataBuffer.length;
                        int negTail = 0 - tail;
                        int tailCopy = 0 - negTail;
                        int orBits = tailCopy | length;
                        int sameLength = dataBuffer.length;
                        // This index reduces to length - tail, the same position that is written
                        // below.
                        byte current = dataBuffer[(tailCopy ^ sameLength) - (~sameLength & tailCopy) * 2];
                        int thirdLength = dataBuffer.length;
                        byte other = keyBuffer[(negTail | thirdLength) * 2 - (thirdLength ^ negTail)];
                        // ~o + 2 * (o | 1) equals o ^ 1 (o - 1 for odd o, o + 1 for even o), and
                        // the final ^ 1 cancels it, so the stored byte is o ^ c.
                        dataBuffer[orBits - tailCopy * 2 + (length ^ tailCopy ^ orBits)] = (byte) ((byte) ~other
                                + (byte) ((byte) 2 * (byte) (other | 1)) ^ current ^ 1);
                        // -tail - 1 + 2 * tail is tail - 1; for example, tail 3 leaves remainder
                        // 2.
                        remainder = ~tail + tail * 2;
                        long currentTail = tail;
                        long limit = 2;
                        int below = (currentTail < limit ? -1 : currentTail == limit ? 0 : 1) >>> 31 & 1;
                        if (below == 0) {
                            nextState = 935800592;
                        }
                        if (below != 0) {
                            state = nextState;
                            continue;
                        }
                        break;
                    }
                default:
                    continue;
            }
            state = -1058029970;
        }
    }

    public void saveBytes(byte[] value) {
        byte[] keyBytes = {};
        decode(keyBytes, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        // NO_WRAP keeps the Base64 text on one line, and loadBytes decodes it with the same flag.
        putString(new String(keyBytes, charset).intern(), Base64.encodeToString(value, Base64.NO_WRAP));
    }

    public byte[] loadBytes() {
        byte[] checkKeyBytes = {};
        decode(checkKeyBytes, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        if (!contains(new String(checkKeyBytes, charset).intern())) {
            // With no stored value, this returns a new two-byte array of zeros rather than null.
            return new byte[2];
        } else {
            byte[] keyBytes = {};
            decode(keyBytes, new byte[]{});
            // This decodes with the same NO_WRAP flag that saveBytes uses.
            return Base64.decode(getString(new String(keyBytes, charset).intern()), Base64.NO_WRAP);
        }
    }
}
