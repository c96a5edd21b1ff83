/*
 * Runs a set of runtime integrity checks for an Android app: lookups of installed packages, a
 * native-library challenge, a class loaded from an external dex file, call-stack frame matching, a
 * scan of the app's own dex for unexpected native methods, the process memory map, a local port
 * probe and a property-file test. Most checks return one of two shared arrays, RESULT_MARKER for a
 * detection and NO_RESULT otherwise, and callers compare them by reference, not by content. The
 * remaining checks return booleans. onInit calls runChecks, which runs every check, folds the
 * outcomes into three groups and passes a CheckResult through runGuarded to report. Text is built
 * where it is used, either by unscramble, which rewrites a byte array in place with a key, or by
 * decrypt, which XORs against XOR_KEY into a new array.
 */
package com.zallador.talsec.security;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.zallador.talsec_security.security.Natives;

import dalvik.system.DexClassLoader;
import dalvik.system.DexFile;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.BindException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * logDetection, logThreat, logError, report, runGuarded, decodeBoolean, decodeIntArray and
 * reportIndicators are not declared here, so they come from BaseSecurityCheck or its supertypes;
 * this class overrides isRooted and onInit.
 */
public class ObfuscationFreeChecks extends BaseSecurityCheck {
    /**
     * Nine interned strings, each made in the static initializer by running unscramble over its
     * own literal array and then decoding the result as UTF-8.
     */
    public static final String EMPTY_STRING_A;
    public static final String EMPTY_STRING_B;
    public static final String EMPTY_STRING_C;
    public static final String EMPTY_STRING_D;
    public static final String EMPTY_STRING_E;
    public static final String EMPTY_STRING_F;
    public static final String EMPTY_STRING_G;
    public static final String EMPTY_STRING_H;
    public static final String EMPTY_STRING_I;

    /**
     * Read from the class object at run time, so it always matches the name the class actually
     * has.
     */
    public static final String CLASS_NAME;

    /**
     * Repeating key for decrypt: byte i of any input is XORed with XOR_KEY[i % XOR_KEY.length].
     */
    public static final byte[] XOR_KEY;
    /**
     * Detection sentinel. runChecks tests results with ==, so a check must return this very array;
     * a copy with equal content would be read as no detection. Its length also feeds the index
     * computed in checkStackTrace.
     */
    public static final byte[] RESULT_MARKER;
    /**
     * No-detection sentinel and the starting value of every byte[] check. Its length is also the
     * bound that shouldSkipCheck passes to Random.nextInt.
     */
    public static final byte[] NO_RESULT;
    /**
     * Decrypted to a package name that checkInstallers looks up as the first entry of its list,
     * which selects the first message prefix.
     */
    public static final byte[] INSTALLER_PACKAGES;
    /**
     * Shared by checkInstallers, as the second package it looks up, and by checkPackageNames, as a
     * substring searched for in mapped paths.
     */
    public static final byte[] SUPERUSER_PACKAGE;
    /**
     * Compared by exact equality with stack frame class names in checkStackTrace; each match
     * counts as one hit.
     */
    public static final byte[] PACKAGE_FILTER_A;
    /**
     * Class and method name pair that checkHookClass matches against a single stack frame.
     */
    public static final byte[] HOOK_CLASS_NAME;
    public static final byte[] HOOK_METHOD_NAME;
    /**
     * Class name shared by checkStackFrame, checkStackMethod and loadExternalCheck. The first two
     * pair it with LOADER_METHOD_NAME and STACK_METHOD_NAME respectively.
     */
    public static final byte[] LOADER_CLASS_NAME;
    public static final byte[] LOADER_METHOD_NAME;
    public static final byte[] STACK_METHOD_NAME;
    /**
     * Searched for as a substring of each mapped path in checkPackageNames.
     */
    public static final byte[] PACKAGE_FILTER_B;

    /**
     * Each KEY_BYTE_* and EMPTY_KEY_* array decrypts into one entry of the allowed native-method
     * name list in scanNativeMethods. The list order there differs from this declaration order,
     * but the list is only queried with contains, so order has no effect.
     */
    public static final byte[] KEY_BYTE_A;
    public static final byte[] KEY_BYTE_B;
    public static final byte[] KEY_BYTE_C;
    public static final byte[] KEY_BYTE_D;
    public static final byte[] KEY_BYTE_E;
    public static final byte[] KEY_BYTE_F;
    public static final byte[] KEY_BYTE_G;
    public static final byte[] KEY_BYTE_H;
    public static final byte[] KEY_BYTE_I;
    public static final byte[] KEY_BYTE_J;
    public static final byte[] KEY_BYTE_K;
    public static final byte[] EMPTY_KEY_A;
    public static final byte[] KEY_BYTE_L;
    public static final byte[] KEY_BYTE_M;
    public static final byte[] KEY_BYTE_N;
    public static final byte[] EMPTY_KEY_B;
    public static final byte[] EMPTY_KEY_C;
    public static final byte[] KEY_BYTE_O;
    public static final byte[] KEY_BYTE_P;
    public static final byte[] KEY_BYTE_Q;

