/*
 * Lets handlers store integer-keyed entries and reach session and settings objects.
 */
package com.zallador.talsec.security;

import java.util.ArrayList;

public interface ReportContext {
    void putEntry(Integer key, String value);

    ConfigHolder.Callback getSession();

    void addEntries(String key, ArrayList entries);

    ProviderHolder.ListenerHandle getSettings();
}
