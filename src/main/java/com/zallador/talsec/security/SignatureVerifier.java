/*
 * Checks that the running app still carries its expected identity and reports each mismatch it
 * finds. runChecks drives the work: it reads a global setting flag, then compares the installed
 * signing certificates and the package name against the lists held by listProvider. It hands the
 * same lists to native checks and, when a configured mode matches, re-examines signing data
 * through the platform API suited to the device's SDK level. Signatures are compared as Base64
 * digests built by encodeSignature, and each failure goes through the inherited report methods
 * with a tag string that unpackInPlace rebuilds just before use. The three outcomes are folded
 * into a CheckResult in which true means the check passed.
 */
package com.zallador.talsec.security;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;

import com.zallador.talsec_security.security.Natives;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import kotlin.Pair;

public final class SignatureVerifier extends BaseSecurityCheck {
    /**
     * Source of the allowed package names and trusted signature digests. Every comparison method
     * reads its list from here again on each call, so this class keeps no copy of its own.
     */
    public final ScanResult listProvider;
    /**
     * Only touched through getClass in runChecks.
     */
    public final ConfigHolder configHolder;

    public SignatureVerifier(DetectorSettings appContext, CheckConfig checkConfig,
                              ReportContext reportContext, ScanResult listProvider,
                              ConfigHolder configHolder) {
        super(appContext, checkConfig, reportContext);
        this.listProvider = listProvider;
        this.configHolder = configHolder;
    }

    public void startChecks(Context context) {
        // The check runs through runGuarded and its outcome goes to report, so execute and
        // startChecks share one path.
        report(runGuarded(() -> runChecks(context)));
    }

    @Override
    public void execute(Context context) {
        startChecks(context);
    }

