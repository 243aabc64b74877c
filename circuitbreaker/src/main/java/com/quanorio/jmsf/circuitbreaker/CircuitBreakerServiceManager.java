/*
 * A static registry that holds breaker rules and the breaker services built from them, both keyed
 * by provider service name. update stores a rule, and get builds and caches the service for a name
 * from that rule on first use. A rule must be stored before get is called for its service: if no
 * rule exists or building fails, nothing is cached and null is returned, so a later call tries
 * again. cleanAll clears the rules first and then the services.
 */
package com.quanorio.jmsf.circuitbreaker;

import com.quanorio.jmsf.circuitbreaker.entity.CircuitBreakerRule;
import com.quanorio.jmsf.circuitbreaker.service.CircuitBreakerService;
import com.quanorio.jmsf.circuitbreaker.service.InstanceCircuitBreakerService;
import com.quanorio.jmsf.meshware.spring.context.ApplicationContextUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.client.ServiceInstance;

/**
 * 熔断服务管理
 */
public class CircuitBreakerServiceManager {

    private static final Logger log = LoggerFactory.getLogger(CircuitBreakerServiceManager.class);

    private static Map<String, CircuitBreakerService> CIRCUIT_BREAKER_SERVICE_MAP = new ConcurrentHashMap<>();

    private static Map<String, CircuitBreakerRule> CIRCUIT_BREAKER_RULE_MAP = new ConcurrentHashMap<>();

    /**
     * 清理规则
     */
    public static void cleanRule() {
        CIRCUIT_BREAKER_RULE_MAP.clear();
    }

    /**
     * 获取规则size
     *
     * @return 规则size
     */
    public static int ruleSize() {
        return CIRCUIT_BREAKER_RULE_MAP.size();
    }

    /**
     * 清理缓存
     */
    public static void cleanService() {
        // Each cached service runs cleanRules before the map is cleared, since afterwards the
        // services can no longer be reached from here.
        CIRCUIT_BREAKER_SERVICE_MAP.forEach((s, circuitBreakerService) -> {
            circuitBreakerService.cleanRules();
        });
        CIRCUIT_BREAKER_SERVICE_MAP.clear();
    }

    /**
     * 清理
     */
    public static void cleanAll() {
        cleanRule();
        cleanService();
    }

    /**
     * 更新
     *
     * @param rule 规则
     */
    public static void update(CircuitBreakerRule rule) {
        // A newer rule for the same provider replaces the stored one, but a service already cached
        // keeps the rule it was built with until cleanService runs.
        CIRCUIT_BREAKER_RULE_MAP.put(rule.getProviderService(), rule);
    }

    /**
     * 获取熔断服务
     *
     * @param providerServiceName 服务名称
     * @param serviceInstances
     * @return 熔断服务
     */
    public static CircuitBreakerService get(String providerServiceName, List<ServiceInstance> serviceInstances) {
        return CIRCUIT_BREAKER_SERVICE_MAP.computeIfAbsent(providerServiceName, (serviceName) -> {
            CircuitBreakerRule rule = CIRCUIT_BREAKER_RULE_MAP.get(serviceName);
            if (null == rule) {
                return null;
            }
            // valueOf throws IllegalArgumentException for an unknown isolation type; this line
            // sits outside the try, so that exception propagates out of get.
            CircuitBreakerIsolationLevel level = CircuitBreakerIsolationLevel.valueOf(rule.getIsolationType());
            try {
                CircuitBreakerService circuitBreakerService;
                switch (level) {
                    case SERVICE:
                        // The throw is caught below, so SERVICE yields null, just like API does
                        // through the default branch.
                        throw new UnsupportedOperationException("Service isolation level not support yet. rule=" + rule);
                    case INSTANCE:
                        // Listeners are all CircuitBreakerStateListener components found at build
                        // time, copied into a new list.
                        circuitBreakerService = new InstanceCircuitBreakerService(rule.getProviderService(), rule,
                                new ArrayList<>(ApplicationContextUtil.getComponentsOfType(CircuitBreakerStateListener.class).values()),
                                serviceInstances);
                        break;
                    default:
                        return null;
                }
                return circuitBreakerService;

            } catch (Exception e) {
                log.error("CircuitBreakerServiceFactory get service error!", e);
                return null;
            }
        });
    }
}
