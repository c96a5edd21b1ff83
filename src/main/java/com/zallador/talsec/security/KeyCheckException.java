/*
 * Checked exception of the key checks, carrying an integer code such as ERROR_KEY_STORE or
 * ERROR_KEY_INFO together with a message and a cause.
 */
package com.zallador.talsec.security;

/**
 * Exception raised when the app's key can't be loaded or checked.
 */
public class KeyCheckException extends TalsecException {

    public KeyCheckException(int code, String message, Throwable cause) {
        super(code, message, cause);
    }
}
