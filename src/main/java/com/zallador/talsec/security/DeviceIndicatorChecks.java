/*
 * Flags signs of an emulated or altered device by matching Build fields, system properties, file
 * contents, directories and telephony values against indicator lists in SignatureLists and against
 * patterns that decodeString produces from byte arrays. performCheck calls runChecks, which runs
 * every check inside runGuarded and hands the resulting CheckResult to report. Each check records
 * what it matched through the inherited addDetail, addExtraDetail or addData calls. The checks
 * share no fields of their own. Every string constant is decoded again on each call, because
 * decodeString overwrites the array passed to it.
 */
package com.zallador.talsec.security;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;

/**
 * Groups its checks into three result flags: device indicators, telephony indicators and property
 * indicators.
 */
public class DeviceIndicatorChecks extends BaseSecurityCheck {
    public DeviceIndicatorChecks(
            DetectorSettings settings,
            CheckConfig checkConfig,
            ReportContext reportContext
    ) {
        // Settings, config and report context are held by BaseSecurityCheck; this class only reads
        // them through the inherited helpers.
        super(settings, checkConfig, reportContext);
    }

    public void runChecks(Context context) {
        report(runGuarded(() -> {
            // The flags are combined with |=, which does not short-circuit, so every check runs
            // and records its own detail even after an earlier check has already matched.
            boolean isIndicatorFound = false;

            isIndicatorFound |= checkProduct();
            isIndicatorFound |= checkManufacturer();
            isIndicatorFound |= checkBrand();
            isIndicatorFound |= checkDevice();
            isIndicatorFound |= checkModel();
            isIndicatorFound |= checkHardware();
            isIndicatorFound |= checkFingerprint();
            isIndicatorFound |= checkDirectories();
            isIndicatorFound |= checkDeviceSignatures();
            isIndicatorFound |= checkBoard();
            isIndicatorFound |= checkBootloader();
            isIndicatorFound |= checkSerial();
            isIndicatorFound |= checkTagList();
            isIndicatorFound |= checkSingleTag();
            isIndicatorFound |= checkFileSignatureAlt();
            isIndicatorFound |= checkFileSignature();

            // Telephony is kept in its own flag, so a telephony hit does not affect the
            // device-indicator result.
            boolean isTelephonyIndicatorFound = checkTelephony(context);

            boolean isPropertyIndicatorFound = false;

            // Probe entries always count toward the property flag. The five checks below count
            // only when the comparison that follows succeeds.
            isPropertyIndicatorFound |= checkProbeEntries();

            // Each array must be decoded before it is turned into a String, because decodeString
            // rewrites it in place and returns nothing.
            byte[] expected = {};
            decodeString(expected, new byte[] {});
            String expectedValue = new String(expected, StandardCharsets.UTF_8).intern();
            byte[] actual = {};
            decodeString(actual, new byte[] {});
            // the extra property checks only run when both decoded values match
            if (expectedValue.equals(new String(actual, StandardCharsets.UTF_8).intern())) {
                isPropertyIndicatorFound |= checkRadioVersion();
                isPropertyIndicatorFound |= checkSuperuserList();
                isPropertyIndicatorFound |= checkSingleSuperuser();
                isPropertyIndicatorFound |= checkSingleBinary();
                isPropertyIndicatorFound |= checkFirstLineFile();
            }

            // All three flags are negated, so true in CheckResult means no indicator of that group
            // was found.
            return new CheckResult(!isIndicatorFound, !isTelephonyIndicatorFound, !isPropertyIndicatorFound);
        }));
    }

