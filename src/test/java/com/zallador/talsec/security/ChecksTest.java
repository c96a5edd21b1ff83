/*
 * Robolectric tests that build the full component graph through EngineTestBase and drive each
 * check directly. Each test then inspects what the check handed on, what it recorded, and the
 * broadcasts collected in received after deliverBroadcasts. Packages are installed through the
 * shadow PackageManager. TalsecCore's clean-package cache is a process-wide object, so entries
 * from one test can be visible in another.
 */
package com.zallador.talsec.security;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.util.Base64;

import com.zallador.talsec_security.security.api.DetectedApp;
import com.zallador.talsec_security.security.api.SecurityConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChecksTest extends EngineTestBase {

    @Test
    public void rootCheckFindsItsHiddenPathsAndTellsTheApp() throws Exception {
        SecurityComponents components = components(config(context.getPackageName()).build());
        components.rootCheck.performCheck(context);
        // Broadcasts are queued until deliverBroadcasts runs, so received is read only after this
        // call.
        deliverBroadcasts();

        // Exactly one broadcast is expected even though the first flag of the handed-on result is
        // false.
        assertFalse(handedOn(components.rootCheck).first);
        assertEquals(1, received.size());
    }

    @Test
    public void hookCheckRunsFromOnInitAndHandsOnAResult() throws Exception {
        SecurityComponents components = components(config(context.getPackageName()).build());
        // onInit alone must produce a handed-on result; only its existence is checked, not its
        // contents.
        components.hookCheck.onInit(context);

        assertNotNull(handedOn(components.hookCheck));
    }

    @Test
    public void emulatorCheckTurnsTheThrowOfItsSignaturesIntoItsResult() throws Exception {
        SecurityComponents components = components(config(context.getPackageName()).build());
        components.emulatorCheck.performCheck(context);
        deliverBroadcasts();

        CheckResult result = handedOn(components.emulatorCheck);
        // None of the three flags may be set here, yet a single broadcast is still expected.
        assertFalse(result.first || result.second || result.third);
        assertEquals(1, received.size());
    }

    @Test
    public void tamperCheckFindsAForeignPackageNameOrSignerInItsNativeHalf() throws Exception {
        // The test only needs a signer whose SHA-256 can be computed here and passed into the
        // config.
        byte[] certificate = {1, 2, 3};
        PackageInfo app = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        app.signatures = new Signature[] {new Signature(certificate)};
        app.signingInfo = new SigningInfo();
        // The signingInfo is given the same signatures explicitly so that both signature fields of
        // the package agree.
        shadowOf(app.signingInfo).setSignatures(app.signatures);
        // Installing replaces the package entry with this signed PackageInfo.
        shadowOf(context.getPackageManager()).installPackage(app);
        // signerHash is the certificate's SHA-256 in Base64 without line breaks, which is the form
        // passed as the builder's second argument below.
        String signerHash = Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(certificate), Base64.NO_WRAP);

        // First case: the config names the real package and the real signer, so second must be
        // true and the package name is not recorded.
        SignatureVerifier own = components(new SecurityConfig.Builder(context.getPackageName(), new String[] {signerHash}).build()).tamperCheck;
        own.execute(context);
        assertTrue(handedOn(own).second);
        assertFalse(recorded(own, context.getPackageName()));
        // The Java half can't hash the signer (its digest name is hidden), so the signing group finds it untrusted.
        assertFalse(handedOn(own).third);

        // Second case: a different package name with the right signer turns second false and
        // records the real package name.
        SignatureVerifier foreign = components(new SecurityConfig.Builder("com.example.other", new String[] {signerHash}).build()).tamperCheck;
        foreign.execute(context);
        assertFalse(handedOn(foreign).second);
        assertTrue(recorded(foreign, context.getPackageName()));

        // Third case: the right package name with the signers that config supplies records the
        // computed signer hash instead.
        SignatureVerifier otherSigner = components(config(context.getPackageName()).build()).tamperCheck;
        otherSigner.execute(context);
        assertFalse(handedOn(otherSigner).second);
        assertTrue(recorded(otherSigner, signerHash));
    }

    @Test
    public void packageCheckSendsTheConfiguredMalwareAndCachesTheCleanPackage() throws Exception {
        // Both packages are installed with lastUpdateTime untouched, so the cache assertions below
        // use 0 to match it.
        install("com.example.malware");
        install("com.example.clean");
        SecurityComponents components = components(config(context.getPackageName())
                .setMalwarePackages(new String[] {"com.example.malware"}).build());
        components.packageCheck.initialize(context);
        deliverBroadcasts();

        List<String> detected = new ArrayList<>();
        for (Intent intent : received) {
            // Each broadcast carries a list of DetectedApp under BroadcastSender.extraKey, and the
            // loop gathers every flagged name across all broadcasts.
            ArrayList<DetectedApp> apps = intent.getParcelableArrayListExtra(BroadcastSender.extraKey);
            for (DetectedApp app : apps) {
                detected.add(app.packageInfo.packageName);
            }
        }
        assertTrue(detected.contains("com.example.malware"));
        assertFalse(detected.contains("com.example.clean"));
        // The clean package is cached and the flagged one is not, so only packages that pass the
        // scan are skipped on a later run.
        assertTrue(TalsecCore.INSTANCE.isCached("com.example.clean", 0));
        assertFalse(TalsecCore.INSTANCE.isCached("com.example.malware", 0));
    }

    @Test
    public void packageCheckScansNoCachedPackageAgain() throws Exception {
        install("com.example.cached");
        // Caching the package at its time of 0 makes the check skip it even though the config
        // lists it as malware; the test expects first to be true in that case.
        TalsecCore.INSTANCE.cache("com.example.cached", 0);
        SecurityComponents components = components(config(context.getPackageName())
                .setMalwarePackages(new String[] {"com.example.cached"}).build());
        components.packageCheck.initialize(context);

        assertTrue(handedOn(components.packageCheck).first);
    }

    @Test
    public void nativeAnswersAreTakenOnlyWhenWellMaskedAndNotSpecial() {
        BaseReporter check = components(config(context.getPackageName()).build()).rootCheck;
        // frame and every decoder call below take this same mask pair.
        byte mask1 = 0x5a;
        byte mask2 = -0x21;

        // A four-byte payload of 0, 0, 0, 7 decodes to the single int 7, so the bytes are read
        // most significant first.
        byte[] answer = BaseReporter.frame(new byte[] {0, 0, 0, 7}, mask1, mask2);
        assertArrayEquals(new int[] {7}, check.decodeIntArray(answer, mask1, mask2, "t"));
        assertEquals(Boolean.TRUE, check.decodeBoolean(BaseReporter.frame(new byte[] {1}, mask1, mask2), mask1, mask2, "t"));

        // Flipping one bit of the framed answer must make decodeNative reject it and return null.
        answer[0] ^= 1;
        assertNull(check.decodeNative(answer, mask1, mask2, "t"));
        // The failure, unavailable and empty responses are properly framed yet still map to null,
        // and so does a null input.
        assertNull(check.decodeNative(BaseReporter.frame(BaseReporter.failureResponse, mask1, mask2), mask1, mask2, "t"));
        assertNull(check.decodeNative(BaseReporter.frame(BaseReporter.unavailableResponse, mask1, mask2), mask1, mask2, "t"));
        assertNull(check.decodeNative(BaseReporter.frame(BaseReporter.emptyResponse, mask1, mask2), mask1, mask2, "t"));
        assertNull(check.decodeNative(null, mask1, mask2, "t"));
    }

    /**
     * Installs a bare PackageInfo with only its name set, so every other field keeps its default.
     */
    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(context.getPackageManager()).installPackage(info);
    }
}
