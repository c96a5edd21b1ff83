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
        public final ConfigHolder holder = ConfigHolder.this;
        public final String[] firstList;
        public final String[] secondList;
        public final String[] thirdList;

        ConfigData(SecurityConfig config) {
            this.firstList = new String[] {config.getPackageName()};
            this.secondList = config.getCertificateHashes();
            this.thirdList = config.getAlternativeStores();
        }

        public String[] getFirstList() {
            return firstList;
        }

        public String[] getSecondList() {
            return secondList;
        }

        public String[] getThirdList() {
            return thirdList;
        }
    }

    /** The session: the alarm code stored in the app's store, read again on {@link #refresh()}. */
    public static final class Callback {
        public final BaseStore.Setting setting;
        public volatile Integer currentValue;

        public Callback(BaseStore.Setting setting) {
            this.setting = setting;
            refresh();
        }

        public Integer getCurrentValue() {
            return currentValue;
        }

        public void refresh() {
            currentValue = setting.value();
        }
    }
}
