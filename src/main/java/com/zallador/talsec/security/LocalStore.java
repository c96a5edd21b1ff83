package com.zallador.talsec.security;

/**
 * The run's counters over the app's store, made once.
 */
public final class LocalStore {
    public final SecureCounterStore data;

    public LocalStore(BaseStore storage) {
        this.data = SecureCounterStore.getInstance(storage);
    }
}
