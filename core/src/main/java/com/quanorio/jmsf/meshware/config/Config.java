package com.quanorio.jmsf.meshware.config;

import com.quanorio.jmsf.meshware.config.event.ConfigChangeEventHandler;

/**
 * A config center client.
 */
public interface Config {

    void start();

    /**
     * Watches the key and hands its changes to the handler.
     */
    void subscribe(String key, ConfigChangeEventHandler handler);
}
