/*
 * Caches one Config per URL string. computeIfAbsent makes createConfig run only once per distinct
 * string, so URLs whose string forms differ get separate clients.
 */
package com.quanorio.jmsf.meshware.config;

import io.joyrpc.extension.URL;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One config client per URL.
 */
public abstract class AbstractConfigFactory implements ConfigFactory {

    private final Map<String, Config> configs = new ConcurrentHashMap<>();

    @Override
    public Config getConfig(URL url) {
        return configs.computeIfAbsent(url.toString(), u -> createConfig(url));
    }

    public abstract Config createConfig(URL url);
}
