/*
 * Loads ConfigFactory implementations once, when the class initialises, with ServiceLoader. Each
 * is keyed by its @Extension value, so a lookup by extension name finds it. Classes without the
 * annotation are skipped, and with duplicate names the one loaded last wins. The map is read-only.
 */
package com.quanorio.jmsf.meshware;

import com.quanorio.jmsf.meshware.config.ConfigFactory;

import io.joyrpc.extension.Extension;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;

/**
 * Plug-ins found on the classpath (META-INF/services), by their extension name.
 */
public class MeshPlugin {

    public static final Map<String, ConfigFactory> CONFIG_FACTORY = load(ConfigFactory.class);

    private static <T> Map<String, T> load(Class<T> type) {
        Map<String, T> plugins = new HashMap<>();
        // Uses this class's own loader rather than the thread's context loader.
        for (T plugin : ServiceLoader.load(type, MeshPlugin.class.getClassLoader())) {
            Extension extension = plugin.getClass().getAnnotation(Extension.class);
            if (extension != null) {
                plugins.put(extension.value(), plugin);
            }
        }
        return Collections.unmodifiableMap(plugins);
    }
}
