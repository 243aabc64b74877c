/*
 * Stamps the calling service's own identity from Metadata into the headers of an outgoing
 * load-balanced request once an instance has been chosen, so the receiving side can read the
 * caller's service name, namespace, app, group and version.
 */
package com.quanorio.jmsf.route.rule;

import com.quanorio.jmsf.core.entity.Metadata;
import com.quanorio.jmsf.meshware.entity.SystemTag;

import org.springframework.cloud.client.ServiceInstance;
import org.springframework.cloud.client.loadbalancer.LoadBalancerRequestTransformer;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpRequest;

public class JmsfLoadBalancerRequestTransformer implements LoadBalancerRequestTransformer {

    private final Metadata metadata;

    public JmsfLoadBalancerRequestTransformer(Metadata metadata) {
        this.metadata = metadata;
    }

    @Override
    public HttpRequest transformRequest(HttpRequest request, ServiceInstance instance) {
        // With no chosen instance the request goes out without these headers.
        if (instance == null) {
            return request;
        }
        HttpHeaders headers = request.getHeaders();
        // set replaces any value already present under each header name rather than adding a
        // second one.
        headers.set(SystemTag.SERVICE_NAME.getCode(), metadata.getServiceName());
        headers.set(SystemTag.NAMESPACE.getCode(), metadata.getNamespace());
        headers.set(SystemTag.APP.getCode(), metadata.getApp());
        headers.set(SystemTag.SERVICE_GROUP.getCode(), metadata.getGroup());
        headers.set(SystemTag.SERVICE_VERSION.getCode(), metadata.getServiceVersion());
        return request;
    }
}
