package com.quanorio.jmsf.meshware.context;

import java.util.HashMap;
import java.util.Map;

import lombok.Data;

/**
 * Context of the request the current thread serves.
 */
@Data
public class JmsfContext {

    /**
     * SystemTag headers of the caller, by header name.
     */
    private Map<String, String> upstreamSystemTagMap = new HashMap<>();

    /**
     * All request headers of the caller.
     */
    private Map<String, String> upstreamTagMap = new HashMap<>();

    /**
     * This service's own SystemTag values, by header name.
     */
    private Map<String, String> systemTagMap = new HashMap<>();

    /**
     * Upstream tags carried on.
     */
    private Map<String, String> tagMap = new HashMap<>();

    private Map<String, Object> attributes = new HashMap<>();

    public void put(String key, Object value) {
        attributes.put(key, value);
    }

    public Object getObject(String key) {
        return attributes.get(key);
    }

    public String getString(String key) {
        Object value = attributes.get(key);
        return value == null ? null : value.toString();
    }
}
