/*
 * Gathers a set of device security signals when it is constructed: biometric capability (only when
 * a permission check passes), an environment probe, Play services availability, whether one
 * package is installed, the security patch level, three system properties, a classification of a
 * file's first line, a global setting flag and two reflective boolean calls. The constructor fills
 * the final fields once, and most getters return them unchanged. getHardwareStatus, getHookStatus
 * and getDeviceInfo query their helpers each time they are called. Every name, path and label is
 * stored as a byte array, passed through decode in place, and then read as UTF-8. Most probes
 * catch their expected failures and return a fallback string or false instead of throwing.
 */
package com.zallador.talsec.security;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import androidx.biometric.BiometricManager;

import com.google.android.gms.common.ConnectionResult;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * The constructor runs every probe synchronously, including a package lookup, a file read and
 * reflective calls, so whoever calls the constructor pays the full cost.
 */
public class DeviceSecurityInfo {
    /**
     * Set once during class initialization, from a byte array that decode transforms before it is
     * read as text.
     */
    public static final String decodedConstant;
    /**
     * Null when neither permission checked in the constructor was granted; getHardwareStatus
     * returns null in that case.
     */
    public final BiometricManager biometricManager;
    /**
     * May be null; getHookStatus tests for null before using it.
     */
    public final EnvironmentProbe environmentProbe;
    public final DeviceInfoProvider deviceInfoProvider;
    /**
     * True only when the global setting read by readGlobalSetting equals exactly 1.
     */
    public final boolean globalFlagEnabled;
    public final boolean playServicesAvailable;
    public final boolean specialPackageInstalled;
    /**
     * Copied from Build.VERSION.SECURITY_PATCH as the platform reports it, without any parsing.
     */
    public final String securityPatch;
    public final String firstSystemProperty;
    public final String secondSystemProperty;
    public final String thirdSystemProperty;
    /**
     * Holds one of the labels produced by readFileCheck, chosen from the first line of a file.
     */
    public final String fileCheck;
    /**
     * Both reflective results hold either "true"/"false" from the invoked method or the fallback
     * string from invokeBooleanMethod.
     */
    public final String reflectionResultA;
    public final String reflectionResultB;

