/*
 * Wraps one private SharedPreferences file for string reads, writes and removals, and each write
 * is committed before the call returns. The inner Setting reads the stored alarm code through
 * getString, so it sees whatever putString last committed under that key.
 */
package com.zallador.talsec.security;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's private key-value store.
 */
public class BaseStore {
    public final SharedPreferences preferences;
    public final Setting settings = new Setting();

    public BaseStore(Context context) {
        // With no name given, the file is the one named by SecureStore.defaultKey.
        this(context, SecureStore.defaultKey);
    }

    public BaseStore(Context context, String name) {
        this.preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public boolean contains(String key) {
        return preferences.contains(key);
    }

    public String getString(String key) {
        // Returns null where the key is absent.
        return preferences.getString(key, null);
    }

    public void putString(String key, String value) {
        // commit writes synchronously on the calling thread, so a read right after it sees the
        // value.
        preferences.edit().putString(key, value).commit();
    }

    public void remove(String key) {
        preferences.edit().remove(key).commit();
    }

    /** The stored alarm code; 1, tell the app, where none is stored. */
    public final class Setting {
        public Integer value() {
            try {
                // A missing key gives null, which Integer.valueOf rejects with
                // NumberFormatException. Absent and non-numeric values therefore both become 1.
                return Integer.valueOf(getString(ConstantStrings.emptyStringOne));
            } catch (NumberFormatException e) {
                return 1;
            }
        }
    }
}
