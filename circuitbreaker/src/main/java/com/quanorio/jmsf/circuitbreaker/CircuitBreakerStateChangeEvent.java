package com.quanorio.jmsf.circuitbreaker;

import lombok.Data;

/**
 * A breaker's state change; the resource name is the instance id.
 */
@Data
public class CircuitBreakerStateChangeEvent {

    private CircuitBreakerState from;

    private CircuitBreakerState to;

    private String resourceName;
}
