/*
 * Reads a SecurityConfig once, at construction, into ConfigData, whose three arrays feed a
 * ScanResult. Callback is separate from that data. It holds a BaseStore.Setting and caches its
 * value, which stays until refresh is called again.
 */
package com.zallador.talsec.security;

import com.zallador.talsec_security.security.api.SecurityConfig;

/**
 * The configuration as the engine reads it.
 */
public final class ConfigHolder {
    public final ConfigData options;

    public ConfigHolder(SecurityConfig config) {
        this.options = new ConfigData(config);
    }

    public ConfigData getOptions() {
        return options;
    }

    /** The lists that feed a {@link ScanResult}: package name, certificate hashes, alternative stores. */
    public final class ConfigData {
        /**
         * Link back to the owning holder; ConfigData is an inner class that only ConfigHolder
         * builds.
         */
        public final ConfigHolder holder = ConfigHolder.this;
        public final String[] allowedPackageNames;
        public final String[] trustedSignatures;
        public final String[] alternativeStores;

        ConfigData(SecurityConfig config) {
            // The allowed names always hold one element, the configured package name.
            this.allowedPackageNames = new String[] {config.getPackageName()};
            this.trustedSignatures = config.getCertificateHashes();
            this.alternativeStores = config.getAlternativeStores();
        }

        public String[] getAllowedPackageNames() {
            return allowedPackageNames;
        }

        public String[] getTrustedSignatures() {
            return trustedSignatures;
        }

        public String[] getAlternativeStores() {
            return alternativeStores;
        }
    }

    /** The session: the alarm code stored in the app's store, read again on {@link #refresh()}. */
    public static final class Callback {
        public final BaseStore.Setting setting;
        /**
         * Volatile so that a refresh on one thread is seen by readers on other threads.
         */
        public volatile Integer currentValue;

        public Callback(BaseStore.Setting setting) {
            this.setting = setting;
            // Read once at construction so that getCurrentValue never returns an unset value.
            refresh();
        }

        public Integer getCurrentValue() {
            return currentValue;
        }

        public void refresh() {
            // Reads the store again; with no stored code this yields 1.
            currentValue = setting.value();
        }
    }
}
