package com.zallador.talsec.security;

import java.security.Key;

/**
 * An interface for project's keys.
 */
public interface KeyHolder {

    /**
     * Loads the key.
     *
     * @throws KeyCheckException if the operation fails.
     */
    void load() throws KeyCheckException;

    /**
     * Returns whether the key is expired.
     *
     * @throws KeyCheckException if the operation fails.
     */
    boolean isExpired() throws KeyCheckException;

    /**
     * Returns whether the key is available.
     *
     * @throws KeyCheckException if the operation fails.
     */
    boolean isAvailable() throws KeyCheckException;

    /**
     * Returns the key itself.
     *
     * @throws KeyCheckException if the operation fails.
     */
    Key getKey() throws KeyCheckException;

    /**
     * Removes the key.
     *
     * @throws KeyCheckException if the operation fails.
     */
    void remove() throws KeyCheckException;

}