    // Decodes the data array in place with the given key; the control flow is flattened.
    private static void decodeString(byte[] encrypted, byte[] key) {
        // Runs as a loop over an int state. Each pass derives a case key from state, and each case
        // body stores the next state before it continues. Reaching the case that returns is the
        // only exit. Both arrays are written: data is replaced by its decoded bytes, and key bytes
        // can be rewritten too.
        byte[] data = encrypted;
        byte[] keyBytes = null;
        int tail = 0;
        int offset = 0;
        int nextTail = 0;
        int state = 1516727821;
        byte[] dataBytes = null;
        while (true) {
            // For any int, this sum equals state << 24. When bit 24 is set, the first product is
            // 0x1000000 * state and the second is zero. When it is clear, the first product is
            // zero and the second is (state without bit 24) * 0x1000000.
            int mixed = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
            int shifted = state >>> 8;
            int folded = BitMixer.mix(0x26cc2060 & ~mixed & shifted, shifted, mixed, (mixed | 0x26cc2060) & shifted);
            // (a ^ b) + (a & b) * 2 is a + b, so stateKey is folded plus the constant.
            int stateKey = (folded ^ 0x264c5215) + (folded & 0x264c5215) * 2;
            // This default is what any case that stores no state of its own, and the default
            // branch, loops back with.
            state = -365117735;
            int flag = 1;
            // ~x + (x | 1) * 2 equals x ^ 1. For odd x it gives -x - 1 + 2x = x - 1, and for even
            // x it gives -x - 1 + 2x + 2 = x + 1. The switch value is therefore stateKey ^ 1 ^
            // 0x3962f1ef.
            switch (~stateKey + (stateKey | 1) * 2 ^ 0x3962f1ef) {
                case -1896910703:
                    {
                        // Updates the key byte at index length - tail. For length 7 and tail 2,
                        // target is 7 + (-2) = 5.
                        int length = dataBytes.length;
                        int negTail = 0 - tail;
                        int target = (length ^ negTail) + (length & negTail) * 2;
                        byte current = keyBytes[target];
                        int length1 = dataBytes.length;
                        int posTail = 0 - negTail;
                        int combined = posTail | length1;
                        byte other = keyBytes[SumMixer.mix(posTail, 2, combined, length1 ^ posTail ^ combined)];
                        // 2 * (a | b) - (a ^ b) equals a + b, so the key byte becomes the byte sum
                        // of the two key bytes, wrapping at 8 bits.
                        keyBytes[target] = (byte) ((byte) ((byte) 2 * (byte) (other | current)) - (byte) (other ^ current));
                        state = -746753280;
                        continue;
                    }
                case -1725904394:
                    {
                        // The tail is the count of bytes left after the full 4-byte words. For
                        // length 6 it is 2.
                        nextTail = dataBytes.length % 4;
                        long current = nextTail;
                        long limit = 1;
                        // This ternary-and-shift pattern yields 1 exactly when current < limit,
                        // because only -1 has bit 31 set.
                        if (((current < limit ? -1 : current == limit ? 0 : 1) >>> 31 & 1) != 0) {
                            state = -458924450;
                            continue;
                        }
                        break;
                    }
                case -1399959314:
                    {
                        // Processes one 4-byte word starting at offset. For an offset that is a
                        // multiple of 4, index2 works out to offset + 1: offset | 0xfffffffe is
                        // -2, and offset - 1 - (-2) = offset + 1. Likewise index1 is offset + 2.
                        int index0 = BitMixer.mix(0xb82b9fa4 & offset, offset, 3, 0xb82b9fa7 & offset);
                        byte keyByte0 = (byte) keyBytes[index0];
                        // Same identity as in the state step, so keyPart0 is keyByte0 << 24.
                        // Masking with 0xff turns the other bytes into 0..255, which makes
                        // keyPart1 keyByte1 << 16 and keyPart2 keyByte2 << 8.
                        int keyPart0 = (keyByte0 & 0x1000000) * (keyByte0 | 0x1000000) + (keyByte0 & 0xfeffffff) * (~keyByte0 & 0x1000000);
                        int prevOffset = offset - 1;
                        int index1 = prevOffset - (offset | 0xfffffffd);
                        int keyByte1 = keyBytes[index1] & 0xff;
                        int keyPart1 = keyByte1 * (~keyByte1 & 0x10000);
                        int keyWord01 = MaskMixer.mix(keyPart1, keyPart0, 1, -1 - keyPart1 | -1 - keyPart0);
                        int index2 = prevOffset - (offset | 0xfffffffe);
                        int keyByte2 = keyBytes[index2] & 0xff;
                        int keyPart2 = keyByte2 * (~keyByte2 & 0x100);
                        int keyWord012 = keyPart2 - 1 - (~keyWord01 | keyPart2);
                        int keyByte3 = keyBytes[offset] & 0xff;
                        int keyWord = MaskMixer.mix(keyWord012, keyByte3, 1, -1 - keyWord012 | -1 - keyByte3);
                        byte dataByte0 = (byte) dataBytes[index0];
                        int dataPart0 = (dataByte0 & 0x1000000) * (dataByte0 | 0x1000000) + (0xfeffffff & dataByte0) * (~dataByte0 & 0x1000000);
                        int dataByte1 = dataBytes[index1] & 0xff;
                        int dataWord01 = (dataByte1 * (~dataByte1 & 0x10000) & ~dataPart0) + dataPart0;
                        int dataByte2 = dataBytes[index2] & 0xff;
                        int dataPart2 = dataByte2 * (~dataByte2 & 0x100);
                        int dataWord012 = ~((~dataPart2 | 0x3652d953 | dataWord01) - (0x3652d953 & dataPart2 | dataWord01));
                        int dataByte3 = dataBytes[offset] & 0xff;
                        int dataWord = ~((~dataWord012 | 0x557285b4 | dataByte3) - (0x557285b4 & dataWord012 | dataByte3));
                        double keyWordAsDouble = keyWord;
                        // Every comparison with NaN is false, so the ternary gives 1, the shift
                        // count is 1 >>> 31 = 0, and shiftedKey equals keyWord.
                        int shiftedKey = keyWord << ((keyWordAsDouble < Double.NaN ? -1 : keyWordAsDouble == Double.NaN ? 0 : 1) >>> 31);
                        int adjustedKey = -1254002618 - (shiftedKey & 2 | -1672003491 - shiftedKey);
                        // a + b - (a & b) * 2 equals a ^ b, so the data word is XORed with the
                        // adjusted key word.
                        int result = adjustedKey + dataWord - (adjustedKey & dataWord) * 2;
                        // The word is written back with its low byte at offset, the next byte at
                        // offset + 1 and the next at offset + 2. The top byte goes to index0.
                        dataBytes[offset] = (byte) result;
                        dataBytes[index2] = (byte) (result >>> 8);
                        dataBytes[index1] = (byte) (result >>> 16);
                        dataBytes[index0] = (byte) (result >>> 24);
                        // (x ^ 4) + (x & 4) * 2 is x + 4, which advances to the next word.
                        offset = (offset ^ 4) + (offset & 4) * 2;
                        int length = dataBytes.length;
                        int negRemainder = 0 - dataBytes.length % 4;
                        long current = offset;
                        long limit = OffsetMixer.mix(0, length & 2 | ScaleMixer.mix(negRemainder, -4, 1, length), negRemainder * 3, 1);
                        int less = (current < limit ? -1 : current == limit ? 0 : 1) >>> 31 & 1;
                        // Keeps looping over words while offset is below the limit derived from
                        // the length and its remainder.
                        state = less != 0 ? -1605440657 : -365117735;
                        if (less != 0) {
                            continue;
                        }
                        state = -169475207;
                        continue;
                    }
                case -1135475043:
                    return;
                case 180635757:
                    {
                        int length = encrypted.length;
                        int negRemainder = 0 - encrypted.length % 4;
                        // This expression is length + negRemainder, the length rounded down to a
                        // multiple of 4. For length 3 it is 3 - 3 = 0, so there is no full word
                        // and the word loop is skipped. For length 6 it is 4, so the word loop
                        // runs first.
                        if ((length ^ ~negRemainder) + (length | negRemainder) * 2 + 1 <= 0) {
                            flag = 0;
                        }
                        if (flag != 0) {
                            state = -1605440657;
                        }
                        if (flag == 0) {
                            state = -169475207;
                        }
                        // Both arrays are processed in place. The caller's key array is aliased,
                        // not copied.
                        keyBytes = key;
                        dataBytes = data;
                        offset = 0;
                        continue;
                    }
                case 511524454:
                    {
                        int length = dataBytes.length;
                        int negTail = 0 - tail;
                        int posTail = 0 - negTail;
                        int length1 = dataBytes.length;
                        // All three index expressions reduce to length - tail. For example, (a |
                        // b) * 2 - (a ^ b) is a + b with b = -tail, so each tail byte pairs with
                        // the key byte at the same position.
                        byte dataByte = dataBytes[(length1 | negTail) * 2 - (length1 ^ negTail)];
                        int length2 = dataBytes.length;
                        byte keyByte = keyBytes[(negTail ^ length2) + (length2 & negTail) * 2];
                        // (k - d) + 2 * (~k & d) equals k ^ d, so each tail byte is XORed with the
                        // matching key byte.
                        dataBytes[(length ^ posTail) - (~length & posTail) * 2] = (byte) ((byte) ((byte) keyByte - (byte) dataByte)
                                + (byte) ((byte) 2 * (byte) (~keyByte & dataByte)));
                        nextTail = IndexMixer.mix(tail, 3, ~tail * 2, 1);
                        long current = tail;
                        long limit = 2;
                        if (((current < limit ? -1 : current == limit ? 0 : 1) >>> 31 & 1) != 0) {
                            state = -458924450;
                            continue;
                        }
                        state = -365117735;
                        continue;
                    }
                case 961838909:
                    {
                        int length = dataBytes.length;
                        int negTail = 0 - nextTail;
                        double keyValue = (byte) keyBytes[(length | negTail) - (0x9dab291 & ~negTail & length) + ((negTail | 0x9dab291) & length)];
                        // As above, comparing with NaN always yields 1 here, so flag keeps its
                        // value of 1.
                        if ((keyValue < Double.NaN ? -1 : keyValue == Double.NaN ? 0 : 1) <= -1) {
                            flag = 0;
                        }
                        if (flag == 0) {
                            state = 1093626513;
                        }
                        if (flag != 0) {
                            state = -746753280;
                        }
                        // The tail count computed in an earlier step becomes the current one
                        // before the next byte step runs.
                        tail = nextTail;
                        continue;
                    }
                default:
                    break;
            }
            state = -365117735;
        }
    }

