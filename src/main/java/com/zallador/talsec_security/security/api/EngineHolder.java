/*
 * Keeps one SecurityEngine in a public static field, shared by every subclass.
 */
package com.zallador.talsec_security.security.api;

import com.zallador.talsec.security.SecurityEngine;

public abstract class EngineHolder {
    public static SecurityEngine engine;
}
