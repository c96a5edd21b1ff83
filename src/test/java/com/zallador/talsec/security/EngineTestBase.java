/*
 * Gives the engine's Robolectric tests one setup. Before each test it nulls the static engine, API
 * engine and counter store and removes the DeviceKeyStore provider, so nothing carries over from
 * another test. It then registers a LocalBroadcastManager receiver for the library's action that
 * appends every delivered intent to received, and unregisters it after the test. The helpers build
 * a config and components without SecurityApi, flush the main looper so queued broadcasts arrive,
 * and read a check's details: pairs whose second item is the value.
 */
package com.zallador.talsec.security;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.util.Base64;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zallador.talsec_security.security.DeviceKeyStore;
import com.zallador.talsec_security.security.api.SecurityApi;
import com.zallador.talsec_security.security.api.SecurityConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** What the engine's tests share: a fresh engine, the app's config, and a receiver of the library's broadcasts. */
public abstract class EngineTestBase {
    protected Context context;
    /**
     * Filled only when the main looper runs, so it stays empty until deliverBroadcasts. It is
     * never cleared, since JUnit makes a new instance for each test.
     */
    protected final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };

    @Before
    public void resetEngine() {
        context = RuntimeEnvironment.getApplication();
        SecurityEngine.instance = null;
        SecurityApi.engine = null;
        SecureCounterStore.instance = null;
        DeviceKeyStore.uninstall();
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, new IntentFilter(BroadcastSender.broadcastAction));
    }

    @After
    public void unregister() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    /**
     * One hash, the Base64 of 32 bytes, which is the length SecurityConfig demands. The Builder is
     * returned so a test can set more before build().
     */
    protected SecurityConfig.Builder config(String packageName) {
        return new SecurityConfig.Builder(packageName, new String[] {Base64.encodeToString(new byte[32], Base64.NO_WRAP)});
    }

    protected SecurityComponents components(SecurityConfig config) {
        return ServiceBuilder.create(new LocalStoreProvider(context), config, context, ConfigLoader.from(config).getOptions()).components;
    }

    protected void deliverBroadcasts() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The result that the check's last run handed on: the entry of three flags among its details. */
    protected static CheckResult handedOn(BaseReporter check) throws JSONException {
        CheckResult result = null;
        // Keeps the last match, so the latest run wins, and gives null when no detail's value is a
        // three-item array starting with a boolean. Example: the detail ["x",[true,false,true]]
        // gives CheckResult(true, false, true).
        for (int i = 0; i < check.details.length(); i++) {
            Object value = check.details.getJSONArray(i).opt(1);
            if (value instanceof JSONArray && ((JSONArray) value).length() == 3 && ((JSONArray) value).opt(0) instanceof Boolean) {
                JSONArray flags = (JSONArray) value;
                result = new CheckResult(flags.getBoolean(0), flags.getBoolean(1), flags.getBoolean(2));
            }
        }
        return result;
    }

    /** Whether any detail the check recorded has this value. */
    protected static boolean recorded(BaseReporter check, Object value) throws JSONException {
        for (int i = 0; i < check.details.length(); i++) {
            // Compared as text, so 1 matches a recorded "1", and a null value matches a detail
            // with no second item.
            if (String.valueOf(value).equals(String.valueOf(check.details.getJSONArray(i).opt(1)))) {
                return true;
            }
        }
        return false;
    }
}