    public final boolean checkVoiceMailNumber(TelephonyManager telephonyManager) {
        // The number is fetched again when the detail is recorded, so the stored value comes from
        // a second call to the manager.
        String voiceMailNumber = telephonyManager.getVoiceMailNumber();
        byte[] pattern = {};
        decodeString(pattern, new byte[] {});

        // The null guard matters because the manager may return no number. The match is a
        // case-sensitive substring test.
        if (voiceMailNumber != null &&
                voiceMailNumber.contains(new String(pattern, StandardCharsets.UTF_8).intern())
        ) {
            byte[] detailName = {};
            decodeString(detailName, new byte[] {});
            addDetail(new String(
                    detailName, StandardCharsets.UTF_8
            ).intern(), telephonyManager.getVoiceMailNumber());
            return true;
        }

        return false;
    }

    /**
     * Reads only the first line of the decoded path. An empty file, a missing file or any read
     * error returns false, and the exception is dropped.
     */
    public final boolean checkFirstLineFile() {
        byte[] path = {};
        decodeString(path, new byte[] {});
        String fileName = new String(path, StandardCharsets.UTF_8).intern();
        try (BufferedReader reader = new BufferedReader(new FileReader(fileName))) {

            String line = reader.readLine();
            if (line == null) {
                return false;
            }

            byte[] pattern = {};
            decodeString(pattern, new byte[] {});
            if (line.contains(new String(pattern, StandardCharsets.UTF_8).intern())) {
                byte[] detailName = {};
                decodeString(detailName, new byte[] {});
                String name = new String(detailName, StandardCharsets.UTF_8).intern();
                byte[] detailValue = {};
                decodeString(detailValue, new byte[] {});
                // Recorded as an extra detail rather than a regular detail, unlike most checks
                // here.
                addExtraDetail(
                        name,
                        new String(detailValue, StandardCharsets.UTF_8).intern()
                );
                return true;
            }
        } catch (Exception ignored) {
            //whatever happens we never log these
        }
        return false;
    }

