package com.zallador.talsec.security;

import android.content.Context;

public final class LocalStoreProvider {
    public final BaseStore storage;

    public LocalStoreProvider(Context context) {
        this.storage = new BaseStore(context);
    }
}
