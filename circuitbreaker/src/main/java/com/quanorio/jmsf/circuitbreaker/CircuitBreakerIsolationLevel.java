/*
 * Isolation levels, read by name from a rule; only INSTANCE builds a breaker service.
 */
package com.quanorio.jmsf.circuitbreaker;

public enum CircuitBreakerIsolationLevel {
    /**
     * 服务级别
     */
    SERVICE,
    /**
     * 接口级别
     */
    API,
    /**
     * 实例级别
     */
    INSTANCE
}
