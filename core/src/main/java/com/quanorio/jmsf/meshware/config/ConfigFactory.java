package com.quanorio.jmsf.meshware.config;

import io.joyrpc.extension.URL;

/**
 * Builds config center clients; found on the classpath by its extension name.
 */
public interface ConfigFactory {

    Config getConfig(URL url);
}
