/*
 * Runs the library's usage example end to end as one Robolectric test. It installs the
 * DeviceKeyStore provider so the key checks find a key store, then configures the API with the
 * package name, one certificate hash and a malware list. It registers a SecurityEventReceiver
 * subclass that prints each intent's extras before the base handling, with a listener that prints
 * which callback fired. It then starts the engine, waits for its worker, idles the main looper and
 * undoes each setup step in reverse order. Nothing is asserted; the printed lines are the output.
 */
package com.zallador.talsec_security.security.example;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import com.zallador.talsec.security.SecurityEngine;
import com.zallador.talsec_security.security.DeviceKeyStore;
import com.zallador.talsec_security.security.api.SecurityApi;
import com.zallador.talsec_security.security.api.SecurityConfig;
import com.zallador.talsec_security.security.api.SecurityEventReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * README's example: the app's part, run under Robolectric, which plays the device (with the stand-in key store).
 * It prints every event that reaches the app's receiver.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        DeviceKeyStore.install();

        // 1. the app's config: its package name and the Base64 SHA-256 hashes of its signing certificates
        SecurityConfig config = new SecurityConfig.Builder(context.getPackageName(),
                new String[] {Base64.encodeToString(new byte[32], Base64.NO_WRAP)})
                .setMalwarePackages(new String[] {"com.example.malware"})
                .build();
        SecurityApi.configure(context, config);

        // 2. the app's receiver of the library's events
        SecurityEventReceiver receiver = new SecurityEventReceiver(new PrintingListener(), null) {
            @Override
            public void onReceive(Context receiverContext, Intent intent) {
                System.out.println("received: " + intent.getExtras());
                // The override only prints; the super call keeps the base receiver's own handling
                // of the intent.
                super.onReceive(receiverContext, intent);
            }
        };
        receiver.registerReceiver(context);

        // 3. start, wait for the checks' background run, let the broadcasts arrive, stop
        SecurityApi.start();
        // Join before idling: the worker's broadcasts wait on the main looper and reach the
        // receiver only when it is idled.
        SecurityEngine.instance.core.thread.join(60_000);
        shadowOf(Looper.getMainLooper()).idle();
        SecurityApi.stop();
        receiver.unregisterReceiver(context);
        // Removed because the provider is registered process-wide in java.security.Security and
        // would otherwise stay for later tests.
        DeviceKeyStore.uninstall();
    }

    /**
     * One print per callback, so the output shows which threats fired and in what order.
     */
    private static final class PrintingListener implements SecurityEventReceiver.ThreatListener {
        private static void print(String event) {
            System.out.println("threat: " + event);
        }

        @Override public void onFirstThreat() { print("first"); }
        @Override public void onSecondThreat() { print("second"); }
        @Override public void onThirdThreat() { print("third"); }
        @Override public void onFourthThreat() { print("fourth"); }
        @Override public void onFifthThreat() { print("fifth"); }
        @Override public void onSixthThreat() { print("sixth"); }
        @Override public void onSeventhThreat() { print("seventh"); }
        @Override public void onEighthThreat() { print("eighth"); }
        @Override public void onNinthThreat() { print("ninth"); }
        @Override public void onTenthThreat() { print("tenth"); }
        @Override public void onEleventhThreat() { print("eleventh"); }
        @Override public void onThreatItems(List items) { print("apps " + items); }
    }
}
