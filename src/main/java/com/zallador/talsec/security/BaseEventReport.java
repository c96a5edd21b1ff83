/*
 * Builds a JSON report for one threat event: the constructor keeps the event details and an
 * enabled flag, and toJson turns them into a JSONObject. Every key, and two of the string values,
 * are rebuilt at run time from byte arrays by decodeBytes, which rewrites a byte array in place
 * using a key array. The same routine fills the ten static string constants once, when the class
 * is initialised. toJson also adds a random identifier and a timestamp, and picks the timestamp
 * formatter by platform level because java.time needs API 26.
 */
package com.zallador.talsec.security;

import android.os.Build;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses supply the event details and the enabled flag through the constructor and get toJson;
 * both formatters are final, and toJson may be overridden.
 */
public abstract class BaseEventReport {

    /**
     * Filled once in the static initialiser, each from its own byte array and key passed through
     * decodeBytes and then interned, so equal text shares one String instance.
     */
    public static final String firstConstant;
    public static final String secondConstant;
    public static final String thirdConstant;
    public static final String fourthConstant;
    public static final String fifthConstant;
    public static final String sixthConstant;
    public static final String seventhConstant;
    public static final String eighthConstant;
    public static final String ninthConstant;
    public static final String tenthConstant;

    /**
     * Copied as a boolean value into the JSON report by toJson.
     */
    public final boolean enabled;
    /**
     * Source of the primary value, the nested payload and the optional install source that toJson
     * reads on every call.
     */
    public final ThreatEventInfo eventInfo;

