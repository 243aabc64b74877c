/*
 * Wraps a load-balancer instance supplier and removes instances whose circuit breaker is open
 * before the balancer picks one. For request-based lookups, each instance list from the delegate
 * is passed to the breaker service for this service id. Only an InstanceCircuitBreakerService
 * filters the list; any other result leaves it unchanged. An open instance is let back in once the
 * current time passes its half-open timestamp, and it is dropped from the service's open map at
 * that point. Any exception during filtering falls back to the unfiltered list.
 */
package com.quanorio.jmsf.circuitbreaker;

import com.quanorio.jmsf.circuitbreaker.entity.ServiceInstanceWrapper;
import com.quanorio.jmsf.circuitbreaker.service.CircuitBreakerService;
import com.quanorio.jmsf.circuitbreaker.service.InstanceCircuitBreakerService;
import com.quanorio.jmsf.core.util.TimeUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.client.ServiceInstance;
import org.springframework.cloud.client.loadbalancer.Request;
import org.springframework.cloud.loadbalancer.core.DelegatingServiceInstanceListSupplier;
import org.springframework.cloud.loadbalancer.core.ServiceInstanceListSupplier;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.util.CollectionUtils;

import reactor.core.publisher.Flux;

/**
 * 熔断规则实现
 */
public class CircuitBreakerRouteRule extends DelegatingServiceInstanceListSupplier {

    private static final Logger log = LoggerFactory.getLogger(CircuitBreakerRouteRule.class);

    private ConfigurableApplicationContext context;

    public CircuitBreakerRouteRule(ServiceInstanceListSupplier delegate, ConfigurableApplicationContext context) {
        super(delegate);
        this.context = context;
    }

    @Override
    public Flux<List<ServiceInstance>> get() {
        // The request-less path does no filtering at all; it only warns and passes the delegate's
        // list through.
        if (log.isWarnEnabled()) {
            log.warn("[CircuitBreakerRouteRule]CircuitBreakerRouteRule will be skipped, not be executed!");
        }
        return getDelegate().get();
    }

    @Override
    public Flux<List<ServiceInstance>> get(Request request) {
        return getDelegate().get(request).map(serviceInstances -> filteredByRules(serviceInstances, request));
    }

    /**
     * 过滤熔断实例
     *
     * @param serviceInstances
     * @param request
     * @return
     */
    private List<ServiceInstance> filteredByRules(List<ServiceInstance> serviceInstances, Request request) {
        try {
            // Returns null when no rule is stored for this service, which fails the instanceof
            // check below and keeps the list as is.
            CircuitBreakerService circuitBreakerService = CircuitBreakerServiceManager.get(getServiceId(), serviceInstances);
            if (!(circuitBreakerService instanceof InstanceCircuitBreakerService)) {
                return serviceInstances;
            }
            // Keys are instance ids; each value's half-open timestamp marks when an open instance
            // may be tried again.
            Map<String, ServiceInstanceWrapper> unhealthyInstanceMap = ((InstanceCircuitBreakerService) circuitBreakerService).getOpenInstanceMap(getServiceId(), serviceInstances);
            if (CollectionUtils.isEmpty(unhealthyInstanceMap)) {
                return serviceInstances;
            }

            List<ServiceInstance> availableServers = new ArrayList<>();
            for (ServiceInstance serviceInstance : serviceInstances) {
                // Instances that are not in the open map pass straight through.
                if (!unhealthyInstanceMap.containsKey(serviceInstance.getInstanceId())) {
                    availableServers.add(serviceInstance);
                    continue;
                }
                // 判断是否恢复
                if (TimeUtil.now() > unhealthyInstanceMap.get(serviceInstance.getInstanceId()).getHalfOpenTimestamp()) {
                    // Past the half-open time the instance is admitted and removed from the open
                    // map, so later lists admit it without a timestamp check. Example: with
                    // timestamp 1000 it is admitted at now 1001 but still excluded at now 1000,
                    // because the check is strictly greater.
                    availableServers.add(serviceInstance);
                    // 同步快照信息
                    ((InstanceCircuitBreakerService) circuitBreakerService).removeOpenInstance(serviceInstance.getInstanceId());
                }
            }
            // An empty list is still returned when every instance is open; only a log line marks
            // that case.
            if (log.isInfoEnabled() && CollectionUtils.isEmpty(availableServers)) {
                log.info("[CircuitBreakerRouteRule]All of the service instance were degrade.");
            }
            return availableServers;

        } catch (Exception e) {
            // On any error the delegate's full list is returned instead of failing the request.
            log.error("[CircuitBreakerRouteRule]Invoke CircuitBreakerRouteRule error! message={}", e.getMessage(), e);
            return serviceInstances;
        }
    }

}
