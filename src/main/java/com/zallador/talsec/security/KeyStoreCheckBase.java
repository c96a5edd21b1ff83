/*
 * Implements KeyHolder over one alias of a KeyStore. load creates an AES-GCM secret key only where
 * the alias is absent, and getKey and getKeyInfo fetch the key and its KeyInfo. validateKey
 * checks, in order, that the key exists, that its info names this alias and that its origination
 * end has not passed. Every GeneralSecurityException becomes a KeyCheckException with
 * ERROR_KEY_STORE, or with ERROR_KEY_INFO for key-info failures. Subclasses supply
 * isHardwareBacked and isKeyValid, which EventListener uses to sort the key.
 */
package com.zallador.talsec.security;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.util.Date;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;

/**
 * The app's key in the device key store.
 */
public abstract class KeyStoreCheckBase implements KeyHolder {
    /**
     * Code for failures reaching or changing the key-store entry, and for a missing key.
     */
    public static final int ERROR_KEY_STORE = -8885;
    /**
     * Code for failures reading or matching the key's KeyInfo.
     */
    public static final int ERROR_KEY_INFO = -8886;

    public final KeyStoreCheck.KeyCheckConfig config;
    public final KeyStore keyStore;

    public KeyStoreCheckBase(KeyStoreCheck.KeyCheckConfig config, KeyStore keyStore) {
        this.config = config;
        this.keyStore = keyStore;
    }

    public abstract boolean isHardwareBacked() throws KeyCheckException;

    public abstract boolean isKeyValid() throws KeyCheckException;

    /** Makes the key where the store has none. */
    @Override
    public void load() throws KeyCheckException {
        // An existing alias is kept as it is, so repeated loads never replace the key.
        if (isAvailable()) {
            return;
        }
        try {
            // Using the store's own provider makes the generated key land in that key store under
            // the alias.
            KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, keyStore.getProvider());
            // The key is AES for encryption and decryption in GCM mode without padding. No
            // validity end is set here, so isExpired finds none for keys made by this method.
            generator.init(new KeyGenParameterSpec.Builder(config.alias,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build());
            generator.generateKey();
        } catch (GeneralSecurityException | RuntimeException e) {
            // RuntimeException is wrapped too, so callers need to handle only KeyCheckException.
            throw new KeyCheckException(ERROR_KEY_STORE, e.getMessage(), e);
        }
    }

    @Override
    public boolean isExpired() throws KeyCheckException {
        // The stored key must be a SecretKey, and getKey throws where the alias holds no key.
        Date end = getKeyInfo((SecretKey) getKey()).getKeyValidityForOriginationEnd();
        // A null end means no limit, so the key is not expired; otherwise it is expired once the
        // end lies before now.
        return end != null && end.before(new Date());
    }

    @Override
    public boolean isAvailable() throws KeyCheckException {
        try {
            // Checks only that the alias exists, not what kind of entry it holds.
            return keyStore.containsAlias(config.alias);
        } catch (GeneralSecurityException e) {
            throw new KeyCheckException(ERROR_KEY_STORE, e.getMessage(), e);
        }
    }

    @Override
    public Key getKey() throws KeyCheckException {
        Key key;
        try {
            key = keyStore.getKey(config.alias, null);
        } catch (GeneralSecurityException e) {
            throw new KeyCheckException(ERROR_KEY_STORE, e.getMessage(), e);
        }
        // A null key means the alias holds no key, and the alias itself becomes the message.
        if (key == null) {
            throw new KeyCheckException(ERROR_KEY_STORE, config.alias, null);
        }
        return key;
    }

    @Override
    public void remove() throws KeyCheckException {
        try {
            // Deleting the entry means the next load makes a new key.
            keyStore.deleteEntry(config.alias);
        } catch (GeneralSecurityException e) {
            throw new KeyCheckException(ERROR_KEY_STORE, e.getMessage(), e);
        }
    }

    public KeyInfo getKeyInfo(SecretKey key) throws KeyCheckException {
        try {
            // The factory must come from the same provider as the key, because it reads a
            // key-store key's KeyInfo.
            SecretKeyFactory factory = SecretKeyFactory.getInstance(key.getAlgorithm(), keyStore.getProvider());
            return (KeyInfo) factory.getKeySpec(key, KeyInfo.class);
        } catch (GeneralSecurityException e) {
            throw new KeyCheckException(ERROR_KEY_INFO, e.getMessage(), e);
        }
    }

    /** The key info must describe this key. */
    public void checkKeyInfo(Key key, KeyInfo keyInfo) throws KeyCheckException {
        // Fails on a null key or info, or where the info's alias differs from the configured one.
        if (key == null || keyInfo == null || !config.alias.equals(keyInfo.getKeystoreAlias())) {
            throw new KeyCheckException(ERROR_KEY_INFO, config.alias, null);
        }
    }

    /** Valid: the key is there, its info describes it, and it has not expired. */
    public boolean validateKey() throws KeyCheckException {
        // Order matters here. getKey fails first on a missing key, then the info check runs, and
        // only then the expiry test, which reads the key again.
        Key key = getKey();
        checkKeyInfo(key, getKeyInfo((SecretKey) key));
        return !isExpired();
    }
}