    public final boolean checkBoard() {
        if (Build.BOARD != null) {
            // Lower-casing with Locale.ENGLISH keeps the result independent of the device locale.
            // Because contains is case-sensitive, only a pattern written in lower case can match.
            String board = Build.BOARD.toLowerCase(Locale.ENGLISH);
            byte[] pattern = {};
            decodeString(pattern, new byte[] {});
            if (board.contains(new String(pattern, StandardCharsets.UTF_8).intern())) {
                byte[] detailName = {};
                decodeString(detailName, new byte[] {});
                String name = new String(detailName, StandardCharsets.UTF_8).intern();
                byte[] detailValue = {};
                decodeString(detailValue, new byte[] {});
                addDetail(name, new String(
                        detailValue, StandardCharsets.UTF_8
                ).intern());
                return true;
            }
        }
        return false;
    }

    /**
     * Compares a decoded property against every SUPERUSER_VALUES entry. A match is logged as an
     * extra detail.
     */
    public final boolean checkSuperuserList() {
        byte[] propertyName = {};
        decodeString(propertyName, new byte[] {});
        String property = new String(propertyName, StandardCharsets.UTF_8).intern();
        byte[] logName = {};
        decodeString(logName, new byte[] {});
        return checkValueInList(property, SignatureLists.SUPERUSER_VALUES, new String(
                logName, StandardCharsets.UTF_8
        ).intern(), true);
    }

