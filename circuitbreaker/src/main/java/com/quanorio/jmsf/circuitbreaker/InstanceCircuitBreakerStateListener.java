/*
 * Carries breaker state changes into the instance breaker service's open map, which the route rule
 * reads to exclude instances. A change into OPEN adds the instance, and a change out of OPEN
 * removes it. The parent class turns Sentinel callbacks into the event this class receives.
 */
package com.quanorio.jmsf.circuitbreaker;

import com.quanorio.jmsf.circuitbreaker.service.InstanceCircuitBreakerService;

import lombok.Data;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Data
public class InstanceCircuitBreakerStateListener extends SentinelCircuitBreakerStateListener {

    private static final Logger log = LoggerFactory.getLogger(InstanceCircuitBreakerStateListener.class);

    /**
     * Lombok's generated getName returns this field and overrides the interface default, so each
     * listener registers with Sentinel under its own key.
     */
    private final String name;

    private final InstanceCircuitBreakerService instanceCircuitBreakerService;

    public InstanceCircuitBreakerStateListener(String name, InstanceCircuitBreakerService instanceCircuitBreakerService) {
        this.name = name;
        this.instanceCircuitBreakerService = instanceCircuitBreakerService;
    }

    @Override
    public void onStateChange(CircuitBreakerStateChangeEvent event) {
        // The resource name is already the bare instance id, because the parent class strips the
        // degrade prefix.
        if (event.getTo() == CircuitBreakerState.OPEN) {
            if (log.isInfoEnabled()) {
                log.info("[CircuitBreakerStateListener]This resource will be degraded! resourceName={}", event.getResourceName());
            }
            instanceCircuitBreakerService.moveToOpen(event.getResourceName());
        }
        if (event.getFrom() == CircuitBreakerState.OPEN) {
            if (log.isInfoEnabled()) {
                log.info("[CircuitBreakerStateListener]This resource will be recover! resourceName={}", event.getResourceName());
            }
            instanceCircuitBreakerService.removeOpenInstance(event.getResourceName());
        }
    }
}
