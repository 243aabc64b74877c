/*
 * Turns a directory change event into this service's route rule groups and hands the complete list
 * to RouteRuleManager.update. The watched directory is the route key that getWatchKey builds from
 * the mesh group, namespace and service name. Each value is parsed as JSON on its own, so a bad
 * entry is logged and dropped without losing the others.
 */
package com.quanorio.jmsf.route.event;

import com.google.gson.Gson;
import com.quanorio.jmsf.core.entity.Metadata;
import com.quanorio.jmsf.core.route.RouteRuleManager;
import com.quanorio.jmsf.meshware.common.event.UpdateEvent;
import com.quanorio.jmsf.meshware.common.util.StringUtils;
import com.quanorio.jmsf.meshware.config.event.ConfigChangeEvent;
import com.quanorio.jmsf.meshware.config.event.ConfigChangeEventHandler;
import com.quanorio.jmsf.meshware.route.entity.RouteRuleGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads the route rule groups of this service, one group JSON per key. UPDATE replaces the whole
 * set, CLEAR empties it.
 */
public class RouteRuleChangeEventHandler implements ConfigChangeEventHandler<Map<String, String>> {

    private static final Logger log = LoggerFactory.getLogger(RouteRuleChangeEventHandler.class);

    @Override
    public void handle(ConfigChangeEvent<Map<String, String>> event) {
        // Any type other than UPDATE, CLEAR included, leaves this list empty, so update receives
        // an empty list and all route rules are dropped.
        List<RouteRuleGroup> groups = new ArrayList<>();
        if (event.getType() == UpdateEvent.UpdateType.UPDATE) {
            Gson gson = new Gson();
            event.getDatum().forEach((key, value) -> {
                try {
                    RouteRuleGroup group = gson.fromJson(value, RouteRuleGroup.class);
                    // Entries without a provider service are skipped, and so are disabled rules.
                    if (group != null && !StringUtils.isEmpty(group.getProviderService())) {
                        if (group.getRouteRules() != null) {
                            // Gson builds List fields as ArrayList, so removeIf can drop the
                            // disabled rules in place.
                            group.getRouteRules().removeIf(rule -> !rule.isEnabled());
                        }
                        groups.add(group);
                    }
                } catch (Exception e) {
                    log.error("Parse route rule error! key={}", key, e);
                }
            });
        }
        RouteRuleManager.update(groups);
        log.info("Route rules are updated! type={}, groups={}", event.getType(), groups);
    }

    @Override
    public WatchType getWatchType() {
        // The directory watch matches the Map datum this handler reads, with one entry per key.
        return WatchType.DIR;
    }

    /**
     * For example, mesh group mg1, namespace ns1 and service s give
     * jmesh/meshgroup/mg1/namespace/ns1/service/s/route.
     */
    public static String getWatchKey(Metadata metadata) {
        return "jmesh/meshgroup/" + metadata.getMeshGroup() + "/namespace/" + metadata.getNamespace()
                + "/service/" + metadata.getServiceName() + "/route";
    }
}
