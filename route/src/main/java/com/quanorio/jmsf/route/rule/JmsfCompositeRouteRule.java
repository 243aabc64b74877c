/*
 * Narrows the service instances offered to Spring Cloud load balancing by tag-based route rules.
 * get(request) reads the context once, then maps each instance list from the delegate through
 * filteredByRules. That method walks the provider's rules in ascending order and stops at the
 * first rule that both hits the context tags and leaves at least one instance; for it, one
 * expectation is drawn by weight and only instances whose metadata matches it are kept. If nothing
 * is left, the group's fallback flag chooses between all instances and an empty list.
 */
package com.quanorio.jmsf.route.rule;

import com.quanorio.jmsf.core.cache.ProviderServiceCache;
import com.quanorio.jmsf.core.route.RouteRuleManager;
import com.quanorio.jmsf.meshware.common.entity.RuleExpectation;
import com.quanorio.jmsf.meshware.context.JmsfContext;
import com.quanorio.jmsf.meshware.context.JmsfContextHolder;
import com.quanorio.jmsf.meshware.route.entity.RouteRuleGroup;
import com.quanorio.jmsf.meshware.tag.TagEngine;
import com.quanorio.jmsf.meshware.tag.TagRule;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.client.ServiceInstance;
import org.springframework.cloud.client.loadbalancer.Request;
import org.springframework.cloud.loadbalancer.core.DelegatingServiceInstanceListSupplier;
import org.springframework.cloud.loadbalancer.core.ServiceInstanceListSupplier;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

import reactor.core.publisher.Flux;

public class JmsfCompositeRouteRule extends DelegatingServiceInstanceListSupplier {
    private static final Logger log = LoggerFactory.getLogger(JmsfCompositeRouteRule.class);
    /**
     * Kept from construction; no method shown here reads it.
     */
    private ConfigurableApplicationContext context;

    public JmsfCompositeRouteRule(ServiceInstanceListSupplier delegate, ConfigurableApplicationContext context) {
        super(delegate);
        this.context = context;
    }

    @Override
    public Flux<List<ServiceInstance>> get() {
        // Without a request there is no context to match tags against, so the delegate's list
        // passes through unfiltered.
        if (log.isWarnEnabled()) {
            log.warn("JMeshCompositeRouteRule will be skipped, not be executed!");
        }
        return getDelegate().get();
    }

    @Override
    public Flux<List<ServiceInstance>> get(Request request) {
        // The context is read when get(request) is called rather than inside the map callback, so
        // filtering uses the caller's context even if the list arrives later.
        JmsfContext sdkContext = JmsfContextHolder.get();
        return getDelegate().get(request).map(serviceInstances -> {
            return filteredByRules(serviceInstances, sdkContext);
        });
    }

    private List<ServiceInstance> filteredByRules(List<ServiceInstance> serviceInstances, JmsfContext sdkContext) {
        try {
            String providerName = getServiceId();
            // Only the first list seen for a provider is cached; later lists never replace it.
            if (!ProviderServiceCache.contains(providerName)) {
                ProviderServiceCache.put(providerName, serviceInstances);
            }
            RouteRuleGroup routeRuleGroup = RouteRuleManager.get(providerName);
            List<ServiceInstance> filteredInstances = new ArrayList<>();
            // With no rule group or an empty rule list, routing is a no-op and the whole list is
            // returned.
            if (null == routeRuleGroup ||
                    CollectionUtils.isEmpty(routeRuleGroup.getRouteRules())) {
                return serviceInstances;
            }
            routeRuleGroup.getRouteRules().stream().sorted(Comparator.comparingInt(TagRule::getOrder)).forEach(routeRule -> {
                // Once an earlier rule has produced instances, every later rule is skipped.
                if (!CollectionUtils.isEmpty(filteredInstances)) {
                    return;
                }
                if (TagEngine.checkRuleHit(routeRule, sdkContext.getSystemTagMap(), sdkContext.getTagMap())) {
                    RuleExpectation ruleExpectation = chooseExpectation(routeRule.getExpectations());
                    // A hit rule with no usable expectation yields nothing, and the next rule in
                    // order is tried.
                    if (null == ruleExpectation) {
                        return;
                    }
                    // Matching instances are appended straight into filteredInstances, which is
                    // how the check above knows a rule has already succeeded.
                    serviceInstances.stream().filter(Objects::nonNull).filter(serviceInstance -> verifyExpectation(ruleExpectation, serviceInstance))
                            .collect(Collectors.toCollection(() -> filteredInstances));
                }
            });
            // With fallback off, an empty result is returned as is, so the caller sees no
            // instances.
            if (CollectionUtils.isEmpty(filteredInstances) && routeRuleGroup.isFallback()) {
                if (log.isWarnEnabled()) {
                    log.warn("[RouteRule]No service instance matched all routing rules. All service instances will be used! size={}", serviceInstances.size());
                }
                return serviceInstances;
            }
            return filteredInstances;
        } catch (Exception e) {
            log.error("Invoke JMeshCompositeRouteRule error! message={}", e.getMessage(), e);
            return serviceInstances;
        }
    }

    /**
     * Weighted random pick: with weights 20 and 80, sum is 100 and random falls in 0..99; walking
     * the entries and adding their weights, the entry whose running total first exceeds random is
     * returned, giving roughly 20% and 80%. Null entries take no share, and a null or empty list
     * yields null.
     */
    private static RuleExpectation chooseExpectation(List<RuleExpectation> expectations) {
        if (!CollectionUtils.isEmpty(expectations)) {
            int sum = 0;
            Map<RuleExpectation, Integer> weightMap = new HashMap<>();
            for (RuleExpectation routeDest : expectations) {
                if (null == routeDest) {
                    continue;
                }
                weightMap.put(routeDest, routeDest.getWeight());
                sum += routeDest.getWeight();
            }
            int random = ThreadLocalRandom.current().nextInt(sum);
            int current = 0;
            for (Map.Entry<RuleExpectation, Integer> entry : weightMap.entrySet()) {
                current += entry.getValue();
                if (random < current) {
                    return entry.getKey();
                }
            }
        }
        return null;
    }

    private boolean verifyExpectation(RuleExpectation ruleExpectation, ServiceInstance serviceInstance) {
        // Compares the instance's metadata value for the expectation key, ignoring case; a missing
        // or blank value never matches.
        String target = serviceInstance.getMetadata().get(ruleExpectation.getKey());
        if (StringUtils.hasText(target)) {
            return target.equalsIgnoreCase(ruleExpectation.getValue());
        }
        return false;
    }
}
