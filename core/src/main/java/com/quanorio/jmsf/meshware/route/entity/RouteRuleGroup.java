package com.quanorio.jmsf.meshware.route.entity;

import java.util.List;

import lombok.Data;

/**
 * Route rules of one provider service.
 */
@Data
public class RouteRuleGroup {

    private String providerService;

    /**
     * All instances when no rule finds one.
     */
    private boolean fallback;

    private List<RouteRule> routeRules;
}
