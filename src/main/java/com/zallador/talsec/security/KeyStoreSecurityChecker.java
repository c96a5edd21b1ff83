/*
 * Decides whether a keystore key is held in secure hardware by reading the security level from its
 * KeyInfo, and reports key validity through the base class check.
 */
package com.zallador.talsec.security;

import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;

import java.security.Key;
import java.security.KeyStore;

import javax.crypto.SecretKey;

public class KeyStoreSecurityChecker extends KeyStoreCheckBase {
    public KeyStoreSecurityChecker(KeyStoreCheck.KeyCheckConfig config, KeyStore keyStore) {
       super(config, keyStore);
    }

    @Override
    public boolean isHardwareBacked() throws KeyCheckException  {
        Key key = getKey();
        // The cast requires the entry to be a SecretKey; any other key type throws
        // ClassCastException before checkKeyInfo runs.
        KeyInfo keyInfo = getKeyInfo((SecretKey) key);
        checkKeyInfo(key, keyInfo);

        // Unknown-but-secure, StrongBox and TEE levels count as hardware backed
        int securityLevel = keyInfo.getSecurityLevel();
        if (securityLevel == KeyProperties.SECURITY_LEVEL_UNKNOWN_SECURE   ||
            securityLevel == KeyProperties.SECURITY_LEVEL_STRONGBOX ||
            securityLevel == KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT) {
            return true;
        } else {
            // Software and every other level report false.
            return false;
        }
    }

    @Override
    public boolean isKeyValid() throws KeyCheckException {
        return validateKey();
    }

}
