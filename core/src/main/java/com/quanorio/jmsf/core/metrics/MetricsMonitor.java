/*
 * Counts requests in flight per instance id through the load balancer lifecycle callbacks.
 * onStartRequest adds one once a server is chosen, onComplete takes one away, and
 * getActiveRequests reads the count. The counters live in one concurrent map shared by all
 * callbacks, and nothing in this class removes entries.
 */
package com.quanorio.jmsf.core.metrics;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.cloud.client.ServiceInstance;
import org.springframework.cloud.client.loadbalancer.CompletionContext;
import org.springframework.cloud.client.loadbalancer.LoadBalancerLifecycle;
import org.springframework.cloud.client.loadbalancer.Request;
import org.springframework.cloud.client.loadbalancer.Response;

/**
 * Requests in flight per instance: up when a request starts on an instance, down when it
 * completes.
 */
public class MetricsMonitor implements LoadBalancerLifecycle<Object, Object, ServiceInstance> {

    private final Map<String, AtomicInteger> activeRequests = new ConcurrentHashMap<>();

    @Override
    public boolean supports(Class requestContextClass, Class responseClass, Class serverTypeClass) {
        // Applies only to lifecycles whose server type is a ServiceInstance.
        return ServiceInstance.class.isAssignableFrom(serverTypeClass);
    }

    @Override
    public void onStart(Request<Object> request) {
    }

    @Override
    public void onStartRequest(Request<Object> request, Response<ServiceInstance> lbResponse) {
        // A response without a server counts nothing.
        if (lbResponse.hasServer()) {
            activeRequests.computeIfAbsent(lbResponse.getServer().getInstanceId(), id -> new AtomicInteger()).incrementAndGet();
        }
    }

    @Override
    public void onComplete(CompletionContext<Object, ServiceInstance, Object> completionContext) {
        Response<ServiceInstance> lbResponse = completionContext.getLoadBalancerResponse();
        if (lbResponse != null && lbResponse.hasServer()) {
            AtomicInteger active = activeRequests.get(lbResponse.getServer().getInstanceId());
            if (active != null) {
                // Never goes below zero: two starts then three completions give 2, 1, 0 and 0.
                active.updateAndGet(count -> Math.max(0, count - 1));
            }
        }
    }

    /**
     * @param instanceId instance id
     * @return requests in flight on the instance
     */
    public int getActiveRequests(String instanceId) {
        AtomicInteger active = activeRequests.get(instanceId);
        // An unseen instance counts as zero.
        return active == null ? 0 : active.get();
    }
}
