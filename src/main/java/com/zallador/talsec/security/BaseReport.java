/*
 * BaseReport turns a threat event into JSON by adding event info, provider, status, device,
 * details, source name, attributes and an optional extra string on top of the superclass JSON.
 * Every JSON key, the ten public text constants and the identifier prefix come from running
 * decodeBytes on a byte array with a key array and reading the array as interned UTF-8 text.
 * decodeBytes writes into the array it is given, so each call site builds a new array just before
 * the call. The constants are set once in the static initializer, which finishes before any
 * instance can be built.
 */
package com.zallador.talsec.security;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseReport extends BaseEventReport {
    public static final String textA;
    public static final String textB;
    public static final String textC;
    public static final String textD;
    public static final String textE;
    public static final String textF;
    public static final String textG;
    public static final String textH;
    public static final String textI;
    public static final String textJ;

    /**
     * Stored here and also passed to the superclass. toJson reads its serialized form, details,
     * source name and attributes, and getIdentifier reads its source name, so it must not be null.
     */
    public final ThreatEventInfo info;
    /**
     * Supplies both the provider entry, through getProvider, and the status entry. toJson
     * dereferences it without a check.
     */
    public final ProviderHolder status;
    /**
     * Serialized through its own toJson. toJson dereferences it without a check.
     */
    public final DeviceState device;
    /**
     * Optional. toJson writes it only when the second mode comparison matches and it is not null.
     */
    public final String extra;

    /**
     * Creates a new {@link BaseReport} event.
     *
     * @param enabled {@code true} if the event is enabled or {@code false} otherwise.
     */
    public BaseReport(ThreatEventInfo info, ProviderHolder status, DeviceState device, String extra, boolean enabled) {
        // Only info and enabled go to the superclass; status, device and extra are held only by
        // this class.
        super(info, enabled);
        this.info = info;
        this.status = status;
        this.device = device;
        this.extra = extra;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        // Adds to the superclass JSON, so a put below that reuses one of the superclass keys
        // replaces that value.
        JSONObject json = super.toJson();
        byte[] eventKey = {};
        decodeBytes(eventKey, new byte[]{});
        // Naming UTF-8 keeps the decoded text the same whatever the platform default charset is.
        Charset charset = StandardCharsets.UTF_8;
        // The event info is serialized by JsonEventBuilder, not by a method on the info object.
        json.put(new String(eventKey, charset).intern(), new JsonEventBuilder().toJson(info));
        byte[] providerKey = {};
        decodeBytes(providerKey, new byte[]{});
        // The provider taken from status is serialized on its own, apart from the status entry
        // written next.
        json.put(new String(providerKey, charset).intern(), new ProviderSerializer().toJson(status.getProvider()));
        byte[] statusKey = {};
        decodeBytes(statusKey, new byte[]{});
        json.put(new String(statusKey, charset).intern(), new ConstantStrings().toJson(status));
        byte[] deviceKey = {};
        decodeBytes(deviceKey, new byte[]{});
        json.put(new String(deviceKey, charset).intern(), device.toJson());
        byte[] detailsKey = {};
        decodeBytes(detailsKey, new byte[]{});
        // Details go in as returned. org.json's put removes the key when the value is null.
        json.put(new String(detailsKey, charset).intern(), info.getDetails());
        byte[] fixedKey = {};
        decodeBytes(fixedKey, new byte[]{});
        // Both the key and the value of this pair are decoded constants, so the pair is the same
        // in every report.
        String fixedName = new String(fixedKey, charset).intern();
        byte[] fixedValue = {};
        decodeBytes(fixedValue, new byte[]{});
        json.put(fixedName, new String(fixedValue, charset).intern());
        // The source name is written only when it is not null. getSource() itself is dereferenced
        // without a check.
        if (info.getSource().getName() != null) {
            byte[] sourceNameKey = {};
            decodeBytes(sourceNameKey, new byte[]{});
            json.put(new String(sourceNameKey, charset).intern(), info.getSource().getName());
        }
        // Attributes are written only when present.
        if (info.getAttributes() != null) {
            byte[] attributesKey = {};
            decodeBytes(attributesKey, new byte[]{});
            json.put(new String(attributesKey, charset).intern(), info.getAttributes());
        }
        byte[] firstMode = {};
        decodeBytes(firstMode, new byte[]{});
        String firstModeText = new String(firstMode, charset).intern();
        byte[] firstExpected = {};
        decodeBytes(firstExpected, new byte[]{});
        // Both sides of this comparison are decoded constants, so the optional entry below depends
        // on no report data.
        if (firstModeText.equals(new String(firstExpected, charset).intern())) {
            byte[] optionalValue = {};
            decodeBytes(optionalValue, new byte[]{});
            if (new String(optionalValue, charset).intern() != null) {
                byte[] optionalKey = {};
                decodeBytes(optionalKey, new byte[]{});
                String optionalName = new String(optionalKey, charset).intern();
                byte[] optionalText = {};
                decodeBytes(optionalText, new byte[]{});
                json.put(optionalName, new String(optionalText, charset).intern());
            }
        }
        byte[] secondMode = {};
        decodeBytes(secondMode, new byte[]{});
        String secondModeText = new String(secondMode, charset).intern();
        byte[] secondExpected = {};
        decodeBytes(secondExpected, new byte[]{});
        // A constant comparison like the one above, joined with a null check, so a missing extra
        // leaves its key out.
        if (secondModeText.equals(new String(secondExpected, charset).intern()) && extra != null) {
            byte[] extraKey = {};
            decodeBytes(extraKey, new byte[]{});
            json.put(new String(extraKey, charset).intern(), extra);
        }
        return json;
    }

    /**
     * Joins the decoded prefix with the source name. String concatenation turns a null name into
     * the text "null", whereas toJson leaves it out.
     */
    public String getIdentifier() {
        byte[] prefix = {};
        decodeBytes(prefix, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        return new String(prefix, charset).intern() + info.getSource().getName();
    }

    static {
        // Runs once at class initialization and decodes one array per constant, in textual order.
        byte[] textABytes = {};
        decodeBytes(textABytes, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        textA = new String(textABytes, charset).intern();
        byte[] textBBytes = {};
        decodeBytes(textBBytes, new byte[]{});
        textB = new String(textBBytes, charset).intern();
        byte[] textCBytes = {};
        decodeBytes(textCBytes, new byte[]{});
        textC = new String(textCBytes, charset).intern();
        byte[] textDBytes = {};
        decodeBytes(textDBytes, new byte[]{});
        textD = new String(textDBytes, charset).intern();
        byte[] textEBytes = {};
        decodeBytes(textEBytes, new byte[]{});
        textE = new String(textEBytes, charset).intern();
        byte[] textFBytes = {};
        decodeBytes(textFBytes, new byte[]{});
        textF = new String(textFBytes, charset).intern();
        byte[] textGBytes = {};
        decodeBytes(textGBytes, new byte[]{});
        textG = new String(textGBytes, charset).intern();
        byte[] textHBytes = {};
        decodeBytes(textHBytes, new byte[]{});
        textH = new String(textHBytes, charset).intern();
        byte[] textIBytes = {};
        decodeBytes(textIBytes, new byte[]{});
        textI = new String(textIBytes, charset).intern();
        byte[] textJBytes = {};
        decodeBytes(textJBytes, new byte[]{});
        textJ = new String(textJBytes, charset).intern();
    }

    /**
     * Restores an obfuscated byte array in place using the given key bytes.
     */
    private static void decodeBytes(byte[] data, byte[] key) {
        // A loop picks one case per pass from the value of state. The method leaves only through
        // the return case.
        byte[] input = data;
        // keyBytes and output are set by the start case, which must run before the other cases
        // because they index into both.
        byte[] keyBytes = null;
        // tailIndex is the trailing byte being worked on. wordIndex moves through the data four
        // bytes at a time. remainder holds output.length % 4 and later a value computed from
        // tailIndex.
        int tailIndex = 0;
        int wordIndex = 0;
        int remainder = 0;
        int state = 1516727821;
        byte[] output = null;
        while (true) {
            // stateBit and stateHigh depend only on state, so the value assigned to state in one
            // pass fixes the case taken in the next.
            int stateBit = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
            int stateHigh = state >>> 8;
            int merged = BitMerge.compute(0x26cc2060 & ~stateBit & stateHigh, stateHigh, stateBit, (stateBit | 0x26cc2060) & stateHigh);
            int selector = (merged ^ 0x264c5215) + (merged & 0x264c5215) * 2;
            // Cases that continue without assigning state fall back to this value. Cases that
            // break get the assignment after the switch.
            state = -365117735;
            int flag = 1;
            switch (~selector + (selector | 1) * 2 ^ 0x3962f1ef) {
                // target is length + (-tailIndex), that is length - tailIndex. The new key byte
                // 2*(other|current) - (other^current) equals other + current: 5 and 3 give 2*7 - 6
                // = 8.
                case -1896910703:
                    {
                        int length = output.length;
                        int negTail = 0 - tailIndex;
                        int target = (length ^ negTail) + (length & negTail) * 2;
                        byte current = keyBytes[target];
                        int otherLength = output.length;
                        int tail = 0 - negTail;
                        int tailOrLength = tail | otherLength;
                        byte other = keyBytes[IndexMix.compute(tail, 2, tailOrLength, otherLength ^ tail ^ tailOrLength)];
                        keyBytes[target] = (byte) ((byte) ((byte) 2 * (byte) (other | current)) - (byte) (other ^ current));
                        state = -746753280;
                        continue;
                    }
                case -1725904394:
                    {
                        // The shifted compare sign is 1 only when remainder is 0. A length of 8
                        // takes the branch here; a length of 10 gives remainder 2 and breaks to
                        // the state after the switch.
                        remainder = output.length % 4;
                        long remainderLong = remainder;
                        long one = 1;
                        if (((remainderLong < one ? -1 : remainderLong == one ? 0 : 1) >>> 31 & 1) != 0) {
                            state = -458924450;
                            continue;
                        }
                        break;
                    }
                case -1399959314:
                    {
                        int index3 = BitMerge.compute(0xb82b9fa4 & wordIndex, wordIndex, 3, 0xb82b9fa7 & wordIndex);
                        byte keyTop = (byte) keyBytes[index3];
                        int keyTopShifted = (keyTop & 0x1000000) * (keyTop | 0x1000000) + (keyTop & 0xfeffffff) * (~keyTop & 0x1000000);
                        // wordIndex is always a multiple of four, so OR-ing it with 0xfffffffd
                        // gives -3 and index2 = wordIndex - 1 + 3 = wordIndex + 2. In the same way
                        // index1 is wordIndex + 1: 8 gives 10 and 9.
                        int previousIndex = wordIndex - 1;
                        int index2 = previousIndex - (wordIndex | 0xfffffffd);
                        int keyByte2 = keyBytes[index2] & 0xff;
                        int keyByte2Shifted = keyByte2 * (~keyByte2 & 0x10000);
                        int keyUpper = BitJoin.compute(keyByte2Shifted, keyTopShifted, 1, -1 - keyByte2Shifted | -1 - keyTopShifted);
                        int index1 = previousIndex - (wordIndex | 0xfffffffe);
                        int keyByte1 = keyBytes[index1] & 0xff;
                        int keyByte1Shifted = keyByte1 * (~keyByte1 & 0x100);
                        int keyUpperMid = keyByte1Shifted - 1 - (~keyUpper | keyByte1Shifted);
                        int keyByte0 = keyBytes[wordIndex] & 0xff;
                        int keyWord = BitJoin.compute(keyUpperMid, keyByte0, 1, -1 - keyUpperMid | -1 - keyByte0);
                        byte dataTop = (byte) output[index3];
                        int dataTopShifted = (dataTop & 0x1000000) * (dataTop | 0x1000000) + (0xfeffffff & dataTop) * (~dataTop & 0x1000000);
                        int dataByte2 = output[index2] & 0xff;
                        int dataUpper = (dataByte2 * (~dataByte2 & 0x10000) & ~dataTopShifted) + dataTopShifted;
                        int dataByte1 = output[index1] & 0xff;
                        int dataByte1Shifted = dataByte1 * (~dataByte1 & 0x100);
                        int dataUpperMid = ~((~dataByte1Shifted | 0x3652d953 | dataUpper) - (0x3652d953 & dataByte1Shifted | dataUpper));
                        int dataByte0 = output[wordIndex] & 0xff;
                        int dataWord = ~((~dataUpperMid | 0x557285b4 | dataByte0) - (0x557285b4 & dataUpperMid | dataByte0));
                        double keyWordValue = keyWord;
                        // Every comparison with NaN is false, so the ternary yields 1, the shifted
                        // bit is 0, and keyWord is not shifted.
                        int keyWordShifted = keyWord << ((keyWordValue < Double.NaN ? -1 : keyWordValue == Double.NaN ? 0 : 1) >>> 31);
                        int keyWordMixed = -1254002618 - (keyWordShifted & 2 | -1672003491 - keyWordShifted);
                        // a + b - 2(a&b) equals a XOR b: 6 and 3 give 9 - 4 = 5.
                        int decoded = keyWordMixed + dataWord - (keyWordMixed & dataWord) * 2;
                        // The word is written back low byte first into the four positions it came
                        // from, so the caller's data array changes in place.
                        output[wordIndex] = (byte) decoded;
                        output[index1] = (byte) (decoded >>> 8);
                        output[index2] = (byte) (decoded >>> 16);
                        output[index3] = (byte) (decoded >>> 24);
                        // (w ^ 4) + (w & 4)*2 equals w + 4: 4 gives 0 + 8 = 8.
                        wordIndex = (wordIndex ^ 4) + (wordIndex & 4) * 2;
                        int length = output.length;
                        int negRemainder = 0 - output.length % 4;
                        long indexLong = wordIndex;
                        long limit = BitSelect.compute(0, length & 2 | BitBlend.compute(negRemainder, -4, 1, length), negRemainder * 3, 1);
                        // hasMore is 1 only while wordIndex is below limit, which sends control
                        // back to this word case.
                        int hasMore = (indexLong < limit ? -1 : indexLong == limit ? 0 : 1) >>> 31 & 1;
                        state = hasMore != 0 ? -1605440657 : -365117735;
                        if (hasMore != 0) {
                            continue;
                        }
                        state = -169475207;
                        continue;
                    }
                case -1135475043:
                    return;
                case 180635757:
                    {
                        int length = data.length;
                        int negRemainder = 0 - data.length % 4;
                        // (length ^ ~neg) + (length|neg)*2 + 1 reduces to length - length % 4. A
                        // length of 3 gives 0, so flag is 0 and the word pass is skipped; a length
                        // of 7 gives 4.
                        if ((length ^ ~negRemainder) + (length | negRemainder) * 2 + 1 <= 0) {
                            flag = 0;
                        }
                        if (flag != 0) {
                            state = -1605440657;
                        }
                        if (flag == 0) {
                            state = -169475207;
                        }
                        // Both references point at the caller's arrays, so every write below,
                        // including the key-byte update, changes the arrays passed in.
                        keyBytes = key;
                        output = input;
                        wordIndex = 0;
                        continue;
                    }
                case 511524454:
                    {
                        int length = output.length;
                        int negTail = 0 - tailIndex;
                        int tail = 0 - negTail;
                        int lengthForData = output.length;
                        // Both this read and the key read use length - tailIndex.
                        byte current = output[(lengthForData | negTail) * 2 - (lengthForData ^ negTail)];
                        int lengthForKey = output.length;
                        byte keyByte = keyBytes[(negTail ^ lengthForKey) + (lengthForKey & negTail) * 2];
                        // keyByte - current + 2*(~keyByte & current) equals their XOR: 6 and 3
                        // give 3 + 2 = 5.
                        output[(length ^ tail) - (~length & tail) * 2] = (byte) ((byte) ((byte) keyByte - (byte) current)
                                + (byte) ((byte) 2 * (byte) (~keyByte & current)));
                        remainder = TailStep.compute(tailIndex, 3, ~tailIndex * 2, 1);
                        long tailLong = tailIndex;
                        long two = 2;
                        // The branch tests tailIndex < 2 on the value before remainder takes its
                        // new value.
                        if (((tailLong < two ? -1 : tailLong == two ? 0 : 1) >>> 31 & 1) != 0) {
                            state = -458924450;
                            continue;
                        }
                        state = -365117735;
                        continue;
                    }
                case 961838909:
                    {
                        int length = output.length;
                        int negRemainder = 0 - remainder;
                        // The index (L|n) - (C&~n&L) + ((n|C)&L) reduces to L + n, that is length
                        // - remainder, the first tail position.
                        double keyValue = (byte) keyBytes[(length | negRemainder) - (0x9dab291 & ~negRemainder & length) + ((negRemainder | 0x9dab291) & length)];
                        // A comparison with NaN yields 1, so flag stays 1 and state is set to
                        // -746753280.
                        if ((keyValue < Double.NaN ? -1 : keyValue == Double.NaN ? 0 : 1) <= -1) {
                            flag = 0;
                        }
                        if (flag == 0) {
                            state = 1093626513;
                        }
                        if (flag != 0) {
                            state = -746753280;
                        }
                        // tailIndex starts at remainder, so the first tail position is length -
                        // remainder: length 10 gives 8.
                        tailIndex = remainder;
                        continue;
                    }
                // A selector matching no case breaks to the reset after the switch.
                default:
                    break;
            }
            state = -365117735;
        }
    }
}
