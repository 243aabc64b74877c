/*
 * Picks the instance with the fewest requests in flight, as the shared MetricsMonitor counts them
 * per instance id. The counts are read fresh on each choice and none are stored here. They rise
 * and fall only through the monitor's onStartRequest and onComplete calls. After choosing, it
 * tells the supplier which instance was picked when the supplier accepts such a callback.
 */
package com.quanorio.jmsf.route.loadbalancer;

import com.quanorio.jmsf.core.metrics.MetricsMonitor;

import java.util.Comparator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.cloud.client.ServiceInstance;
import org.springframework.cloud.client.loadbalancer.DefaultResponse;
import org.springframework.cloud.client.loadbalancer.EmptyResponse;
import org.springframework.cloud.client.loadbalancer.Request;
import org.springframework.cloud.client.loadbalancer.Response;
import org.springframework.cloud.loadbalancer.core.NoopServiceInstanceListSupplier;
import org.springframework.cloud.loadbalancer.core.ReactorServiceInstanceLoadBalancer;
import org.springframework.cloud.loadbalancer.core.SelectedInstanceCallback;
import org.springframework.cloud.loadbalancer.core.ServiceInstanceListSupplier;

import reactor.core.publisher.Mono;

/**
 * Chooses the instance with the fewest requests in flight; on a tie the first one.
 */
public class LeastConnLoadbalancer implements ReactorServiceInstanceLoadBalancer {

    private static final Logger log = LoggerFactory.getLogger(LeastConnLoadbalancer.class);

    private final ObjectProvider<ServiceInstanceListSupplier> serviceInstanceListSupplierProvider;

    private final String serviceId;

    /**
     * The counts this balancer compares; whoever handles request start and completion must report
     * to this same instance for the counts to move.
     */
    private final MetricsMonitor metricsMonitor;

    public LeastConnLoadbalancer(ObjectProvider<ServiceInstanceListSupplier> serviceInstanceListSupplierProvider,
                                 String serviceId, MetricsMonitor metricsMonitor) {
        this.serviceInstanceListSupplierProvider = serviceInstanceListSupplierProvider;
        this.serviceId = serviceId;
        this.metricsMonitor = metricsMonitor;
    }

    @Override
    public Mono<Response<ServiceInstance>> choose(Request request) {
        ServiceInstanceListSupplier supplier = serviceInstanceListSupplierProvider
                .getIfAvailable(NoopServiceInstanceListSupplier::new);
        // Only the first list the supplier emits is used; an absent supplier bean gives the Noop
        // one and an empty Mono.
        return supplier.get(request).next().map(serviceInstances -> {
            Response<ServiceInstance> response = getInstanceResponse(serviceInstances);
            // The callback is skipped for an EmptyResponse, so the supplier only hears about real
            // choices.
            if (supplier instanceof SelectedInstanceCallback && response.hasServer()) {
                ((SelectedInstanceCallback) supplier).selectedServiceInstance(response.getServer());
            }
            return response;
        });
    }

    private Response<ServiceInstance> getInstanceResponse(List<ServiceInstance> instances) {
        if (instances.isEmpty()) {
            log.warn("No servers available for service: {}", serviceId);
            return new EmptyResponse();
        }
        // min keeps the earlier element on a tie, so with A at 0 and B at 0, A wins. With A at 1
        // and B at 0, B wins. The stream is known to be non-empty, so get() cannot throw. The
        // count is read again for each comparison, so a count changing mid-scan can affect the
        // result.
        return new DefaultResponse(instances.stream()
                .min(Comparator.comparingInt(instance -> metricsMonitor.getActiveRequests(instance.getInstanceId())))
                .get());
    }
}
