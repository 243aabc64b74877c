/*
 * An unchecked exception that carries only a message, so callers need not declare it.
 */
package com.quanorio.jmsf.core.exception;

public class CircuitBreakerException extends RuntimeException {

    public CircuitBreakerException(String message) {
        super(message);
    }
}