    static {
        // unscramble changes the array it is given, so each string gets its own fresh literal
        // array, which is decoded in place and then turned into an interned UTF-8 string.
        byte[] encodedA = {};
        unscramble(encodedA, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        EMPTY_STRING_A = new String(encodedA, charset).intern();
        byte[] encodedB = {};
        unscramble(encodedB, new byte[]{});
        EMPTY_STRING_B = new String(encodedB, charset).intern();
        byte[] encodedC = {};
        unscramble(encodedC, new byte[]{});
        EMPTY_STRING_C = new String(encodedC, charset).intern();
        byte[] encodedD = {};
        unscramble(encodedD, new byte[]{});
        EMPTY_STRING_D = new String(encodedD, charset).intern();
        byte[] encodedE = {};
        unscramble(encodedE, new byte[]{});
        EMPTY_STRING_E = new String(encodedE, charset).intern();
        byte[] encodedF = {};
        unscramble(encodedF, new byte[]{});
        EMPTY_STRING_F = new String(encodedF, charset).intern();
        byte[] encodedG = {};
        unscramble(encodedG, new byte[]{});
        EMPTY_STRING_G = new String(encodedG, charset).intern();
        byte[] encodedH = {};
        unscramble(encodedH, new byte[]{});
        EMPTY_STRING_H = new String(encodedH, charset).intern();
        byte[] encodedI = {};
        unscramble(encodedI, new byte[]{});
        EMPTY_STRING_I = new String(encodedI, charset).intern();
        // unscramble reads only its parameters, never these fields, so the order of the string and
        // array assignments below does not matter.
        CLASS_NAME = ObfuscationFreeChecks.class.getSimpleName();
        XOR_KEY = new byte[]{};
        RESULT_MARKER = new byte[]{};
        NO_RESULT = new byte[]{};
        INSTALLER_PACKAGES = new byte[]{};
        SUPERUSER_PACKAGE = new byte[]{};
        PACKAGE_FILTER_A = new byte[]{};
        HOOK_CLASS_NAME = new byte[]{};
        HOOK_METHOD_NAME = new byte[]{};
        LOADER_CLASS_NAME = new byte[]{};
        LOADER_METHOD_NAME = new byte[]{};
        STACK_METHOD_NAME = new byte[]{};
        PACKAGE_FILTER_B = new byte[]{};
        // Every one-byte array is decrypted using only XOR_KEY[0], because index 0 modulo any key
        // length is 0.
        KEY_BYTE_A = new byte[]{-74};
        KEY_BYTE_B = new byte[]{-75};
        KEY_BYTE_C = new byte[]{-76};
        KEY_BYTE_D = new byte[]{-77};
        KEY_BYTE_E = new byte[]{-78};
        KEY_BYTE_F = new byte[]{-79};
        KEY_BYTE_G = new byte[]{-80};
        KEY_BYTE_H = new byte[]{-65};
        KEY_BYTE_I = new byte[]{-66};
        KEY_BYTE_J = new byte[]{-67};
        KEY_BYTE_K = new byte[]{-69};
        EMPTY_KEY_A = new byte[]{};
        KEY_BYTE_L = new byte[]{-83};
        KEY_BYTE_M = new byte[]{-82};
        KEY_BYTE_N = new byte[]{-81};
        EMPTY_KEY_B = new byte[]{};
        EMPTY_KEY_C = new byte[]{};
        KEY_BYTE_O = new byte[]{-70};
        KEY_BYTE_P = new byte[]{-71};
        KEY_BYTE_Q = new byte[]{-72};
    }

    /**
     * Holds no state of its own. The settings, config and report context all go to
     * BaseSecurityCheck.
     */
    public ObfuscationFreeChecks(
            DetectorSettings settings,
            CheckConfig checkConfig,
            ReportContext reportContext) {
        super(settings, checkConfig, reportContext);
    }

    // Decodes the first array in place with the second one as key; the control flow is flattened into a state machine.
    private static void unscramble(byte[] data, byte[] keyData) {
        // source and later dataBuf point at the caller's array, and every write goes into that
        // same array, so the caller sees the decoded bytes and nothing new is returned.
        byte[] source = data;
        byte[] keyBuf = null;
        int tailIndex = 0;
        int wordIndex = 0;
        int remainder = 0;
        // Each pass turns state into a case value. A case sets the next state and continues, and
        // only case -1135475043 returns.
        int state = 1516727821;
        byte[] dataBuf = null;
        while (true) {
            int stateMask = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
            int shifted = state >>> 8;
            int mixed = MixOps.combine(0x26cc2060 & ~stateMask & shifted, shifted, stateMask, (stateMask | 0x26cc2060) & shifted);
            int folded = (mixed ^ 0x264c5215) + (mixed & 0x264c5215) * 2;
            state = -365117735;
            int flag = 1;
            switch (~folded + (folded | 1) * 2 ^ 0x3962f1ef) {
                case -1896910703:
                    {
                        // This is the tail key step. Because (a ^ b) + (a & b) * 2 equals a + b
                        // and negIndex is -tailIndex, position is dataBuf.length - tailIndex. For
                        // example, length 7 and tailIndex 3 give position 4.
                        int length = dataBuf.length;
                        int negIndex = 0 - tailIndex;
                        int position = (length ^ negIndex) + (length & negIndex) * 2;
                        byte current = keyBuf[position];
                        int otherLength = dataBuf.length;
                        int index = 0 - negIndex;
                        int combined = index | otherLength;
                        byte other = keyBuf[IndexOps.offset(index, 2, combined, otherLength ^ index ^ combined)];
                        // 2 * (o | c) - (o ^ c) equals o + c, so the key byte at position becomes
                        // its own value plus another key byte, wrapped to 8 bits. This writes into
                        // keyData, so the caller's key array changes too.
                        keyBuf[position] = (byte) ((byte) ((byte) 2 * (byte) (other | current)) - (byte) (other ^ current));
                        state = -746753280;
                        continue;
                    }
                case -1725904394:
                    {
                        // remainder is the number of bytes left after the last whole 4-byte word.
                        // The three-way compare gives -1, 0 or 1, and >>> 31 & 1 keeps only -1, so
                        // this branch runs only when remainder is 0, for example at length 8.
                        remainder = dataBuf.length % 4;
                        long value = remainder;
                        long limit = 1;
                        if (((value < limit ? -1 : value == limit ? 0 : 1) >>> 31 & 1) != 0) {
                            state = -458924450;
                            continue;
                        }
                        break;
                    }
                case -1399959314:
                    {
                        int index3 = MixOps.combine(0xb82b9fa4 & wordIndex, wordIndex, 3, 0xb82b9fa7 & wordIndex);
                        byte keyByte3 = (byte) keyBuf[index3];
                        int keyHigh = (keyByte3 & 0x1000000) * (keyByte3 | 0x1000000) + (keyByte3 & 0xfeffffff) * (~keyByte3 & 0x1000000);
                        // For a wordIndex that is a multiple of 4, the low two bits are zero, so
                        // wordIndex | 0xfffffffd is -3 and wordIndex | 0xfffffffe is -2. That
                        // makes index2 = wordIndex + 2 and index1 = wordIndex + 1; for example,
                        // wordIndex 8 gives 10 and 9.
                        int previous = wordIndex - 1;
                        int index2 = previous - (wordIndex | 0xfffffffd);
                        int keyByte2 = keyBuf[index2] & 0xff;
                        int keyPart2 = keyByte2 * (~keyByte2 & 0x10000);
                        int keyAcc = MergeOps.merge(keyPart2, keyHigh, 1, -1 - keyPart2 | -1 - keyHigh);
                        int index1 = previous - (wordIndex | 0xfffffffe);
                        int keyByte1 = keyBuf[index1] & 0xff;
                        int keyPart1 = keyByte1 * (~keyByte1 & 0x100);
                        int keyAcc2 = keyPart1 - 1 - (~keyAcc | keyPart1);
                        // The four key bytes are packed into keyWord, and the four data bytes at
                        // the same offsets are packed into dataWord below.
                        int keyByte0 = keyBuf[wordIndex] & 0xff;
                        int keyWord = MergeOps.merge(keyAcc2, keyByte0, 1, -1 - keyAcc2 | -1 - keyByte0);
                        byte dataByte3 = (byte) dataBuf[index3];
                        int dataHigh = (dataByte3 & 0x1000000) * (dataByte3 | 0x1000000) + (0xfeffffff & dataByte3) * (~dataByte3 & 0x1000000);
                        int dataByte2 = dataBuf[index2] & 0xff;
                        int dataAcc = (dataByte2 * (~dataByte2 & 0x10000) & ~dataHigh) + dataHigh;
                        int dataByte1 = dataBuf[index1] & 0xff;
                        int dataPart1 = dataByte1 * (~dataByte1 & 0x100);
                        int dataAcc2 = ~((~dataPart1 | 0x3652d953 | dataAcc) - (0x3652d953 & dataPart1 | dataAcc));
                        int dataByte0 = dataBuf[wordIndex] & 0xff;
                        int dataWord = ~((~dataAcc2 | 0x557285b4 | dataByte0) - (0x557285b4 & dataAcc2 | dataByte0));
                        double keyValue = keyWord;
                        // Every comparison with NaN is false, so the three-way result is 1, and 1
                        // >>> 31 is 0. The shift is therefore by zero and shiftedKey equals
                        // keyWord.
                        int shiftedKey = keyWord << ((keyValue < Double.NaN ? -1 : keyValue == Double.NaN ? 0 : 1) >>> 31);
                        int maskedKey = -1254002618 - (shiftedKey & 2 | -1672003491 - shiftedKey);
                        // a + b - 2 * (a & b) equals a ^ b, so word is maskedKey XOR dataWord.
                        int word = maskedKey + dataWord - (maskedKey & dataWord) * 2;
                        // The word is written back low byte first, over the same four data
                        // positions it was read from.
                        dataBuf[wordIndex] = (byte) word;
                        dataBuf[index1] = (byte) (word >>> 8);
                        dataBuf[index2] = (byte) (word >>> 16);
                        dataBuf[index3] = (byte) (word >>> 24);
                        // Equals wordIndex + 4, which moves to the next whole word.
                        wordIndex = (wordIndex ^ 4) + (wordIndex & 4) * 2;
                        int length = dataBuf.length;
                        int negRemainder = 0 - dataBuf.length % 4;
                        long value = wordIndex;
                        long limit = LimitOps.limit(0, length & 2 | MaskOps.mask(negRemainder, -4, 1, length), negRemainder * 3, 1);
                        int below = (value < limit ? -1 : value == limit ? 0 : 1) >>> 31 & 1;
                        // below decides between another pass over the next word and leaving the
                        // word loop for the tail handling.
                        state = below != 0 ? -1605440657 : -365117735;
                        if (below != 0) {
                            continue;
                        }
                        state = -169475207;
                        continue;
                    }
                case -1135475043:
                    return;
                case 180635757:
                    {
                        // This is setup. (a ^ ~b) + (a | b) * 2 + 1 equals a + b, so the test is
                        // length - length % 4 <= 0, which holds when there are fewer than four
                        // bytes. Length 3 gives 0 and skips the word loop; length 6 gives 4 and
                        // enters it; an empty array also skips it.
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
                        // Both buffers alias the caller's arrays; no copies are made.
                        keyBuf = keyData;
                        dataBuf = source;
                        wordIndex = 0;
                        continue;
                    }
                case 511524454:
                    {
                        // This is the tail XOR step. The index forms reduce to a + b or a - b, so
                        // every position is dataBuf.length - tailIndex. The stored value (k - d) +
                        // 2 * (~k & d) equals k ^ d, so that data byte is XORed with the key byte
                        // at the same offset. The key is indexed with the data length.
                        int length = dataBuf.length;
                        int negIndex = 0 - tailIndex;
                        int index = 0 - negIndex;
                        int otherLength = dataBuf.length;
                        byte dataByte = dataBuf[(otherLength | negIndex) * 2 - (otherLength ^ negIndex)];
                        int keyLength = dataBuf.length;
                        byte keyByte = keyBuf[(negIndex ^ keyLength) + (keyLength & negIndex) * 2];
                        dataBuf[(length ^ index) - (~length & index) * 2] = (byte) ((byte) ((byte) keyByte - (byte) dataByte)
                                + (byte) ((byte) 2 * (byte) (~keyByte & dataByte)));
                        remainder = StepOps.step(tailIndex, 3, ~tailIndex * 2, 1);
                        long value = tailIndex;
                        long limit = 2;
                        // While tailIndex is below 2, the tail step runs again.
                        if (((value < limit ? -1 : value == limit ? 0 : 1) >>> 31 & 1) != 0) {
                            state = -458924450;
                            continue;
                        }
                        state = -365117735;
                        continue;
                    }
                case 961838909:
                    {
                        int length = dataBuf.length;
                        int negRemainder = 0 - remainder;
                        double keyValue = (byte) keyBuf[(length | negRemainder) - (0x9dab291 & ~negRemainder & length) + ((negRemainder | 0x9dab291) & length)];
                        if ((keyValue < Double.NaN ? -1 : keyValue == Double.NaN ? 0 : 1) <= -1) {
                            flag = 0;
                        }
                        if (flag == 0) {
                            state = 1093626513;
                        }
                        if (flag != 0) {
                            state = -746753280;
                        }
                        // Passes the computed remainder on as the tail index for the next step.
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
     * Opens the APK at sourceDir as a DexFile and adds each class name it lists to a new HashSet.
     * On IOException the error is reported and the names gathered so far are returned, which is an
     * empty set if the file could not be opened; the result is never null.
     */
    public final Set<String> getDexEntries(ApplicationInfo applicationInfo) {
        Set<String> classNames = new HashSet<>();
        try {
            String sourceDir = applicationInfo.sourceDir;
            DexFile dexFile = new DexFile(sourceDir);
            Enumeration<String> entries = dexFile.entries();
            while (entries.hasMoreElements()) {
                classNames.add(entries.nextElement());
            }
            dexFile.close();
        } catch (IOException e) {
            byte[] tagBytes = {};
            unscramble(tagBytes, new byte[]{});
            Charset charset = StandardCharsets.UTF_8;
            reportError(new String(tagBytes, charset).intern(), e);
        }
        return classNames;
    }

    /**
     * A null argument is ignored, and close failures are reported instead of thrown, so this can
     * run from a finally block such as the one in checkProcessMaps.
     */
    public final void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                byte[] tagBytes = {};
                unscramble(tagBytes, new byte[]{});
                Charset charset = StandardCharsets.UTF_8;
                reportError(new String(tagBytes, charset).intern(), e);
            }
        }
    }

    /**
     * Logs the exception message, or the exception's simple class name when the message is null.
     * For example, a message-less NullPointerException is logged as "NullPointerException".
     */
    public final void reportError(String key, Exception exception) {
        logError(key, exception.getMessage() == null ? exception.getClass().getSimpleName() : exception.getMessage());
    }

    /**
     * Only a hit count of exactly 2 sets the marker. A third or later hit returns current
     * unchanged, but because checkStackTrace passes the result along, current already holds the
     * marker from the second hit.
     */
    public final byte[] handleSecondHit(byte[] current, int hits) {
        if (hits == 2) {
            byte[] tagBytes = {};
            unscramble(tagBytes, new byte[]{});
            Charset charset = StandardCharsets.UTF_8;
            String tag = new String(tagBytes, charset).intern();
            byte[] messageBytes = {};
            unscramble(messageBytes, new byte[]{});
            logDetection(tag, new String(messageBytes, charset).intern());
            current = RESULT_MARKER;
        }
        return current;
    }

    /**
     * Matching is exact and case-sensitive on both the frame's class name and method name. Without
     * a match, current is returned untouched, so calls can be chained.
     */
    public final byte[] checkHookClass(byte[] current, StackTraceElement stackTraceElement) {
        String className = stackTraceElement.getClassName();
        byte[] classNameBytes = decrypt(HOOK_CLASS_NAME);
        Charset charset = StandardCharsets.UTF_8;
        if (className.equals(new String(classNameBytes, charset))) {
            String methodName = stackTraceElement.getMethodName();
            byte[] methodNameBytes = decrypt(HOOK_METHOD_NAME);
            if (methodName.equals(new String(methodNameBytes, charset))) {
                byte[] tagBytes = {};
                unscramble(tagBytes, new byte[]{});
                String tag = new String(tagBytes, charset).intern();
                byte[] messageBytes = {};
                unscramble(messageBytes, new byte[]{});
                logDetection(tag, new String(messageBytes, charset).intern());
                current = RESULT_MARKER;
            }
        }
        return current;
    }

    /**
     * && draws the random number first. The result is true only when the draw from 0 to bound - 1
     * is positive and pending is false. A new Random is created on every call.
     */
    public final boolean shouldSkipCheck(boolean pending) {
        return new Random().nextInt(NO_RESULT.length) > 0 && !pending;
    }

    public final byte[] checkInstallers(Context context) {
        PackageManager packageManager = context.getPackageManager();
        byte[] result = NO_RESULT;
        // List position matters: index 0 holds the INSTALLER_PACKAGES name and index 1 the
        // SUPERUSER_PACKAGE name, and the index picks the message prefix below.
        List<String> packages = new ArrayList<>(2);
        byte[] installerBytes = decrypt(INSTALLER_PACKAGES);
        Charset charset = StandardCharsets.UTF_8;
        packages.add(new String(installerBytes, charset));
        byte[] superuserBytes = decrypt(SUPERUSER_PACKAGE);
        packages.add(new String(superuserBytes, charset));
        boolean pending = true;
        for (int i = 0; i < packages.size(); i++) {
            try {
                // Uses the ApplicationInfoFlags overload on API 33 and later and the int-flag
                // overload before that. Both throw NameNotFoundException for an absent package,
                // which the empty catch turns into a move to the next package.
                ApplicationInfo applicationInfo = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                        ? packageManager.getApplicationInfo(
                                packages.get(i),
                                PackageManager.ApplicationInfoFlags.of(0L)
                        )
                        : packageManager.getApplicationInfo(
                                packages.get(i),
                                0
                        );
                if (applicationInfo != null) {
                    byte[] tagBytes = {};
                    unscramble(tagBytes, new byte[]{});
                    Charset lineCharset = StandardCharsets.UTF_8;
                    String tag = new String(tagBytes, lineCharset).intern();
                    StringBuilder builder = new StringBuilder();
                    String prefix;
                    // The prefix depends on which list entry was found; the tag and suffix are the
                    // same for both.
                    if (i == 0) {
                        byte[] prefixBytes = {};
                        unscramble(prefixBytes, new byte[]{});
                        prefix = new String(prefixBytes, lineCharset);
                    } else {
                        byte[] prefixBytes = {};
                        unscramble(prefixBytes, new byte[]{});
                        prefix = new String(prefixBytes, lineCharset);
                    }
                    StringBuilder message = builder.append(prefix.intern());
                    byte[] suffixBytes = {};
                    unscramble(suffixBytes, new byte[]{});
                    logDetection(tag, message.append(new String(suffixBytes, lineCharset).intern()).toString());
                    // Cleared only after a found package has been logged.
                    pending = false;
                }
                // The loop runs only when the returned package name is one of the two looked up.
                // pending is already false whenever applicationInfo is non-null, so the marker is
                // set when shouldSkipCheck(false) returns true; then pending flips back to true
                // and the loop exits.
                while (applicationInfo != null && packages.contains(applicationInfo.packageName)) {
                    if (shouldSkipCheck(pending) || pending) {
                        result = RESULT_MARKER;
                        pending ^= true;
                        break;
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
            }
        }
        // Still NO_RESULT unless the loop set the marker for some package.
        return result;
    }

    /**
     * Returns a new array the same length as the input and leaves the input unchanged. With a
     * 3-byte key, byte 4 uses key[1], since 4 % 3 is 1.
     */
    public final byte[] decrypt(byte[] encrypted) {
        byte[] decrypted = new byte[encrypted.length];
        for (int i = 0; i < encrypted.length; i++) {
            byte b = encrypted[i];
            byte[] key = XOR_KEY;
            decrypted[i] = (byte) (b ^ key[i % key.length]);
        }
        return decrypted;
    }

    /**
     * Same matching as checkHookClass, but on LOADER_CLASS_NAME with STACK_METHOD_NAME.
     */
    public final byte[] checkStackMethod(byte[] current, StackTraceElement stackTraceElement) {
        String className = stackTraceElement.getClassName();
        byte[] classNameBytes = decrypt(LOADER_CLASS_NAME);
        Charset charset = StandardCharsets.UTF_8;
        if (className.equals(new String(classNameBytes, charset))) {
            String methodName = stackTraceElement.getMethodName();
            byte[] methodNameBytes = decrypt(STACK_METHOD_NAME);
            if (methodName.equals(new String(methodNameBytes, charset))) {
                byte[] tagBytes = {};
                unscramble(tagBytes, new byte[]{});
                String tag = new String(tagBytes, charset).intern();
                byte[] messageBytes = {};
                unscramble(messageBytes, new byte[]{});
                logDetection(tag, new String(messageBytes, charset).intern());
                current = RESULT_MARKER;
            }
        }
        return current;
    }

    /**
     * Returns NO_RESULT at once on API 26 (Android 8.0) and later, so the dex scan runs only on
     * older releases. A failed lookup of the app's own package is rethrown unchecked and leaves
     * the runChecks lambda through runGuarded.
     */
    public final byte[] checkDexNativeMethods(Context context) {
        byte[] result = NO_RESULT;
        int sdkInt = Build.VERSION.SDK_INT;
        if (sdkInt >= Build.VERSION_CODES.O) {
            return result;
        }
        PackageManager packageManager = context.getPackageManager();
        try {
            return scanNativeMethods(
                    getDexEntries(
                            sdkInt >= Build.VERSION_CODES.TIRAMISU
                                    ? packageManager.getApplicationInfo(
                                            context.getPackageName(),
                                            PackageManager.ApplicationInfoFlags.of(PackageManager.GET_META_DATA)
                                    )
                                    : packageManager.getApplicationInfo(
                                            context.getPackageName(),
                                            PackageManager.GET_META_DATA
                                    )
                    )
            );
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    public final byte[] scanNativeMethods(Set<String> classNames) {
        byte[] result = NO_RESULT;
        // Each allowed name is decrypted from a one-element or empty array; the list serves only
        // for membership tests.
        List<String> allowedNames = Arrays.asList(
                new String(
                        decrypt(KEY_BYTE_A),
                        StandardCharsets.UTF_8
                ),
                new String(
                        decrypt(EMPTY_KEY_A),
                        StandardCharsets.UTF_8
                ),
                new String(
                        decrypt(KEY_BYTE_C),
                        StandardCharsets.UTF_8
                ),
                new String(
                        decrypt(KEY_BYTE_B),
                        StandardCharsets.UTF_8
                ),
                new String(
                        decrypt(KEY_BYTE_E),
                        StandardCharsets.UTF_8
                ),
                new String(
                        decrypt(KEY_BYTE_D),
                        StandardCharsets.UTF_8
                ),
                new String(
                        decrypt(KEY_BYTE_F),
                        StandardCharsets.UTF_8
                ),
                new String(
                        decrypt(KEY_BYTE_G),
                        StandardCharsets.UTF_8
                ),
                new String(
                        decrypt(KEY_BYTE_H),
                        StandardCharsets.UTF_8
                ),
                new String(
                        decrypt(KEY_BYTE_I),
                        StandardCharsets.UTF_8
                ),
                new String(
                        decrypt(KEY_BYTE_J),
                        StandardCharsets.UTF_8
                ),
                new String(
                        decrypt(KEY_BYTE_K),
                        StandardCharsets.UTF_8
                ),
                new String(
                        decrypt(KEY_BYTE_L),
                        StandardCharsets.UTF_8
                ),
                new String(
                        decrypt(KEY_BYTE_M),
                        StandardCharsets.UTF_8
                ),
                new String(
                        decrypt(KEY_BYTE_N),
                        StandardCharsets.UTF_8
                ),
                new String(
                        decrypt(EMPTY_KEY_B),
                        StandardCharsets.UTF_8
                ),
                new String(
                        decrypt(EMPTY_KEY_C),
                        StandardCharsets.UTF_8
                ),
                new String(
                        decrypt(KEY_BYTE_O),
                        StandardCharsets.UTF_8
                ),
                new String(
                        decrypt(KEY_BYTE_P),
                        StandardCharsets.UTF_8
                ),
                new String(
                        decrypt(KEY_BYTE_Q),
                        StandardCharsets.UTF_8
                )
        );
        // Only classes whose names start with the decoded prefix are loaded. Class.forName(String)
        // initializes each class it loads, using the loader of this class.
        for (String className : classNames) {
            byte[] prefixBytes = {};
            unscramble(prefixBytes, new byte[]{});
            Charset charset = StandardCharsets.UTF_8;
            if (className.startsWith(new String(prefixBytes, charset).intern())) {
                try {
                    Class<?> cls = Class.forName(className);
                    // getDeclaredMethods covers only the methods a class declares itself, so
                    // inherited native methods are checked only when their own class is scanned.
                    for (Method method : cls.getDeclaredMethods()) {
                        // A native method outside the expected list points to injected code.
                        if (!allowedNames.contains(method.getName()) && Modifier.isNative(method.getModifiers())) {
                            byte[] tagBytes = {};
                            unscramble(tagBytes, new byte[]{});
                            Charset messageCharset = StandardCharsets.UTF_8;
                            String tag = new String(tagBytes, messageCharset).intern();
                            StringBuilder builder = new StringBuilder();
                            byte[] prefixTextBytes = {};
                            unscramble(prefixTextBytes, new byte[]{});
                            // The message is the decoded prefix, the canonical class name, a
                            // separator and the method name. getCanonicalName is null for
                            // anonymous and local classes, and StringBuilder then appends the text
                            // "null".
                            StringBuilder message = builder.append(new String(prefixTextBytes, messageCharset).intern())
                                    .append(cls.getCanonicalName());
                            byte[] separatorBytes = {-82, 20};
                            unscramble(separatorBytes, new byte[]{});
                            logDetection(tag, message.append(new String(separatorBytes, messageCharset).intern()).append(method.getName())
                                    .toString());
                            // Scanning continues after a hit, so every unlisted native method is
                            // logged in a single call.
                            result = RESULT_MARKER;
                        }
                    }
                } catch (ClassNotFoundException | NoClassDefFoundError e) {
                    byte[] tagBytes = {};
                    unscramble(tagBytes, new byte[]{});
                    Charset errorCharset = StandardCharsets.UTF_8;
                    // A class that cannot be found or whose dependencies are missing is logged
                    // with the error message and skipped; the scan moves on.
                    logError(new String(tagBytes, errorCharset).intern(), e.getMessage());
                }
            }
        }
        return result;
    }

    /**
     * Same matching as checkHookClass, but on LOADER_CLASS_NAME with LOADER_METHOD_NAME.
     */
    public final byte[] checkStackFrame(byte[] current, StackTraceElement stackTraceElement) {
        String className = stackTraceElement.getClassName();
        byte[] classNameBytes = decrypt(LOADER_CLASS_NAME);
        Charset charset = StandardCharsets.UTF_8;
        if (className.equals(new String(classNameBytes, charset))) {
            String methodName = stackTraceElement.getMethodName();
            byte[] methodNameBytes = decrypt(LOADER_METHOD_NAME);
            if (methodName.equals(new String(methodNameBytes, charset))) {
                byte[] tagBytes = {};
                unscramble(tagBytes, new byte[]{});
                String tag = new String(tagBytes, charset).intern();
                byte[] messageBytes = {};
                unscramble(messageBytes, new byte[]{});
                logDetection(tag, new String(messageBytes, charset).intern());
                current = RESULT_MARKER;
            }
        }
        return current;
    }

    public void runChecks(Context context) {
        super.report(runGuarded(() -> {
            byte[] result = NO_RESULT;
            byte[] installerResult = checkInstallers(context);
            // != binds tighter than |, and the non-short-circuit | makes checkNativeLibrary run
            // even when checkInstallers already reported.
            boolean firstGroup = result != installerResult | checkNativeLibrary();
            byte[] externalResult = loadExternalCheck(context);
            byte[] marker = RESULT_MARKER;
            // Every byte[] result is compared with the sentinel by reference, never by content.
            boolean firstDetected = firstGroup | externalResult == marker;
            boolean stackDetected = checkStackTrace() == marker;
            // | instead of || ensures all three checks in this group run and log, whatever the
            // earlier results.
            boolean secondDetected = checkDexNativeMethods(context) == marker | stackDetected | checkProcessMaps() == marker;
            byte[] leftBytes = {};
            unscramble(leftBytes, new byte[]{});
            Charset charset = StandardCharsets.UTF_8;
            String left = new String(leftBytes, charset).intern();
            byte[] rightBytes = {};
            unscramble(rightBytes, new byte[]{});
            // The third group runs only when the two decoded strings are equal. Otherwise none of
            // its checks run and the group counts as not detected; when it does run, | makes all
            // three checks execute.
            boolean thirdDetected = left.equals(new String(rightBytes, charset).intern())
                    ? checkLocalPort() | checkNativeIntegrity() | checkPropertyFile()
                    : false;
            // Each argument is the negation of its group's detection flag, so true means nothing
            // was detected in that group.
            return new CheckResult(!firstDetected, !secondDetected, !thirdDetected);
        }));
    }

    /**
     * Both substring tests run for every path, so one path can log twice. Any match sets the
     * marker, and the set is scanned in full either way.
     */
    public final byte[] checkPackageNames(Set<String> mappedPaths) {
        byte[] result = NO_RESULT;
        byte[] superuserBytes = decrypt(SUPERUSER_PACKAGE);
        Charset charset = StandardCharsets.UTF_8;
        String superuserName = new String(superuserBytes, charset);
        byte[] filterBytes = decrypt(PACKAGE_FILTER_B);
        String filterName = new String(filterBytes, charset);
        for (String entry : mappedPaths) {
            if (entry.contains(superuserName)) {
                byte[] tagBytes = {};
                unscramble(tagBytes, new byte[]{});
                Charset messageCharset = StandardCharsets.UTF_8;
                String tag = new String(tagBytes, messageCharset).intern();
                byte[] messageBytes = {};
                unscramble(messageBytes, new byte[]{});
                logDetection(tag, new String(messageBytes, messageCharset).intern() + entry);
                result = RESULT_MARKER;
            }
            if (entry.contains(filterName)) {
                byte[] tagBytes = {};
                unscramble(tagBytes, new byte[]{});
                Charset messageCharset = StandardCharsets.UTF_8;
                String tag = new String(tagBytes, messageCharset).intern();
                byte[] messageBytes = {};
                unscramble(messageBytes, new byte[]{});
                logDetection(tag, new String(messageBytes, messageCharset).intern() + entry);
                result = RESULT_MARKER;
            }
        }
        return result;
    }

    public final byte[] loadExternalCheck(Context context) {
        byte[] result = NO_RESULT;
        try {
            byte[] pathBytes = {};
            unscramble(pathBytes, new byte[]{});
            Charset charset = StandardCharsets.UTF_8;
            String filePath = new String(pathBytes, charset).intern();
            File file = new File(filePath);
            if (file.exists()) {
                byte[] dirNameBytes = {};
                unscramble(dirNameBytes, new byte[]{});
                File dir = context.getDir(new String(dirNameBytes, charset).intern(), Context.MODE_PRIVATE);
                // The class loader writes optimized output to a private app directory, has no
                // native library path and uses the system class loader as its parent, so the
                // loaded class resolves against system classes rather than the app's own classes.
                ClassLoader dexClassLoader = new DexClassLoader(file.getPath(), dir.getPath(), null, ClassLoader.getSystemClassLoader());
                byte[] classNameBytes = decrypt(LOADER_CLASS_NAME);
                Class<?> cls = dexClassLoader.loadClass(new String(classNameBytes, charset));
                byte[] methodNameBytes = {};
                unscramble(methodNameBytes, new byte[]{});
                // Null parameter types select the no-argument method. It is invoked with a null
                // receiver, so it must be static.
                Method declaredMethod = cls.getDeclaredMethod(new String(methodNameBytes, charset).intern(), null);
                if (!declaredMethod.isAccessible()) {
                    declaredMethod.setAccessible(true);
                }
                // A non-null return value counts as a detection, and the method is invoked a
                // second time to add its value to the message.
                if (declaredMethod.invoke(null, null) != null) {
                    byte[] tagBytes = {};
                    unscramble(tagBytes, new byte[]{});
                    String tag = new String(tagBytes, charset).intern();
                    byte[] messageBytes = {};
                    unscramble(messageBytes, new byte[]{});
                    logDetection(tag, new String(messageBytes, charset).intern() + declaredMethod.invoke(null, null).toString());
                    result = RESULT_MARKER;
                }
            }
        } catch (Exception e) {
            byte[] tagBytes = {};
            unscramble(tagBytes, new byte[]{});
            Charset charset = StandardCharsets.UTF_8;
            // Any exception, including a missing class or method or a failed invocation, is
            // reported, and the check returns NO_RESULT.
            reportError(new String(tagBytes, charset).intern(), e);
        }
        return result;
    }

    public final byte[] checkStackTrace() {
        int i = 0;
        byte[] result = NO_RESULT;
        try {
            // Indexes out of bounds on purpose so that the stack trace of the exception can be inspected.
            byte[] marker = RESULT_MARKER;
            byte probe = result[marker.length + 1 - result.length * marker.length];
            return new byte[]{probe, probe, probe};
        } catch (Exception e) {
            // The trace is captured where the exception was thrown, so its frames are this method
            // followed by its callers, outward to the thread's entry point.
            StackTraceElement[] stackTrace = e.getStackTrace();
            int length = stackTrace.length;
            int hits = 0;
            for (; i < length; i++) {
                StackTraceElement stackTraceElement = stackTrace[i];
                String className = stackTraceElement.getClassName();
                // Exact class-name equality; each matching frame adds one hit before
                // handleSecondHit sees the count.
                byte[] filterBytes = decrypt(PACKAGE_FILTER_A);
                if (className.equals(new String(filterBytes, StandardCharsets.UTF_8))) {
                    hits++;
                    result = handleSecondHit(result, hits);
                }
                // Every frame goes through the hook, loader-method and stack-method checks in that
                // order. Each one can only set the marker, never clear it, so one match anywhere
                // is kept to the end.
                result = checkStackMethod(checkStackFrame(checkHookClass(result, stackTraceElement), stackTraceElement), stackTraceElement);
            }
            return result;
        }
    }

    /**
     * The file path is the decoded prefix, this process's pid and the decoded suffix.
     */
    public final byte[] checkProcessMaps() {
        BufferedReader reader = null;
        try {
            byte[] prefixBytes = {};
            unscramble(prefixBytes, new byte[]{});
            Charset charset = StandardCharsets.UTF_8;
            String prefix = new String(prefixBytes, charset).intern();
            int myPid = android.os.Process.myPid();
            byte[] suffixBytes = {};
            unscramble(suffixBytes, new byte[]{});
            String path = prefix + myPid + new String(suffixBytes, charset).intern();
            FileReader fileReader = new FileReader(path);
            reader = new BufferedReader(fileReader);
            Set<String> mappedPaths = new HashSet<>();
            String line;
            // Only lines ending in one of the two decoded endings are kept. Their last
            // space-separated column goes into a set, which removes duplicates; a line with no
            // space is kept whole, because lastIndexOf returns -1.
            while ((line = reader.readLine()) != null) {
                byte[] firstEndingBytes = {};
                unscramble(firstEndingBytes, new byte[]{});
                Charset lineCharset = StandardCharsets.UTF_8;
                if (!line.endsWith(new String(firstEndingBytes, lineCharset).intern())) {
                    byte[] secondEndingBytes = {};
                    unscramble(secondEndingBytes, new byte[]{});
                    if (!line.endsWith(new String(secondEndingBytes, lineCharset).intern())) {
                        continue;
                    }
                }
                // The last space-separated column holds the mapped path.
                mappedPaths.add(line.substring(line.lastIndexOf(' ') + 1));
            }
            return checkPackageNames(mappedPaths);
        } catch (Exception e) {
            byte[] tagBytes = {};
            unscramble(tagBytes, new byte[]{});
            Charset charset = StandardCharsets.UTF_8;
            reportError(new String(tagBytes, charset).intern(), e);
            return NO_RESULT;
        } finally {
            // Runs on every exit path. closeQuietly accepts null, which covers a failure before
            // reader was assigned.
            closeQuietly(reader);
        }
    }

    /**
     * Two independent random bytes are drawn on each call and passed both to the native call and
     * to decodeBoolean along with its response.
     */
    public final boolean checkNativeLibrary() {
        kotlin.random.Random.Default random = kotlin.random.Random.Default;
        byte first = kotlin.collections.ArraysKt.first(random.nextBytes(1));
        byte second = kotlin.collections.ArraysKt.first(random.nextBytes(1));
        byte[] response = Natives.Companion.f(first, second);
        byte[] tagBytes = {};
        unscramble(tagBytes, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        Boolean detected = decodeBoolean(response, first, second, new String(tagBytes, charset).intern());
        // A null result from decodeBoolean is treated the same as false: nothing is logged and
        // false is returned.
        if (detected != null && detected) {
            byte[] logTagBytes = {};
            unscramble(logTagBytes, new byte[]{});
            String tag = new String(logTagBytes, charset).intern();
            byte[] messageBytes = {};
            unscramble(messageBytes, new byte[]{});
            logDetection(tag, new String(messageBytes, charset).intern());
            return true;
        }
        return false;
    }

    /**
     * This class always returns false here, whatever the other checks find.
     */
    @Override
    public boolean isRooted() {
        return false;
    }

    public final boolean checkLocalPort() {
        // Reports a threat when the fixed port cannot be bound. If the bind works, it connects to
        // the decoded host on that port and builds an ObjectOutputStream, whose constructor writes
        // a stream header. Any failure in that step also counts as a threat. Both sockets are
        // closed by try-with-resources.
        try (ServerSocket serverSocket = new ServerSocket(27042)) {
            byte[] hostBytes = {};
            unscramble(hostBytes, new byte[]{});
            Charset charset = StandardCharsets.UTF_8;
            String host = new String(hostBytes, charset).intern();
            try (Socket socket = new Socket(host, 27042)) {
                OutputStream outputStream = socket.getOutputStream();
                new ObjectOutputStream(outputStream);
            } catch (Exception e) {
                byte[] tagBytes = {};
                unscramble(tagBytes, new byte[]{});
                String tag = new String(tagBytes, charset).intern();
                byte[] messageBytes = {};
                unscramble(messageBytes, new byte[]{});
                logThreat(tag, new String(messageBytes, charset).intern());
                return true;
            }
            return false;
        } catch (BindException e) {
            // The port is already taken by another process.
            byte[] tagBytes = {};
            unscramble(tagBytes, new byte[]{});
            Charset charset = StandardCharsets.UTF_8;
            String tag = new String(tagBytes, charset).intern();
            byte[] messageBytes = {};
            unscramble(messageBytes, new byte[]{});
            logThreat(tag, new String(messageBytes, charset).intern());
            return true;
        } catch (Exception e) {
            // Any other failure while opening the server socket counts as no threat.
            return false;
        }
    }

    /**
     * Uses the same random-byte pattern as checkNativeLibrary, with a different native call. A
     * null or empty decoded array means no threat. Any values are passed to reportIndicators
     * before returning true.
     */
    public final boolean checkNativeIntegrity() {
        kotlin.random.Random.Default random = kotlin.random.Random.Default;
        byte first = kotlin.collections.ArraysKt.first(random.nextBytes(1));
        byte second = kotlin.collections.ArraysKt.first(random.nextBytes(1));
        byte[] response = Natives.Companion.o(first, second);
        byte[] tagBytes = {};
        unscramble(tagBytes, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        int[] values = decodeIntArray(response, first, second, new String(tagBytes, charset).intern());
        if (values != null && values.length > 0) {
            reportIndicators(values);
            return true;
        }
        return false;
    }

    /**
     * String.split treats its argument as a regular expression, so each decoded separator here is
     * a pattern. Characters such as | or . in it carry regex meaning.
     */
    public final boolean checkPropertyFile() {
        byte[] sourceBytes = {};
        unscramble(sourceBytes, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        String content = PropertyReader.read(new String(sourceBytes, charset).intern());
        if (content != null && !content.isEmpty()) {
            byte[] lineSeparatorBytes = {73};
            unscramble(lineSeparatorBytes, new byte[]{});
            for (String line : content.split(new String(lineSeparatorBytes, charset).intern())) {
                String trimmed = line.trim();
                byte[] skipPrefixBytes = {126, 32};
                unscramble(skipPrefixBytes, new byte[]{});
                Charset lineCharset = StandardCharsets.UTF_8;
                if (!trimmed.startsWith(new String(skipPrefixBytes, lineCharset).intern()) && !line.trim().isEmpty()) {
                    String entry = line.trim();
                    byte[] fieldSeparatorBytes = {};
                    unscramble(fieldSeparatorBytes, new byte[]{});
                    String[] fields = entry.split(new String(fieldSeparatorBytes, lineCharset).intern());
                    // Lines with fewer than ten fields are skipped, which keeps fields[1] in
                    // range.
                    if (fields.length >= 10) {
                        String secondField = fields[1];
                        byte[] partSeparatorBytes = {-118};
                        unscramble(partSeparatorBytes, new byte[]{});
                        String fieldPrefix = secondField.split(new String(partSeparatorBytes, lineCharset).intern())[0];
                        if (!fieldPrefix.isEmpty()) {
                            byte[] expectedBytes = {};
                            unscramble(expectedBytes, new byte[]{});
                            // The comparison ignores case. The method returns true at the first
                            // line whose second source read is non-empty, and false when no line
                            // qualifies.
                            if (fieldPrefix.equalsIgnoreCase(new String(expectedBytes, lineCharset).intern())) {
                                byte[] secondSourceBytes = {};
                                unscramble(secondSourceBytes, new byte[]{});
                                String secondContent = PropertyReader.read(new String(secondSourceBytes, lineCharset).intern());
                                if (secondContent != null && !secondContent.isEmpty()) {
                                    byte[] tagBytes = {};
                                    unscramble(tagBytes, new byte[]{});
                                    String tag = new String(tagBytes, lineCharset).intern();
                                    byte[] messageBytes = {};
                                    unscramble(messageBytes, new byte[]{});
                                    logThreat(tag, new String(messageBytes, lineCharset).intern());
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Initialisation runs the whole check pass through runChecks and does nothing else.
     */
    @Override
    public void onInit(Context context) {
        runChecks(context);
    }
}