    static {
        // decode rewrites the array in place, so the String must be built after the call and from
        // the same array; building it first would capture the untransformed bytes.
        byte[] encoded = {};
        decode(encoded, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        decodedConstant = new String(encoded, charset).intern();
    }

    public DeviceSecurityInfo(Context context) {
        boolean granted = false;
        // The first permission is checked only on API 28 and later. On older devices, or when that
        // check fails, the second permission below is tried instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            byte[] encoded = {};
            decode(encoded, new byte[]{});
            Charset charset = StandardCharsets.UTF_8;
            granted = PackageManager.PERMISSION_GRANTED == context.checkSelfPermission(new String(encoded, charset).intern());
        }
        // This runs both as the fallback on API 28+ and as the only check below API 28, so granted
        // ends up true if either permission is held.
        if (!granted) {
            byte[] encoded = {};
            decode(encoded, new byte[]{});
            Charset charset = StandardCharsets.UTF_8;
            granted = PackageManager.PERMISSION_GRANTED == context.checkSelfPermission(new String(encoded, charset).intern());
        }
        // The biometric manager is created only with a granted permission; otherwise the field
        // stays null rather than risking a SecurityException later.
        if (granted) {
            biometricManager = BiometricManager.from(context);
        } else {
            biometricManager = null;
        }
        // The probes below run in a fixed order with no dependencies between them, so reordering
        // them only changes which failure surfaces first.
        environmentProbe = EnvironmentProbe.create(context);
        deviceInfoProvider = new DeviceInfoProvider(context);
        // readGlobalSetting defaults to 0 when the setting is absent, so a missing setting gives
        // false; a stored value of 2 also gives false.
        globalFlagEnabled = readGlobalSetting(context) == 1;
        playServicesAvailable = checkPlayServices(context);
        specialPackageInstalled = checkPackageInstalled(context);
        securityPatch = Build.VERSION.SECURITY_PATCH;
        firstSystemProperty = readFirstSystemProperty();
        secondSystemProperty = readSecondSystemProperty();
        thirdSystemProperty = readThirdSystemProperty();
        fileCheck = readFileCheck();
        // Each reflective method name is decoded into its own fresh array because decode mutates
        // its input; reusing an already decoded array would transform it a second time.
        byte[] encoded = {};
        decode(encoded, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        reflectionResultA = invokeBooleanMethod(new String(encoded, charset).intern());
        byte[] encoded1 = {};
        decode(encoded1, new byte[]{});
        reflectionResultB = invokeBooleanMethod(new String(encoded1, charset).intern());
    }

    /**
     * Decodes {@code data} in place with {@code keyBytes}; the steps run as a flattened state machine.
     */
    public static void decode(byte[] data, byte[] keyBytes) {
        // Almost every working value in this method is derived from the length of the fully
        // qualified class name combined with fixed constants. The case labels are fixed, so
        // renaming or moving the class, or changing NameMixer, changes which case each derived
        // state selects.
        int notLength = ~DeviceSecurityInfo.class.getName().length();
        int index = (~((DeviceSecurityInfo.class.getName().length() | 0x42fdd19 | notLength) - (notLength | DeviceSecurityInfo.class.getName().length() & 0xfbd022e6))
                & 0x8a042208) + (DeviceSecurityInfo.class.getName().length() & 0x400c0008 | 0x41280820) ^ 0xcb2c2a28;
        int mixed = NameMixer.mix(DeviceSecurityInfo.class, -1);
        // This first value of blockEnd is replaced in the 998066383 case before any comparison
        // against index uses it.
        int blockEnd = (mixed | 0x954fecc5) - ((0x14decc5 | mixed) ^ 0x9402a001)
                + ((DeviceSecurityInfo.class.getName().length() | 0x6bfdfffd) - 1811808253 | 0x20081002) ^ 0xb40ab003;
        // word0 and word1 are the two 16-bit halves being worked on. Their starting values are
        // overwritten when a block is loaded.
        int word0 = ((~DeviceSecurityInfo.class.getName().length() | 0xdda24923) & 0x10824042)
                + (DeviceSecurityInfo.class.getName().length() & 0x9040 | 0x40019001) ^ 0x5083d043;
        int word1 = ((~DeviceSecurityInfo.class.getName().length() | 0xbafdfd77) & 0x68a830cc)
                + (DeviceSecurityInfo.class.getName().length() & 0x4003889a | 0x80138c12) ^ 0xe8bbbcde;
        int sumMask = (~DeviceSecurityInfo.class.getName().length() | 0xe06fe760) & 0x1b3d9201;
        int length = DeviceSecurityInfo.class.getName().length();
        // sum is the running value that each round subtracts from; it is reset whenever a block is
        // loaded.
        int sum = 0x9b7d9791 ^ (0x1b101411 & length ^ 0x80400590) + (length & 0x410) + sumMask;
        // round counts completed rounds for the current block and is compared against a derived
        // limit in the 2093236949 case.
        int round = (~DeviceSecurityInfo.class.getName().length() | 0xffefbfff) + 689325073
                + (DeviceSecurityInfo.class.getName().length() & 0x82104800 | 0x824008a8) ^ 0xab564cb8;
        int stateBase = (~DeviceSecurityInfo.class.getName().length() | 0x5776618) & 0xc02c8254;
        int nameLength = DeviceSecurityInfo.class.getName().length();
        // The starting state is derived the same way as every later state, so the first case taken
        // depends on the class name length.
        int state = stateBase + (0x905020 | (nameLength | 0xc088c064) - (nameLength ^ 0xc088c064)) ^ 0x58fd1772;
        // Allocated in the -1740520186 case and filled two key bytes per entry. Every case that
        // reads it is reached only after that allocation.
        short[] keyWords = null;
        while (true) {
            int nextValue;
            int nextKey;
            int stepValue;
            int stepBase;
            int stepCarry;
            int loopValue;
            int loopKey;
            int roundValue;
            int roundKey;
            // Each case either sets state directly and continues, or sets roundValue and roundKey
            // and breaks to the final assignment at the bottom of the loop. The loop leaves only
            // through the return in case 1314339506.
            switch (state) {
                case -2143294076:
                    {
                        int notLen = ~DeviceSecurityInfo.class.getName().length();
                        // Block loop test: while index is below blockEnd another whole block is
                        // loaded; otherwise control moves on to the tail handling.
                        if (index < blockEnd) {
                            int highBits = DeviceSecurityInfo.class.getName().length() & 0x10001102 | 0x11001200;
                            int lowBits = -((notLen | 0xa365f19a) - ((0xa365f098 | notLen) ^ 0x20004192));
                            state = (~lowBits & highBits) * 2 - (lowBits ^ highBits) ^ 0xa529586b;
                            continue;
                        }
                        roundValue = ((notLen | 0xd3761f18) & 0x91010410)
                                + (DeviceSecurityInfo.class.getName().length() & 0x40010002 | 0x42900022);
                        roundKey = -375509041;
                        break;
                    }
                case -2038999444:
                    {
                        int notLen = ~DeviceSecurityInfo.class.getName().length();
                        int shiftBase = ((~notLen & DeviceSecurityInfo.class.getName().length() & 0x2f85c3d8) + 797295576 + notLen
                                - ((DeviceSecurityInfo.class.getName().length() | notLen) & 0x2f85c3d8) & 0x9a04001)
                                + (DeviceSecurityInfo.class.getName().length() & 0x80200029 | 0x800000ac);
                        // Mixes word0 shifted left with a key word and the running sum; the short
                        // cast keeps only 16 bits.
                        int mixedWord = (short) ((word0 << ShiftMixer.apply(shiftBase | 0x89a040a9, 2, -1985986391, shiftBase)) + keyWords[((~DeviceSecurityInfo.class.getName()
                                .length() | 0xbf452a29) & 0x4045f890)
                                + (DeviceSecurityInfo.class.getName().length() & 0x6020d290 | 0x28300240) ^ 0x6875fad2]) ^ word0 + sum;
                        int notLen2 = ~DeviceSecurityInfo.class.getName().length();
                        int shifted = word0 >>> ((~((DeviceSecurityInfo.class.getName().length() | 0x255d135a | notLen2)
                                - (DeviceSecurityInfo.class.getName().length() & 0xdaa2eca5 | notLen2)) & 0x3910d911)
                                + (DeviceSecurityInfo.class.getName().length() & 0x23183110 | 0x2282480) ^ 0x3b38fd94);
                        short keyWord = keyWords[((~DeviceSecurityInfo.class.getName().length() | 0x4a6dd9e9) & 0x31422178)
                                + (DeviceSecurityInfo.class.getName().length() & 0x31032210 | 0x80894200) ^ 0xb1cb637b];
                        int negShifted = -shifted;
                        int combined = negShifted | keyWord;
                        // By the identity (a|b) - 2a + (a^b^(a|b)) = b - a with a = -shifted, this
                        // equals shifted + keyWord.
                        int shiftedSum = combined - negShifted * 2 + (negShifted ^ keyWord ^ combined);
                        // Since -2(S | ~M) - 2 equals 2(~S & M), the whole expression reduces to
                        // -(shiftedSum ^ mixedWord).
                        int roundMix = -(shiftedSum - mixedWord - (shiftedSum | ~mixedWord) * 2 - 2);
                        // word1 is updated before word0, and word0's update below reads the new
                        // word1, so swapping these two steps changes the output.
                        word1 = (short) SumMixer.apply(word1, 3, -(MaskMixer.apply(word1, -4, 1, roundMix) | roundMix & 2), 1);
                        int shiftMask = (~DeviceSecurityInfo.class.getName().length() | 0xdf39fdfe) + 1624126210;
                        int shiftBits = DeviceSecurityInfo.class.getName().length() & 0x20c60649 | 0x401044a;
                        // word0 absorbs the freshly updated word1, two key words and sum; the
                        // short cast again truncates to 16 bits.
                        word0 = (short) (word0 - ((short) ((word1 << (0x64cf374f ^ (shiftBits & shiftMask) + (shiftMask | shiftBits))) + keyWords[((~DeviceSecurityInfo.class
                                .getName().length() | 0xc40a2f76) & 0x9220045)
                                + (DeviceSecurityInfo.class.getName().length() & 0xd200031 | 0x14000030) ^ 0x1d220075]) ^ (sum | word1)
                                - (DeviceSecurityInfo.class.getName().length() & ~word1 & sum) + ((DeviceSecurityInfo.class.getName().length() | word1) & sum)
                                ^ (word1 >>> (((~DeviceSecurityInfo.class.getName().length() | 0xfe323fd5) & 0xa4910442)
                                + (DeviceSecurityInfo.class.getName().length() & 0x836016 | 0x22e014) ^ 0xa4b3e453)) + keyWords[((~DeviceSecurityInfo.class
                                .getName().length() | 0xfe9977dc) & 0x314c5004)
                                + (DeviceSecurityInfo.class.getName().length() & 0x81c52010 | 0x808120d0) ^ 0xb1cd70d5]));
                        int deltaMask = (~DeviceSecurityInfo.class.getName().length() | 0xe76c8087) & 0x8b301688;
                        int deltaBits = DeviceSecurityInfo.class.getName().length() & 0x1812164e | 0x10024046;
                        int negDelta = -deltaMask;
                        int delta = (~negDelta & deltaBits) * 2 - (negDelta ^ deltaBits);
                        // sum moves by a delta derived from the class name length once per round,
                        // after both words are updated, so the next round sees the new value.
                        sum = (short) (sum - ((0x64cd3706 & delta) * 2 + (-1691170567 - delta)));
                        // Incremented last; the 2093236949 case compares it against the round
                        // limit to decide between another round and writing the block back.
                        round++;
                        roundValue = ((~DeviceSecurityInfo.class.getName().length() | 0xc6ae4e15) & 0x18048cc)
                                + (DeviceSecurityInfo.class.getName().length() & 0x90000c9 | 0x8640001);
                        roundKey = 1965034008;
                        break;
                    }
                case -1809249287:
                    {
                        // Each block reads four bytes of data at index plus small derived offsets,
                        // two for each 16-bit word.
                        byte first = data[(((~DeviceSecurityInfo.class.getName().length() | 0x49851a55) & 0x7816f4a)
                                + (DeviceSecurityInfo.class.getName().length() & 0x2e24650a | 0x28340001) ^ 0x2fb56f4b) + index];
                        int byteMask = ((~DeviceSecurityInfo.class.getName().length() | 0xff938bda) & 0x18044242)
                                + (DeviceSecurityInfo.class.getName().length() & 0x20944030 | 0x20908030) ^ 0x3894c28d;
                        int maskedFirst = NameMixer.mix(DeviceSecurityInfo.class, first) + (DeviceSecurityInfo.class.getName().length() & byteMask);
                        int lowByte = (DeviceSecurityInfo.class.getName().length() | byteMask) - (first | byteMask) + maskedFirst;
                        int offsetMask = ((~DeviceSecurityInfo.class.getName().length() | 0xfb29d7b9) & 0x1a244080)
                                + (DeviceSecurityInfo.class.getName().length() & 0xc0003 | 0x882203) ^ 0x1aac6282;
                        // (m & index) * 2 + (m ^ index) equals m + index, so this is a plain
                        // offset from the block start.
                        byte second = data[(offsetMask & index) * 2 + (offsetMask ^ index)];
                        Class<DeviceSecurityInfo> owner = DeviceSecurityInfo.class;
                        int notLen = ~DeviceSecurityInfo.class.getName().length();
                        int ownerMix = NameMixer.mix(owner, 0x21e66ae5 | notLen) + (DeviceSecurityInfo.class.getName().length() & 0x82840061);
                        // word0 packs the second byte, masked and shifted up, with lowByte in the
                        // bottom bits.
                        word0 = (short) ((second & (0x8b85418e ^ (DeviceSecurityInfo.class.getName().length() | 0x82840061)
                                - (notLen | 0xa3e66ae5) + ownerMix + (DeviceSecurityInfo.class.getName().length() & 0x83004100 | 0x9014110)))
                                << (((~DeviceSecurityInfo.class.getName().length() | 0xa11abde7) & 0x8626115)
                                + (DeviceSecurityInfo.class.getName().length() & 0x8785410 | 0x189c00) ^ 0x87afd1d) | lowByte);
                        int notLen2 = ~DeviceSecurityInfo.class.getName().length();
                        int offset = 0x8ea7bb41 ^ ((~notLen2 & 0xde072d27) + notLen2 | 0x797d4fbc) - 2038255548
                                + (DeviceSecurityInfo.class.getName().length() & 0x8a19240 | 0x8250b00);
                        int negIndex = -index;
                        int offsetOr = negIndex | offset;
                        // offsetOr - 2·negIndex + (offset ^ negIndex ^ offsetOr) simplifies to
                        // offset - negIndex, so the read position is offset + index.
                        byte third = data[offsetOr - negIndex * 2 + (offset ^ negIndex ^ offsetOr)];
                        int notLen3 = ~DeviceSecurityInfo.class.getName().length();
                        int thirdMaskBase = (0xf41909d4 | notLen3) - 1591672428 - (notLen3 | 0xf53909d4);
                        int thirdMaskBits = DeviceSecurityInfo.class.getName().length() & 0x1601008 | 0x10401868;
                        int thirdBits = third & (0xb1611903 ^ (thirdMaskBits | thirdMaskBase) - (DeviceSecurityInfo.class.getName().length() & ~thirdMaskBase & thirdMaskBits)
                                + (thirdMaskBits & (thirdMaskBase | DeviceSecurityInfo.class.getName().length())));
                        int fourthOffsetLow = (~DeviceSecurityInfo.class.getName().length() | 0xc3db662f) & 0x20844001;
                        int fourthOffsetHigh = DeviceSecurityInfo.class.getName().length() & 0x20042840 | 0x2940;
                        int fourthBits = data[(0x20846942 ^ (fourthOffsetHigh & fourthOffsetLow) + (fourthOffsetLow | fourthOffsetHigh)) + index] & (((~DeviceSecurityInfo.class.getName().length()
                                | 0x47df7d9) & 0x4a0c04a9) + (DeviceSecurityInfo.class.getName().length() & 0x4a801160 | 0xa0801940)
                                ^ 0xea8c1d16);
                        int len = DeviceSecurityInfo.class.getName().length();
                        // word1 packs the third byte's masked bits with the fourth byte shifted
                        // up, mirroring how word0 was built.
                        word1 = (short) (thirdBits | fourthBits << (((0x6a0f8294 | ~len - len + len) & 0x1ab35a6e)
                                + (DeviceSecurityInfo.class.getName().length() & 0xb1b458fa | 0xe1040090) ^ 0xfbb75af6));
                        int notLen4 = ~DeviceSecurityInfo.class.getName().length();
                        // sum and round are reset for each new block, so every block starts its
                        // rounds from the same state.
                        sum = 0x2d2fd8ad ^ (0xafe615e4 | notLen4) + 311432716 - (notLen4 | 0xbff617ec)
                                + (DeviceSecurityInfo.class.getName().length() & 0x10500249 | 0xc0400841);
                        int notLen5 = ~DeviceSecurityInfo.class.getName().length();
                        int roundBase = 0x540a0512 & (DeviceSecurityInfo.class.getName().length() & ~notLen5 & 0x56e9daf) + 91135407 + notLen5
                                - ((notLen5 | DeviceSecurityInfo.class.getName().length()) & 0x56e9daf);
                        int roundMask = DeviceSecurityInfo.class.getName().length() & 0xd0100010 | 0x833000a0;
                        int negRoundBase = -roundBase;
                        round = 0xd73a05b2 ^ (~negRoundBase & roundMask) - (negRoundBase & ~roundMask);
                        stepValue = (~DeviceSecurityInfo.class.getName().length() | 0xdfefffff) - -806798471
                                + (DeviceSecurityInfo.class.getName().length() & 0x28382801 | 0x9282829);
                        stepBase = 1174056570 - stepValue;
                        stepCarry = -1174056571;
                        // With stepBase = K - stepValue and stepCarry = ~K, this expression equals
                        // stepValue ^ K, where K is 1174056570 — the same XOR step the other cases
                        // use.
                        state = (stepValue & stepCarry) * 2 + stepBase;
                        continue;
                    }
                case -1740520186:
                    {
                        // The number of key words is fixed by constants and the name length, not
                        // by keyBytes.length.
                        keyWords = new short[((~DeviceSecurityInfo.class.getName().length() | 0xe92fc1c9) & 0x61c8445)
                                + (DeviceSecurityInfo.class.getName().length() & 0x6500624 | 0x401230) ^ 0x65c9671];
                        // index here counts key words during the fill loop, not data positions.
                        index = ((~DeviceSecurityInfo.class.getName().length() | 0xffa3e21f) & 0x49804ea1)
                                + (DeviceSecurityInfo.class.getName().length() & 0x30401ca0 | 0x30419100) ^ 0x79c1dfa1;
                        int loopMask = (~DeviceSecurityInfo.class.getName().length() | 0x649dba54) & 0x34011001;
                        int loopBits = DeviceSecurityInfo.class.getName().length() & 0x10006009;
                        loopValue = (DeviceSecurityInfo.class.getName().length() & ~loopBits & 0x406008) + 4218888 + loopBits
                                - ((loopBits | DeviceSecurityInfo.class.getName().length()) & 0x406008) + loopMask;
                        loopKey = 434661073;
                        state = loopKey ^ loopValue;
                        continue;
                    }
                case -1489518479:
                    {
                        int len = DeviceSecurityInfo.class.getName().length();
                        int offset = (0x85a08468 & 516782023 - len + (-(-1 - len) - 1 | 0xe1328838))
                                + (DeviceSecurityInfo.class.getName().length() & 0xc121c028 | 0x40014001) ^ 0xc5a1c46b;
                        // By the identity x·y = (x&y)(x|y) + (x&~y)(~x&y), the position read is
                        // offset · index, so successive key words draw from evenly spaced key
                        // bytes.
                        int lowByte = keyBytes[(~index & offset) * (~offset & index) + (offset & index) * (offset | index)] & (((~DeviceSecurityInfo.class.getName()
                                .length() | 0x8fb561ca) & 0xd4011a85)
                                + (DeviceSecurityInfo.class.getName().length() & 0x50101a05 | 0x20900108) ^ 0xf4911b72);
                        int notLen = ~DeviceSecurityInfo.class.getName().length();
                        int scaleBits = DeviceSecurityInfo.class.getName().length() & 0x2203110 | 0x200d300;
                        int scaleNeg = -(0x4622098 & (~notLen & 0x965780aa) + notLen);
                        byte highRaw = keyBytes[(0x662f39a ^ (~scaleNeg & scaleBits) * 2 - (scaleNeg ^ scaleBits)) * index + ((NameMixer.mix(DeviceSecurityInfo.class, -1)
                                | 0xfff7dfff) - -67641369 + (DeviceSecurityInfo.class.getName().length() & 0x82042 | 0x642) ^ 0x408265b)];
                        int notLen2 = ~DeviceSecurityInfo.class.getName().length();
                        int highByte = (highRaw & ((0x279022c0 & notLen2 + 1314070430 - (notLen2 & 0x4e531f9e))
                                + (DeviceSecurityInfo.class.getName().length() & 0x31c02044 | 0x1040040c) ^ 0x37d02633))
                                << ((NameMixer.mix(DeviceSecurityInfo.class, -1) | 0xfdfffffe) - -1107366402
                                + (DeviceSecurityInfo.class.getName().length() & 0x82000041 | 0x80002140) ^ 0xc2013349);
                        // (h ^ l) + (l & h) equals h | l, so the key word is the high byte shifted
                        // above the masked low byte.
                        keyWords[index] = (short) ((highByte ^ lowByte) + (lowByte & highByte));
                        // After the increment, the 766056152 case decides whether another key word
                        // is needed.
                        index++;
                        nextValue = ((NameMixer.mix(DeviceSecurityInfo.class, -1) | 0xf60b90ce) & 0x4505ac40)
                                + (DeviceSecurityInfo.class.getName().length() & 0x9843d10 | 0x88801110);
                        nextKey = -533943416;
                        state = nextValue ^ nextKey;
                        continue;
                    }
                case -473033593:
                    {
                        int len = data.length;
                        int negIndex = -index;
                        int negLen = -len;
                        int combined = negLen | negIndex;
                        // The read and the write below both target data.length - index, because
                        // the write expression simplifies to len - index. With a length of 10 and
                        // index 2, the positions touched are 8 and then 9.
                        byte current = data[data.length - index];
                        int nameLen = DeviceSecurityInfo.class.getName().length();
                        // Each tail byte is XORed with a key byte chosen by index modulo a derived
                        // value, so the tail does not use keyWords.
                        data[combined - negLen * 2 + (negLen ^ negIndex ^ combined)] = (byte) (current ^ keyBytes[index % (((0xcb9e47bd
                                | nameLen - 1 - nameLen * 2) & 0x58d38068)
                                + (DeviceSecurityInfo.class.getName().length() & 0x10618843 | 0x21242803) ^ 0x79f7a863)]);
                        // Counting index down moves the position forward, toward the last byte of
                        // the array.
                        index--;
                        int nextMask = (NameMixer.mix(DeviceSecurityInfo.class, -1) | 0x6d1bd13) & 0x468d5000;
                        int nextBits = DeviceSecurityInfo.class.getName().length() & 0x400c4082;
                        nextValue = BlendMixer.apply(nextBits, -nextBits - 1 | 0xeffdfb7c, 268567684, nextMask);
                        nextKey = 836032333;
                        state = nextValue ^ nextKey;
                        continue;
                    }
                case 766056152:
                    {
                        int limitMask = (~DeviceSecurityInfo.class.getName().length() | 0xcaf5a54f) & 0x4989824b;
                        int len = DeviceSecurityInfo.class.getName().length();
                        int limitBits = len + 84675108 - (len | 0x50c0a24);
                        // Fill-loop bound: below it the next key word is built; at or above it the
                        // key is complete and processing of data starts.
                        if (index < (0x6dcd8f6b ^ (~limitBits & 0x24440d24) + limitBits + limitMask)) {
                            int branchMask = (~DeviceSecurityInfo.class.getName().length() | 0x6ffb14d6) & 0x72014033;
                            int branchBits = DeviceSecurityInfo.class.getName().length() & 0x10025821 | 0xa1888;
                            nextValue = StepMixer.apply(branchMask | branchBits, 2, ~branchMask ^ branchBits, 1);
                            nextKey = -717449014;
                            state = nextValue ^ nextKey;
                            continue;
                        }
                        nextValue = ((~DeviceSecurityInfo.class.getName().length() | 0xa7e82fde) & 0xa0612419)
                                + (DeviceSecurityInfo.class.getName().length() & 0x40094861 | 0x50084862);
                        nextKey = -887872332;
                        state = nextValue ^ nextKey;
                        continue;
                    }
                case 974072829:
                    {
                        int len = data.length;
                        int modMask = (~DeviceSecurityInfo.class.getName().length() | 0x65fe9ca7) & 0xa2648f6;
                        int modBits = DeviceSecurityInfo.class.getName().length() & 0xf006550 | 0x65003700;
                        int negModMask = -modMask;
                        // The remainder of data.length becomes the countdown for the byte-wise
                        // tail step that follows the whole blocks.
                        index = len % (0x6f267ff2 ^ (~negModMask & modBits) - (negModMask & ~modBits));
                        nextValue = ((~DeviceSecurityInfo.class.getName().length() | 0x3b134ac3) & 0x820c1403)
                                + (DeviceSecurityInfo.class.getName().length() & 0x900c5408 | 0x11004008);
                        nextKey = -195569723;
                        state = nextValue ^ nextKey;
                        continue;
                    }
                case 998066383:
                    // index is reset before the block pass, and blockEnd becomes data.length
                    // rounded down to a whole multiple of the divisor, leaving any trailing
                    // partial block for the tail step.
                    index = ((NameMixer.mix(DeviceSecurityInfo.class, -1) | 0x12b95885) & 0x16208a48)
                            + ((DeviceSecurityInfo.class.getName().length() | 0xfbff7da7) + 67142233 | 0x89000110) ^ 0x9f208b58;
                    blockEnd = data.length - data.length % (((~DeviceSecurityInfo.class.getName().length() | 0x15dacef5) & 0x501e1a02)
                            + (DeviceSecurityInfo.class.getName().length() & 0xc4049063 | 0x84008061) ^ 0xd41e9a67);
                    nextValue = ((~DeviceSecurityInfo.class.getName().length() | 0xaef59c61) & 0x2ec1453)
                            + (DeviceSecurityInfo.class.getName().length() & 0x91180012 | 0xb9102a00);
                    nextKey = 1002689495;
                    state = nextValue ^ nextKey;
                    continue;
                case 1314339506:
                    // The only exit from the state machine; data has been rewritten in place by
                    // this point.
                    return;
                case 1734050766:
                    {
                        int notLen = ~DeviceSecurityInfo.class.getName().length();
                        // The tail loop keeps running while any trailing bytes remain uncounted.
                        if (index > 0) {
                            int len = DeviceSecurityInfo.class.getName().length();
                            nextValue = ((notLen | 0xeffadc8e) & 0x10d1006a)
                                    + (0xa086800 | len + 402735200 - (len | 0x18014060));
                            nextKey = -115901203;
                            state = nextValue ^ nextKey;
                            continue;
                        }
                        int exitBits = DeviceSecurityInfo.class.getName().length() & 0x1120000 | 0x21004004;
                        int exitMask = -((notLen | 0x5a0ddfdd) & 0x18120300);
                        loopValue = (~exitMask & exitBits) - (exitMask & ~exitBits);
                        loopKey = 2001041846;
                        state = loopKey ^ loopValue;
                        continue;
                    }
                case 1771480224:
                    {
                        // Writes the block back: the low and high bytes of word0, then of word1,
                        // go to index plus the same style of derived offsets used when the block
                        // was read.
                        data[(((~DeviceSecurityInfo.class.getName().length() | 0x422fd499) & 0x4a01800a)
                                + (DeviceSecurityInfo.class.getName().length() & 0x9000502 | 0x5082500) ^ 0x4f09a50a) + index] = (byte) ((((~DeviceSecurityInfo.class
                                .getName().length() | 0x5f9a85fe) & 0x1808350)
                                + ((DeviceSecurityInfo.class.getName().length() | 0xffebfdfd) + 1311235 | 0x801400a2) ^ 0x8194830d) & word0);
                        int secondPos = (((~DeviceSecurityInfo.class.getName().length() | 0xad39fb88) & 0x2a212880)
                                + (DeviceSecurityInfo.class.getName().length() & 0x43020008 | 0x51428008) ^ 0x7b63a889) + index;
                        int shiftMask = (~DeviceSecurityInfo.class.getName().length() | 0x15e46274) & 0x20b53110;
                        int len = DeviceSecurityInfo.class.getName().length();
                        data[secondPos] = (byte) (word0
                                >> (shiftMask + (len + 558960896 - (len | 0x21511100) | 0x1428004) ^ 0x21f7b11c)
                                & (((~DeviceSecurityInfo.class.getName().length() | 0x7df43de4) & 0x3d300832)
                                + (DeviceSecurityInfo.class.getName().length() & 0x80101a | 0x82174d) ^ 0x3db21f80));
                        int offsetBase = ((~DeviceSecurityInfo.class.getName().length() | 0x2aa0b538) & 0x8230514)
                                + (DeviceSecurityInfo.class.getName().length() & 0x30024 | 0x801010e0);
                        int maskBits = (~DeviceSecurityInfo.class.getName().length() | 0xc3c2f477) & 0x2878811c;
                        int len2 = DeviceSecurityInfo.class.getName().length();
                        int notMask = ~((0x38b80309 & len2) + 276825601 - (len2 & 0x10800201));
                        int negMaskBits = -maskBits;
                        data[-2009917962 - offsetBase - (~offsetBase | 0x883315f6) * 2 - 2 + index] = (byte) (((~negMaskBits - notMask) * 2
                                + (notMask + negMaskBits + 1) ^ 0x38f887e2) & word1);
                        int fourthPos = (((~DeviceSecurityInfo.class.getName().length() | 0xbf552bf4) & 0x1a230910)
                                + (DeviceSecurityInfo.class.getName().length() & 0x4228004 | 0x84048405) ^ 0x9e278d16) + index;
                        Class<DeviceSecurityInfo> owner = DeviceSecurityInfo.class;
                        int notLen = ~DeviceSecurityInfo.class.getName().length();
                        int ownerMix = NameMixer.mix(owner, 0x4763fdfc | notLen) + (DeviceSecurityInfo.class.getName().length() & 0x2831c0e0);
                        int shiftedWord = word1 >> (0x7cbdc0fa ^ (DeviceSecurityInfo.class.getName().length() | 0x2831c0e0) - (notLen | 0x6f73fdfc)
                                + ownerMix + (DeviceSecurityInfo.class.getName().length() & 0x68940010 | 0x548c0012));
                        int byteMaskBase = (~DeviceSecurityInfo.class.getName().length() | 0x5f73b59c) & 0x55c844a4;
                        int byteMaskBits = DeviceSecurityInfo.class.getName().length() & 0x20884062 | 0xaa028042;
                        int negByteMask = -byteMaskBase;
                        data[fourthPos] = (byte) (shiftedWord & (0xffcac419 ^ (~negByteMask & byteMaskBits) - (negByteMask & ~byteMaskBits)));
                        // Moves forward by the four bytes just written, after which the block loop
                        // test in -2143294076 runs again.
                        index += 4;
                        nextValue = ((~DeviceSecurityInfo.class.getName().length() | 0xf5bfd72f) & 0x13002210)
                                + (DeviceSecurityInfo.class.getName().length() & 0x2002010 | 0x21402);
                        nextKey = -1824662634;
                        state = nextValue ^ nextKey;
                        continue;
                    }
                case 2093236949:
                    {
                        // Rounds repeat until round reaches a derived limit; then the block is
                        // written back.
                        if (round < (((~DeviceSecurityInfo.class.getName().length() | 0xdb3ab245) & 0x4db02e10)
                                + (DeviceSecurityInfo.class.getName().length() & 0x4800d19 | 0x2005010d) ^ 0x6db52f3d)) {
                            stepValue = ((~DeviceSecurityInfo.class.getName().length() | 0x4d5991b8) & 0x21320709)
                                    + (DeviceSecurityInfo.class.getName().length() & 0x34222601 | 0x14002004);
                            stepBase = -1287294623 - stepValue;
                            stepCarry = 1287294622;
                            state = (stepValue & stepCarry) * 2 + stepBase;
                            continue;
                        }
                        int notLen = ~DeviceSecurityInfo.class.getName().length();
                        nextValue = (0x4411012e & -1207265904 + notLen + (-notLen - 1 | 0x47f56a70))
                                + (DeviceSecurityInfo.class.getName().length() & 0x4d110460 | 0x9000440);
                        nextKey = 612868558;
                        state = nextValue ^ nextKey;
                        continue;
                    }
                default:
                    {
                        // Touches no data and computes only the next state through the mixers;
                        // this is reached for any state not matched by a label.
                        int notLen = ~DeviceSecurityInfo.class.getName().length();
                        int base = (0xed53ecfc | notLen) + 45165696 - (notLen | 0xeff3ecfc);
                        nextValue = SumMixer.apply(base, 3, -MaskMixer.apply(base, -4, 1, DeviceSecurityInfo.class.getName().length() & 0x2a00020 | 0x94020220), 1);
                        nextKey = -361272203;
                        state = nextValue ^ nextKey;
                        continue;
                    }
            }
            // Reached only from cases that break rather than continue, which set roundValue and
            // roundKey for this XOR.
            state = roundKey ^ roundValue;
        }
    }

    public String getHookStatus() {
        // Three outcomes are possible: one label when no probe exists, and one each for a detected
        // or undetected result; the result is interned.
        if (environmentProbe == null) {
            byte[] encoded = {};
            decode(encoded, new byte[]{});
            Charset charset = StandardCharsets.UTF_8;
            return new String(encoded, charset).intern();
        } else {
            String result;
            if (environmentProbe.isDetected()) {
                byte[] encoded = {};
                decode(encoded, new byte[]{});
                Charset charset = StandardCharsets.UTF_8;
                result = new String(encoded, charset);
            } else {
                byte[] encoded = {};
                decode(encoded, new byte[]{});
                Charset charset = StandardCharsets.UTF_8;
                result = new String(encoded, charset);
            }
            return result.intern();
        }
    }

    public boolean isSpecialPackageInstalled() {
        return specialPackageInstalled;
    }

    public String getSecurityPatch() {
        return securityPatch;
    }

    public String getFirstSystemProperty() {
        return firstSystemProperty;
    }

    public boolean isPlayServicesAvailable() {
        return playServicesAvailable;
    }

    /**
     * Returns the biometric capability status of this device, or null when it cannot be queried.
     */
    public String getHardwareStatus() {
        if (biometricManager == null) {
            return null;
        }

        try {
            // Queries only the BIOMETRIC_WEAK authenticator class. NO_HARDWARE and HW_UNAVAILABLE
            // share a label, and any other code, such as BIOMETRIC_ERROR_SECURITY_UPDATE_REQUIRED,
            // falls to the default label.
            switch (biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK)) {
                case BiometricManager.BIOMETRIC_SUCCESS: {
                    byte[] encoded = {};
                    decode(encoded, new byte[]{});
                    Charset charset = StandardCharsets.UTF_8;
                    return new String(encoded, charset).intern();
                }
                case BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE:
                case BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE: {
                    byte[] encoded = {};
                    decode(encoded, new byte[]{});
                    Charset charset = StandardCharsets.UTF_8;
                    return new String(encoded, charset).intern();
                }
                case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED: {
                    byte[] encoded = {};
                    decode(encoded, new byte[]{});
                    Charset charset = StandardCharsets.UTF_8;
                    return new String(encoded, charset).intern();
                }
                default: {
                    byte[] encoded = {};
                    decode(encoded, new byte[]{});
                    Charset charset = StandardCharsets.UTF_8;
                    return new String(encoded, charset).intern();
                }
            }
        }
        catch (SecurityException ignored) {}

        // Reached when canAuthenticate throws SecurityException, so callers see the same null as
        // when no biometric manager exists.
        return null;
    }

