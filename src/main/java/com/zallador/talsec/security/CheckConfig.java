package com.zallador.talsec.security;

/**
 * The second settings argument of the checks that extend {@link BaseSecurityCheck}; the checks read none of it.
 */
public final class CheckConfig {
}
