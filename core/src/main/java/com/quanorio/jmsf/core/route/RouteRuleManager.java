package com.quanorio.jmsf.core.route;

import com.quanorio.jmsf.meshware.route.entity.RouteRuleGroup;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Route rule groups of this service, one per provider service.
 */
public class RouteRuleManager {

    private static volatile Map<String, RouteRuleGroup> ROUTE_RULE_GROUPS = new ConcurrentHashMap<>();

    public static RouteRuleGroup get(String providerService) {
        return providerService == null ? null : ROUTE_RULE_GROUPS.get(providerService);
    }

    /**
     * Replaces the whole set; an empty collection clears it.
     */
    public static void update(Collection<RouteRuleGroup> groups) {
        Map<String, RouteRuleGroup> map = new ConcurrentHashMap<>();
        groups.forEach(group -> map.put(group.getProviderService(), group));
        ROUTE_RULE_GROUPS = map;
    }
}
