/*
 * Picks, for each load-balancing request, the service instance with the lowest request count in a
 * shared per-instance cache, then raises that count so later picks spread across instances. choose
 * takes the first instance list from the supplier, processInstanceResponse runs the selection and
 * tells a callback-aware supplier the result, and getInstanceResponse reads and updates the cache
 * under the balancer's lock.
 */
package com.quanorio.jmsf.route.loadbalancer;

import com.quanorio.jmsf.meshware.spring.context.ApplicationContextUtil;
import com.quanorio.jmsf.route.cache.ServiceInstanceRequestLocalCache;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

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

@Deprecated
public class LeastRequestLoadbalancer implements ReactorServiceInstanceLoadBalancer {

    private static final Logger log = LoggerFactory.getLogger(LeastRequestLoadbalancer.class);

    private final String serviceId;

    private ObjectProvider<ServiceInstanceListSupplier> serviceInstanceListSupplierProvider;

    private ServiceInstanceRequestLocalCache serviceInstanceRequestLocalCache;

    public LeastRequestLoadbalancer(ObjectProvider<ServiceInstanceListSupplier> serviceInstanceListSupplierProvider,
                                    String serviceId) {
        this.serviceId = serviceId;
        this.serviceInstanceListSupplierProvider = serviceInstanceListSupplierProvider;
        // The cache bean is looked up once here, so the application context must already hold it
        // when this balancer is built.
        this.serviceInstanceRequestLocalCache = ApplicationContextUtil.getBean(ServiceInstanceRequestLocalCache.class);
    }

    @Override
    public Mono<Response<ServiceInstance>> choose(Request request) {
        // Falls back to a no-op supplier when none is registered, so choose still returns a Mono.
        ServiceInstanceListSupplier supplier = serviceInstanceListSupplierProvider
                .getIfAvailable(NoopServiceInstanceListSupplier::new);
        // next() uses only the first list the supplier emits. If the supplier emits none, the
        // returned Mono completes empty instead of carrying a Response.
        return supplier.get(request).next()
                .map(serviceInstances -> processInstanceResponse(supplier, serviceInstances));
    }

    private Response<ServiceInstance> processInstanceResponse(ServiceInstanceListSupplier supplier,
                                                              List<ServiceInstance> serviceInstances) {
        Response<ServiceInstance> serviceInstanceResponse = getInstanceResponse(
                serviceInstances);
        // Only suppliers that implement the callback hear which instance was picked, and only when
        // one was picked.
        if (supplier instanceof SelectedInstanceCallback && serviceInstanceResponse.hasServer()) {
            ((SelectedInstanceCallback) supplier).selectedServiceInstance(serviceInstanceResponse.getServer());
        }
        return serviceInstanceResponse;
    }

    /**
     * synchronized keeps the scan and the later put together per balancer object, so two
     * concurrent calls on it cannot both read the same lowest count and both store the same
     * incremented value.
     */
    private synchronized Response<ServiceInstance> getInstanceResponse(List<ServiceInstance> instances) {
        if (instances.isEmpty()) {
            if (log.isWarnEnabled()) {
                log.warn("No servers available for service: " + this.serviceId);
            }
            // An empty list is logged and answered with EmptyResponse, which has no server, so the
            // callback in processInstanceResponse is not invoked.
            return new EmptyResponse();
        }
        // AtomicReference is used because the lambda below cannot assign locals. The loop itself
        // runs one instance at a time.
        AtomicReference<Long> minRequestCount = new AtomicReference<>(Long.MAX_VALUE);
        AtomicReference<ServiceInstance> instance = new AtomicReference<>();
        // Iteration follows the list order, which is what decides ties between equal counts.
        instances.forEach(serviceInstance -> {
            try {
                Long requestCount = serviceInstanceRequestLocalCache.getValue(serviceInstance.getInstanceId());
                // Strict less-than keeps the first instance on a tie, so with counts 3, 1, 1 the
                // second instance wins.
                if (requestCount.compareTo(minRequestCount.get()) < 0) {
                    minRequestCount.set(requestCount);
                    instance.set(serviceInstance);
                }
            } catch (Exception e) {
                // An instance whose count lookup or comparison throws is logged and skipped, and
                // the scan continues with the rest.
                log.error("This service instance is abnormal! message={}", e.getMessage(), e);
            }
        });
        // Stores the winner's count plus one, e.g. 4 becomes 5.
        serviceInstanceRequestLocalCache.putValue(instance.get().getInstanceId(), minRequestCount.get() + 1);
        return new DefaultResponse(instance.get());
    }
}
