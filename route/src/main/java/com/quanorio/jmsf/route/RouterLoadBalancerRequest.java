/*
 * Wraps a LoadBalancerRequest so that code holding only the request object can still reach the
 * outgoing HttpRequest through getRequest. apply forwards to the wrapped request unchanged, so
 * sending works as it does without the wrapper.
 */
package com.quanorio.jmsf.route;

import org.springframework.cloud.client.ServiceInstance;
import org.springframework.cloud.client.loadbalancer.LoadBalancerRequest;
import org.springframework.http.HttpRequest;

/**
 * A load-balancer request that carries the HTTP request it sends.
 */
public class RouterLoadBalancerRequest<T> implements LoadBalancerRequest<T> {

    private final HttpRequest request;

    private final LoadBalancerRequest<T> delegate;

    public RouterLoadBalancerRequest(HttpRequest request, LoadBalancerRequest<T> delegate) {
        this.request = request;
        this.delegate = delegate;
    }

    @Override
    public T apply(ServiceInstance instance) throws Exception {
        return delegate.apply(instance);
    }

    public HttpRequest getRequest() {
        return request;
    }
}
