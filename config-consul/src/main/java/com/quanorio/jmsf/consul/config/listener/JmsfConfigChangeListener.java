/*
 * Config watcher that reacts to every configuration change. Its only supported key is the
 * match-all pattern, so the base class handles each EnvironmentChangeEvent, logs the changed keys
 * here, then refreshes any registered bean names.
 */
package com.quanorio.jmsf.consul.config.listener;

import com.quanorio.jmsf.consul.config.watch.AbstractConfigWatcher;
import com.quanorio.jmsf.core.entity.Metadata;

import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.context.environment.EnvironmentChangeEvent;
import org.springframework.cloud.context.scope.refresh.RefreshScope;

public class JmsfConfigChangeListener extends AbstractConfigWatcher {
    private static final Logger log = LoggerFactory.getLogger(JmsfConfigChangeListener.class);

    private final String watchKey = "/**";

    private final Set<String> watchKeys = new HashSet<String>() {
        {
            add(watchKey);
        }
    };

    public JmsfConfigChangeListener(RefreshScope refreshScope, Metadata metadata) {
        super(refreshScope);
    }

    /**
     * Only logs; bean refreshing is done by the base class after this returns.
     */
    @Override
    public void onChange(EnvironmentChangeEvent env) {
        log.info("Config data updated! keys={}", env.getKeys());
    }

    @Override
    public String getWatchKey() {
        return watchKey;
    }

    @Override
    public Set<String> supportsKey() {
        return watchKeys;
    }
}
