/*
 * Unchecked exception carrying only a message, so callers need not declare it.
 */
package com.quanorio.jmsf.meshware.exception;

public class InitializationException extends RuntimeException {

    public InitializationException(String message) {
        super(message);
    }
}
