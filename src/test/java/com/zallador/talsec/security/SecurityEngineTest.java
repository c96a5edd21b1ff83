/*
 * Tests the engine both through SecurityApi and piece by piece. components() builds checks and a
 * StartupTask that a test runs directly on its own thread. start() runs them on the engine's
 * worker instead, which a test must join before idling the main looper; only then do broadcasts
 * show up in received. Each test begins from EngineTestBase's reset, so none depends on the order
 * of the others.
 */
package com.zallador.talsec.security;

import com.zallador.talsec_security.security.DeviceKeyStore;
import com.zallador.talsec_security.security.api.SecurityApi;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SecurityEngineTest extends EngineTestBase {

    @Test
    public void startRunsTheChecksInTheBackgroundAndTheirBroadcastsArrive() throws Exception {
        // configure must come first; the next test shows that start alone throws.
        SecurityApi.configure(context, config(context.getPackageName()).build());
        long before = System.currentTimeMillis();
        SecurityApi.start();
        // core is kept in a local because stop sets its thread to null, which the last assert
        // checks.
        SecurityCore core = SecurityEngine.instance.core;
        // Join before deliverBroadcasts, because the worker's broadcasts wait on the main looper
        // until it is idled. join also returns on timeout, so a stuck run shows up as failing
        // asserts.
        core.thread.join(60_000);
        deliverBroadcasts();

        // the root check, the tamper check and the emulator check each report; the cleaners' throw stops none of them
        assertTrue(received.size() >= 3);
        SecurityComponents components = core.components;
        assertNotNull(handedOn(components.rootCheck));
        assertNotNull(handedOn(components.tamperCheck));
        assertNotNull(handedOn(components.emulatorCheck));
        assertNotNull(handedOn(components.hookCheck));
        assertNotNull(handedOn(components.packageCheck));
        // the cleaner counted its report at this start before its hidden keys made it throw
        long counted = SecureCounterStore.instance.getFirstTime();
        // Bounding the time between before and now shows the value was written by this start and
        // not earlier.
        assertTrue(counted >= before && counted <= System.currentTimeMillis());

        SecurityApi.stop();
        assertNull(core.thread);
    }

    @Test
    public void theApiRefusesCallsOutOfOrderOrWithoutContextOrConfig() {
        assertThrows(RuntimeException.class, SecurityApi::start);
        assertThrows(RuntimeException.class, SecurityApi::stop);
        assertThrows(RuntimeException.class, () -> SecurityApi.configure(null, config(context.getPackageName()).build()));
        assertThrows(RuntimeException.class, () -> SecurityApi.configure(context, null));
        // A refused configure leaves no engine behind.
        assertNull(SecurityApi.engine);
    }

    @Test
    public void aStoredAlarmCodeOtherThanOneKeepsTheAppUntold() throws Exception {
        // Stored under the alarm-code key before the check is built and run, so the check reads
        // "0".
        new LocalStoreProvider(context).storage.putString(ConstantStrings.emptyStringOne, "0");
        SecurityComponents components = components(config(context.getPackageName()).build());
        components.rootCheck.performCheck(context);
        deliverBroadcasts();

        // The check still runs and hands on its result; only the broadcast to the app is withheld.
        assertFalse(handedOn(components.rootCheck).first);
        assertTrue(received.isEmpty());
    }

    @Test
    public void startLoadsTheDeviceKeyAndReportsItValidAndNotHardwareBacked() throws Exception {
        // Installs the key store provider so StartupTask finds a key store. Its keys are software
        // keys, hence not hardware backed.
        DeviceKeyStore.install();
        SecurityComponents components = components(config(context.getPackageName()).build());
        new StartupTask(components, context).run();

        KeyStoreCheckBase key = (KeyStoreCheckBase) components.eventListener.keyHolder;
        assertNotNull(key);
        assertTrue(key.isKeyValid());
        assertFalse(key.isHardwareBacked());
        // The provider is process-wide in java.security.Security, so it is removed here as well as
        // in the next reset.
        DeviceKeyStore.uninstall();
    }

    @Test
    public void withoutADeviceKeyStoreStartRunsTheOtherChecksAndReportsNoKey() throws Exception {
        SecurityComponents components = components(config(context.getPackageName()).build());
        StartupTask task = new StartupTask(components, context);
        task.run();

        // With no key store, the task and the listener both keep a null key holder, yet the other
        // checks still report.
        assertNull(task.keyHolder);
        assertNull(components.eventListener.keyHolder);
        assertNotNull(handedOn(components.rootCheck));
        assertNotNull(handedOn(components.emulatorCheck));
    }

    @Test
    public void startReadsTheStoredTokenBackForTheListener() {
        SecurityApi.storeToken(context, "token-1");
        SecurityComponents components = components(config(context.getPackageName()).build());
        new StartupTask(components, context).run();

        assertEquals("token-1", components.eventListener.token);
    }

    @Test
    public void aCheckThatReportsMakesTheEngineLogItsReportAsJson() throws Exception {
        // Cleared first so only this test's log entries are searched.
        ShadowLog.clear();
        SecurityComponents components = components(config(context.getPackageName()).build());
        components.rootCheck.performCheck(context);

        String report = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(ProcessingHandler.textK)) {
            if (item.type == android.util.Log.INFO) {
                report = item.msg;
            }
        }
        assertNotNull(report);
        // The parse is the real assertion: the JSONObject constructor throws JSONException on text
        // that is not a JSON object.
        new JSONObject(report);
    }
}