    /**
     * Same lookup as checkSuperuserList, but against a one-element list built from a decoded
     * value.
     */
    public final boolean checkSingleSuperuser() {
        byte[] propertyName = {};
        decodeString(propertyName, new byte[] {});
        String property = new String(propertyName, StandardCharsets.UTF_8).intern();
        byte[] expected = {};
        decodeString(expected, new byte[] {});
        String[] list = new String[] {new String(
                expected, StandardCharsets.UTF_8
        ).intern()};
        byte[] logName = {};
        decodeString(logName, new byte[] {});
        return checkValueInList(
                property,
                list, new String(logName, StandardCharsets.UTF_8).intern(), true);
    }

    /**
     * Same single-value property lookup. A hit is also stored as an extra detail.
     */
    public final boolean checkSingleBinary() {
        byte[] propertyName = {};
        decodeString(propertyName, new byte[] {});
        String property = new String(propertyName, StandardCharsets.UTF_8).intern();
        byte[] expected = {};
        decodeString(expected, new byte[] {});
        String[] list = new String[] {new String(
                expected, StandardCharsets.UTF_8
        ).intern()};
        byte[] logName = {};
        decodeString(logName, new byte[] {});
        return checkValueInList(
                property,
                list, new String(logName, StandardCharsets.UTF_8).intern(), true);
    }

    public final boolean checkSerial() {
        if (Build.SERIAL != null) {
            // Lower-cased for the same reason as the board check, so the decoded pattern must be
            // lower case to match.
            String serial = Build.SERIAL.toLowerCase(Locale.ENGLISH);
            byte[] pattern = {};
            decodeString(pattern, new byte[] {});
            if (serial.contains(new String(pattern, StandardCharsets.UTF_8).intern())) {
                byte[] detailName = {};
                decodeString(detailName, new byte[] {});
                String name = new String(detailName, StandardCharsets.UTF_8).intern();
                byte[] detailValue = {};
                decodeString(detailValue, new byte[] {});
                addDetail(name, new String(
                        detailValue, StandardCharsets.UTF_8
                ).intern());
                return true;
            }
        }
        return false;
    }

    /**
     * Only the first matching signature is reported: its tag goes into the details and its JSON
     * form into the data map. Any further matches are ignored.
     */
    public final boolean checkDeviceSignatures() {
        List<DeviceSignatures.DeviceSignature> signatures = new DeviceSignatures().findMatches();
        if (!signatures.isEmpty()) {
            byte[] detailName = {};
            decodeString(detailName, new byte[] {});
            addDetail(new String(
                    detailName, StandardCharsets.UTF_8
            ).intern(), signatures.get(0).tag);
            byte[] dataName = {};
            decodeString(dataName, new byte[] {});
            addData(new String(
                    dataName, StandardCharsets.UTF_8
            ).intern(), signatures.get(0).toJson());
            return true;
        }
        return false;
    }

    /**
     * Scans a decoded file path for a decoded keyword. On a hit, the decoded entry name becomes
     * the detail key.
     */
    public final boolean checkFileSignature() {
        byte[] path = {};
        decodeString(path, new byte[] {});
        String fileName = new String(path, StandardCharsets.UTF_8).intern();
        byte[] entry = {};
        decodeString(entry, new byte[] {});
        String entryName = new String(entry, StandardCharsets.UTF_8).intern();
        byte[] word = {};
        decodeString(word, new byte[] {});
        return checkFileContains(
                fileName,
                entryName,
                new String(
                        word, StandardCharsets.UTF_8
                ).intern()
        );
    }

    public final boolean checkDirectories() {
        // Stops at the first path that exists as a directory. A plain file at that path does not
        // count.
        for (String path : SignatureLists.DIRECTORIES) {
            File file = new File(path);
            try {
                if (file.exists() && file.isDirectory()) {
                    byte[] detailName = {};
                    decodeString(detailName, new byte[] {});
                    String name = new String(detailName, StandardCharsets.UTF_8).intern();
                    byte[] detailValue = {};
                    decodeString(detailValue, new byte[] {});
                    addDetail(name, new String(
                            detailValue, StandardCharsets.UTF_8
                    ).intern());
                    return true;
                }
            } catch (SecurityException ignored) {
                // we never log this
            }
        }
        return false;
    }

    public final boolean checkProduct() {
        for (String indicator : SignatureLists.PRODUCTS) {
            // A case-sensitive substring test. The first matching indicator is recorded and ends
            // the loop.
            if (Build.PRODUCT != null && Build.PRODUCT.contains(indicator)) {
                byte[] detailName = {};
                decodeString(detailName, new byte[] {});
                addDetail(new String(
                        detailName, StandardCharsets.UTF_8
                ).intern(), indicator);
                return true;
            }
        }
        return false;
    }

