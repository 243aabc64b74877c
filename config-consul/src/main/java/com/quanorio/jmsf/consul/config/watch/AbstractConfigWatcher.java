/*
 * Base for listeners that decide, from the keys of an EnvironmentChangeEvent, whether to react. On
 * a match it calls the subclass's onChange first and then refreshes each bean name in the refresh
 * set through RefreshScope.
 */
package com.quanorio.jmsf.consul.config.watch;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.context.environment.EnvironmentChangeEvent;
import org.springframework.cloud.context.scope.refresh.RefreshScope;
import org.springframework.util.CollectionUtils;

public abstract class AbstractConfigWatcher implements ConfigWatcher {

    private static final Logger log = LoggerFactory.getLogger(AbstractConfigWatcher.class);

    private RefreshScope refreshScope;

    /**
     * Starts empty, so nothing is refreshed unless names are added through the set returned by
     * getRefreshBeanNames or that method is overridden.
     */
    private Set<String> refreshBeanNames = new HashSet<>();

    public AbstractConfigWatcher(RefreshScope refreshScope) {
        this.refreshScope = refreshScope;
    }

    @Override
    public void onApplicationEvent(EnvironmentChangeEvent environmentChangeEvent) {
        // AtomicBoolean because the lambda below cannot assign a local variable.
        AtomicBoolean needHandle = new AtomicBoolean(false);
        // supportsKey() 在实际使用中需要被重写
        supportsKey().forEach(key -> {
            if ("/**".equals(key)) {
                needHandle.set(true);
            }
            if (environmentChangeEvent.getKeys().contains(key)) {
                needHandle.set(true);
            }
        });

        if (needHandle.get()) {
            onChange(environmentChangeEvent);

            // refresh
            Set<String> beanNames = getRefreshBeanNames();
            if (!CollectionUtils.isEmpty(beanNames)) {
                beanNames.forEach((beanName) -> this.refreshScope.refresh(beanName));
            }

            log.info("Refresh bean names: " + refreshBeanNames);
        }
    }

    public abstract void onChange(EnvironmentChangeEvent environmentChangeEvent);

    /**
     * Returns the live set, not a copy.
     */
    public Set<String> getRefreshBeanNames() {
        return refreshBeanNames;
    }
}