    static {
        // Each constant gets a fresh key array, because decodeBytes may change the key it is given
        // as well as the data.
        byte[] firstBytes = {};
        decodeBytes(firstBytes, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        firstConstant = new String(firstBytes, charset).intern();
        byte[] secondBytes = {};
        decodeBytes(secondBytes, new byte[]{});
        secondConstant = new String(secondBytes, charset).intern();
        byte[] thirdBytes = {};
        decodeBytes(thirdBytes, new byte[]{});
        thirdConstant = new String(thirdBytes, charset).intern();
        byte[] fourthBytes = {};
        decodeBytes(fourthBytes, new byte[]{});
        fourthConstant = new String(fourthBytes, charset).intern();
        byte[] fifthBytes = {};
        decodeBytes(fifthBytes, new byte[]{});
        fifthConstant = new String(fifthBytes, charset).intern();
        byte[] sixthBytes = {};
        decodeBytes(sixthBytes, new byte[]{});
        sixthConstant = new String(sixthBytes, charset).intern();
        byte[] seventhBytes = {};
        decodeBytes(seventhBytes, new byte[]{});
        seventhConstant = new String(seventhBytes, charset).intern();
        byte[] eighthBytes = {};
        decodeBytes(eighthBytes, new byte[]{});
        eighthConstant = new String(eighthBytes, charset).intern();
        byte[] ninthBytes = {};
        decodeBytes(ninthBytes, new byte[]{});
        ninthConstant = new String(ninthBytes, charset).intern();
        byte[] tenthBytes = {};
        decodeBytes(tenthBytes, new byte[]{});
        tenthConstant = new String(tenthBytes, charset).intern();
    }

    /**
     * Stores both arguments without checks; a null eventInfo only fails later, when toJson calls
     * its getters.
     */
    public BaseEventReport(ThreatEventInfo eventInfo, boolean enabled) {
        this.eventInfo = eventInfo;
        this.enabled = enabled;
    }

    // Decodes data in place with the given key; the control flow is a flattened state machine.
    private static void decodeBytes(byte[] data, byte[] key) {
        byte[] input = data;
        byte[] keyBytes = null;
        int tailIndex = 0;
        int blockIndex = 0;
        int remainder = 0;
        int state = 1516727821;
        byte[] buffer = null;
        while (true) {
            // Each pass turns the current state into a switch selector. State is reset before the
            // switch, so a case that does not assign it, or the default branch, falls back to the
            // same value.
            int mixed = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
            int shifted = state >>> 8;
            int blended = ArithmeticMix.apply(0x26cc2060 & ~mixed & shifted, shifted, mixed, (mixed | 0x26cc2060) & shifted);
            int stateKey = (blended ^ 0x264c5215) + (blended & 0x264c5215) * 2;
            state = -365117735;
            // Cleared on every pass, so a case that sets it to 0 affects only its own choice of
            // next state.
            int flag = 1;
            switch (~stateKey + (stateKey | 1) * 2 ^ 0x3962f1ef) {
                case -1896910703:
                    {
                        // The arithmetic below works out to buffer.length minus tailIndex. The key
                        // byte there is replaced by its byte-wrapped sum with a second key byte,
                        // because 2*(p|c) - (p^c) equals p + c. The caller's key array is
                        // therefore changed.
                        int length = buffer.length;
                        int negIndex = 0 - tailIndex;
                        int position = (length ^ negIndex) + (length & negIndex) * 2;
                        byte current = keyBytes[position];
                        int bufferLength = buffer.length;
                        int index = 0 - negIndex;
                        int combined = index | bufferLength;
                        byte previous = keyBytes[ArithmeticFold.apply(index, 2, combined, bufferLength ^ index ^ combined)];
                        keyBytes[position] = (byte) ((byte) ((byte) 2 * (byte) (previous | current)) - (byte) (previous ^ current));
                        state = -746753280;
                        continue;
                    }
                case -1725904394:
                    {
                        // Counts the bytes left over after the whole four-byte words. A compare
                        // result of -1 is the only one with the sign bit set, so the test is 1
                        // only when remainder < 1, which means there are no tail bytes.
                        remainder = buffer.length % 4;
                        long left = remainder;
                        long right = 1;
                        if (((left < right ? -1 : left == right ? 0 : 1) >>> 31 & 1) != 0) {
                            state = -458924450;
                            continue;
                        }
                        break;
                    }
                case -1399959314:
                    {
                        // Handles one four-byte word starting at blockIndex. Because blockIndex is
                        // a multiple of 4, (blockIndex | 0xfffffffd) is -3 and (blockIndex |
                        // 0xfffffffe) is -2. The middle indices are therefore blockIndex+2 and
                        // blockIndex+1; for blockIndex 4 they are 6 and 5.
                        int highIndex = ArithmeticMix.apply(0xb82b9fa4 & blockIndex, blockIndex, 3, 0xb82b9fa7 & blockIndex);
                        byte keyHigh = (byte) keyBytes[highIndex];
                        int keyHighShifted = (keyHigh & 0x1000000) * (keyHigh | 0x1000000) + (keyHigh & 0xfeffffff) * (~keyHigh & 0x1000000);
                        int previousIndex = blockIndex - 1;
                        int upperMidIndex = previousIndex - (blockIndex | 0xfffffffd);
                        int keyUpperMid = keyBytes[upperMidIndex] & 0xff;
                        int keyUpperMidShifted = keyUpperMid * (~keyUpperMid & 0x10000);
                        int keyPartial = ArithmeticMerge.apply(keyUpperMidShifted, keyHighShifted, 1, -1 - keyUpperMidShifted | -1 - keyHighShifted);
                        int lowerMidIndex = previousIndex - (blockIndex | 0xfffffffe);
                        int keyLowerMid = keyBytes[lowerMidIndex] & 0xff;
                        int keyLowerMidShifted = keyLowerMid * (~keyLowerMid & 0x100);
                        int keyPartialWithLowerMid = keyLowerMidShifted - 1 - (~keyPartial | keyLowerMidShifted);
                        int keyLow = keyBytes[blockIndex] & 0xff;
                        int keyWord = ArithmeticMerge.apply(keyPartialWithLowerMid, keyLow, 1, -1 - keyPartialWithLowerMid | -1 - keyLow);
                        // Data bytes are read at the same four positions as the key bytes and
                        // assembled the same way, with buffer[blockIndex] as the lowest byte.
                        byte dataHigh = (byte) buffer[highIndex];
                        int dataHighShifted = (dataHigh & 0x1000000) * (dataHigh | 0x1000000) + (0xfeffffff & dataHigh) * (~dataHigh & 0x1000000);
                        int dataUpperMid = buffer[upperMidIndex] & 0xff;
                        int dataPartial = (dataUpperMid * (~dataUpperMid & 0x10000) & ~dataHighShifted) + dataHighShifted;
                        int dataLowerMid = buffer[lowerMidIndex] & 0xff;
                        int dataLowerMidShifted = dataLowerMid * (~dataLowerMid & 0x100);
                        int dataPartialWithLowerMid = ~((~dataLowerMidShifted | 0x3652d953 | dataPartial) - (0x3652d953 & dataLowerMidShifted | dataPartial));
                        int dataLow = buffer[blockIndex] & 0xff;
                        int dataWord = ~((~dataPartialWithLowerMid | 0x557285b4 | dataLow) - (0x557285b4 & dataPartialWithLowerMid | dataLow));
                        double keyWordAsDouble = keyWord;
                        // Every comparison with NaN is false, so the ternary yields 1, 1 >>> 31 is
                        // 0, and shiftedKey equals keyWord.
                        int shiftedKey = keyWord << ((keyWordAsDouble < Double.NaN ? -1 : keyWordAsDouble == Double.NaN ? 0 : 1) >>> 31);
                        int adjustedKey = -1254002618 - (shiftedKey & 2 | -1672003491 - shiftedKey);
                        // a + b - 2*(a & b) equals a ^ b, so each word is the data word XOR a
                        // value derived from the key word. The result is written back least
                        // significant byte first.
                        int resultWord = adjustedKey + dataWord - (adjustedKey & dataWord) * 2;
                        buffer[blockIndex] = (byte) resultWord;
                        buffer[lowerMidIndex] = (byte) (resultWord >>> 8);
                        buffer[upperMidIndex] = (byte) (resultWord >>> 16);
                        buffer[highIndex] = (byte) (resultWord >>> 24);
                        // (b ^ 4) + (b & 4) * 2 equals b + 4, which moves to the next word; for
                        // example 8 becomes 12.
                        blockIndex = (blockIndex ^ 4) + (blockIndex & 4) * 2;
                        int length = buffer.length;
                        int tailOffset = 0 - buffer.length % 4;
                        long left = blockIndex;
                        long right = ArithmeticJoin.apply(0, length & 2 | ArithmeticBlend.apply(tailOffset, -4, 1, length), tailOffset * 3, 1);
                        int lessThan = (left < right ? -1 : left == right ? 0 : 1) >>> 31 & 1;
                        state = lessThan != 0 ? -1605440657 : -365117735;
                        if (lessThan != 0) {
                            continue;
                        }
                        state = -169475207;
                        continue;
                    }
                case -1135475043:
                    return;
                case 180635757:
                    {
                        // Entry step. The sum below reduces to length - length % 4, which is the
                        // byte count of the whole words. For a length of 3 it is 0, so the word
                        // loop is skipped; for a length of 10 it is 8.
                        int length = data.length;
                        int negRemainder = 0 - data.length % 4;
                        if ((length ^ ~negRemainder) + (length | negRemainder) * 2 + 1 <= 0) {
                            flag = 0;
                        }
                        if (flag != 0) {
                            state = -1605440657;
                        }
                        if (flag == 0) {
                            state = -169475207;
                        }
                        // Both arrays are worked on in place: data is the caller's array, so the
                        // decoded bytes are what the caller reads afterwards.
                        keyBytes = key;
                        buffer = input;
                        blockIndex = 0;
                        continue;
                    }
                case 511524454:
                    {
                        int length = buffer.length;
                        int negIndex = 0 - tailIndex;
                        int index = 0 - negIndex;
                        int bufferLength = buffer.length;
                        // Both indices reduce to buffer.length - tailIndex. The key array is
                        // indexed with the data length, so it must be at least as long as the
                        // data.
                        byte dataByte = buffer[(bufferLength | negIndex) * 2 - (bufferLength ^ negIndex)];
                        int keyLength = buffer.length;
                        byte keyByte = keyBytes[(negIndex ^ keyLength) + (keyLength & negIndex) * 2];
                        // The write index reduces to length - index, the same slot that was read.
                        // (k - d) + 2*(~k & d) equals k ^ d, so each tail byte is XORed with the
                        // key byte at the same position.
                        buffer[(length ^ index) - (~length & index) * 2] = (byte) ((byte) ((byte) keyByte - (byte) dataByte)
                                + (byte) ((byte) 2 * (byte) (~keyByte & dataByte)));
                        remainder = ArithmeticSplice.apply(tailIndex, 3, ~tailIndex * 2, 1);
                        long left = tailIndex;
                        long right = 2;
                        // The same sign-bit test as above is true only while tailIndex < 2, which
                        // decides whether another tail step follows.
                        if (((left < right ? -1 : left == right ? 0 : 1) >>> 31 & 1) != 0) {
                            state = -458924450;
                            continue;
                        }
                        state = -365117735;
                        continue;
                    }
                case 961838909:
                    {
                        int length = buffer.length;
                        int negRemainder = 0 - remainder;
                        // The masked terms cancel, leaving the index as length - remainder, the
                        // first tail byte. That key byte is read before the tail is processed.
                        double keyValue = (byte) keyBytes[(length | negRemainder) - (0x9dab291 & ~negRemainder & length) + ((negRemainder | 0x9dab291) & length)];
                        if ((keyValue < Double.NaN ? -1 : keyValue == Double.NaN ? 0 : 1) <= -1) {
                            flag = 0;
                        }
                        if (flag == 0) {
                            state = 1093626513;
                        }
                        if (flag != 0) {
                            state = -746753280;
                        }
                        // Seeds the tail counter from the leftover count, so the tail steps walk
                        // the remaining bytes counting down from the end.
                        tailIndex = remainder;
                        continue;
                    }
                default:
                    break;
            }
            state = -365117735;
        }
    }

    /**
     * Reads the current time in the device's default time zone. Locale.ENGLISH fixes month and day
     * names regardless of the device language. Used by toJson only below API 26.
     */
    public final String formatLocalDate() {
        Calendar calendar = Calendar.getInstance();
        byte[] patternBytes = {};
        decodeBytes(patternBytes, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        String pattern = new String(patternBytes, charset).intern();
        return new SimpleDateFormat(pattern, Locale.ENGLISH).format(calendar.getTime());
    }

    /**
     * The zone must be attached because an Instant carries no date fields; without it, date-based
     * patterns throw when formatting.
     */
    public final String formatInstantNow() {
        byte[] patternBytes = {};
        decodeBytes(patternBytes, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        return DateTimeFormatter.ofPattern(new String(patternBytes, charset).intern())
                .withLocale(Locale.ENGLISH)
                .withZone(ZoneId.systemDefault())
                .format(Instant.now());
    }

    /**
     * Each call builds a new object with freshly decoded keys. The UUID entry differs on every
     * call, so two reports of the same event never compare equal.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        byte[] firstKeyBytes = {};
        decodeBytes(firstKeyBytes, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        jsonObject.put(new String(firstKeyBytes, charset).intern(), eventInfo.getPrimaryValue());
        byte[] secondKeyBytes = {};
        decodeBytes(secondKeyBytes, new byte[]{});
        String secondKey = new String(secondKeyBytes, charset).intern();
        byte[] secondValueBytes = {};
        decodeBytes(secondValueBytes, new byte[]{});
        jsonObject.put(secondKey, new String(secondValueBytes, charset).intern());
        byte[] thirdKeyBytes = {};
        decodeBytes(thirdKeyBytes, new byte[]{});
        String thirdKey = new String(thirdKeyBytes, charset).intern();
        byte[] thirdValueBytes = {};
        decodeBytes(thirdValueBytes, new byte[]{});
        jsonObject.put(thirdKey, new String(thirdValueBytes, charset).intern());
        byte[] fourthKeyBytes = {};
        decodeBytes(fourthKeyBytes, new byte[]{});
        // The value comes from a new ReportValueProvider each time, and the next entry nests a
        // JsonPayload built from the event's payload source.
        jsonObject.put(new String(fourthKeyBytes, charset).intern(), new ReportValueProvider().provide());
        byte[] fifthKeyBytes = {};
        decodeBytes(fifthKeyBytes, new byte[]{});
        jsonObject.put(new String(fifthKeyBytes, charset).intern(), new JsonPayload(eventInfo.getPayloadSource()).toJson());
        byte[] sixthKeyBytes = {};
        decodeBytes(sixthKeyBytes, new byte[]{});
        jsonObject.put(new String(sixthKeyBytes, charset).intern(), enabled);
        byte[] seventhKeyBytes = {};
        decodeBytes(seventhKeyBytes, new byte[]{});
        jsonObject.put(new String(seventhKeyBytes, charset).intern(), UUID.randomUUID().toString());

        // Added only when the event supplies one, so consumers must treat this key as optional.
        String installSource = eventInfo.getInstallSource();
        if (installSource != null) {
            byte[] optionalKeyBytes = {};
            decodeBytes(optionalKeyBytes, new byte[]{});
            jsonObject.put(new String(optionalKeyBytes, charset).intern(), installSource);
        }

        String dateKey;
        String dateValue;
        // DateTimeFormatter and Instant exist only from API 26, so older devices use Calendar and
        // SimpleDateFormat. Each branch decodes its own key.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            byte[] dateKeyBytes = {};
            decodeBytes(dateKeyBytes, new byte[]{});
            dateKey = new String(dateKeyBytes, charset).intern();
            dateValue = formatInstantNow();
        } else {
            byte[] dateKeyBytes = {};
            decodeBytes(dateKeyBytes, new byte[]{});
            dateKey = new String(dateKeyBytes, charset).intern();
            dateValue = formatLocalDate();
        }
        jsonObject.put(dateKey, dateValue);

        return jsonObject;
    }
}
