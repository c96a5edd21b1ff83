/*
 * Tests the stores behind the token and the device id, and the argument checks of
 * SecurityApi.initialize and storeToken, against the Robolectric application. It doesn't extend
 * EngineTestBase, so no static engine state is reset here.
 */
package com.zallador.talsec.security;

import android.content.Context;

import com.zallador.talsec_security.security.api.SecurityApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;

@RunWith(RobolectricTestRunner.class)
public class StoresTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void aStoredTokenIsReadByANewSecureStore() {
        SecurityApi.storeToken(context, "token-2");
        // A new SecureStore reading the token shows it is persisted, not only held by the object
        // that wrote it.
        assertEquals("token-2", new SecureStore(context).read());
    }

    @Test
    public void theDeviceIdIsMadeOnceAndKept() {
        IdentityStore first = new IdentityStore(context);
        assertNotNull(first.uuid);
        assertEquals(first.uuid, new IdentityStore(context).uuid);
    }

    @Test
    public void initializeAndStoreTokenRefuseWhatIsMissing() {
        assertThrows(RuntimeException.class, () -> SecurityApi.initialize(context, null));
        assertThrows(RuntimeException.class, () -> SecurityApi.storeToken(null, "token"));
        assertThrows(RuntimeException.class, () -> SecurityApi.storeToken(context, null));
    }

    @Test
    public void initializeAttachesTheContextAndSetsTheToken() {
        SecurityApi.initialize(context, "token-3");
        assertEquals("token-3", TalsecCore.INSTANCE.getToken());
        assertEquals(context.getPackageName(), TalsecCore.INSTANCE.getContext().getPackageName());
    }
}