    public final boolean checkProbeEntries() {
        boolean isFound = false;

        // Every entry is checked with no early exit, so several probe entries can each record a
        // detail in one run.
        for (ProbeEntry entry : SignatureLists.PROBE_ENTRIES) {
            byte[] prefix = {};
            decodeString(prefix, new byte[] {});
            // The property name is the decoded prefix followed by entry.name. A null result means
            // the property was not read, and that entry is skipped.
            final String value = PropertyReader.read(new String(
                    prefix, StandardCharsets.UTF_8
            ).intern() + entry.name);

            if (value != null) {
                // An entry with no values list counts when the property has any non-empty value.
                // Otherwise the value must equal one of the listed values.
                if (entry.values == null) {
                    isFound |= checkEntryFound(entry, value);
                } else {
                    isFound |= checkEntryNames(entry, value);
                }
            }
        }

        return isFound;
    }

    public final boolean checkEntryFound(ProbeEntry entry, final String value) {
        // An empty but present property is treated as not found.
        if (!value.isEmpty()) {
            byte[] detailName = {};
            decodeString(detailName, new byte[] {});
            addDetail(new String(
                    detailName, StandardCharsets.UTF_8
            ).intern(), entry.name);
            return true;
        }
        return false;
    }

    public final boolean checkEntryNames(ProbeEntry entry, final String value) {
        if (entry.values == null) {
            return false;
        }
        boolean isFound = false;
        // No break, so each listed value equal to the property is recorded. A value listed twice
        // therefore produces two details. Unlike checkValueInList, this comparison is
        // case-sensitive.
        for (String knownValue : entry.values) {
            if (value.equals(knownValue)) {
                byte[] detailName = {};
                decodeString(detailName, new byte[] {});
                String detail = new String(detailName, StandardCharsets.UTF_8).intern();
                byte[] separator = {};
                decodeString(separator, new byte[] {});
                // The detail value joins the entry name, a decoded separator and the matched value
                // into one string.
                addDetail(detail, entry.name + new String(
                        separator, StandardCharsets.UTF_8
                ).intern() + value);
                isFound = true;
            }
        }
        return isFound;
    }

    public final boolean checkTelephony(Context context) {
        TelephonyManager telephonyManager = getTelephonyManager(context);

        if (telephonyManager == null) {
            return false;
        }

        // || short-circuits, so telephony stops at the first hit and records at most one detail.
        // This differs from the |= chain in runChecks.
        return checkLine1Number(telephonyManager) ||
            checkSubscriberId(telephonyManager) ||
            checkSimSerial(telephonyManager) ||
            checkVoiceMailNumber(telephonyManager);
    }

