/*
 * Creates one BaseStore opened under this class's fully qualified name and exposes it as a field,
 * so renaming the class changes the name it is opened under.
 */
package com.zallador.talsec.security;

import android.content.Context;

/**
 * The engine's own store, for its counters and settings, apart from the token and the device id.
 */
public final class LocalStoreProvider {
    public final BaseStore storage;

    public LocalStoreProvider(Context context) {
        this.storage = new BaseStore(context, LocalStoreProvider.class.getName());
    }
}
