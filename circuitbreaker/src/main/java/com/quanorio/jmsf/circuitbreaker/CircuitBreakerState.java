/*
 * States a breaker can be in; Sentinel state changes are converted to these by name.
 */
package com.quanorio.jmsf.circuitbreaker;

/**
 * 断路器状态
 */
public enum CircuitBreakerState {
    OPEN,
    HALF_OPEN,
    CLOSED,
    /**
     * 未注册
     */
    UNREGISTERED
}
