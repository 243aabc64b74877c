package com.quanorio.jmsf.route.loadbalancer;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.cloud.client.DefaultServiceInstance;
import org.springframework.cloud.client.ServiceInstance;
import org.springframework.cloud.client.loadbalancer.DefaultResponse;
import org.springframework.cloud.client.loadbalancer.Request;
import org.springframework.cloud.client.loadbalancer.Response;
import org.springframework.cloud.loadbalancer.core.ReactorServiceInstanceLoadBalancer;
import org.springframework.cloud.loadbalancer.core.ServiceInstanceListSupplier;

import reactor.core.publisher.Mono;

/**
 * Makes no client-side choice: the request goes to the service id as host name, on the scheme's
 * port, for the network (DNS or a mesh sidecar) to route.
 */
public class PassThroughLoadbalancer implements ReactorServiceInstanceLoadBalancer {

    private final ServiceInstance instance;

    public PassThroughLoadbalancer(ObjectProvider<ServiceInstanceListSupplier> serviceInstanceListSupplierProvider,
                                   String serviceId) {
        this.instance = new DefaultServiceInstance(serviceId, serviceId, serviceId, -1, false);
    }

    @Override
    public Mono<Response<ServiceInstance>> choose(Request request) {
        return Mono.just(new DefaultResponse(instance));
    }
}
