/*
 * Receives breaker state-change events; getName is the key used when registering with Sentinel.
 */
package com.quanorio.jmsf.circuitbreaker;

public interface CircuitBreakerStateListener {

    default String getName() {
        return "default";
    }

    /**
     * 状态变化
     *
     * @param event
     */
    void onStateChange(CircuitBreakerStateChangeEvent event);
}
