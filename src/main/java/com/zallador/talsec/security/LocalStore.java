/*
 * Holds the counter store that SecureCounterStore.getInstance returns for the given base store,
 * fetched once at construction.
 */
package com.zallador.talsec.security;

/**
 * The run's counters over the app's store, made once.
 */
public final class LocalStore {
    public final SecureCounterStore counters;

    public LocalStore(BaseStore storage) {
        this.counters = SecureCounterStore.getInstance(storage);
    }
}
