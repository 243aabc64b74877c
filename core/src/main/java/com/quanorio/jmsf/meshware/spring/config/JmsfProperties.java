/*
 * Binds the jmsf.* Spring Boot properties: an on switch, extra registry tags and metadata, and
 * nested health-check settings under jmsf.health-check.
 */
package com.quanorio.jmsf.meshware.spring.config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * jmsf.* settings.
 */
@Data
@ConfigurationProperties("jmsf")
public class JmsfProperties {

    /**
     * Defaults to true when jmsf.enabled is not set.
     */
    private boolean enabled = true;

    /**
     * Extra registry tags.
     */
    private List<String> tags = new ArrayList<>();

    /**
     * Extra registry metadata.
     */
    private Map<String, String> metadata = new HashMap<>();

    private HealthCheck healthCheck = new HealthCheck();

    @Data
    public static class HealthCheck {

        private int healthCheckIntervalInSecond = 10;

        private int healthCheckCriticalTimeoutInSecond = 30;

        /**
         * TTL heartbeats when true, the HTTP check otherwise.
         */
        private boolean activeDetection = true;

        /**
         * Bound from jmsf.health-check.ttl-in-second by relaxed binding; the registry test sets 2
         * so that a missed heartbeat shows within seconds.
         */
        private int ttlInSecond = 30;

        private boolean reRegisterServiceOnFailure = true;
    }
}
