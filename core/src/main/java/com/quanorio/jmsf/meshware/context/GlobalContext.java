/*
 * Keeps process-wide values in one static concurrent map keyed by string. Callers store the
 * config-center and registry options under the two key constants, and the typed getters read them
 * back by casting the stored object.
 */
package com.quanorio.jmsf.meshware.context;

import com.quanorio.jmsf.meshware.option.ConfigOptions;
import com.quanorio.jmsf.meshware.option.NamingOptions;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Values shared by the whole process, filled before the application context is built.
 */
public class GlobalContext {

    public static final String CONFIG_OPTIONS = "configOptions";

    public static final String NAMING_OPTIONS = "namingOptions";

    /**
     * Static and shared by every thread, so writes made during startup are visible to later
     * readers on any thread.
     */
    private static final Map<String, Object> CONTEXT = new ConcurrentHashMap<>();

    /**
     * A null value removes the key.
     */
    public static void put(String key, Object value) {
        // ConcurrentHashMap rejects null values, so a null is turned into a removal instead of a
        // put that would throw.
        if (value == null) {
            CONTEXT.remove(key);
        } else {
            CONTEXT.put(key, value);
        }
    }

    public static Object get(String key) {
        return CONTEXT.get(key);
    }

    public static Object getOrDefault(String key, Object defaultValue) {
        return CONTEXT.getOrDefault(key, defaultValue);
    }

    public static String getString(String key) {
        Object value = CONTEXT.get(key);
        return value == null ? null : value.toString();
    }

    /**
     * @return config-center options
     */
    public static ConfigOptions getSGConfigOptions() {
        // A missing key gives null; an object of another type stored under this key makes the cast
        // throw ClassCastException.
        return (ConfigOptions) CONTEXT.get(CONFIG_OPTIONS);
    }

    /**
     * @return registry options
     */
    public static NamingOptions getNamingOptions() {
        return (NamingOptions) CONTEXT.get(NAMING_OPTIONS);
    }
}
