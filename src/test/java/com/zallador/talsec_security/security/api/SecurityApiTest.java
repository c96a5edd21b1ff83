/*
 * Tests two SecurityApi features that need no configured engine. The first is screen protection,
 * which sets or clears FLAG_SECURE on an activity's window and is reported back by
 * isScreenProtected. The second is the set of rules SecurityConfig.Builder.build() enforces on the
 * package name and the certificate hashes.
 */
package com.zallador.talsec_security.security.api;

import android.app.Activity;
import android.util.Base64;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SecurityApiTest {
    private static final String HASH = Base64.encodeToString(new byte[32], Base64.NO_WRAP);

    @Test
    public void screenProtectionSetsAndClearsTheSecureFlag() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        SecurityApi.setScreenProtection(activity, true);
        // FLAG_SECURE is one bit of the window flags, so masking tests that bit alone.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        assertTrue(SecurityApi.isScreenProtected());

        SecurityApi.setScreenProtection(activity, false);
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
        assertFalse(SecurityApi.isScreenProtected());

        // The application context has no window to protect, and the call throws.
        assertThrows(RuntimeException.class, () -> SecurityApi.setScreenProtection(RuntimeEnvironment.getApplication(), true));
    }

    @Test
    public void configNeedsAPackageNameAndHashesOfThirtyTwoBytes() {
        assertEquals("com.example.app", new SecurityConfig.Builder("com.example.app", new String[] {HASH}).build().getPackageName());
        assertThrows(RuntimeException.class, () -> new SecurityConfig.Builder(null, new String[] {HASH}).build());
        // An empty hash array is refused, as is a missing package name.
        assertThrows(RuntimeException.class, () -> new SecurityConfig.Builder("com.example.app", new String[0]).build());
        String shortHash = Base64.encodeToString(new byte[16], Base64.NO_WRAP);
        // This hash decodes to 16 bytes rather than SHA-256's 32, so build rejects it.
        assertThrows(RuntimeException.class, () -> new SecurityConfig.Builder("com.example.app", new String[] {shortHash}).build());
    }
}
