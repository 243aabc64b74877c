package com.quanorio.jmsf.core.route;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Route settings: from jmsf.route.* at start, load balance, retry and timeout also from the
 * config center at runtime.
 */
@Data
@ConfigurationProperties("jmsf.route")
public class RouteConfigProperties {

    private String loadBalance;

    private int retry;

    private int timeoutInMilliseconds;

    private Set<Integer> retryableStatusCodes = new HashSet<>();

    private boolean retryOnAllOperations;

    private String instanceIdCookieName;

    private String hintHeaderName;

    private Map<String, String> hint = new HashMap<>();
}
