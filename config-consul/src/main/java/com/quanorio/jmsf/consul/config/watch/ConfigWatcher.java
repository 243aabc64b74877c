package com.quanorio.jmsf.consul.config.watch;

import java.util.Set;

import org.springframework.cloud.context.environment.EnvironmentChangeEvent;
import org.springframework.context.ApplicationListener;

public interface ConfigWatcher extends ApplicationListener<EnvironmentChangeEvent> {

    /**
     * Returns the key watched for configuration changes.
     *
     * @return a key to watch
     */
    String getWatchKey();

    Set<String>  supportsKey();

}
