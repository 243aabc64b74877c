/*
 * Lombok data holder for one circuit-breaker rule, generating accessors, equals, hashCode and
 * toString. Isolation type defaults to INSTANCE.
 */
package com.quanorio.jmsf.circuitbreaker.entity;

import lombok.Data;

@Data
public class CircuitBreakerRule {

    private String service;

    private String providerService;

    private boolean enabled;

    private String isolationType = "INSTANCE";

    private int timeWindow;

    private int leastRequestCount;

    private int errorThreshold;

    private int halfOpen;

    private int maxBreakThreshold;

}