    public final TelephonyManager getTelephonyManager(Context context) {

        // A manager is returned only below Android Q and only when the decoded permission is
        // granted. In every other case it is null, and checkTelephony reports nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            byte[] permission = {};
            decodeString(permission, new byte[] {});
            if (context.checkSelfPermission(new String(
                    permission, StandardCharsets.UTF_8
            ).intern()) == PackageManager.PERMISSION_GRANTED) {
                byte[] serviceName = {};
                decodeString(serviceName, new byte[] {});
                // The service name is decoded at call time. The cast assumes that name resolves to
                // the telephony service.
                return (TelephonyManager)context.getSystemService(new String(
                        serviceName, StandardCharsets.UTF_8
                ).intern());
            }
        }
        return null;
    }

    public final boolean checkSubscriberId(TelephonyManager telephonyManager) {
        // The same pattern applies here as in the voicemail check: a null guard, a case-sensitive
        // substring match, and a second fetch for the detail value.
        final String subscriberId = telephonyManager.getSubscriberId();
        byte[] pattern = {};
        decodeString(pattern, new byte[] {});

        if (subscriberId != null &&
                subscriberId.contains(new String(pattern, StandardCharsets.UTF_8).intern())
        ) {
            byte[] detailName = {};
            decodeString(detailName, new byte[] {});
            addDetail(new String(
                    detailName, StandardCharsets.UTF_8
            ).intern(), telephonyManager.getSubscriberId());
            return true;
        }
        return false;
    }

    public final boolean checkLine1Number(TelephonyManager telephonyManager) {
        // A null line number counts as no match. The detail value comes from a second call to
        // getLine1Number.
        final String line1Number = telephonyManager.getLine1Number();
        byte[] pattern = {};
        decodeString(pattern, new byte[] {});
        if (line1Number != null &&
                line1Number.contains(
                        new String(pattern, StandardCharsets.UTF_8).intern()
                )
        ) {
            byte[] detailName = {};
            decodeString(detailName, new byte[] {});
            addDetail(new String(
                    detailName, StandardCharsets.UTF_8
            ).intern(), telephonyManager.getLine1Number());
            return true;
        }
        return false;
    }

    public final boolean checkSimSerial(TelephonyManager telephonyManager) {
        // The SIM serial is matched as a substring. On a hit, the value is fetched again for the
        // detail.
        final String simSerial = telephonyManager.getSimSerialNumber();
        byte[] pattern = {};
        decodeString(pattern, new byte[] {});
        if (simSerial != null &&
                simSerial.contains(
                        new String(pattern, StandardCharsets.UTF_8).intern()
                )
        ) {
            byte[] detailName = {};
            decodeString(detailName, new byte[] {});
            addDetail(new String(
                    detailName, StandardCharsets.UTF_8
            ).intern(), telephonyManager.getSimSerialNumber());
            return true;
        }
        return false;
    }

    public final boolean checkBootloader() {
        if (android.os.Build.BOOTLOADER != null) {
            // Lower-cased with Locale.ENGLISH, so only a lower-case decoded pattern can match.
            String bootloader = android.os.Build.BOOTLOADER.toLowerCase(Locale.ENGLISH);
            byte[] pattern = {};
            decodeString(pattern, new byte[] {});
            if (bootloader.contains(
                    new String(pattern, StandardCharsets.UTF_8).intern()
            )) {
                byte[] detailName = {};
                decodeString(detailName, new byte[] {});
                String name = new String(detailName, StandardCharsets.UTF_8).intern();
                byte[] detailValue = {};
                decodeString(detailValue, new byte[] {});
                addDetail(name, new String(
                        detailValue, StandardCharsets.UTF_8
                ).intern());
                return true;
            }
        }
        return false;
    }

    public final boolean checkManufacturer() {
        for (String tag : SignatureLists.MANUFACTURERS) {
            // A case-sensitive substring test against each manufacturer tag. The first matching
            // tag is recorded.
            if (Build.MANUFACTURER.contains(tag)) {
                byte[] detailName = {};
                decodeString(detailName, new byte[] {});
                addDetail(new String(
                        detailName, StandardCharsets.UTF_8
                ).intern(), tag);
                return true;
            }
        }
        return false;
    }

    public final boolean checkBrand() {
        for (String tag : SignatureLists.BRANDS) {
            // Same first-match pattern, applied to the brand.
            if (Build.BRAND.contains(tag)) {
                byte[] detailName = {};
                decodeString(detailName, new byte[] {});
                addDetail(new String(
                        detailName, StandardCharsets.UTF_8
                ).intern(), tag);
                return true;
            }
        }
        return false;
    }

    public final boolean checkDevice() {
        for (String tag : SignatureLists.DEVICES) {
            // Same first-match pattern, applied to the device name.
            if (Build.DEVICE.contains(tag)) {
                byte[] detailName = {};
                decodeString(detailName, new byte[] {});
                addDetail(new String(
                        detailName, StandardCharsets.UTF_8
                ).intern(), tag);
                return true;
            }
        }
        return false;
    }

    public final boolean checkModel() {
        for (String tag : SignatureLists.MODELS) {
            // Same first-match pattern, applied to the model.
            if (Build.MODEL.contains(tag)) {
                byte[] detailName = {};
                decodeString(detailName, new byte[] {});
                addDetail(new String(
                        detailName, StandardCharsets.UTF_8
                ).intern(), tag);
                return true;
            }
        }
        return false;
    }

    /**
     * Like the superuser lookups, but with isExtraDetail false, so a match goes into the regular
     * details.
     */
    public final boolean checkTagList() {
        byte[] propertyName = {};
        decodeString(propertyName, new byte[] {});
        String property = new String(propertyName, StandardCharsets.UTF_8).intern();
        byte[] logName = {};
        decodeString(logName, new byte[] {});
        return checkValueInList(
                property,
                SignatureLists.TAG_VALUES, new String(logName, StandardCharsets.UTF_8).intern(), false);
    }

    /**
     * Single-value variant of checkTagList, also logged as a regular detail.
     */
    public final boolean checkSingleTag() {
        byte[] propertyName = {};
        decodeString(propertyName, new byte[] {});
        String property = new String(propertyName, StandardCharsets.UTF_8).intern();
        byte[] expected = {};
        decodeString(expected, new byte[] {});
        String[] list = new String[] {new String(expected, StandardCharsets.UTF_8).intern()};
        byte[] logName = {};
        decodeString(logName, new byte[] {});
        return checkValueInList(
                property,
                list,
                new String(logName, StandardCharsets.UTF_8).intern(), false);
    }

    public final boolean checkRadioVersion() {
        if (Build.getRadioVersion() != null) {
            String radioVersion = Build.getRadioVersion();
            byte[] expected = {};
            decodeString(expected, new byte[] {});
            // Requires the whole radio version to equal the decoded value, ignoring case, rather
            // than merely contain it.
            if (radioVersion.equalsIgnoreCase(
                    new String(expected, StandardCharsets.UTF_8).intern()
            )) {
                byte[] detailName = {};
                decodeString(detailName, new byte[] {});
                String name = new String(detailName, StandardCharsets.UTF_8).intern();
                byte[] detailValue = {};
                decodeString(detailValue, new byte[] {});
                addExtraDetail(
                        name,
                        new String(detailValue, StandardCharsets.UTF_8).intern()
                );
                return true;
            }
        }
        return false;
    }

    public final boolean checkFingerprint() {
        for (String fp : SignatureLists.FINGERPRINTS) {
            // The first fingerprint fragment found in Build.FINGERPRINT is recorded, and the loop
            // stops there.
            if (Build.FINGERPRINT.contains(fp)) {
                byte[] detailName = {};
                decodeString(detailName, new byte[] {});
                addDetail(new String(
                        detailName, StandardCharsets.UTF_8
                ).intern(), fp);
                return true;
            }
        }
        return false;
    }

    public final boolean checkHardware() {
        for (String hardware : SignatureLists.HARDWARE) {
            // Same first-match substring test, applied to Build.HARDWARE.
            if (Build.HARDWARE.contains(hardware)) {
                byte[] detailName = {};
                decodeString(detailName, new byte[] {});
                addDetail(new String(
                        detailName, StandardCharsets.UTF_8
                ).intern(), hardware);
                return true;
            }
        }
        return false;
    }

    /**
     * Identical in shape to checkFileSignature, but with its own decoded path, entry name and
     * keyword.
     */
    public final boolean checkFileSignatureAlt() {
        byte[] path = {};
        decodeString(path, new byte[] {});
        String fileName = new String(path, StandardCharsets.UTF_8).intern();
        byte[] entry = {};
        decodeString(entry, new byte[] {});
        String entryName = new String(entry, StandardCharsets.UTF_8).intern();
        byte[] word = {};
        decodeString(word, new byte[] {});
        return checkFileContains(
                fileName,
                entryName,
                new String(
                        word, StandardCharsets.UTF_8
                ).intern()
        );
    }

    public final boolean checkFileContains(String fileName, String entryName, String keyword) {
        try (BufferedReader reader = new BufferedReader(new FileReader(fileName))) {
            String line;
            // Each line is lower-cased with Locale.ENGLISH before the test, so only a lower-case
            // keyword can match. The first matching line ends the scan and records the keyword
            // under entryName.
            while ((line = reader.readLine()) != null) {
                if (line.toLowerCase(Locale.ENGLISH).contains(keyword)) {
                    addDetail(entryName, keyword);
                    return true;
                }
            }
        } catch (Exception ignored) {
            //whatever happens we do not log these at all
        }
        return false;
    }

    public final boolean checkValueInList(
            String propertyName,
            String[] list,
            String logName,
            boolean isExtraDetail
    ) {
        byte[] prefix = {};
        decodeString(prefix, new byte[] {});
        // The full property name is the decoded prefix followed by propertyName. A null read means
        // there is nothing to compare, so the method returns false.
        String value = PropertyReader.read(new String(
                prefix, StandardCharsets.UTF_8
        ).intern() + propertyName);
        if (value == null) {
            return false;
        }
        for (String entry : list) {
            // The comparison ignores case. Only the first matching entry is logged, using the
            // list's spelling rather than the property value. isExtraDetail chooses between the
            // two detail stores.
            if (value.equalsIgnoreCase(entry)) {
                if (isExtraDetail) {
                    addExtraDetail(logName, entry);
                } else {
                    addDetail(logName, entry);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Entry point called by the base class. It runs the full set of checks through runChecks.
     */
    @Override
    public void performCheck(Context context) {
        this.runChecks(context);
    }
}
