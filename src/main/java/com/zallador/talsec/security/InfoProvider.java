/*
 * load opens the Android key store and builds a KeyStoreSecurityChecker for the alias named after
 * KeyStoreCheck. It then calls the checker's load so the key exists before the holder is returned.
 * A KeyCheckException passes through unchanged, and every other exception is wrapped with
 * ERROR_KEY_STORE.
 */
package com.zallador.talsec.security;

import java.security.KeyStore;

/**
 * Loads the app's key from the device key store.
 */
public final class InfoProvider {
    public static final String KEY_STORE_TYPE = "AndroidKeyStore";

    private InfoProvider() {
    }

    public static KeyHolder load() throws KeyCheckException {
        try {
            KeyStore keyStore = KeyStore.getInstance(KEY_STORE_TYPE);
            // The Android key store must be loaded, with null parameters, before any alias lookup.
            keyStore.load(null);
            // The alias is the fully qualified class name of KeyStoreCheck, so every call
            // addresses the same entry.
            KeyHolder holder = new KeyStoreSecurityChecker(
                    new KeyStoreCheck.KeyCheckConfig(KeyStoreCheck.class.getName()), keyStore);
            holder.load();
            return holder;
        } catch (KeyCheckException e) {
            // Rethrown as it is, so its own code, such as ERROR_KEY_INFO, is kept rather than
            // replaced.
            throw e;
        } catch (Exception e) {
            throw new KeyCheckException(KeyStoreCheckBase.ERROR_KEY_STORE, e.getMessage(), e);
        }
    }
}
