/*
 * Builds a fresh ConfigHolder from a SecurityConfig on every call; nothing is cached between
 * calls.
 */
package com.zallador.talsec.security;

import com.zallador.talsec_security.security.api.SecurityConfig;

public final class ConfigLoader {

    private ConfigLoader() {
    }

    public static ConfigHolder from(SecurityConfig config) {
        return new ConfigHolder(config);
    }
}
