/*
 * Picks an instance by consistent hashing of the request URL. Each call builds a fresh ring from
 * the current instance list: 100 points per instance, keyed by a hash of its instance id, in a
 * sorted map. The request's hash then selects the first point at or after it, wrapping to the
 * lowest point. No state is kept between calls, so the same URL maps to the same instance for as
 * long as the instance ids stay the same. A request with no readable URL uses an empty key, and
 * all such requests share one instance.
 */
package com.quanorio.jmsf.route.loadbalancer;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.cloud.client.ServiceInstance;
import org.springframework.cloud.client.loadbalancer.DefaultRequestContext;
import org.springframework.cloud.client.loadbalancer.DefaultResponse;
import org.springframework.cloud.client.loadbalancer.EmptyResponse;
import org.springframework.cloud.client.loadbalancer.Request;
import org.springframework.cloud.client.loadbalancer.RequestDataContext;
import org.springframework.cloud.client.loadbalancer.Response;
import org.springframework.cloud.loadbalancer.core.NoopServiceInstanceListSupplier;
import org.springframework.cloud.loadbalancer.core.ReactorServiceInstanceLoadBalancer;
import org.springframework.cloud.loadbalancer.core.ServiceInstanceListSupplier;

import com.quanorio.jmsf.route.RouterLoadBalancerRequest;

import reactor.core.publisher.Mono;

/**
 * Sends the same request URL to the same instance while the instance list is unchanged: the
 * instance ids sit on a hash ring and the URL's hash picks the next one.
 */
public class ConsistentHashLoadbalancer implements ReactorServiceInstanceLoadBalancer {

    private static final Logger log = LoggerFactory.getLogger(ConsistentHashLoadbalancer.class);

    /**
     * Points per instance on the ring; with three instances the ring holds up to 300 entries,
     * which spreads keys more evenly than one point each.
     */
    private static final int VIRTUAL_NODES = 100;

    private final ObjectProvider<ServiceInstanceListSupplier> serviceInstanceListSupplierProvider;

    private final String serviceId;

    public ConsistentHashLoadbalancer(ObjectProvider<ServiceInstanceListSupplier> serviceInstanceListSupplierProvider,
                                      String serviceId) {
        this.serviceInstanceListSupplierProvider = serviceInstanceListSupplierProvider;
        this.serviceId = serviceId;
    }

    @Override
    public Mono<Response<ServiceInstance>> choose(Request request) {
        // With no supplier bean, the Noop supplier emits no list, so next() is empty, the map step
        // never runs, and the returned Mono completes without a response.
        ServiceInstanceListSupplier supplier = serviceInstanceListSupplierProvider
                .getIfAvailable(NoopServiceInstanceListSupplier::new);
        // next() takes only the first list the supplier emits, and the key is computed from the
        // request on every call.
        return supplier.get(request).next().map(serviceInstances -> choose(serviceInstances, hashKey(request)));
    }

    private Response<ServiceInstance> choose(List<ServiceInstance> instances, String key) {
        // This check is also what keeps ring.firstEntry() below from being null.
        if (instances.isEmpty()) {
            log.warn("No servers available for service: {}", serviceId);
            return new EmptyResponse();
        }
        // The ring is rebuilt per request, costing instances × 100 MD5 digests, but a change in
        // the instance list takes effect at once. If two points hash alike, put keeps the later
        // instance.
        TreeMap<Long, ServiceInstance> ring = new TreeMap<>();
        for (ServiceInstance instance : instances) {
            for (int i = 0; i < VIRTUAL_NODES; i++) {
                // Point keys look like "a#0" to "a#99" for instance id "a".
                ring.put(hash(instance.getInstanceId() + "#" + i), instance);
            }
        }
        // ceilingEntry returns null when the key's hash is above every point; the fallback to the
        // lowest point closes the ring. Adding or removing one instance moves only the keys whose
        // nearest point belonged to it.
        Map.Entry<Long, ServiceInstance> entry = ring.ceilingEntry(hash(key));
        return new DefaultResponse(entry != null ? entry.getValue() : ring.firstEntry().getValue());
    }

    private static String hashKey(Request request) {
        // A null request or context falls through every check to the empty key.
        Object context = request == null ? null : request.getContext();
        if (context instanceof RequestDataContext) {
            // The whole URL, query included, is the key, so "/item/1?x=1" and "/item/1" may land
            // on different instances; String.valueOf turns a null URL into "null".
            return String.valueOf(((RequestDataContext) context).getClientRequest().getUrl());
        }
        if (context instanceof DefaultRequestContext
                && ((DefaultRequestContext) context).getClientRequest() instanceof RouterLoadBalancerRequest) {
            return String.valueOf(((RouterLoadBalancerRequest) ((DefaultRequestContext) context).getClientRequest()).getRequest().getURI());
        }
        return "";
    }

    private static long hash(String key) {
        try {
            // MD5 gives 16 bytes. getLong reads the first 8 as a big-endian signed long, so points
            // can be negative, which the TreeMap orders like any other value.
            byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8));
            return ByteBuffer.wrap(digest).getLong();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