    public final CheckResult runChecks(Context context) {
        // The flag is only logged and does not feed into the returned CheckResult.
        boolean legacySettingEnabled = isLegacySettingEnabled(context);
        ReportLogger.record(ReportFlags.Entry.LEGACY_SETTING, legacySettingEnabled);
        // checkSignatures treats anything other than exactly one trusted signer as an issue. That
        // includes the empty array that getSignatures returns when the package lookup fails.
        boolean signatureIssue = checkSignatures(getSignatures(context));
        ReportLogger.record(ReportFlags.Entry.SIGNATURE, signatureIssue);
        // The non-short-circuit | keeps checkPackageName running, and reporting, even when a
        // signature issue was already found.
        boolean identityIssue = signatureIssue | checkPackageName(context, context.getPackageName());
        // Both native checks always run, so each one can report its own finding.
        boolean nativeIssue = checkNativeHashes(context) | checkNativeSignatures(context);
        // getClass throws NullPointerException when configHolder is null, so a missing holder
        // fails here before the mode comparison.
        configHolder.getClass();
        byte[] modeBytes = {};
        unpackInPlace(modeBytes, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        String mode = new String(modeBytes, charset).intern();
        byte[] expectedModeBytes = {};
        unpackInPlace(expectedModeBytes, new byte[]{});
        // Signing certificates are re-checked only when the unpacked mode equals the expected one;
        // otherwise signingIssue stays false. checkSigningCertificates returns true for a trusted
        // result, hence the negation.
        boolean signingIssue = mode.equals(new String(expectedModeBytes, charset).intern()) ? !checkSigningCertificates(context).booleanValue() : false;
        // Each issue flag is inverted so that true means passed. For example, an identityIssue of
        // false becomes true in the first slot.
        return new CheckResult(true ^ identityIssue, true ^ nativeIssue, true ^ signingIssue);
    }

    /**
     * Returns false as soon as packageName equals an allowed entry. An empty allow list means
     * every package name is reported as an issue.
     */
    public final boolean checkPackageName(Context context, String packageName) {
        String[] allowedPackageNames = listProvider.getAllowedPackageNames();
        for (String allowedPackageName : allowedPackageNames) {
            if (allowedPackageName.equals(packageName)) {
                return false;
            }
        }
        byte[] tagBytes = {};
        unpackInPlace(tagBytes, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        // Reports context.getPackageName() rather than the parameter; within runChecks both hold
        // the same value.
        reportFinding(new String(tagBytes, charset).intern(), context.getPackageName());
        return true;
    }

    /**
     * Returns true, meaning an issue, for zero signers, for more than one signer, or for a single
     * signer whose digest is not trusted. Only exactly one trusted signer yields false.
     */
    public final boolean checkSignatures(Signature[] signatures) {
        String tag;
        String detail;
        // The zero-length case is also reached when getSignatures swallowed NameNotFoundException
        // and returned an empty array.
        if (signatures.length == 0) {
            byte[] tagBytes = {};
            unpackInPlace(tagBytes, new byte[]{});
            Charset charset = StandardCharsets.UTF_8;
            tag = new String(tagBytes, charset).intern();
            byte[] detailBytes = {};
            unpackInPlace(detailBytes, new byte[]{});
            detail = new String(detailBytes, charset).intern();
            reportFinding(tag, detail);
            return true;
        } else if (signatures.length != 1) {
            byte[] tagBytes = {};
            unpackInPlace(tagBytes, new byte[]{});
            Charset charset = StandardCharsets.UTF_8;
            tag = new String(tagBytes, charset).intern();
            byte[] detailBytes = {};
            unpackInPlace(detailBytes, new byte[]{});
            detail = new String(detailBytes, charset).intern();
            reportFinding(tag, detail);
            return true;
        } else if (!isTrustedSignature(signatures[0])) {
            // The digest finding is sent before the certificate. If encodeSignature or
            // toCertificate throws, the catch reports the exception message instead.
            try {
                byte[] hashTagBytes = {};
                unpackInPlace(hashTagBytes, new byte[]{});
                Charset charset = StandardCharsets.UTF_8;
                reportFinding(new String(hashTagBytes, charset).intern(), encodeSignature(signatures[0]));
                byte[] certificateTagBytes = {};
                unpackInPlace(certificateTagBytes, new byte[]{});
                reportCertificate(new String(certificateTagBytes, charset).intern(), toCertificate(signatures[0]));
            } catch (Exception e) {
                byte[] errorTagBytes = {};
                unpackInPlace(errorTagBytes, new byte[]{});
                Charset charset = StandardCharsets.UTF_8;
                reportFinding(new String(errorTagBytes, charset).intern(), e.getMessage());
            }
            // Failing to describe the signer does not clear the issue; the result is true either
            // way.
            return true;
        } else {
            return false;
        }
    }

    /**
     * Digests the raw certificate bytes with computeDigest and encodes them with NO_WRAP, so the
     * string has no line breaks and compares exactly against trusted list entries. The digest
     * array is handed to SecureArrays.clear only after the string is built.
     */
    public final String encodeSignature(Signature signature) throws ProtectionException {
        byte[] digest = computeDigest(signature.toByteArray());
        String encodeToString = Base64.encodeToString(digest, Base64.NO_WRAP);
        com.zallador.talsec_security.security.api.SecureArrays.clear(digest);
        return encodeToString;
    }

    /**
     * Keeps the input order, with one string per signature. The first ProtectionException stops
     * the loop and propagates to the caller.
     */
    public final List<String> encodeSignatures(Signature[] signatures) throws ProtectionException {
        List<String> encodedSignatures = new ArrayList<>();
        for (Signature signature : signatures) {
            encodedSignatures.add(encodeSignature(signature));
        }
        return encodedSignatures;
    }

    /**
     * Every encoded value must appear in the trusted list. An empty input list returns true, which
     * is why both callers reject null or empty signer arrays before calling.
     */
    public final boolean allSignersTrusted(List<String> encodedSignatures) {
        outer:
        for (String encoded : encodedSignatures) {
            String[] trustedSignatures = listProvider.getTrustedSignatures();
            for (String trusted : trustedSignatures) {
                if (encoded.equals(trusted)) {
                    // Moves on to the next encoded signature as soon as one trusted entry matches.
                    continue outer;
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Succeeds on the first encoded value found in the trusted list; empty input or an empty
     * trusted list returns false. Example: with a history of [A, B] and only B trusted, the result
     * is true.
     */
    public final boolean containsTrustedSigner(List<String> encodedSignatures) {
        for (String encoded : encodedSignatures) {
            for (String trusted : listProvider.getTrustedSignatures()) {
                if (encoded.equals(trusted)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Performs the same digest comparison for a single signature; a ProtectionException from
     * computeDigest passes straight through.
     */
    public final boolean matchesTrustedSignature(Signature signature) throws ProtectionException {
        String encodeSignature = encodeSignature(signature);
        for (String trusted : listProvider.getTrustedSignatures()) {
            if (trusted.equals(encodeSignature)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Turns a digest failure into false after reporting it, so checkSignatures treats a signer it
     * cannot hash as untrusted.
     */
    public final boolean isTrustedSignature(Signature signature) {
        try {
            return matchesTrustedSignature(signature);
        } catch (ProtectionException e) {
            byte[] tagBytes = {};
            unpackInPlace(tagBytes, new byte[]{});
            Charset charset = StandardCharsets.UTF_8;
            reportFinding(new String(tagBytes, charset).intern(), e.getMessage());
            return false;
        }
    }

    /**
     * The suffix is appended to both tags, so reports from different signer sources stay apart,
     * and each caller passes its own suffix. Digests are reported before certificate parsing, so a
     * later parse failure leaves the digest report in place.
     */
    public final void reportSignatureMismatch(String suffix, Signature[] signatures, List<String> encodedSignatures) {
        try {
            byte[] hashTagBytes = {};
            unpackInPlace(hashTagBytes, new byte[]{});
            Charset charset = StandardCharsets.UTF_8;
            reportValues(new String(hashTagBytes, charset).intern() + suffix, encodedSignatures);
            List<X509Certificate> certificates = new ArrayList<>();
            for (Signature signature : signatures) {
                certificates.add(toCertificate(signature));
            }
            byte[] certificateTagBytes = {};
            unpackInPlace(certificateTagBytes, new byte[]{});
            Charset certificateCharset = StandardCharsets.UTF_8;
            reportCertificates(new String(certificateTagBytes, certificateCharset).intern() + suffix, certificates);
        } catch (Exception e) {
            byte[] errorTagBytes = {};
            unpackInPlace(errorTagBytes, new byte[]{});
            Charset charset = StandardCharsets.UTF_8;
            reportError(new String(errorTagBytes, charset).intern(), e.getMessage());
        }
    }

    /**
     * Reads an integer global setting whose name is unpacked just before the lookup. The default
     * of 0 is returned when the setting is absent.
     */
    public final int getGlobalSetting(Context context) {
        ContentResolver contentResolver = context.getContentResolver();
        byte[] settingBytes = {};
        unpackInPlace(settingBytes, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        return Settings.Global.getInt(contentResolver, new String(settingBytes, charset).intern(), 0);
    }

    public final boolean isGlobalSettingEnabled(Context context) {
        // Only the exact value 1 counts as enabled; 0, 2 or the absent default all give false.
        return getGlobalSetting(context) == 1;
    }

    public final boolean isLegacySettingEnabled(Context context) {
        // Applies only below API 26 (O). On newer devices the short-circuit && means the setting
        // is never read.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O && isGlobalSettingEnabled(context);
    }

    /**
     * Used below API 28, where GET_SIGNATURES is the only signer source, and every returned
     * signature must be trusted. A null or empty array is reported as an error and returns false.
     * Mismatching digests and certificates are reported before false is returned.
     */
    public final boolean checkLegacySignatures(Context context) throws PackageManager.NameNotFoundException {
        String packageName = context.getPackageName();
        Signature[] signatures = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures;
        if (signatures == null || signatures.length == 0) {
            byte[] tagBytes = {};
            unpackInPlace(tagBytes, new byte[]{});
            Charset charset = StandardCharsets.UTF_8;
            String tag = new String(tagBytes, charset).intern();
            byte[] detailBytes = {};
            unpackInPlace(detailBytes, new byte[]{});
            reportError(tag, new String(detailBytes, charset).intern());
            return false;
        }
        try {
            List<String> encodedSignatures = encodeSignatures(signatures);
            if (allSignersTrusted(encodedSignatures)) {
                return true;
            }
            reportSignatureMismatch("", signatures, encodedSignatures);
            return false;
        } catch (ProtectionException e) {
            byte[] tagBytes = {};
            unpackInPlace(tagBytes, new byte[]{});
            Charset charset = StandardCharsets.UTF_8;
            reportError(new String(tagBytes, charset).intern(), e.getMessage());
            return false;
        }
    }

    /**
     * Chooses the API by SDK level: SigningInfo exists from API 28 (P), and older devices fall
     * back to GET_SIGNATURES. A failed lookup of the app's own package is reported and mapped to
     * false, which runChecks counts as a signing issue when this path runs.
     */
    public final Boolean checkSigningCertificates(Context context) {
        try {
            boolean trusted;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                trusted = checkSigningInfo(context);
            } else {
                trusted = checkLegacySignatures(context);
            }
            return Boolean.valueOf(trusted);
        } catch (PackageManager.NameNotFoundException e) {
            byte[] tagBytes = {};
            unpackInPlace(tagBytes, new byte[]{});
            Charset charset = StandardCharsets.UTF_8;
            reportError(new String(tagBytes, charset).intern(), e.getMessage());
            return Boolean.valueOf(false);
        }
    }

    /**
     * With multiple signers, every APK contents signer must be trusted. With a single signer, the
     * signing certificate history, which also holds earlier certificates after key rotation,
     * passes when any entry is trusted. Example: a history of [old, new] with only old in the
     * trusted list still returns true.
     */
    public final boolean checkSigningInfo(Context context) throws PackageManager.NameNotFoundException {
        String packageName = context.getPackageName();
        SigningInfo signingInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES).signingInfo;
        List<String> encodedSignatures;
        if (signingInfo.hasMultipleSigners()) {
            Signature[] apkContentsSigners = signingInfo.getApkContentsSigners();
            if (apkContentsSigners == null || apkContentsSigners.length == 0) {
                byte[] tagBytes = {};
                unpackInPlace(tagBytes, new byte[]{});
                Charset charset = StandardCharsets.UTF_8;
                String tag = new String(tagBytes, charset).intern();
                byte[] detailBytes = {};
                unpackInPlace(detailBytes, new byte[]{});
                reportError(tag, new String(detailBytes, charset).intern());
                return false;
            }
            try {
                encodedSignatures = encodeSignatures(apkContentsSigners);
                if (allSignersTrusted(encodedSignatures)) {
                    return true;
                }
                // This one-byte suffix keeps multi-signer mismatch reports apart from the history
                // mismatch reports built further down.
                byte[] suffixBytes = {67};
                unpackInPlace(suffixBytes, new byte[]{});
                Charset charset = StandardCharsets.UTF_8;
                reportSignatureMismatch(new String(suffixBytes, charset).intern(), apkContentsSigners, encodedSignatures);
                return false;
            } catch (ProtectionException e) {
                byte[] tagBytes = {};
                unpackInPlace(tagBytes, new byte[]{});
                Charset charset = StandardCharsets.UTF_8;
                reportError(new String(tagBytes, charset).intern(), e.getMessage());
                return false;
            }
        }
        // Reached only when hasMultipleSigners is false.
        Signature[] signingCertificateHistory = signingInfo.getSigningCertificateHistory();
        if (signingCertificateHistory == null || signingCertificateHistory.length == 0) {
            byte[] tagBytes = {};
            unpackInPlace(tagBytes, new byte[]{});
            Charset charset = StandardCharsets.UTF_8;
            String tag = new String(tagBytes, charset).intern();
            byte[] detailBytes = {};
            unpackInPlace(detailBytes, new byte[]{});
            reportError(tag, new String(detailBytes, charset).intern());
            return false;
        }
        try {
            encodedSignatures = encodeSignatures(signingCertificateHistory);
            if (containsTrustedSigner(encodedSignatures)) {
                return true;
            }
            byte[] suffixBytes = {109};
            unpackInPlace(suffixBytes, new byte[]{});
            Charset charset = StandardCharsets.UTF_8;
            reportSignatureMismatch(new String(suffixBytes, charset).intern(), signingCertificateHistory, encodedSignatures);
            return false;
        } catch (ProtectionException e) {
            byte[] tagBytes = {};
            unpackInPlace(tagBytes, new byte[]{});
            Charset charset = StandardCharsets.UTF_8;
            reportError(new String(tagBytes, charset).intern(), e.getMessage());
            return false;
        }
    }

    /**
     * Maps NameNotFoundException to an empty array so that checkSignatures reports it as the
     * zero-signer case instead of throwing.
     */
    public final Signature[] getSignatures(Context context) {
        try {
            return fetchSignatures(context);
        } catch (PackageManager.NameNotFoundException e) {
            return new Signature[0];
        }
    }

    /**
     * Uses GET_SIGNATURES on every SDK level; the array goes straight to checkSignatures.
     */
    public final Signature[] fetchSignatures(Context context) throws PackageManager.NameNotFoundException {
        String packageName = context.getPackageName();
        return context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures;
    }

    /**
     * The factory type name is unpacked on every call. The signature bytes are parsed as one
     * encoded certificate, and the cast throws ClassCastException if the factory yields another
     * certificate type.
     */
    public static X509Certificate toCertificate(Signature signature) throws CertificateException {
        byte[] typeBytes = {};
        unpackInPlace(typeBytes, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        CertificateFactory factory = CertificateFactory.getInstance(new String(typeBytes, charset).intern());
        byte[] encoded = signature.toByteArray();
        return (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(encoded));
    }

    /**
     * Two fresh random bytes are drawn per call and passed to encodeForNative, to the native call
     * and to decodeCertificatePair, so the same pair must travel through all three. A non-null
     * decoded pair counts as an issue even when both of its parts are null, and each non-null part
     * is reported separately.
     */
    public final boolean checkNativeSignatures(Context context) {
        kotlin.random.Random.Default random = kotlin.random.Random.Default;
        // ArraysKt.first on a one-byte array returns that single byte.
        byte mask1 = kotlin.collections.ArraysKt.first(random.nextBytes(1));
        byte mask2 = kotlin.collections.ArraysKt.first(random.nextBytes(1));
        byte[] nativeResult = Natives.instance.j(context, encodeForNative(listProvider.getTrustedSignatures(), mask1, mask2), mask1, mask2);
        byte[] resultTagBytes = {};
        unpackInPlace(resultTagBytes, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        Pair<String, X509Certificate> decoded = decodeCertificatePair(nativeResult, mask1, mask2, new String(resultTagBytes, charset).intern());
        if (decoded != null) {
            if (decoded.getFirst() != null) {
                byte[] hashTagBytes = {};
                unpackInPlace(hashTagBytes, new byte[]{});
                reportFinding(new String(hashTagBytes, charset).intern(), decoded.getFirst());
            }
            if (decoded.getSecond() != null) {
                byte[] certificateTagBytes = {};
                unpackInPlace(certificateTagBytes, new byte[]{});
                reportCertificate(new String(certificateTagBytes, charset).intern(), decoded.getSecond());
            }
            return true;
        }
        return false;
    }

    /**
     * Uses the same mask handling as checkNativeSignatures but with the allowed package names. A
     * non-null decoded string is reported and counted as an issue; null means no issue.
     */
    public final boolean checkNativeHashes(Context context) {
        kotlin.random.Random.Default random = kotlin.random.Random.Default;
        byte mask1 = kotlin.collections.ArraysKt.first(random.nextBytes(1));
        byte mask2 = kotlin.collections.ArraysKt.first(random.nextBytes(1));
        String[] allowedPackageNames = listProvider.getAllowedPackageNames();
        byte[] nativeResult = Natives.instance.h(context, encodeForNative(allowedPackageNames, mask1, mask2), mask1, mask2);
        byte[] resultTagBytes = {};
        unpackInPlace(resultTagBytes, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        String decoded = decodeNativeString(nativeResult, mask1, mask2, new String(resultTagBytes, charset).intern());
        if (decoded != null) {
            byte[] tagBytes = {};
            unpackInPlace(tagBytes, new byte[]{});
            reportFinding(new String(tagBytes, charset).intern(), decoded);
            return true;
        } else {
            return false;
        }
    }

    /**
     * The algorithm name is unpacked per call. A missing algorithm becomes a ProtectionException
     * with code -8884, which the callers of encodeSignature catch and report.
     */
    public static byte[] computeDigest(byte[] input) throws ProtectionException {
        try {
            byte[] algorithmBytes = {};
            unpackInPlace(algorithmBytes, new byte[]{});
            Charset charset = StandardCharsets.UTF_8;
            return MessageDigest.getInstance(new String(algorithmBytes, charset).intern()).digest(input);
        } catch (NoSuchAlgorithmException e) {
            byte[] messageBytes = {};
            unpackInPlace(messageBytes, new byte[]{});
            Charset charset = StandardCharsets.UTF_8;
            String message = new String(messageBytes, charset).intern();
            throw new ProtectionException(-8884, message, e);
        }
    }

    /**
     * Refreshes the reporter's session and returns false; nothing else in this class is touched.
     */
    @Override
    public boolean prepare() {
        reporter.getSession().refresh();
        return false;
    }

    // Decodes the data array in place with the key; control flow is flattened into a state machine.
    private static void unpackInPlace(byte[] data, byte[] key) {
        // source and buffer alias data, so writes through buffer land in the caller's array.
        // keyBuffer aliases key the same way, and one case writes into it.
        byte[] source = data;
        byte[] buffer = null;
        int state = -585497720;
        // wordIndex walks whole 4-byte words from the start. tailIndex and nextTailIndex count the
        // leftover bytes, measured back from the end.
        int tailIndex = 0;
        int wordIndex = 0;
        int nextTailIndex = 0;
        byte[] keyBuffer = null;
        while (true) {
            // The next case is chosen only by mixing state through fixed masks and
            // StateArithmetic. Changing any case constant or any state assignment therefore
            // reroutes the loop.
            int stateMask = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
            int stateHigh = state >>> 8;
            int stateMixed = ~((~stateHigh | 0xf1cb17fb | stateMask) - (stateHigh & 0xf1cb17fb | stateMask));
            int stateOffset = -1081514022 - (stateMixed & 2 | -10362931 - stateMixed);
            int selector = StateArithmetic.apply(stateOffset | 0xe67a7917, 2, stateOffset, -428181225);
            // flag starts at 1 on each pass and is cleared only by the comparisons in the cases
            // that use it.
            int flag = 1;
            switch (selector) {
                case -1819084085:
                    {
                        // Handles one trailing byte. The data read and the write both land at
                        // length - tailIndex, because (a & ~b) - (~a & b) equals a - b and 2(a|b)
                        // - (a^b) equals a + b. The key byte comes from the same position.
                        int length = buffer.length;
                        int negTail = 0 - tailIndex;
                        int dataLength = buffer.length;
                        int posTail = 0 - negTail;
                        byte dataByte = buffer[(dataLength & ~posTail) - (~dataLength & posTail)];
                        int keyLength = buffer.length;
                        byte keyByte = keyBuffer[(keyLength | negTail) - (~negTail & 0x9bfb9859 & keyLength) + ((0x9bfb9859 | negTail) & keyLength)];
                        // 2(k|d) - k - d equals k ^ d, so the byte becomes data XOR key. Example:
                        // d = 0x0F and k = 0x3C give 0x7E - 0x3C - 0x0F = 0x33.
                        buffer[(length | negTail) * 2 - (length ^ negTail)] = (byte) ((byte) ((byte) ((byte) 2 * (byte) (keyByte | dataByte))
                                - (byte) keyByte) - (byte) dataByte);
                        // Steps the tail count down by one: 3 gives 4 - (2 | 2) = 2, 2 gives 4 -
                        // (3 | 2) = 1, and 1 gives 4 - (4 | 0) = 0. So for length 7 with 3
                        // leftover bytes, positions 4, 5 and 6 are touched in turn.
                        nextTailIndex = 4 - (5 - tailIndex | tailIndex & 2);
                        long current = tailIndex;
                        long limit = 2;
                        // The three-way comparison yields -1, 0 or 1, and >>> 31 keeps a 1 only
                        // for -1. So below is 1 exactly when current < limit, and the same form
                        // recurs further down.
                        int below = (current < limit ? -1 : current == limit ? 0 : 1) >>> 31 & 1;
                        state = below != 0 ? 2100390411 : -897645243;
                        if (below != 0) {
                            continue;
                        }
                        break;
                    }
                case -1350640889:
                    {
                        // This test compares the length rounded down to a multiple of 4 with zero,
                        // since the masked expression reduces to length - length % 4. Example:
                        // length 3 gives 0 and clears flag, while length 10 gives 8 and keeps it.
                        int length = data.length;
                        int negRemainder = 0 - data.length % 4;
                        if ((length | negRemainder) - (~negRemainder & 0x3831aa16 & length) + ((0x3831aa16 | negRemainder) & length) <= 0) {
                            flag = 0;
                        }
                        state = flag != 0 ? -897645243 : 1251644638;
                        if (flag != 0) {
                            state = -1469476344;
                        }
                        // Binds the working arrays and restarts the word walk at position 0.
                        keyBuffer = key;
                        buffer = source;
                        wordIndex = 0;
                        continue;
                    }
                case -477594107:
                    {
                        int length = buffer.length;
                        int negTail = 0 - tailIndex;
                        // The mask constant cancels, so keyIndex reduces to length - tailIndex.
                        // otherByte reads that same slot, so the new key byte depends only on the
                        // old byte at that position.
                        int keyIndex = (length | negTail) - (~negTail & 0xe14783f0 & length) + ((0xe14783f0 | negTail) & length);
                        byte keyByte = keyBuffer[keyIndex];
                        int otherLength = buffer.length;
                        byte otherByte = keyBuffer[(negTail | otherLength) * 2 - (otherLength ^ negTail)];
                        int negKeyByte = (byte) 0 - (byte) keyByte;
                        int combined = negKeyByte | otherByte;
                        keyBuffer[keyIndex] = (byte) ((byte) ((byte) combined - (byte) ((byte) 2 * (byte) negKeyByte))
                                + (byte) (otherByte ^ negKeyByte ^ combined));
                        state = -1057239115;
                        continue;
                    }
                // This selector is the only exit. The method's effect is what it has written into
                // data and key.
                case 769572960:
                    return;
                case 783648904:
                    {
                        // When wordIndex is a multiple of 4, index3, index2 and index1 reduce to
                        // wordIndex + 3, + 2 and + 1. Example: for wordIndex 8, -9 | 0xfffffffc is
                        // -1, so index3 = 8 + 4 - 1 = 11.
                        int index3 = wordIndex + 4 + (-1 - wordIndex | 0xfffffffc);
                        byte keyTop = (byte) keyBuffer[index3];
                        int keyTopShifted = (keyTop & 0x1000000) * (keyTop | 0x1000000) + (keyTop & 0xfeffffff) * (~keyTop & 0x1000000);
                        int evenBit = wordIndex & 2;
                        int index2 = wordIndex + 2 - evenBit;
                        // The key bytes come from the same four positions as the data bytes. The
                        // key must therefore be at least as long as the bytes processed, or these
                        // reads throw ArrayIndexOutOfBoundsException.
                        int keyByte2 = keyBuffer[index2] & 0xff;
                        int keyByte2Shifted = keyByte2 * (~keyByte2 & 0x10000);
                        int keyHigh = ~((~keyByte2Shifted | 0x1bdaa809 | keyTopShifted) - (keyByte2Shifted & 0x1bdaa809 | keyTopShifted));
                        int index1 = wordIndex + 1 - (wordIndex & 1);
                        int keyByte1 = keyBuffer[index1] & 0xff;
                        int keyByte1Shifted = keyByte1 * (~keyByte1 & 0x100);
                        int keyUpper = ~((keyHigh | (~keyByte1Shifted | 0x4f34c9ef)) - (keyByte1Shifted & 0x4f34c9ef | keyHigh));
                        int keyByte0 = keyBuffer[wordIndex] & 0xff;
                        int keyWord = WordArithmetic.apply(keyUpper, keyByte0, 1, -1 - keyUpper | -1 - keyByte0);
                        byte dataTop = (byte) buffer[index3];
                        int dataTopShifted = (dataTop & 0x1000000) * (dataTop | 0x1000000) + (0xfeffffff & dataTop) * (~dataTop & 0x1000000);
                        int dataByte2 = buffer[index2] & 0xff;
                        int dataByte2Shifted = dataByte2 * (~dataByte2 & 0x10000);
                        int dataHigh = MaskArithmetic.apply(~dataTopShifted & 0x622bed86 & dataByte2Shifted, dataByte2Shifted, dataTopShifted, (0x622bed86 | dataTopShifted) & dataByte2Shifted);
                        int dataByte1 = buffer[index1] & 0xff;
                        int dataByte1Shifted = dataByte1 * (~dataByte1 & 0x100);
                        int dataUpper = ~((dataHigh | (~dataByte1Shifted | 0x853f6546)) - (0x853f6546 & dataByte1Shifted | dataHigh));
                        int dataByte0 = buffer[wordIndex] & 0xff;
                        int dataWord = WordArithmetic.apply(dataUpper, dataByte0, 1, -1 - dataUpper | -1 - dataByte0);
                        double keyWordValue = keyWord;
                        // Any comparison with NaN is false, so the expression yields 1, and 1 >>>
                        // 31 is 0. The key word is therefore shifted by zero bits.
                        int shiftedKey = keyWord << ((keyWordValue < Double.NaN ? -1 : keyWordValue == Double.NaN ? 0 : 1) >>> 31);
                        // a + b - 2(a & b) equals a ^ b, so result is the data word XOR the key
                        // word.
                        int result = shiftedKey + dataWord - (shiftedKey & dataWord) * 2;
                        // Writes the result back low byte first, into the same four positions it
                        // was read from.
                        buffer[wordIndex] = (byte) result;
                        buffer[index1] = (byte) (result >>> 8);
                        buffer[index2] = (byte) (result >>> 16);
                        buffer[index3] = (byte) (result >>> 24);
                        // With evenBit at 0, -11 - (-15 - wordIndex) equals wordIndex + 4, so 8
                        // becomes 12.
                        wordIndex = -11 - (-15 - wordIndex | evenBit);
                        int length = buffer.length;
                        // The word limit is derived from buffer.length through ArithmeticHelperS,
                        // and another word follows only while below is 1.
                        int alignedOffset = ArithmeticHelperS.apply(buffer.length, 4, 0, 0);
                        long current = wordIndex;
                        long limit = (length & ~alignedOffset) * 2 - (length ^ alignedOffset);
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
                        int length = buffer.length;
                        int negNext = 0 - nextTailIndex;
                        // Reads the key byte at length - nextTailIndex through the same a + b
                        // reduction. nextTailIndex is then copied into tailIndex for the next tail
                        // step.
                        double keyValue = (byte) keyBuffer[(length | negNext) - (0x310b7971 & ~negNext & length)
                                + ((negNext | 0x310b7971) & length)];
                        if ((keyValue < Double.NaN ? -1 : keyValue == Double.NaN ? 0 : 1) <= -1) {
                            flag = 0;
                        }
                        if (flag != 0) {
                            state = -1057239115;
                        } else {
                            state = -897645243;
                        }
                        tailIndex = nextTailIndex;
                        continue;
                    }
                case 2013813686:
                    {
                        // Bytes past the last whole word count as leftovers: 0 for length 8, 3 for
                        // length 7. A count below 1 selects a different next state than a positive
                        // one.
                        nextTailIndex = buffer.length % 4;
                        long current = nextTailIndex;
                        long limit = 1;
                        int below = (current < limit ? -1 : current == limit ? 0 : 1) >>> 31 & 1;
                        state = below != 0 ? 2100390411 : -897645243;
                        if (below != 0) {
                            continue;
                        }
                        break;
                    }
                default:
                    // An unmatched selector resets state to a fixed value instead of failing.
                    state = -897645243;
                    continue;
            }
            // The cases that end in break rather than continue arrive here and all move to this
            // same state.
            state = -2079636786;
        }
    }
}
