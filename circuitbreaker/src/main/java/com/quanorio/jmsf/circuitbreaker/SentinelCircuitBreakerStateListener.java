/*
 * Turns Sentinel's state-change callback into this module's event and passes it to the abstract
 * onStateChange. The instance id is recovered by removing the prefix that SentinelCircuitBreaker's
 * key function adds. Sentinel states are mapped to CircuitBreakerState by matching names.
 */
package com.quanorio.jmsf.circuitbreaker;

import com.alibaba.csp.sentinel.slots.block.degrade.DegradeRule;
import com.alibaba.csp.sentinel.slots.block.degrade.circuitbreaker.CircuitBreakerStateChangeObserver;

public abstract class SentinelCircuitBreakerStateListener implements CircuitBreakerStateListener,
        CircuitBreakerStateChangeObserver {

    @Override
    public void onStateChange(com.alibaba.csp.sentinel.slots.block.degrade.circuitbreaker.CircuitBreaker.State oldState,
                              com.alibaba.csp.sentinel.slots.block.degrade.circuitbreaker.CircuitBreaker.State newState,
                              DegradeRule degradeRule,
                              Double triggerValue) {
        CircuitBreakerStateChangeEvent event = new CircuitBreakerStateChangeEvent();
        // 资源名去掉前缀即为实例id
        String instanceId = degradeRule.getResource().replace("degrade-resource-", "");
        // Example: degrade-resource-i-1 becomes i-1.
        event.setResourceName(instanceId);
        // valueOf throws if Sentinel reports a state name that CircuitBreakerState does not
        // define.
        event.setFrom(CircuitBreakerState.valueOf(oldState.name()));
        event.setTo(CircuitBreakerState.valueOf(newState.name()));
        onStateChange(event);
    }

    /**
     * 状态变化
     *
     * @param event
     */
    @Override
    public abstract void onStateChange(CircuitBreakerStateChangeEvent event);
}
