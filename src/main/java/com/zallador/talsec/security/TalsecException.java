/*
 * Abstract checked exception that carries an int code along with its message and optional cause;
 * subclasses supply the code, and getCode returns it unchanged.
 */
package com.zallador.talsec.security;

public abstract class TalsecException extends Exception {
    public final int code;

    public TalsecException(final int code, final String message) {
        super(message);
        this.code = code;
    }

    public TalsecException(final int code, final String message, final Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