    public String getDeviceInfo() {
        // Calls collect() on each invocation rather than caching, so repeated calls can return
        // different text if the underlying data changes.
        return deviceInfoProvider.collect().toString();
    }

    public String getSecondSystemProperty() {
        return secondSystemProperty;
    }

    public String getThirdSystemProperty() {
        return thirdSystemProperty;
    }

    public String getFileCheck() {
        return fileCheck;
    }

    public String getReflectionResultA() {
        return reflectionResultA;
    }

    public String getReflectionResultB() {
        return reflectionResultB;
    }

    public String getGlobalFlagAsString() {
        // Yields exactly "true" or "false".
        return String.valueOf(globalFlagEnabled);
    }

    public final boolean checkPlayServices(Context context) {
        // Only ConnectionResult.SUCCESS counts as available; codes such as
        // SERVICE_VERSION_UPDATE_REQUIRED or SERVICE_DISABLED give false.
        return com.google.android.gms.common.GoogleApiAvailability.getInstance()
            .isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    public final boolean checkPackageInstalled(Context context) {
        // A null context returns false before the package manager is touched.
        if (context == null) {
            return false;
        }
        try {
            PackageManager pm = context.getPackageManager();
            byte[] encoded = {};
            decode(encoded, new byte[]{});
            Charset charset = StandardCharsets.UTF_8;
            // GET_META_DATA only adds metadata to the lookup; a missing package throws
            // NameNotFoundException, which is mapped to false below.
            return pm.getPackageInfo(new String(encoded, charset).intern(), PackageManager.GET_META_DATA) != null;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public final String readSecondSystemProperty() {
        byte[] encoded = {};
        decode(encoded, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        // Fallbacks for missing or empty values come from readSystemProperty; the three read
        // methods differ only in the decoded key.
        return readSystemProperty(new String(encoded, charset).intern());
    }

    public final String readFirstSystemProperty() {
        byte[] encoded = {};
        decode(encoded, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        return readSystemProperty(new String(encoded, charset).intern());
    }

    public final String readThirdSystemProperty() {
        byte[] encoded = {};
        decode(encoded, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        return readSystemProperty(new String(encoded, charset).intern());
    }

    /**
     * Loads a class by a decoded name and calls the named public no-argument method with a null
     * receiver, so it must be static and return a Boolean. A missing class or method, a wrong
     * return type, or a null result (through booleanValue) all land in the Exception handler.
     */
    public final String invokeBooleanMethod(String methodName) {
        String result;
        try {
            byte[] encoded = {};
            decode(encoded, new byte[]{});
            Charset charset = StandardCharsets.UTF_8;
            String className = new String(encoded, charset).intern();
            Class<?> targetClass = Class.forName(className);
            final Method method = targetClass.getMethod(methodName);
            final Boolean res = (Boolean) method.invoke(null);
            return String.valueOf(res.booleanValue());
        } catch(Exception e) {
            byte[] encoded = {};
            decode(encoded, new byte[]{});
            Charset charset = StandardCharsets.UTF_8;
            result = new String(encoded, charset);
        } catch (Error ignored) {
            byte[] encoded = {};
            decode(encoded, new byte[]{});
            Charset charset = StandardCharsets.UTF_8;
            result = new String(encoded, charset);
        }
        return result.intern();
    }

    public final int readGlobalSetting(Context context) {
        final ContentResolver cr = context.getContentResolver();
        byte[] encoded = {};
        decode(encoded, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        // Settings.Global.getInt returns 0 when the key is absent, so a missing setting behaves
        // the same as an explicit 0.
        return Settings.Global.getInt(cr, new String(encoded, charset).intern(), 0);
    }

    /**
     * A non-empty property is returned exactly as read. A null or empty value, or any exception
     * from the read, gives an interned fallback string instead.
     */
    public final String readSystemProperty(String propKey) {
        String result;
        try {
            final String property = PropertyReader.getProperty(propKey);
            if (null == property || property.isEmpty()) {
                byte[] encoded = {};
                decode(encoded, new byte[]{});
                Charset charset = StandardCharsets.UTF_8;
                result = new String(encoded, charset);
            } else {
                return property;
            }
        } catch (Exception ignored) {
            byte[] encoded = {};
            decode(encoded, new byte[]{});
            Charset charset = StandardCharsets.UTF_8;
            result = new String(encoded, charset);
        }
        return result.intern();
    }

    /**
     * Classifies a file by its first line only: an empty file, a line containing the first marker,
     * a line containing the second marker, or anything else each map to a separate label.
     */
    public final String readFileCheck() {
        byte[] encoded = {};
        decode(encoded, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        final File file = new File(new String(encoded, charset).intern());
        String result;
        // try-with-resources closes the reader on every path, including when readLine throws.
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            final String firstLine = reader.readLine();
            // readLine returns null only when the file has no content at all; an empty first line
            // is still a non-null string.
            if (null == firstLine) {
                byte[] encoded1 = {};
                decode(encoded1, new byte[]{});
                result = new String(encoded1, charset);
            } else {
                // Each single-byte marker is decoded in place just before use. The first marker is
                // tested first, so a line containing both markers is given the first marker's
                // label.
                byte[] firstMarker = {-115};
                decode(firstMarker, new byte[]{});
                if (firstLine.contains(new String(firstMarker, charset).intern())) {
                    byte[] encoded2 = {};
                    decode(encoded2, new byte[]{});
                    result = new String(encoded2, charset);
                } else {
                    byte[] secondMarker = {93};
                    decode(secondMarker, new byte[]{});
                    if (firstLine.contains(new String(secondMarker, charset).intern())) {
                        byte[] encoded3 = {};
                        decode(encoded3, new byte[]{});
                        result = new String(encoded3, charset);
                    } else {
                        byte[] encoded4 = {};
                        decode(encoded4, new byte[]{});
                        result = new String(encoded4, charset);
                    }
                }
            }
        } catch (IOException ignored) {
            byte[] encoded1 = {};
            decode(encoded1, new byte[]{});
            Charset charset1 = StandardCharsets.UTF_8;
            result = new String(encoded1, charset1);
        }
        return result.intern();
    }
}
