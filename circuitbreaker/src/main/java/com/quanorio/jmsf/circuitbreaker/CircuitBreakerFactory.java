/*
 * An empty class with no members, state or behavior.
 */
package com.quanorio.jmsf.circuitbreaker;

public class CircuitBreakerFactory {
}
