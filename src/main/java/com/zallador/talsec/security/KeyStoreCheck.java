/*
 * Groups KeyCheckConfig, whose alias names the key-store entry that KeyStoreCheckBase creates,
 * reads and deletes; the outer class is never instantiated.
 */
package com.zallador.talsec.security;

/**
 * The key check's settings.
 */
public final class KeyStoreCheck {

    private KeyStoreCheck() {
    }

    public static final class KeyCheckConfig {
        public final String alias;

        public KeyCheckConfig(String alias) {
            this.alias = alias;
        }
    }
}
