package com.zallador.talsec.security;

/**
 * Exception raised by a protection.
 */
public class ProtectionException extends TalsecException {

    /**
     * Constructs a protection exception with the specified code, message and cause.
     *
     * @param code the error code.
     * @param message the error message.
     * @param cause the root cause.
     */
    public ProtectionException(int code, String message, Throwable cause) {
        super(code, message, cause);
    }

}
