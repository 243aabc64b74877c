/*
 * Keeps a process-wide static map from provider service name to the instance list last put for it.
 * put replaces any earlier list, and contains checks only the key. Being a ConcurrentHashMap, it
 * accepts calls from many threads but throws on null names or lists.
 */
package com.quanorio.jmsf.core.cache;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.cloud.client.ServiceInstance;

/**
 * Instances seen per provider service.
 */
public class ProviderServiceCache {

    private static final Map<String, List<ServiceInstance>> PROVIDER_SERVICES = new ConcurrentHashMap<>();

    public static boolean contains(String providerService) {
        return PROVIDER_SERVICES.containsKey(providerService);
    }

    public static void put(String providerService, List<ServiceInstance> serviceInstances) {
        PROVIDER_SERVICES.put(providerService, serviceInstances);
    }
}
