package com.zallador.talsec.security;

import java.util.ArrayList;

public interface ReportContext {
    void putEntry(Integer key, String value);

    SessionRegistry.Session getSession();

    void addEntries(String key, ArrayList entries);

    ProviderHolder.Settings getSettings();
}
